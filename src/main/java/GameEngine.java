import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static engine services: frame state, fixed-point math (256 = 1.0, angles in degrees),
 * random numbers, key state, big-endian byte packing and drawing helpers.
 */
final class GameEngine {
    /** Graphics of the frame being drawn. */
    static Graphics graphics;
    /** Set by the MIDlet after pause() returns. */
    static boolean paused;
    /** Milliseconds of this frame. */
    static int frameDelta = 50;

    static final int QUARTER_TURN = 90;
    static final int HALF_TURN = 180;
    static final int THREE_QUARTER_TURN = 270;
    static final int FULL_TURN = 360;

    // Keys 1..16: 1 UP, 2 DOWN, 3 LEFT, 4 RIGHT, 5 FIRE, 6..15 digits 0..9, 16 '*'/'#'.
    private static final boolean[] keyDown = new boolean[17];
    private static final boolean[] keyWentDown = new boolean[17];
    private static final boolean[] keyWentUp = new boolean[17];
    private static int pressedKey = -1;

    // sin of 0..90 degrees; the static init reads no ScreenLayout/PanelPositions field.
    private static final int[] SINE = new int[QUARTER_TURN + 1];
    private static final Random random = new Random();

    static {
        for (int d = 0; d <= QUARTER_TURN; d++) {
            // Adding 0.5 before flooring rounds to the nearest step, so sin 30 gives 0.5 * 256 =
            // 128 and sin 90 gives exactly 256.
            SINE[d] = (int) Math.floor(Math.sin(Math.toRadians(d)) * 256 + 0.5);
        }
    }

    private GameEngine() {
    }

    // ---- math ----

