import javax.microedition.lcdui.Graphics;

final class Unit implements Actor, ScreenLayout, Drawable {

    private static boolean suspended = false;
    static Unit[] listHeads = new Unit[4];
    private static Unit[] listTails = new Unit[4];
    static Unit player;
    private static int[] listCounts = new int[4];
    private static Unit[] activeSlots = new Unit[25];
    static Unit[] slotUnits = new Unit[25];
    public static boolean updatesEnabled = true;
    static int[] slotValues = new int[25];
    private static Unit selectedUnit;
    private static boolean listsDirty = false;
    private static boolean scrollLocked;
    private static boolean cameraLocked;
    private static boolean inputBlocked;
    private static boolean bossActive;
    private static boolean alarmRaised;
    private static boolean exitOpen;
    private static boolean timeStopped;
    private static boolean shakeActive;
    private static boolean fadeActive;
    private static boolean waveActive;
    private static boolean hintShown;
    private static boolean tutorialActive;
    private static boolean cutsceneActive;
    private static boolean rescueActive;
    private static boolean escapeActive;
    private static boolean finaleActive;
    private int anchorX;
    private int anchorY;
    private int velocityX;
    private int velocityY;
    /**
     * -86065491 marks "no value" for pendingCode, as it does for stats[11] and eventTarget.
     */
    int pendingCode = -86065491;
    Unit linkedSprite;      // next unit in the list
    Unit owner;             // previous unit in the list
    private Unit leader;
    private Unit prevInDraw;
    int type;
    int actionLimit;
    int posX;
    int posY;
    int timer;
    int animFrame;
    int dy;
    int speed;
    int velY;
    private int centerX2;
    private int centerY2;
    int flags;
    int flagsExtra;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds; // bounding rects
    int mode;
    int actionState;
    private int flags2;
    public int frameCount;
    public int stepCounter;
    Animator animator;
    private static int spawnTotal = 0;
    private static int spawnSerial = 0;
    static Unit[][] pools = new Unit[16][];
    private static int[] listMarks = new int[4];
    private static int[] idTable = new int[150];
    private static byte[] bitmapData;
    private static byte[] spriteData;
    private static int[] shadowClip = new int[4];
    public static int points = 0;
    public static boolean controlsEnabled = true;
    public static boolean levelComplete = false;
    public static boolean levelFailed = false;
    public static long lastEventTime = -86065491L;
    public static boolean gamePaused = false;
    public static int spawnBudget = 1024;
    public static int overlayMode = 0;
    static final int[] defaultParams = {-86065491, -86065491, 5};
    private static int pendingCount = 0;
    private static Animator effectAnimator = null;
    private static int effectX = 0;
    private static int effectY = 0;
    private static int groundLevel = 768;
    private static int waveIndex = 0;
    public static boolean showHud = true;
    private static Unit focusUnit = null;
    private static Unit[] escortUnits = new Unit[15];
    private static Unit targetUnit = null;
    public static byte[] pixels = new byte[64];
    public static boolean enabled = false;
    private static int enabledTicks = 0;
    private static int enabledLimit = 3000;
    private boolean pendingFlag = false;
    private static int bonus;
    private static boolean goldDrop;

    private boolean canEnter(int newState) {
        if (0 == this.type && 3 == this.actionState && 3 == newState) {
            return false;
        }
        return this.setModeState(this.mode, newState, -1, -86065491, -86065491);
    }


    /**
     * The arguments are used as a mode and a state, not as coordinates.
     */
    final boolean tryMove(int x, int y) {
        return this.setModeState(x, y, -1, -86065491, -86065491);
    }

