/**
 * Game object that also drives the camera when it is the focus; slot and layer tables are shared
 * statics.
 */
final class Unit implements Actor, ScreenLayout, Drawable {

    static Unit[] unitSlots = new Unit[4];
    private static Unit[] spareSlots = new Unit[4];
    static Unit player;

    Unit owner;
    int type;
    int posX;
    int posY;
    int animFrame;
    int dy;
    int speed;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    static Unit[][] byLayer = new Unit[16][];

    private static int[] hitRect = new int[4];

    private static final int AIRBORNE_MODE = 458752;
    private static final int HANGING_MODE = 524288;

    private static int[] colPath = new int[4];
    /**
     * Read as a list ending at the first null, so live entries must stay packed from index 0; at
     * most 25 are scanned.
     */
    private static Unit[] activeSprites = new Unit[25];
    static int[] bucketSizes = new int[25];
    public static boolean allowDrop = false;
    private static boolean hasLanded = false;

    private static int viewHeight = 768;

    static boolean cheat = false;

    private static void setViewHeight(int arg) {
        viewHeight = arg;
    }

    /**
     * Adds arg to GameCanvas.stepCount only while it is below 20 and returns the new count, else
     * returns 20. The count can pass 20 once: 19 plus 3 returns 22, and the next call returns 20.
     */
    private static int advanceTimer(int arg) {
        int steps;
        if (GameCanvas.stepCount < 20) {
            steps = GameCanvas.stepCount += arg;
        } else {
            steps = 20;
        }
        return steps;
    }

