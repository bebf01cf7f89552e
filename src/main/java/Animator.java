import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of one sheet at a screen position. It never advances by itself: the game
 * loop calls update(frameDelta) on every live unit's animator, and draw() only draws.
 */
final class Animator {
    /**
     * Four shared view origins for all animators. Ids outside 0..3 read as 0 and are ignored when
     * set.
     */
    private static final int VIEW_COUNT = 4;
    private static final int[] viewXs = new int[VIEW_COUNT];
    private static final int[] viewYs = new int[VIEW_COUNT];

    Animation sprite;
    /** Transform flags used by draw(): 1 mirror X, 2 mirror Y, 4 quarter turn. */
    int flip;
    private int anim = -1;
    private int step;
    private int elapsed;
    // -1 loops forever; otherwise the plays left, including the current one.
    private int loops = -1;
    private boolean finished = true;
    // Ms per step; 50 is the normal speed, and step durations in the sheet scale with it.
    private int frameDelay = 50;
    private int ownPalette = -1;
    private int x;
    private int y;

    Animator(Animation sheet, int x, int y) {
        this.sprite = sheet;
        this.x = x;
        this.y = y;
    }

    /** Swaps the sheet; the animation state is kept. */
    void setAnimation(Animation sheet) {
        this.sprite = sheet;
    }

    int getAnimation() {
        return anim;
    }

    int getFrameIndex() {
        return step;
    }

    /**
     * Starts animation id, played loops times (-1 = forever). A request for the animation already
     * playing does not restart it; (-1, -1) stops.
     */
    void setAnimation(int id, int loops) {
        if (id < 0) {
            anim = -1;
            step = 0;
            elapsed = 0;
            this.loops = -1;
            finished = true;
            return;
        }
        // The same id returns even after a counted run has finished. To replay it, call
        // setAnimation(-1, -1) first.
        if (id == anim) {
            return;
        }
        anim = id;
        step = 0;
        elapsed = 0;
        this.loops = loops;
        finished = false;
    }

    void startAnim(int id) {
        setAnimation(id, -1);
    }

    /** True once a counted animation has played out, and while nothing plays. */
    boolean isFinished() {
        return finished;
    }

    boolean isRunning() {
        return !finished;
    }

    void reset() {
        anim = -1;
        step = 0;
        elapsed = 0;
        loops = -1;
        finished = true;
        frameDelay = 50;
        ownPalette = -1;
        flip = 0;
    }

    void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    /** Advances by ms. A counted animation stops on its last step and becomes finished. */
    void update(int ms) {
        if (finished || anim < 0 || sprite == null || ms <= 0) {
            return;
        }
        elapsed += ms;
        int count = sprite.stepCount(anim);
        while (true) {
            // Sheet times scale with frameDelay. For example, a 100 ms step at frameDelay 25 lasts
            // 50 ms. The floor of 1 makes sure the loop ends.
            int time = sprite.stepTime(anim, step) * frameDelay / 50;
            if (time < 1) {
                time = 1;
            }
            if (elapsed < time) {
                return;
            }
            // Leftover time carries into the next step, so a long ms can skip several steps.
            elapsed -= time;
            if (++step >= count) {
                // With loops 2, the first pass ends at 1 and restarts; the second ends at 0 and
                // finishes on the last step. A start value of 0 behaves like 1, and -1 never ends.
                if (loops > 0 && --loops == 0 || loops == 0) {
                    step = count - 1;
                    elapsed = 0;
                    finished = true;
                    return;
                }
                step = 0;
            }
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current step at the position on GameEngine.graphics with flip and palette. */
    void draw() {
        if (sprite == null || anim < 0) {
            return;
        }
        // The sheet is shared by many units, so its palette is put back right after this draw.
        if (ownPalette >= 0) {
            int saved = sprite.getPalette();
            sprite.setPalette(ownPalette);
            sprite.draw(GameEngine.graphics, anim, step, x, y, flip, 0, 0);
            sprite.setPalette(saved);
        } else {
            sprite.draw(GameEngine.graphics, anim, step, x, y, flip, 0, 0);
        }
    }

    /** The animator's own palette; -1 = use the sheet's. */
    int palette() {
        return ownPalette;
    }

    void setPalette(int palette) {
        ownPalette = palette;
    }

    // ---- views (screen = world - view origin) ----

    static int viewOffsetX(int v) {
        return v >= 0 && v < VIEW_COUNT ? viewXs[v] : 0;
    }

    static int viewOffsetY(int v) {
        return v >= 0 && v < VIEW_COUNT ? viewYs[v] : 0;
    }

    static void setView(int v, int x, int y) {
        if (v >= 0 && v < VIEW_COUNT) {
            viewXs[v] = x;
            viewYs[v] = y;
        }
    }

    /** Layer 0 is a flat background over the clip area; other layers draw nothing. */
    static void drawLayer(Graphics g, int layer, int dx, int dy) {
        // Fills the current clip, not the whole screen.
        if (g == null || layer != 0) {
            return;
        }
        g.setColor(0x203040);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    /** Sets the origin of view id to world (x, y). */
    static void startEffect(int id, int x, int y) {
        setView(id, x, y);
    }
}