    static int sin(int a) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding a full turn
        // makes it 330.
        a %= FULL_TURN;
        if (a < 0) {
            a += FULL_TURN;
        }
        if (a <= QUARTER_TURN) {
            return SINE[a];
        }
        if (a <= HALF_TURN) {
            // The second quadrant mirrors the first, so sin(120) reads SINE[60].
            return SINE[HALF_TURN - a];
        }
        if (a <= THREE_QUARTER_TURN) {
            return -SINE[a - HALF_TURN];
        }
        // The fourth quadrant is the negated mirror of the first, so sin(300) is -SINE[60].
        return -SINE[FULL_TURN - a];
    }

    static int cos(int a) {
        // Taken as long so that a near Integer.MIN_VALUE cannot overflow.
        return sin((int) (((long) a + QUARTER_TURN) % FULL_TURN));
    }

    /** a in 0..90; tan(90) = Integer.MAX_VALUE. */
    static int tan(int a) {
        if (a <= 0) {
            return 0;
        }
        if (a >= QUARTER_TURN) {
            return Integer.MAX_VALUE;
        }
        // Computed each call with the same rounding as the table, so tan(45) gives 256.
        return (int) Math.floor(Math.tan(Math.toRadians(a)) * 256 + 0.5);
    }

    static int degToAngle(int deg) {
        return deg;
    }

    static int angleToDeg(int a) {
        return a;
    }

    static int mul(int a, int b) {
        // The product is widened to long so that two fixed-point values cannot overflow int, and
        // >> 8 restores the 256 scale. For example, mul(384, 512) gives 768, since 1.5 * 2 = 3.
        // The shift floors, so mul(-1, 1) gives -1.
        return (int) (((long) a * b) >> 8);
    }

    static int div(int a, int b) {
        // The dividend is shifted up before dividing to keep the 256 scale, so div(256, 512) gives
        // 128. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    static int dot(int ax, int ay, int bx, int by) {
        // The result is not shifted back, so for two fixed-point vectors it is in units of 65536,
        // and it is computed in int.
        return ax * bx + ay * by;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    /** Uniform in [lo, hi); lo when the range is empty. */
    static int randomRange(int lo, int hi) {
        if (lo >= hi) {
            return lo;
        }
        // The mask clears the sign bit, so the remainder is never negative. The range is taken as
        // a long, so hi - lo may exceed Integer.MAX_VALUE. For example, randomRange(5, 8) gives 5,
        // 6 or 7.
        return (int) (lo + (random.nextLong() & Long.MAX_VALUE) % ((long) hi - lo));
    }

    /** True about once in n calls. */
    static boolean randomChance(int n) {
        // A zero or negative n returns true without calling nextInt, which rejects a bound that is
        // not positive.
        return n <= 1 || random.nextInt(n) == 0;
    }

    /** 1 if segment (x1,y1)-(x2,y2) meets segment (x3,y3)-(x4,y4), touching included; else 0. */
    static int linesIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int d1 = orientation(x3, y3, x4, y4, x1, y1);
        int d2 = orientation(x3, y3, x4, y4, x2, y2);
        int d3 = orientation(x1, y1, x2, y2, x3, y3);
        int d4 = orientation(x1, y1, x2, y2, x4, y4);
        // A proper crossing: the ends of each segment lie strictly on opposite sides of the other
        // segment's line.
        if (d1 * d2 < 0 && d3 * d4 < 0) {
            return 1;
        }
        // A zero orientation means the end point lies on the other segment's line. The box test
        // then keeps only the points within that segment, which counts touching ends and collinear
        // overlap.
        if (d1 == 0 && onBox(x3, y3, x4, y4, x1, y1) || d2 == 0 && onBox(x3, y3, x4, y4, x2, y2)
                || d3 == 0 && onBox(x1, y1, x2, y2, x3, y3) || d4 == 0 && onBox(x1, y1, x2, y2, x4, y4)) {
            return 1;
        }
        return 0;
    }

    // Sign of the cross product (b - a) x (c - a).
    private static int orientation(int ax, int ay, int bx, int by, int cx, int cy) {
        // The products are taken in long so that two large coordinate differences cannot overflow.
        long v = (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    // Whether c, known to be collinear with a-b, lies within its bounding box.
    private static boolean onBox(int ax, int ay, int bx, int by, int cx, int cy) {
        return Math.min(ax, bx) <= cx && cx <= Math.max(ax, bx)
                && Math.min(ay, by) <= cy && cy <= Math.max(ay, by);
    }

    // ---- input ----

    static synchronized void keyEvent(int index, boolean down) {
        // The arrays have 17 slots so that keys 1..16 index them directly. Index 0 and anything
        // out of range are ignored.
        if (index < 1 || index > 16) {
            return;
        }
        if (down) {
            // Only an up-to-down change sets the edge and pressedKey, so repeated down events for
            // a held key do not count as new presses.
            if (!keyDown[index]) {
                keyWentDown[index] = true;
                pressedKey = index;
            }
            keyDown[index] = true;
        } else {
            if (keyDown[index]) {
                // A release edge is recorded only for a key that was down.
                keyWentUp[index] = true;
            }
            keyDown[index] = false;
        }
    }

    /** Went down since the last latch. */
    static synchronized boolean isPressed(int k) {
        return k >= 1 && k <= 16 && keyWentDown[k];
    }

    /** Down now. */
    static synchronized boolean isHeld(int k) {
        return k >= 1 && k <= 16 && keyDown[k];
    }

    /** Down now, or released since the last latch (catches a tap between frames). */
    static synchronized boolean isReleased(int k) {
        return k >= 1 && k <= 16 && (keyDown[k] || keyWentUp[k]);
    }

    /** Index that went down since the last latch, else -1. */
    static synchronized int lastKey() {
        return pressedKey;
    }

    /** Ends the frame's edges; called once per frame after Unit.updateUnits. */
    static synchronized void latchInput() {
        // keyDown is left as it is, so a held key stays held across frames. Only the edges are
        // cleared.
        for (int k = 0; k < keyDown.length; k++) {
            keyWentDown[k] = false;
            keyWentUp[k] = false;
        }
        pressedKey = -1;
    }

    /** Forgets every key, held ones included. */
    static synchronized void resetInput() {
        for (int k = 0; k < keyDown.length; k++) {
            keyDown[k] = false;
            keyWentDown[k] = false;
            keyWentUp[k] = false;
        }
        pressedKey = -1;
    }

    // ---- big-endian bytes ----

    static void writeShort(byte[] b, int off, int v) {
        // Only the low 16 bits of v are stored.
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    static int readShort(byte[] b, int off) {
        // The cast to short sign-extends the value, so writeShort and readShort round-trip
        // -32768..32767.
        return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
    }

    static int readInt(byte[] b, int off) {
        // Each byte is masked with 0xFF so that its sign does not spread into the higher bits.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    // ---- drawing and screen ----

    /** One 10-bit piece of a depth-sort key: v clamped to 0..1023. */
    static int packCoord(int v) {
        // For example, -5 gives 0 and 2000 gives 1023.
        return v < 0 ? 0 : v > 1023 ? 1023 : v;
    }

    /** Selects the draw target; there is only the main one (0), so this does nothing. */
    static void selectLayer(int layer) {
    }

    static void setClip(int x, int y, int w, int h) {
        // Outside a frame being drawn there is no Graphics, and the clip is skipped.
        if (graphics != null) {
            graphics.setClip(x, y, w, h);
        }
    }

    static int viewWidth() {
        return 320;
    }

    static int viewHeight() {
        return 240;
    }

    /** Canvas size; a constant so PanelPositions can read it during class init. */
    static int getCanvasSize() {
        return 320;
    }

    // ---- lifecycle ----

    static void pause() {
        // A request the music thread has not played yet would start its track after the pause.
        MusicPlayerThread.setPendingTrack(-1);
        MusicPlayerThread.stopPlayer();
    }

    static void shutdown() {
        GameCanvas.stop();
        MusicPlayerThread.stopPlayer();
    }
}