    private boolean setModeState(int newMode, int newState, int extra, int extraX, int extraY) {
        if (this.mode != newMode || this.actionState != newState) {
            // Event 1 runs before anything changes; a false result vetoes the transition and
            // leaves mode, state and counters untouched.
            if (!this.handleEvent(1, newMode, newState)) {
                return false;
            }
            int changedMode = this.mode != newMode ? newMode : -1;
            int changedState = this.actionState != newState ? newState : -1;
            // flags2 keeps the previous mode plus state as one packed code; lowFlagBits reads the
            // previous state back out of its low 16 bits.
            this.flags2 = this.mode + this.actionState;
            this.mode = newMode;
            this.actionState = newState;
            this.frameCount = 0;
            this.stepCounter = 0;
            this.pendingCode = -86065491;
            // Event 2 receives -1 for whichever half did not change; a false result here is
            // returned after the new mode and state are already applied.
            if (!this.handleEvent(2, changedMode, changedState)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // pendingCode holds the mode in the high 16 bits and the state in the low 16 bits
    private void flushPendingCode() {
        if (this.animator != null
                && this.pendingCode != -86065491 && this.animator.isFinished()) {
            int code = this.pendingCode;
            if ((this.pendingCode & -65536) == this.mode
                    && (this.pendingCode & '\uffff') == this.actionState) {
                // setModeState ignores a request that matches the current mode and state, so the
                // state is nudged down by one to make the queued pair count as a change and be
                // re-entered.
                this.actionState -= 1;
            }
            // The queued code is cleared before tryMove so that events raised by the move can
            // queue a new code without it being wiped afterwards.
            this.pendingCode = -86065491;
            this.tryMove(code & -65536, code & '\uffff');
        }
    }

    private void applyDirection(int dx, int dy) {
        int vy = dy, vx = dx;
        {
            // The horizontal component follows the facing and the vertical one is flipped by flag
            // 2, so callers pass a direction as if facing unmirrored.
            if (this.isMirrored()) {
                vx = -vx;
            }
        }
        {
            if (this.hasFlag(2)) {
                vy = -vy;
            }
        }
        this.setVelocity(vx, vy);
    }

    private void renderState() {
        if (this.animator != null) {
            this.animator.direction = this.flags & 7;
        }
        switch (this.type) {
            case -13:
            {
                if (this.actionState == 2) {
                    String upper = GameCanvas.getString(1 + GameCanvas.stringTableOffset, this.stats[0]).toUpperCase();
                    short[] lines;
                    short lineCount = (lines = GameCanvas.spriteSets[75].wrapText(upper, ScreenLayout.textWidth, -1))[0];
                    int boxW = ScreenLayout.textWidth + 4;
                    // Each text line takes 24 pixels plus two lines of padding: three wrapped
                    // lines give a 120-pixel-high box.
                    int boxH = (lineCount + 2) * 24;
                    int boxX = (ScreenLayout.screenWidth - boxW) / 2 - 1;
                    GameEngine.graphics.setColor(8280);
                    GameEngine.graphics.fillRect(boxX, 25, boxW + 3, boxH + 3);
                    GameEngine.graphics.setColor(63720);
                    GameEngine.graphics.drawRect(boxX + 1, 26, boxW, boxH);
                    GameEngine.graphics.setColor(16777215);
                    GameEngine.graphics.drawRect(boxX + 2, 27, boxW - 2, boxH - 2);
                    GameCanvas.spriteSets[75].drawText(GameEngine.graphics, GameCanvas.getTitle(75), ScreenLayout.centerX, 62, 33);
                    // wrapText returns the line count in element 0 followed by three shorts per
                    // line; this reads the middle entry of the last line's triple.
                    short lastLine = lines[(lineCount - 1) * 3 + 1];
                    this.stats[1] = lastLine;
                    GameCanvas.spriteSets[75].drawWrappedText(GameEngine.graphics, upper, lines, ScreenLayout.centerX, 74, 0, 5, 17, this.stats[1]);
                }
                break;
            }
            case -8:
            case -6:
            case 5:
            case 500:
            case 503:
                break;
            case -7:
            {
                if (!this.hasFlag(4096)) {
                    this.drawAtPosition();
                }
                break;
            }
            case -4:
                this.drawAtPosition();
                break;
            case 0:
                // The effect is drawn under the unit and advanced by the frame time only while it
                // is unfinished.
                if (effectAnimator != null && !effectAnimator.isFinished()) {
                    int cx = effectX - Animator.viewX(0);
                    int cy = effectY - Animator.viewY(0);
                    effectAnimator.setPosition(cx, cy);
                    effectAnimator.draw();
                    effectAnimator.update(GameEngine.frameTime);
                }
                if (this.mode != 524288) {
                    // The shadow is 13 pixels wider than the bounds (minimum 2) and shifted 4
                    // pixels left when flag 1 is set, otherwise 2 pixels right.
                    int shadowW = this.bounds[2] - this.bounds[0] + 13;
                    int shadowX = this.bounds[0] + this.bounds[2] >> 1;
                    if (this.hasFlag(1)) {
                        shadowX -= 4;
                    } else {
                        shadowX += 2;
                    }
                    if (shadowW < 2) {
                        shadowW = 2;
                    }
                    int shadowY;
                    // The search starts at the top of the 20-pixel row holding posY + 1: posY 57
                    // gives 40.
                    int y4 = (shadowY = this.posY + 1) / 20 * 20;
                    boolean skip = false;
                    // stats[11] is a one-shot ground height; it is used once and reset to the
                    // no-value marker.
                    if (this.stats[11] != -86065491) {
                        y4 = this.stats[11];
                        this.stats[11] = -86065491;
                    } else if (! this.isOutOfBounds() || this.mode == 131072
                            || this.mode == 196608 || groundLevel < 0) {
                        // search downwards for the ground tile below the unit
                        while (tileAt(shadowX, y4) < 12) {
                            y4 += 20;
                            int e6a = GameCanvas.viewBounds[1];
                            int e6b = GameCanvas.viewBounds[3];
                            int lo = e6a, hi = y4;
                            // The search is abandoned, and no shadow drawn, once the row leaves
                            // the vertical range of viewBounds.
                            if (!(y4 >= lo && hi <= e6b || hi >= e6b && hi <= lo)) { skip = true; break; }
                        }
                        int tileVal;
                        // Tiles 12 to 17 record their 20-pixel cell in shadowClip.
                        if ((tileVal = tileAt(shadowX, y4)) >= 12 && tileVal <= 17) {
                            int[] clip;
                            (clip = shadowClip)[0] = shadowX / 20 * 20;
                            clip[1] = y4 - 1;
                            clip[2] = clip[0] + 20;
                            clip[3] = y4 + 20;
                        }
                    } else {
                        y4 = this.posY;
                    }
                    if (!skip) {
                        GameEngine.graphics.setColor(6579300);
                        GameEngine.graphics
                                .fillArc(
                                        shadowX - Animator.viewX(0) - shadowW / 2,
                                        y4 - Animator.viewY(0) - 4, shadowW, 8,
                                        0, 360);
                    }
                }
                this.getPathState().setState(0);
                this.animator.setSequence(0);
                int dx = this.posX - Animator.viewX(0);
                int dy = this.posY - Animator.viewY(0);
                this.animator.setPosition(dx, dy);
                this.animator.draw();
                if (1 == overlayMode && ! GameCanvas.isPaused()) {
                    GameCanvas.spriteSets[8].drawFrame(GameEngine.graphics, 35, dx, dy, 0);
                }
                if (enabled) {
                    GameCanvas.drawIcon(24, ScreenLayout.centerX, 50);
                    // The icon stays for enabledLimit of accumulated frameTime, after which
                    // enabled resets itself and the counter restarts.
                    if ((enabledTicks += GameEngine.frameTime) >= enabledLimit) {
                        enabled = false;
                        enabledTicks = 0;
                    }
                }
                if (2 == overlayMode) {
                    if (player.isMirrored()) {
                        player.clearFlags(1);
                    }
                    GameCanvas.drawIcon(0, ScreenLayout.centerX, ScreenLayout.centerY);
                } else if (3 == overlayMode) {
                    GameCanvas.drawIcon(18, ScreenLayout.centerX, ScreenLayout.centerY);
                }
                break;
            case 1:
                this.drawAtPosition();
                break;
            case 10:
                if (this.pendingFlag) {
                    GameCanvas.drawIcon(18, this.centerX() - Animator.viewX(0),
                            ScreenLayout.centerY - 36);
                }
                break;
            case 11: {
                int zero1 = 0;
                if (this.hasFlagExtra(4)) {
                    if (this.hasFlagExtra(64)) {
                        this.getPathState().setState(3);
                    } else {
                        this.getPathState().setState(2);
                    }
                    this.animator.setSequence(3);
                } else {
                    this.getPathState().setState(1);
                    this.animator.setSequence(1);
                }
                int idx = zero1 + getReachLow(this.type, 14);
                int hp = this.stats[idx];
                // The stat at getReachLow(type, 14) counts down by one per drawn frame until it
                // reaches zero.
                if (hp > 0 && 4 - hp < 4) {
                    this.drawSprite(0);
                    int next = hp - 1;
                    int zero3 = 0;
                    int idx2 = zero3 + getReachLow(this.type, 14);
                    this.stats[idx2] = next;
                } else {
                    this.drawSprite(0);
                }
                // StatB counts down each frame except in state 112.
                if (this.actionState != 112 && this.getStatB() > 0) {
                    this.setStatB(this.getStatB() - 1);
                }
            }
            break;
            case 12: {
                int drawX = this.posX - Animator.viewX(0);
                int drawY = this.posY - Animator.viewY(0);
                if (this.pendingFlag) {
                    GameCanvas.drawIcon(18, this.centerX() - Animator.viewX(0),
                            ScreenLayout.centerY - 36);
                }
                if (this.hasFlagExtra(2)) {
                    // Under extra flag 2 the sprite follows its own bounds when attrs[13] has bit
                    // 4, otherwise it sits 30 pixels above the top of children[0], which must then
                    // exist.
                    if ((this.attrs[13] & 4) != 0) {
                        drawX = this.bounds[0] - Animator.viewX(0);
                        drawY = this.bounds[1] - Animator.viewY(0);
                    } else {
                        drawX = this.children[0].posX - Animator.viewX(0);
                        drawY = this.children[0].bounds[1] - 30 - Animator.viewY(0);
                    }
                }
                this.animator.setPosition(drawX, drawY);
                this.animator.draw();
            }
            break;
            case 32:
                if (goldDrop) {
                    this.animator.setPosition(this.posX - GameCanvas.cameraX, this.posY
                            - GameCanvas.cameraY);
                    this.animator.draw();
                } else {
                    // bonus is halved rounding up: a bonus of 5 draws 3 particles.
                    int amount = (bonus / 2) + (bonus % 2);
                    for (int k2 = 0; k2 < amount; k2++) {
                        // Each particle drifts from the unit by stepCounter times stats[3] or
                        // stats[4] over 500, with up to 10 pixels of random spread.
                        int px = this.posX + (this.stepCounter * this.stats[3] / 500) + GameEngine.random(-10, 10);
                        int py = this.posY + (this.stepCounter * this.stats[4] / 500) + GameEngine.random(-10, 10);
                        if (GameCanvas.levelStyle == 2) {
                            this.animator.getFrames().drawFrame(GameEngine.graphics, 3,
                                    px - GameCanvas.cameraX, py - GameCanvas.cameraY, 0);
                        } else {
                            this.animator.getFrames().drawFrame(GameEngine.graphics, 0,
                                    px - GameCanvas.cameraX, py - GameCanvas.cameraY, 0);
                        }
                    }
                }
                break;
            case 56:
                this.drawAtPosition();
                break;
            case 63:
                this.getPathState().setState(1);
                this.animator.setSequence(2);
                this.drawAtPosition();
                break;
            case 71: {
                if (this.attrs[6] == 1) {
                    this.getPathState().setState(1);
                    this.animator.setSequence(0);
                } else {
                    this.getPathState().setState(0);
                    this.animator.setSequence(1);
                }
                this.drawAtPosition();
                if (!this.hasFlag(32)) {
                    // progress bar
                    Graphics gfx = GameEngine.graphics;
                    int boxW = ScreenLayout.rightColumnX;
                    int boxX = ScreenLayout.columnGap;
                    gfx.setColor(-1);
                    gfx.fillRect(boxX, 50, boxW + 2, 10);
                    gfx.setColor(-16711936);
                    // getProgressMax must not be zero; the fill width is getProgress times boxW
                    // divided by it.
                    gfx.fillRect(boxX + 1, 51, this.getProgress()
                            * boxW / this.getProgressMax(), 8);
                }
            }
            break;
            case 501:
                Animator.setView(0, GameCanvas.cameraX, GameCanvas.cameraY);
                Animator.drawLayer(GameEngine.graphics, 0, 0, 0);
                break;
            case 506:
                GameEngine.selectLayer(0);
                GameEngine.setClip(0, 0, ScreenLayout.screenWidth,
                        ScreenLayout.screenHeight);
                break;
            default:
                this.drawAtPosition();
                break;
        }
        // In game states 20 and 28 the volume is reset after every drawn unit.
        if (GameCanvas.gameState == 20 || GameCanvas.gameState == 28) {
            Unit.resetVolume(this);
        }
    }

    // Draw a sprite at position
    private void drawAtPosition() {
        if (this.animator != null) {
            int dx = this.posX - Animator.viewX(0);
            int dy = this.posY - Animator.viewY(0);
            this.animator.setPosition(dx, dy);
            this.animator.draw();
        }
    }

    private int computeDelay() {
        int delay;
        switch (this.type) {
            case 17:
                if (0 == this.attrs[10] && this.hasFlagExtra(1)) {
                    delay = 900;
                    break;
                }
                delay = 899;
                break;
            case 0:
                delay = 100;
                break;
            case 88:
            case 57:
            case 2:
            case 3:
            case 4:
                delay = 20;
                break;
            case -2:
            case -8:
                delay = 200;
                break;
            case 8:
                delay = 30;
                break;
            case -3:
                delay = 301;
                break;
            case 501:
            case 503:
            case 500:
                delay = 15;
                break;
            default:
                if (this.isBusyAction()) {
                    delay = 300;
                    break;
                }
                delay = 200;
        }
        return delay;
    }

    // depth-sort key: layer first, then y, then x
    private int packedKey() {
        // The layer (timer) sits above bit 20 and y above bit 10, so sorting by this key orders by
        // layer, then y, then x only while each packCoord result stays below 1024.
        return (this.timer << 20) + (GameEngine.packCoord(this.posY) << 10)
                + GameEngine.packCoord(this.posX);
    }

    final void setPosition(int x, int y) {
        if (x != this.posX || y != this.posY) {
            this.setPosX(x);
            this.setPosY(y);
        }
    }

    private void shiftPosX(int x, int offset) {
        this.setPosX(this.posX - offset + x);
    }

    final void setPosX(int x) {
        if (x != this.posX) {
            this.posX = x;
            this.anchorX = x;
            // anchorX and centerX2 (x scaled by 256) are kept in step with posX; an unchanged
            // value skips the bounds refresh.
            this.centerX2 = x << 8;
            this.refreshBounds();
        }
    }

    final void setPosY(int y) {
        if (y != this.posY) {
            this.posY = y;
            this.anchorY = y;
            this.centerY2 = y << 8;
            this.refreshBounds();
        }
    }

    private void setSpeed(int s) {
        this.speed = s;
    }

    final void setVelY(int v) {
        this.velY = v;
    }

    // position in 1/256 pixel units
    private void setPosExact(int x, int y) {
        if (x != this.centerX2 || y != this.centerY2) {
            this.posX = x;
            this.centerX2 = x;
            this.centerY2 = y;
            this.anchorX = this.posX = x >> 8;
            this.anchorY = this.posY = y >> 8;
            this.refreshBounds();
        }
    }

    private void refreshBounds() {
        if (this.bounds != null) {
            this.updateBounds();
        }
    }

    private void setVelocity(int x, int y) {
        int vx = x;
        this.speed = vx;
        int vy = y;
        this.velY = vy;
    }

    private void setAnimOffset(int x, int y) {
        int ax = x;
        this.animFrame = ax;
        int ay = y;
        this.dy = ay;
    }

    private void setAnimFrame(int f) {
        this.animFrame = f;
    }

    private void clearAnimAndSpeed() {
        this.animFrame = 0;
        this.speed = 0;
    }

    final void clearMotion() {
        this.dy = 0;
        this.animFrame = 0;
        this.velY = 0;
        this.speed = 0;
    }

    private int lowFlagBits() {
        return this.flags2 & '\uffff';
    }

    public static Unit spawnSimple(int type, int[] params) {
        return Unit.createSprite(type, 1, params, null);
    }

    private static Unit spawnDefault(int kind, int x, int y) {
        return Unit.spawnPooled(-6, 0, 0, 0, 0, null);
    }

    // reuses a pooled unit flagged 4096 when one exists, else creates a new one
    private static Unit spawnPooled(int type, int attr1, int attr2, int attr3, int extra, Animation anim) {
        Unit unit;
        // The serial restarts from spawnTotal when nothing has been spawned yet or once it passes
        // 1024, which keeps the generated ids (-1000 minus the serial) in a bounded range below
        // -1000.
        if (Unit.spawnTotal == 0 || Unit.spawnSerial > 1024) {
            Unit.spawnSerial = Unit.spawnTotal;
        }
        int arg0 = -1000 - Unit.spawnSerial, arg1 = 0;
        int arg3 = attr3, arg4 = attr2, arg5 = attr1, arg6 = arg0, arg7 = type;

        boolean special = arg7 == 32;
        // The pool index is the negated type, with type 32 sharing slot 0; pools has 16 entries,
        // so only types -15..0 and 32 stay in range.
        int idx = special ? 0 : -arg7;
        if (Unit.pools[idx] == null) {
            if (special) {
                Unit.pools[0] = new Unit[10];
            } else {
                Unit.pools[idx] = new Unit[10];
            }
        }
        Unit found = null;
        int count = 0;
        for (int k2 = 0; k2 < 10; k2++) {
            if (Unit.pools[idx][k2] != null) {
                count++;
                Unit probe;
                // A pooled unit carrying flag 4096 counts as free and is recycled instead of
                // allocating a new one.
                if ((probe = Unit.pools[idx][k2]).hasFlag(4096)) {
                    found = probe;
                    break;
                }
            }
        }
        if (found == null) {
            // New units are stored at index count, which only matches the first empty slot because
            // slots are filled in order from 0 and never cleared.
            if (count < 10) {
                Unit made = Unit.createSprite(arg7, 3, new int[]{arg6, arg5, arg4, arg3, 24576, arg1}, anim);
                Unit.pools[idx][count] = made;
                unit = made;
            } else {
                // With all 10 slots taken and none free, the unit is still created and listed but
                // is not kept in the pool.
                unit = Unit.createSprite(arg7, 3, new int[]{arg6, arg5, arg4, arg3, 24576, arg1}, anim);
            }
        } else {
            Unit.resetAndUnlink(found);
            // The recycled unit's attrs array is overwritten in place, so it must already hold at
            // least six entries.
            int[] ea = found.attrs;
            ea[0] = arg6;
            ea[1] = arg5;
            ea[2] = arg4;
            ea[3] = arg3;
            ea[4] = 24576;
            ea[5] = arg1;
            found.initSpriteFull(arg7, ea, anim, false);
            Unit.insertIntoList(found, 3);
            unit = found;
        }

        Unit out = unit;
        Unit.spawnTotal++;
        Unit.spawnSerial++;

        return out;
    }

    private static void resetAndUnlink(Unit u) {
        // Unlink from main list
        Unit prevSib = u.linkedSprite;
        Unit nextSib = u.owner;
        u.linkedSprite = null;
        u.owner = null;
        if (nextSib != null) {
            nextSib.linkedSprite = prevSib;
        }
        if (prevSib != null) {
            prevSib.owner = nextSib;
        }
        // Unlink from draw-order list
        Unit prevDraw = u.leader;
        Unit nextDraw = u.prevInDraw;
        u.leader = null;
        u.prevInDraw = null;
        if (nextDraw != null) {
            nextDraw.leader = prevDraw;
        }
        if (prevDraw != null) {
            prevDraw.prevInDraw = nextDraw;
        }
        // Reset state
        u.timer = 0;
        u.clearMotion();
        u.velocityY = 0;
        u.velocityX = 0;
        u.stepCounter = 0;
        u.frameCount = 0;
        u.flags2 = 0;
        u.actionState = 0;
        u.mode = 0;
        u.pendingCode = -86065491;
        // Clear arrays
        int k2;
        // stats and children keep their arrays and lengths; only the contents are cleared.
        if (u.stats != null) {
            for (k2 = 0; k2 < u.stats.length; k2++) {
                u.stats[k2] = 0;
            }
        }
        if (u.children != null) {
            for (k2 = 0; k2 < u.children.length; k2++) {
                u.children[k2] = null;
            }
        }
        // Reset animator
        if (u.animator != null) {
            u.animator.reset();
        }
    }

    private static Unit createSprite(int type, int listIndex, int[] conf, Animation anim) {
        Unit unit = new Unit();
        unit.initSprite(type, conf, anim);
        Unit.insertIntoList(unit, listIndex);
        return unit;
    }

    private boolean hasFlagExtra(int bit) {
        return (this.flagsExtra & bit) != 0;
    }

    private void addFlagExtra(int bit) {
        this.flagsExtra |= bit;
    }

    private void removeFlagExtra(int bit) {
        // bit ^ -1 is the bitwise complement of bit, so only that bit is removed.
        this.flagsExtra &= bit ^ -1;
    }

    public final boolean hasFlag(int bit) {
        return (this.flags & bit) != 0;
    }

    public final void addFlags(int bit) {
        this.flags |= bit;
        // Only bits 32 and 4096 raise event 3 when set; clearing raises event 4 for bit 32 alone,
        // so clearing 4096 is silent.
        if (bit == 32) {
            this.handleEvent(3, bit, 0);
        } else if (bit == 4096) {
            this.handleEvent(3, bit, 0);
        }
    }

    public final void clearFlags(int bit) {
        this.flags &= bit ^ -1;
        if (bit == 32) {
            this.handleEvent(4, bit, 0);
        }
    }

    static void resetAll() {
        // resetPools runs processAction on every pooled unit while references are still intact;
        // clearPools then drops static references and unlinks the units.
        Unit.resetPools();
        Unit.clearPools();
        GameCanvas.checkpoint = 0;
        for (int k2 = 0; k2 < Unit.pixels.length; k2++) {
            Unit.pixels[k2] = (byte) 0;
        }
    }

    static void resetPools() {
        GameCanvas.resetLevel();
        GameCanvas.currentScript = null;
        GameCanvas.scrollX = 0;
        GameCanvas.scrollSpeed = 0;
        GameCanvas.scrollY = 0;
        GameCanvas.scrolling = false;
        GameCanvas.eventStep = 0;
        GameCanvas.eventTarget = -86065491;
        Unit.focusUnit = null;
        Unit.pendingCount = 0;
        GameCanvas.clearEvents();
        Unit.waveIndex = 0;
        Unit.controlsEnabled = true;
        Unit.levelComplete = false;
        Unit.levelFailed = false;
        Unit.gamePaused = false;
        Unit.spawnBudget = 2048;
        Unit.points = 0;
        for (int k2 = 0; k2 < Unit.pools.length; k2++) {
            if (Unit.pools[k2] != null) {
                for (int k3 = 0; k3 < Unit.pools[k2].length; k3++) {
                    if (Unit.pools[k2][k3] != null) {
                        Unit.pools[k2][k3].processAction();
                    }
                }
            }
        }
        // The ground level returns to its start value of 768.
        int k4 = 768;
        Unit.groundLevel = k4;
    }

    // Clears static references and resets every pooled unit
    static void clearPools() {
        for (int k2 = 0; k2 < Unit.escortUnits.length; k2++) {
            Unit.escortUnits[k2] = null;
        }
        for (int k2 = 0; k2 < Unit.activeSlots.length; k2++) {
            Unit.activeSlots[k2] = null;
        }
        Unit.targetUnit = null;
        Unit.player = null;
        Unit.effectAnimator = null;
        GameCanvas.releaseResources();
        GameCanvas.background = null;
        GameCanvas.currentScript = null;
        for (int k2 = 0; k2 < Unit.pools.length; k2++) {
            if (Unit.pools[k2] != null) {
                for (int k3 = 0; k3 < Unit.pools[k2].length; k3++) {
                    if (Unit.pools[k2][k3] != null) {
                        // processAction runs before the unit is unlinked and its state cleared.
                        Unit.pools[k2][k3].processAction();
                        Unit.resetAndUnlink(Unit.pools[k2][k3]);
                    }
                }
            }
        }
    }

    public static Unit createTyped(int type, int[] props) {
        Unit unit = new Unit();
        switch (type) {
            case 18:
            case 20:
                // For types 18 and 20 the id comes from props[0] and attrs refers to the same
                // props array; other types get neither.
                unit.actionLimit = props[0];
                unit.attrs = props;
                break;
            default:
                break;
        }
        // Typed units join list 2, the list findInSlot searches by actionLimit.
        Unit.insertIntoList(unit, 2);
        return unit;
    }

    private static Unit findInSlot(int id) {
        // Negative ids never match; the first unit in list 2 with a matching actionLimit wins.
        if (id < 0) {
            return null;
        }
        for (Unit u = Unit.listHeads[2]; u != null; u = u.linkedSprite) {
            if (u.actionLimit == id) {
                return u;
            }
        }
        return null;
    }

    private static int pixelToTile(int v) {
        // Shifting by 8 divides by 256, rounding down for negative values.
        return v >> 8;
    }

    private static int tileToPixel(int v) {
        return v << 8;
    }

    public final void setActiveFlag(boolean on) {
        if (on) {
            this.addFlags(1);
        } else {
            this.clearFlags(1);
        }
    }

    private void clearFlag1() {
        this.clearFlags(1);
    }

    private void setFlag1() {
        this.addFlags(1);
    }

    // types 1 and 10 use flag 1 the other way round
    private boolean checkFlag1() {
        // For most types a set flag 1 means mirrored; types 1 and 10 count a clear flag 1 as
        // mirrored.
        return this.type == 1 || this.type == 10 ? this.hasFlag(1)
                : !this.hasFlag(1);
    }

    public final boolean isMirrored() {
        return !this.checkFlag1();
    }

    private boolean isBefore(Unit u) {
        // True when the unit faces toward u; equal centres count as facing in either direction.
        if (this.checkFlag1() && this.centerX() <= u.centerX()) {
            return true;
        }
        return this.isMirrored() && this.centerX() >= u.centerX();
    }

    // facing direction to the other sprite
    private void toggleDirection(Unit u) {
        if (u != null && ! this.isBefore(u)) {
            this
                    .setActiveFlag(!this
                            .hasFlag(1));
            if (this.type == 71) {
                // After the flip, type 71 moves 10 pixels left when checkFlag1 is true and 10
                // pixels right otherwise.
                this.setPosX(this.posX
                        - (this.checkFlag1() ? 10 : -10));
            }
        }
    }

    private void toggleFlag1() {
        this.setActiveFlag(!this
                .hasFlag(1));
    }

    public final void setFlag2(boolean on) {
        if (on) {
            this.addFlags(2048);
        } else {
            this.clearFlags(2048);
        }
    }

    public final boolean hasFlag4096() {
        return this.hasFlag(4096);
    }

    private void applyAttr(int i) {
        // An index past the end of attrs is ignored.
        if (i < this.attrs.length) {
            this.interactWith(this.attrs[i]);
        }
    }
}