    /**
     * Aims the camera at arg1. For the focus unit it frames nearby type 11 and 0x38 objects; arg2
     * is the effect passed to setCamera.
     */
    private void updateCamera(Unit arg1, int arg2) {
        if (arg1 == GameCanvas.focus) {
            int effectId = arg2;
            Unit focusObj = GameCanvas.focus;
            if (GameCanvas.cameraState != null) {
                boolean facingRight = focusObj.isTall();
                int targetX;
                int halfWidth;
                if (focusObj.actionState == 27) {
                    targetX = focusObj.posX;
                    halfWidth = GameEngine.viewHeight() >> 1;
                } else {
                    targetX = focusObj.posX;
                    halfWidth = facingRight
                        ? ScreenLayout.menuItemHeight
                        : ScreenLayout.menuItemWidth;
                }
                // Moves the target left by a half-width picked from the facing, so the focus sits
                // off-centre.
                targetX -= halfWidth;
                int targetY;
                // Action 40 puts the focus a quarter down the view, others three quarters down; a
                // 768 view gives offsets of 192 and 576.
                if (focusObj.actionState == 40) {
                    targetY = focusObj.posY - GameEngine.viewHeight() / 4;
                } else {
                    targetY = focusObj.posY - GameEngine.viewHeight() * 3 / 4;
                }
                // A moving focus ramps the time up through advanceTimer, faster above speed 2048
                // or with cheat; a still one uses 12.
                int timeSteps;
                if (GameCanvas.lastFocusX != focusObj.posX) {
                    int speedFactor = (Math.abs(focusObj.speed) > 2048 || cheat) ? 3 : 1;
                    timeSteps = advanceTimer(speedFactor);
                } else {
                    timeSteps = 12;
                }
                // In hanging mode the per-action horizontal overrides are skipped.
                switch (focusObj.mode) {
                case HANGING_MODE:
                    break;
                default:
                    switch (focusObj.actionState) {
                    case 17:
                        targetX = focusObj.posX - (GameEngine.viewWidth() >> 1);
                        break;
                    case 206:
                        targetX = focusObj.posX
                            - (player.speed < 0
                                ? GameEngine.viewWidth() * 3 / 5
                                : GameEngine.viewWidth() * 2 / 5);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // cheat only lasts one call.
                cheat = false;
                Unit leftHits = null;
                Unit leftSpans = null;
                Unit rightHits = null;
                Unit rightSpans = null;
                // colPath is the current view and hitRect the target view, both as left, top,
                // right, bottom.
                colPath[0] = GameCanvas.viewX;
                colPath[1] = GameCanvas.viewY;
                colPath[2] = GameCanvas.viewX + ScreenLayout.screenWidth;
                colPath[3] = GameCanvas.viewY + ScreenLayout.screenHeight;
                hitRect[0] = targetX;
                hitRect[1] = targetY;
                hitRect[2] = targetX + ScreenLayout.screenWidth;
                hitRect[3] = targetY + ScreenLayout.screenHeight;
                int scanIdx = 0;
                while (scanIdx < activeSprites.length
                       && activeSprites[scanIdx] != null) {
                    boolean isPushable = false;
                    if (activeSprites[scanIdx].type == 11
                        || activeSprites[scanIdx].type == 0x38) {
                        isPushable = true;
                    }
                    boolean isEnabled = false;
                    if (isPushable && activeSprites[scanIdx].canAct()) {
                        isEnabled = true;
                    }
                    if (isEnabled) {
                        activeSprites[scanIdx].updateBounds();
                        if (activeSprites[scanIdx].posX < player.posX) {
                            // The target view's left edge is recomputed per object so it leads
                            // toward that object's side of the player.
                            hitRect[0] = focusObj.posX
                                - GameEngine.viewWidth() * 3 / 5;
                        } else {
                            hitRect[0] = focusObj.posX
                                - GameEngine.viewWidth() * 2 / 5;
                        }
                        hitRect[2] = hitRect[0] + ScreenLayout.screenWidth;
                        boolean inCamView = rectsOverlap(colPath,
                                activeSprites[scanIdx].bounds);
                        boolean inFocusView = rectsOverlap(hitRect,
                                activeSprites[scanIdx].bounds);
                        if (inCamView || inFocusView) {
                            // Only objects within 100 vertically of the focus count, except type
                            // 0x38.
                            if (Math.abs(activeSprites[scanIdx].posY
                                         - focusObj.posY) < 100
                                || activeSprites[scanIdx].type == 0x38) {
                                // Hits keep each side's inner edge nearest the focus and Spans its
                                // outermost edge.
                                if (activeSprites[scanIdx].posX > focusObj.posX) {
                                    if (rightHits == null
                                        || rightHits.bounds[0]
                                            > activeSprites[scanIdx].bounds[0]) {
                                        rightHits = activeSprites[scanIdx];
                                    }
                                    if (rightSpans == null
                                        || rightSpans.bounds[2]
                                            < activeSprites[scanIdx].bounds[2]) {
                                        rightSpans = activeSprites[scanIdx];
                                    }
                                } else {
                                    if (leftHits == null
                                        || leftHits.bounds[2]
                                            < activeSprites[scanIdx].bounds[2]) {
                                        leftHits = activeSprites[scanIdx];
                                    }
                                    if (leftSpans == null
                                        || leftSpans.bounds[0]
                                            > activeSprites[scanIdx].bounds[0]) {
                                        leftSpans = activeSprites[scanIdx];
                                    }
                                }
                            }
                        }
                    }
                    scanIdx++;
                }
                // A single object is followed only when exactly one side has one.
                Unit smartObj = rightSpans == null ? leftSpans
                    : (leftSpans == null ? rightSpans : null);
                if (rightHits != null && leftHits != null) {
                    // Both sides blocked: frame the gap when it fits on screen
                    if (rightHits.bounds[0] + 10 - (leftHits.bounds[2] - 10)
                        <= ScreenLayout.screenWidth) {
                        smartObj = null;
                        if (rectsOverlap(colPath, rightHits.bounds)
                            && rectsOverlap(colPath, leftHits.bounds)) {
                            // Both objects already in view: horizontal position is held.
                            targetX = GameCanvas.viewX;
                        } else if (rectsOverlap(hitRect, rightHits.bounds)
                                   && rectsOverlap(hitRect, leftHits.bounds)) {
                            timeSteps = advanceTimer(1);
                        } else {
                            // Outer extent of both objects; with 40 spare it is framed with a 20
                            // margin on one side, picked by hasChildren().
                            int gapWidth = rightHits.bounds[2]
                                - leftHits.bounds[0];
                            if (ScreenLayout.screenWidth - gapWidth >= 40) {
                                if (focusObj.hasChildren()) {
                                    targetX = leftHits.bounds[0] - 20;
                                } else {
                                    targetX = rightHits.bounds[2]
                                        + 20 - ScreenLayout.screenWidth;
                                }
                                timeSteps = advanceTimer(1);
                            } else {
                                // Too tight for margins, so the inner gap is centred.
                                int midPoint = (rightHits.bounds[0]
                                           + leftHits.bounds[2]) >> 1;
                                targetX = midPoint - ScreenLayout.centerX;
                                timeSteps = advanceTimer(1);
                            }
                        }
                    } else {
                        // Gap wider than a screen: the closer side is followed.
                        if (rightHits.distanceToActor(focusObj)
                            < leftHits.distanceToActor(focusObj)) {
                            smartObj = (rightSpans == null)
                                ? rightHits : rightSpans;
                        } else {
                            smartObj = (leftSpans == null)
                                ? leftHits : leftSpans;
                        }
                    }
                }
                if (smartObj != null) {
                    if (smartObj.posX > focusObj.posX) {
                        targetX = focusObj.posX
                            - GameEngine.viewWidth() * 2 / 5;
                    } else {
                        targetX = focusObj.posX
                            - GameEngine.viewWidth() * 3 / 5;
                    }
                    // Close objects, within a quarter view width, and type 55 are centred rather
                    // than led.
                    if (GameEngine.absValue(smartObj.posX - focusObj.posX)
                        < GameEngine.viewWidth() >> 2) {
                        targetX = smartObj.posX - ScreenLayout.centerX;
                    }
                    if (smartObj.type == 55) {
                        targetX = smartObj.posX - ScreenLayout.centerX;
                    }
                    timeSteps = advanceTimer(1);
                }
                // Saved before setCamera so the next call can tell whether the focus moved.
                GameCanvas.lastFocusX = focusObj.posX;
                // A hanging focus with allowDrop uses effect 3 instead of arg2.
                if (focusObj.mode == HANGING_MODE && allowDrop) {
                    GameCanvas.setCamera(targetX, targetY, timeSteps,
                            3, 0);
                } else {
                    GameCanvas.setCamera(targetX, targetY, timeSteps,
                            effectId, 0);
                }
            }
            return;
        }
        // Non-focus units store the camera target in their own posX and posY.
        if (GameCanvas.cameraState != null) {
            if (arg1 == GameCanvas.focus) {
                posX = arg1.posX
                    - (arg1.isFacing(1)
                        ? GameEngine.viewWidth() * 3 / 5
                        : GameEngine.viewWidth() * 2 / 5);
            } else {
                posX = arg1.posX - GameEngine.viewWidth() * 3 / 5;
            }
            posY = arg1.posY - GameEngine.viewHeight() * 3 / 4;
            int camTime;
            if (GameCanvas.lastFocusX != arg1.posX) {
                camTime = (GameCanvas.stepCount < 20)
                    ? ++GameCanvas.stepCount : 20;
            } else {
                camTime = 12;
            }
            if (arg1.speed == 0 && arg1 == GameCanvas.focus) {
                camTime = 0;
            }
            GameCanvas.lastFocusX = arg1.posX;
            GameCanvas.setCamera(posX, posY, camTime, arg2, 0);
        }
    }

    /**
     * Fails while the player is airborne; otherwise sets hasLanded.
     */
    static boolean tryLand() {
        if (player.mode == AIRBORNE_MODE) {
            return false;
        }
        hasLanded = true;
        return true;
    }

    private static boolean frozen2;
    private static boolean blocked;
    private static boolean decrementCounter;
}
