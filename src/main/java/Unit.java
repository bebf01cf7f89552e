import javax.microedition.lcdui.Graphics;

final class Unit implements Actor, ScreenLayout, Drawable {
    private static boolean closeAttackArmed = false;
    private static int closeAttackTick = 0;
    static Unit[] listHeads = new Unit[4];
    private static Unit[] drawListHeads = new Unit[4];
    static Unit player;
    private static int[] viewRect = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static Unit[] activeList = new Unit[25];
    public static boolean autoFire = true;
    static int[] roomIds = new int[25];
    static Unit[] roomUnits = new Unit[100];
    private static Unit activeRoom;
    private static boolean resetRequested = false;
    private static int upLeftKey = 7;
    private static int downLeftKey = 13;
    private static int downRightKey = 15;
    private static int upRightKey = 9;
    private static int upKey = 1;
    private static int downKey = 2;
    private static int zeroKey = 6;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean zeroHeld;
    private static boolean zeroPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    private static boolean fireDown;
    private static boolean firePressed;
    private static boolean fireHeld;
    private static boolean specialHeld;
    private int anchorX;
    private int anchorY;
    private int moveStepX;
    private int moveStepY;
    private static int pendingCode = -1;
    int queuedModeState = -86065491;
    Unit nextInList;
    Unit prevInList;
    private Unit nextInDraw;
    private Unit prevInDraw;
    int type;
    int id;
    int posX;
    int posY;
    int sortLayer;
    int accelX;
    int accelY;
    int velX;
    int velY;
    // Position in fixed point with 8 fractional bits.
    private int fixedX;
    /**
     * This uses the same fixed point as fixedX.
     */
    private int fixedY;
    int flags;
    int flagsExtra;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    private int prevModeState;
    public int frameCount;
    public int stateTime;
    Animator animator;
    private static int spawnCount = 0;
    private static int tickCounter = 0;
    static Unit[][] byLayer = new Unit[16][];
    private static int[] pairScratch = new int[4];
    private static int[] linePathBuffer = new int[150];
    private static int[] typeGroupBits = null;
    private static byte[] statSlotTable;
    private static byte[] childSlotTable;
    private static int[] clipBox = new int[4];
    private static int[] hitRect = new int[4];
    private static int[] screenBoxC = new int[4];
    private static int ceilingTile;
    private static int floorTile;
    private static int leftWallTile;
    private static int rightWallTile;
    private static int tileLeft;
    private static int tileRight;
    private static boolean needsFloorSnap;
    static boolean fastCamera = false;
    public static int gameState = 0;
    public static boolean autoScroll = true;
    public static boolean debugEnabled = false;
    public static boolean allowDrop = false;
    public static int clickMode = -86065491;
    public static long seed = -86065491L;
    public static boolean debugEnabled2 = false;
    public static int scale = 1024;
    private static int maxSpeed = 5120;
    public static int phase = 0;
    static int globalCounter = 0;
    private static int[] levelSpeeds = {100, 150, 200};
    static int difficulty = 2;
    static final int[] sentinelIds = {-86065491, -86065491, 5};
    private static boolean moved = false;
    private static boolean hasLanded = false;
    private static boolean spawned = false;
    private static boolean holdAnimation = false;
    private static int cooldown = 0;
    private static boolean hitThisFrame = false;
    private static int animSpeedFactor = 256;
    private static int maxTransfer = 10;
    private static int shootDelay = 30;
    private static boolean overlayOpen = false;
    private static Animator launchEffect = null;
    private static int savedX = 0;
    private static int savedY = 0;
    private static int holdThreshold = 1500;
    private static int gravity = 768;
    private static int lastInput;
    private static boolean fastForward = false;
    private static int stuckTicks = 0;
    private static int optionFlags = 0;
    private static int optionMask = 0;
    private static int idleTicks = 0;
    private static int idleLimit = 8000;
    private static int pendingAnim = -1;
    private static int targetDistance = 0;
    private static int cooldownTicks = 0;
    private int holdTime = 0;
    public static boolean aiEnabled = true;
    private static boolean mayLand = true;
    private static Unit aimedTarget = null;
    private static Unit currentTarget = null;
    private static Unit fallbackTarget = null;
    private static Unit[] candidates = new Unit[25];
    private static int angle = 0;
    private static int currentAngle = 0;
    private static int lastTapKey = -1;
    private static int airborneTicks = -1;
    private static int queuedLaunchAnim = -1;
    private static int attackDuration = 1000;
    private static Unit lastActor = null;
    private static int messageArg1;
    private static int messageArg2;
    private static int messageArg3;
    public static byte[] saveRecord = new byte[64];
    public static boolean saveRequested = false;
    public static boolean savedIconShown = false;
    private static int savedIconTime = 0;
    private static int savedIconDuration = 3000;
    private static boolean enemiesActive = true;
    private static int randomOffset = GameEngine.degToAngle(15);
    private static int[] frameOffsets = {3, 0, 30, 2, 30, 65, 1, 65, 80, 0, 80, 170};
    private static boolean shotFlag;
    /**
     * This is 1.8 times frameRate in integer math, so a frameRate of 10 gives 18.
     */
    private static int cooldownLimit = ScreenLayout.frameRate * 18 / 10;
    private static int[] cooldownTable = {ScreenLayout.frameRate * 18 / 10, ScreenLayout.frameRate * 18 / 10, ScreenLayout.frameRate};
    private boolean showOverheadIcon = false;
    public static int indicatorOwnerId = 0;
    private static int blockWaitTime = 0;
    private static int fireCountdown = 0;
    private static int aimAngleStep;
    private static int bonus;
    private static boolean goldDrop;
    private static int bonusMsgTimer;
    private static boolean bonusMsgPending;
    private static int bonusMsgRepeats;
    private static int bonusMsgAnim;
    private static long lastBoostTime;
    private static int shots;
    private int choice = 0;
    private static int[] cachedSlots;

    static {
        int[] pattern = {3, 0, 0, 1, 0, 80};
        int[] offsets = {0, 0, 150};
        int[] sequence = {1, 0, 0, 5, 4, 0, 110, 33, 0, 112, 24, 0, 114, 25, 0};
        aimAngleStep = GameEngine.degToAngle(45);
        bonus = 0;
        goldDrop = false;
        bonusMsgTimer = 0;
        bonusMsgPending = false;
        bonusMsgRepeats = 0;
        bonusMsgAnim = 0;
        lastBoostTime = 0L;
        shots = 0;
        cachedSlots = new int[]{3, 0, 30, 1, 0, 176};
    }

    static void updateUnits() {
        // After requestReset, one frame clears all input state instead of reading it.
        if (resetRequested) {
            resetRequested = false;
            clearInput();
        } else {
            upLeftKey = 7;
            downLeftKey = 13;
            downRightKey = 15;
            upRightKey = 9;
            upKey = 1;
            downKey = 2;
            upPressed = GameEngine.isHeld(upKey) || GameEngine.isPressed(8);
            downPressed = GameEngine.isHeld(downKey) || GameEngine.isPressed(14);
            upHeld = GameEngine.isHeld(upKey) || GameEngine.isReleased(8);
            downHeld = GameEngine.isHeld(downKey) || GameEngine.isReleased(14);
            zeroHeld = GameEngine.isReleased(zeroKey);
            zeroPressed = GameEngine.isPressed(zeroKey);
            upLeftPressed = GameEngine.isPressed(upLeftKey);
            upRightPressed = GameEngine.isPressed(upRightKey);
            upLeftHeld = GameEngine.isReleased(upLeftKey)
                    || GameEngine.isReleased(3) && GameEngine.isReleased(1);
            upRightHeld = GameEngine.isReleased(upRightKey)
                    || GameEngine.isReleased(4) && GameEngine.isReleased(1);
            leftHeld = GameEngine.isHeld(3) || GameEngine.isReleased(10);
            rightHeld = GameEngine.isHeld(4) || GameEngine.isReleased(12);
            leftPressed = GameEngine.isHeld(3) || GameEngine.isPressed(10);
            rightPressed = GameEngine.isHeld(4) || GameEngine.isPressed(12);
            fireDown = GameEngine.isHeld(5) || GameEngine.isHeld(11);
            firePressed = GameEngine.isPressed(5) || GameEngine.isPressed(11);
            fireHeld = GameEngine.isReleased(5) || GameEngine.isReleased(11);
            downLeftHeld = GameEngine.isReleased(downLeftKey)
                    || GameEngine.isReleased(3) && GameEngine.isReleased(2);
            downRightHeld = GameEngine.isReleased(downRightKey)
                    || GameEngine.isReleased(4) && GameEngine.isReleased(2);
            downLeftPressed = GameEngine.isPressed(downLeftKey);
            downRightPressed = GameEngine.isPressed(downRightKey);
            specialHeld = GameEngine.isReleased(16) || GameEngine.isPressed(16);
        }
        int count = 0;
        // roomUnits ends at its first null. Types 0, 500 and 501, and type 3 with attrs[10] 41 or
        // 42, stay active even off screen. activeList has 25 slots including the terminator, so at
        // most 24 units may qualify.
        for (int j = 0; j < roomUnits.length && roomUnits[j] != null; j++) {
            Unit unit = roomUnits[j];
            if (unit.isOnScreen() || unit.type == 0 || unit.type == 501 || unit.type == 500
                    || unit.type == 3 && (unit.attrs[10] == 41 || unit.attrs[10] == 42)) {
                activeList[count++] = unit;
            }
            if (autoFire) {
                if (!unit.canBeTargeted()) {
                    if (unit.type != 12) {
                        continue;
                    }
                    if (unit.animator.getAnimation() != 7) {
                        continue;
                    }
                }
                if (!unit.hasFlag(32) && !unit.hasFlag(4096) && !GameCanvas.isInputLocked()
                        && (indicatorOwnerId == 0 || indicatorOwnerId == unit.id)) {
                    int unitCenterX = unit.centerX();
                    int unitCenterY = unit.centerY();
                    int playerCenterX = player.centerX();
                    int playerCenterY = player.centerY();
                    if (!unit.isOnScreen()) {
                        int[] vr = hitRect;
                        vr[0] = GameCanvas.cameraX;
                        vr[1] = GameCanvas.cameraY;
                        vr[2] = GameCanvas.cameraX + ScreenLayout.screenWidth;
                        vr[3] = GameCanvas.cameraY + ScreenLayout.screenHeight;
                        int[] segment = clipBox;
                        segment[0] = unitCenterX;
                        segment[1] = unitCenterY;
                        segment[2] = playerCenterX;
                        segment[3] = playerCenterY;
                        // The line from the unit to the player crosses one of the screen edges.
                        boolean crossesLeft = GameEngine.linesIntersect(segment[0], segment[1],
                                segment[2], segment[3], vr[0], vr[1], vr[0], vr[3]) == 1;
                        boolean crossesEdge = false;
                        if (crossesLeft) {
                            crossesEdge = true;
                        } else {
                            boolean crossesRight = GameEngine.linesIntersect(segment[0],
                                    segment[1], segment[2], segment[3], vr[2], vr[1],
                                    vr[2], vr[3]) == 1;
                            if (crossesRight) {
                                crossesEdge = true;
                            } else {
                                boolean crossesTop = GameEngine.linesIntersect(segment[0],
                                        segment[1], segment[2], segment[3], vr[0], vr[1],
                                        vr[2], vr[1]) == 1;
                                if (crossesTop) {
                                    crossesEdge = true;
                                } else {
                                    boolean crossesBottom = GameEngine.linesIntersect(segment[0],
                                            segment[1], segment[2], segment[3], vr[0], vr[3],
                                            vr[2], vr[3]) == 1;
                                    if (crossesBottom) {
                                        crossesEdge = true;
                                    }
                                }
                            }
                        }
                        if (crossesEdge) {
                            // The spawn point is 30 pixels from the camera origin on each axis.
                            // The sign depends on which side of the player the unit lies.
                            int spawnX = GameCanvas.cameraX
                                    + (unitCenterX < playerCenterX ? 30 : -30);
                            int spawnY = GameCanvas.cameraY
                                    + (unitCenterY < playerCenterY ? 30 : -30);
                            Unit indicator = spawnPooled(-5, spawnX, spawnY, 0, 0,
                                    GameCanvas.spriteSets[8]);
                            unit.addChild(0, indicator);
                            indicator.sortLayer = 400;
                            indicatorOwnerId = unit.id;
                            int deltaX = unitCenterX - playerCenterX;
                            int deltaY = unitCenterY - playerCenterY;
                            int heading;
                            // The move state uses the angle before it is brought into the
                            // non-negative range. Only the flag test below uses the wrapped value.
                            indicator.playAnim(aimAnimForAngle(heading = computeAngle(deltaX, deltaY), 15,
                                    GameEngine.degToAngle(45)));
                            if (heading < 0) {
                                heading += GameEngine.FULL_TURN;
                            }
                            if (heading > GameEngine.QUARTER_TURN && heading < GameEngine.THREE_QUARTER_TURN) {
                                indicator.addFlags(1);
                            }
                            indicator.clearHiddenIfVisible();
                        }
                    } else {
                        // On screen, child slot 0 is cleared and the firing lock is released.
                        unit.addChild(0, (Unit) null);
                        indicatorOwnerId = 0;
                    }
                }
            }
        }
        activeList[count] = null;
        int k = 0;
        // activeSprites keeps units without flags 32, 4096 and 8192, whose type is below 201 and
        // not 8.
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit unit = activeList[i];
            if (!unit.hasFlag(32) && !unit.hasFlag(4096) && !unit.hasFlag(8192)
                    && (unit.type < 201 && unit.type != 8)) {
                activeSprites[k++] = unit;
            }
        }
        activeSprites[k] = null;
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit unit = activeList[i];
            if (unit.hasFlag(4096)) {
                unit.addFlags(1024);
                if (unit.hasFlag(2097152)) {
                    continue;
                }
            } else {
                // idle is true only for types 500 and 501 that have neither flag 256 nor flag
                // 32768.
                boolean idle = !unit.hasFlag(256)
                        && !unit.hasFlag(32768)
                        && !unit.hasFlag(32768)
                        && (unit.hasFlag(32768) && GameCanvas.cameraZone != null
                                || unit.type == 501
                                || unit.type == 500);
                if (!idle) {
                    if (!unit.hasFlag(32)) {
                        // Flag 2048 deactivates the unit and sends event 11 in place of the normal
                        // step.
                        if (unit.hasFlag(2048)) {
                            unit.setFlag2048(false);
                            unit.handleEvent(11, -1, -1);
                        } else {
                            unit.refresh();
                        }
                    }
                } else if (!unit.hasFlag(512)) {
                    unit.addFlags(1024);
                }
            }
            // Flag 16384 is a one-frame keep-alive. A unit with flag 8192 must have it set again
            // every frame or it is removed from list 1. Type -7 is exempt. A unit removed on an
            // earlier frame stays in activeList until roomUnits is rebuilt, and is not unlinked again.
            if (unit.hasFlag(8192) && unit.type != -7) {
                if (unit.hasFlag(16384)) {
                    unit.clearFlags(16384);
                } else if (unit.prevInList != null || listHeads[1] == unit) {
                    unit.addFlags(4096);
                    unit.unlink(1);
                }
            }
        }
        // resetSelection reads cameraZone, so it must run before the field is cleared.
        if (GameCanvas.cameraZone != null
                && !pointInRect(GameCanvas.hero.posX,
                        GameCanvas.hero.posY,
                        GameCanvas.cameraZone.bounds)) {
            resetSelection();
            GameCanvas.cameraZone = null;
        }
        overlayOpen = false;
        GameCanvas.statusPanel.clearState(16);
        Unit unit = listHeads[3];
        while (unit != null) {
            // The next link is read first because unlink clears it.
            Unit next = unit.nextInList;
            if (unit.isOnScreen()) {
                unit.refresh();
            }
            // Types -13 and -7 stay in list 3 until flagged 4096. All other types follow the same
            // one-frame keep-alive.
            if (unit.type != -13 && unit.type != -7) {
                if (unit.hasFlag(16384)) {
                    unit.clearFlags(16384);
                } else {
                    unit.addFlags(4096);
                    unit.unlink(3);
                }
            } else if (unit.hasFlag(4096)) {
                unit.unlink(3);
            }
            unit = next;
        }
    }

    private void clearHiddenIfVisible() {
        if (hasFlag(1024) && isOnScreen()) {
            clearFlags(1024);
        }
    }

    private static void resetSelection() {
        if (GameCanvas.cameraZone.hasFlagExtra(4)) {
            spawnDefault(-6, 0, 0).mode = 0;
        }
        GameCanvas.statusPanel.clearState(2);
        GameCanvas.statusPanel.clearState(4);
        GameCanvas.selectionState = 0;
    }

    /**
     * Hides removed units and off-screen units for the next draw. Flag 512 keeps an off-screen
     * unit drawn.
     */
    static void markHidden(int value) {
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit unit = activeList[i];
            if (unit.hasFlag(4096)) {
                unit.addFlags(1024);
            } else if (!unit.hasFlag(512) && !unit.isOnScreen()) {
                unit.addFlags(1024);
            }
        }
    }

    /** Reports whether this unit's bounds overlap the visible screen area. */
    private boolean isOnScreen() {
        // viewRect is shared scratch that is rewritten on each call. A unit with null bounds
        // counts as off screen.
        int[] vr = viewRect;
        vr[0] = GameCanvas.cameraX;
        vr[1] = GameCanvas.cameraY;
        vr[2] = GameCanvas.cameraX + ScreenLayout.screenWidth;
        vr[3] = GameCanvas.cameraY + ScreenLayout.screenHeight;
        int[] box;
        if ((box = this.bounds) == null) {
            return false;
        }
        return rectsOverlap(vr, box);
    }

    static void drawAll() {
        // The draw list is rebuilt from scratch every frame.
        drawListHeads[1] = null;
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit unit = activeList[i];
            // Flag 1024 skips drawing for exactly one frame and is consumed here. Flag 128 keeps a
            // unit out of the draw list entirely.
            if (unit.hasFlag(1024)) {
                unit.clearFlags(1024);
            } else if (!unit.hasFlag(128)) {
                unit.prevInDraw = null;
                unit.nextInDraw = null;
                // Insert into the draw list ordered by sort key.
                Unit prev = null;
                Unit node;
                // The scan stops at the first node whose key is not smaller. A unit is therefore
                // placed before equal keys, and among equal keys the one later in activeList draws
                // first.
                for (node = drawListHeads[1]; node != null && unit.packedKey() > node.packedKey(); node = node.nextInDraw) {
                    prev = node;
                }
                unit.prevInDraw = prev;
                unit.nextInDraw = node;
                if (prev == null) {
                    drawListHeads[1] = unit;
                } else {
                    prev.nextInDraw = unit;
                }
                if (node != null) {
                    node.prevInDraw = unit;
                }
            }
        }
        // Keys ascend, so units with higher keys are drawn later, on top.
        for (Unit unit = drawListHeads[1]; unit != null; unit = unit.nextInDraw) {
            unit.renderState();
        }
        if (debugEnabled) {
            Unit hero = player;
            GameEngine.graphics.setColor(-16777216);
            GameEngine.graphics.fillRect(0, 0, 80, 40);
            GameEngine.graphics.setColor(-65536);
            GameEngine.graphics.drawString(new StringBuffer().append(hero.posX).append(",")
                    .append(hero.posY).toString(), 0, 0, 0);
        }
        // List 3 is drawn after the sorted list, in its own order, so it lies above every sorted
        // unit.
        Unit unit = listHeads[3];
        while (unit != null) {
            if (unit.hasFlag(1024)) {
                unit.clearFlags(1024);
            } else {
                unit.renderState();
            }
            unit = unit.nextInList;
        }
    }

    /**
     * The player takes the pending animSpeedFactor once, after which it returns to 256.
     */
    static void resetAnimSpeed(Unit unit) {
        if (unit == player) {
            setAnimSpeed(unit, animSpeedFactor);
            animSpeedFactor = 256;
            return;
        }
        setAnimSpeed(unit, 256);
    }

    /**
     * speedFactor is in 256ths. 256 keeps tickDelay exact, and 128 halves it, so a tickDelay
     * of 40 gives 20. Fast-forward forces 128, and a unit without an animator is left alone.
     */
    private static void setAnimSpeed(Unit unit, int speedFactor) {
        if (fastForward) {
            speedFactor = 128;
        }
        if (unit.animator != null) {
            int delay = speedFactor == 256 ? ScreenLayout.tickDelay : ScreenLayout.tickDelay * speedFactor >> 8;
            unit.animator.setFrameDelay(delay);
        }
    }

    static void clearLists() {
        for (int listId = 0; listId < 4; listId++) {
            // Each unlink moves the head forward, so these loops end when the list is empty. Every
            // unit still receives event 9.
            while (listHeads[listId] != null) {
                listHeads[listId].unlink(listId);
            }
            while (drawListHeads[listId] != null) {
                drawListHeads[listId].unlink(listId);
            }
        }
    }

    /**
     * Searches list 1 by id. Negative ids always return null.
     */
    public static Unit findById(int id) {
        if (id >= 0) {
            for (Unit unit = listHeads[1]; unit != null; unit = unit.nextInList) {
                if (unit.id == id) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the list sorted by listPriority, smallest first, with prevInList linking back and
     * nextInList forward. A new unit goes before others with the same value.
     */
    private static void insertIntoList(Unit unit, int listId) {
        Unit prev = null;
        Unit node;
        for (node = listHeads[listId]; node != null && unit.listPriority() > node.listPriority(); node = node.nextInList) {
            prev = node;
        }
        unit.prevInList = prev;
        unit.nextInList = node;
        if (prev == null) {
            listHeads[listId] = unit;
        } else {
            prev.nextInList = unit;
        }
        if (node != null) {
            node.prevInList = unit;
        }
    }

    final void remove() {
        unlink(1);
    }

    /**
     * Removes the unit from both listHeads[listId] and the draw list drawListHeads[listId]. A unit with no
     * prevInList is taken to be the head of list listId, so listId must be the list the unit is in.
     */
    private void unlink(int listId) {
        // Event 9 is sent while the links are still intact.
        handleEvent(9, 0, 0);
        if (hasFlag(8192) && id < -1000) {
            spawnCount--;
        }
        // 0x1000 is flag 4096, which the update, draw and tick loops treat as removed.
        flags |= 0x1000;
        if (prevInList != null) {
            prevInList.nextInList = nextInList;
        } else {
            listHeads[listId] = nextInList;
        }
        if (nextInList != null) {
            nextInList.prevInList = prevInList;
        }
        nextInList = null;
        prevInList = null;
        if (prevInDraw != null) {
            prevInDraw.nextInDraw = nextInDraw;
        } else {
            drawListHeads[listId] = nextInDraw;
        }
        if (nextInDraw != null) {
            nextInDraw.prevInDraw = prevInDraw;
        }
        nextInDraw = null;
        prevInDraw = null;
    }

    static void findTarget() {
        // roomIds holds ids ended by -1. The first unit whose bounds contain the player
        // position wins. activeRoom is left unchanged when none does.
        for (int key = 0; key < roomIds.length && roomIds[key] != -1; key++) {
            Unit candidate;
            if ((candidate = findById(roomIds[key])) != null
                    && pointInRect(GameCanvas.hero.posX, GameCanvas.hero.posY, candidate.bounds)) {
                activeRoom = candidate;
                return;
            }
        }
    }

    /**
     * This is the same search for an arbitrary point. A match also becomes the selected sprite.
     */
    static void findTargetAt(int x, int y) {
        for (int key = 0; key < roomIds.length && roomIds[key] != -1; key++) {
            Unit candidate;
            if ((candidate = findById(roomIds[key])) != null && pointInRect(x, y, candidate.bounds)) {
                activeRoom = candidate;
                GameCanvas.cameraZone = candidate;
                return;
            }
        }
    }

    /**
     * Requires activeRoom to be set and to have bounds. It refreshes the bounds of every unit in
     * list 1. Types 0, 500 and 501 are always collected. roomUnits holds 100 entries including the
     * null terminator.
     */
    static void collectVisible() {
        int count = 0;
        for (Unit unit = listHeads[1]; unit != null; unit = unit.nextInList) {
            if (rectsOverlap(activeRoom.bounds, unit.updateBounds()) || unit.type == 501
                    || unit.type == 500
                    || unit.type == 0) {
                roomUnits[count] = unit;
                count++;
            }
        }
        roomUnits[count] = null;
    }

    private void initSprite(int type, int[] attrs, Animation frames) {
        initSpriteFull(type, attrs, frames, true);
    }

    /**
     * attrs layout as read here: [0] is the id kept in id, [1] and [2] the position, [3]
     * the initial move state, [4] flags and [5] flagsExtra. attrs is kept by reference. With
     * createAnimator false the existing animator is reused, so one must already exist.
     */
    private void initSpriteFull(int type, int[] attrs, Animation frames,
            boolean createAnimator) {
        this.type = type;
        id = attrs[0];
        anchorX = posX = attrs[1];
        anchorY = posY = attrs[2];
        // The position becomes fixed point with 8 fractional bits, so 120 becomes 30720.
        fixedX = posX << 8;
        fixedY = posY << 8;
        clearMotion();
        flags = attrs[4];
        flagsExtra = attrs[5];
        sortLayer = 200;
        this.attrs = attrs;
        if (createAnimator) {
            // The sizes of children and stats depend on the type. A size of 0 leaves the array
            // null.
            int childCount = childSlot(this.type, 16);
            int statCount = statSlot(this.type, 16);
            if (childCount > 0) {
                children = new Unit[childCount];
            }
            if (statCount > 0) {
                stats = new int[statCount];
            }
        }
        Animation anim = frames;
        short spriteId;
        // Types 0 to 499 fall back to the shared frame table through spriteIds when no animation
        // is given. -1 there means none.
        if (frames == null && this.type > -1 && this.type < 500
                && (spriteId = Drawable.spriteIds[this.type]) != -1) {
            anim = GameCanvas.spriteSets[spriteId];
        }
        if (anim != null) {
            if (createAnimator) {
                animator = new Animator(anim, posX, posY);
            } else {
                animator.setAnimation(anim);
            }
            if (animator != null) {
                playAnim(attrs[3]);
            }
        }
        updateBounds();
        if (this.type > -1 && this.type < 500) {
            enterModeState(0, 0);
        }
        switch (this.type) {
            case -11, -8, -2 -> {
                addFlags(32768);
                sortLayer = 202;
            }
            case -6 -> {
                addFlags(768);
                sortLayer = 1000;
            }
            // This type requires an animator, so it needs an animation.
            case -4 -> {
                addFlags(512);
                playAnimThen(animator.getAnimation(), -1);
            }
            // Type 0 becomes the player. Its stats must hold at least 45 entries.
            case 0 -> {
                GameCanvas.hero = this;
                player = this;
                stats[43] = 100;
                stats[44] = 100;
                sortLayer = 201;
                flags |= 0x100;
                launchEffect = new Animator(anim, posX, posY);
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                    enterModeState(HANGING_MODE, 0);
                } else {
                    enterModeState(65536, 0);
                    if (GameCanvas.skipIntro && GameCanvas.currentLevel == 0) {
                        posX = 120;
                        posY = 245;
                    }
                    dropToFloor();
                }
            }
            case 1 -> {
                sortLayer = 30;
            }
            case 12 -> {
                animator.setAnimation(GameCanvas.spriteSets[8]);
                playAnim(attrs[3]);
                sortLayer = this.attrs[12];
            }
            case 44 -> {
                sortLayer = 1000;
            }
            case 48 -> {
                sortLayer = 50;
            }
            case 60 -> {
                sortLayer = 11;
            }
            case 76 -> {
                sortLayer = 31;
                addFlags(32768);
            }
            case 500 -> {
                sortLayer = 0;
            }
            case 501 -> {
                sortLayer = 20;
                Animator.startEffect(0, posX, posY);
            }
            case 503 -> {
                sortLayer = 31;
                Animator.startEffect(1, posX, posY);
            }
            default -> {
            }
        }
    }

    /**
     * The clearing is deferred to the next updateUnits call.
     */
    public static void requestReset() {
        resetRequested = true;
    }

    /**
     * This also resets the engine's input state.
     */
    private static void clearInput() {
        upPressed = false;
        downPressed = false;
        upHeld = false;
        downHeld = false;
        zeroHeld = false;
        zeroPressed = false;
        upLeftPressed = false;
        upRightPressed = false;
        upLeftHeld = false;
        upRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        fireDown = false;
        fireHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        downLeftPressed = false;
        downRightPressed = false;
        specialHeld = false;
        GameEngine.resetInput();
    }

    /**
     * Bounds are recomputed after the move so that event 0 sees the new position.
     */
    private void refresh() {
        move();
        updateBounds();
        handleEvent(0, -1, -1);
    }

    private void move() {
        anchorX = posX;
        anchorY = posY;
        // Re-syncs the fixed-point position with posX in case posX was changed since the last
        // step, and keeps the 8 fractional bits. Example: fixedX 0x1280 (18.5) with posX set to
        // 20 becomes 0x1480 (20.5).
        fixedX += posX - (fixedX >> 8) << 8;
        fixedY += posY - (fixedY >> 8) << 8;
        // The offset counts toward velocity for this one step and is taken back out below. The
        // flag is then cleared, so it applies once.
        if (hasFlag(1048576)) {
            int[] offset = getPixelPos();
            velX += offset[0];
            velY += offset[1];
        }
        if (velX == 0 && velY == 0 && accelX == 0 && accelY == 0) {
            moveStepY = 0;
            moveStepX = 0;
            return;
        }
        // Slope following applies only while moving horizontally, and only to the player in mode
        // 65536 and to types 11 and 59.
        boolean followsSlope = velX != 0 && (type == 0 && mode == 65536 || type == 11 || type == 59);
        // This is the average of the speed before and after adding accelX, which acts as
        // acceleration and is added at the end of the step. Example: velX 256 with accelX 64
        // moves 288, about 1.125 pixels. The right shift rounds toward negative infinity.
        moveStepX = (velX << 1) + accelX >> 1;
        moveStepY = (velY << 1) + accelY >> 1;
        // Fast-forward halves only this step's displacement. velX and velY still accumulate at the
        // full rate.
        if (fastForward) {
            moveStepX >>= 1;
            moveStepY >>= 1;
        }
        if (followsSlope) {
            // Follow the slope of the ground tile below the unit.
            int tile;
            // Probes one pixel below the bottom edge. When that tile is 0 it probes 20 pixels
            // lower, so a unit just above a slope still follows it.
            if ((tile = tileAt(posX, bounds[3] + 1)) == 0) {
                tile = tileAt(posX, bounds[3] + GameCanvas.TILE + 1);
            }
            switch (tile) {
                case 12 -> {
                    // Tiles 12 and 13 give a one-to-one rise, with opposite signs.
                    moveStepY = moveStepX;
                }
                case 13 -> {
                    moveStepY = -moveStepX;
                }
                case 14, 15 -> {
                    // 128 + 16 + 4 is 148, so this is moveStepX * 148 / 256, about 0.58 of the
                    // horizontal speed. A speed of 256 gives 148.
                    moveStepY = (moveStepX << 7) + (moveStepX << 4) + (moveStepX << 2) >> 8;
                }
                case 16, 17 -> {
                    moveStepY = -((moveStepX << 7) + (moveStepX << 4) + (moveStepX << 2) >> 8);
                }
                default -> {
                }
            }
        }
        fixedX += moveStepX;
        fixedY += moveStepY;
        velX += accelX;
        velY += accelY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        if (hasFlag(1048576)) {
            int[] offset = getPixelPos();
            velX -= offset[0];
            velY -= offset[1];
            clearFlags(1048576);
        }
    }

    public static boolean tickAll(int value) {
        Unit next = listHeads[1];
        while (next != null) {
            Unit unit = next;
            // The next link is taken before handleEvent, which may unlink the unit.
            next = next.nextInList;
            if (!unit.hasFlag(4096)) {
                unit.handleEvent(-1, 0, 0);
            }
        }
        return true;
    }


   /**
    * Event 0 is the per-frame update and the only one that advances frameCount and stateTime. Most
    * types answer true to anything they do not handle.
    */
   public final boolean handleEvent(int eventCode, int arg1, int arg2) {
      // Reset on every event, whatever the type.
      pendingCode = -1;
      if (eventCode == 0) {
         // in fast-forward only every second frame is counted
         if (!fastForward) {
            frameCount++;
            stateTime += GameEngine.frameDelta;
         } else if (GameCanvas.tick % 2 == 0) {
            frameCount++;
            stateTime += GameEngine.frameDelta;
         }
      }
      switch (type) {
         case -15:
            if (eventCode != 0) {
               return true;
            }
            updateDirection();
            break;
         case -13:
            return processIdle(eventCode);
         case -8:
            if (eventCode != 0) {
               return true;
            }
            attackNearby();
            break;
         case -7:
            return updateCollectible();
         case -6:
            return true;
         case -5:
            if (eventCode != 0) {
               return true;
            }
            break;
         case -4:
            if (eventCode != 0) {
               return true;
            }
            if (!animator.isFinished()) {
               keepAlive();
            }
            break;
         case -3:
            if (eventCode != 0) {
               return true;
            }
            updateActor();
            break;
         case -2: {
            if (eventCode != 0) {
               return true;
            }
            boolean inWall = isInWall();
            // Units with stats[4] of 4 keep updating inside walls; all others stop there, without keep-alive.
            if (stats[4] != 4 && inWall) {
               break;
            }
            // Without flag 1024 the unit is kept alive for this frame, and the player overlap check below
            // runs either way.
            if (!hasFlag(1024)) {
               keepAlive();
            }
            boolean touching = false;
            if (rectsOverlap(bounds, player.bounds)) {
               touching = true;
            }
            if (touching) {
               player.handleMessage(1003, stats[5], 0, 0, this);
               clearMotion();
               addFlags(4096);
            }
            break;
         }
         case -1:
            if (eventCode != 0) {
               return true;
            }
            updateMarker();
            break;
         case 0:
            switch (eventCode) {
               case -2:
                  // The level-dependent mode is set both before and after
                  // addFlagExtra. The later call is the one in force when stats[37] is cleared
                  // and the shared setup runs.
                  mode = 0;
                  actionState = 0;
                  if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                     enterModeState(HANGING_MODE, 0);
                  } else {
                     enterModeState(65536, 0);
                  }
                  updateBounds();
                  addFlagExtra(Integer.MIN_VALUE);
                  if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                     enterModeState(HANGING_MODE, 0);
                  } else {
                     enterModeState(65536, 0);
                  }
                  updateBounds();
                  stats[37] = 0;
                  // falls through to the shared setup
               case -1:
                  // Shared setup for both init events: camera follow, ranges of 640, stats[43] and
                  // stats[44] at 100, and no option bits pending.
                  GameCanvas.camera.updateCamera(this, 3);
                  setMaxHp(640);
                  setHp(640);
                  stats[44] = 100;
                  stats[43] = 100;
                  optionFlags = 0;
                  clearFlags(2);
                  break;
               case 0:
                  hitThisFrame |= firePressed;
                  // Labeled so that phases 2 and 3 can skip the whole per-frame logic until
                  // firePressed or zeroPressed is seen. Breaking out still runs the code after the
                  // block: movement, flag resets, the cooldown, option release and camera
                  // tracking. Phase 1 does not skip anything; any of the listed inputs just drops
                  // it to phase 0.
                  frameUpdate: {
                     if (phase == 1) {
                        if (upPressed || downPressed || leftPressed || rightPressed || downLeftPressed || downRightPressed || upLeftPressed || upRightPressed) {
                           phase = 0;
                        }
                     } else if (phase == 2) {
                        if (!firePressed) {
                           break frameUpdate;
                        }
                        phase = 0;
                     } else if (phase == 3) {
                        if (!zeroPressed) {
                           break frameUpdate;
                        }
                        phase = 0;
                     }
                     // holdAnimation is read here before it is cleared. Action 5 sets it
                     // during the mode logic, so it suppresses adjustPosition on the following
                     // frame, and on every frame while action 5 persists.
                     if (!holdAnimation && mode != 327680 && mode != AIRBORNE_MODE) {
                        adjustPosition(true);
                     }
                     // death or fall animations once the player meets hazard tile 2 or 3
                     if (matchesNeighbour(2)) {
                        // Tile 2 is checked first, so 701 wins when both tiles are near. Both calls
                        // act on player, not this.
                        player.enterModeState(AIRBORNE_MODE, 701);
                     } else if (matchesNeighbour(3)) {
                        player.enterModeState(AIRBORNE_MODE, 703);
                     }
                     holdAnimation = false;
                     // The whole mode switch runs only while hasLanded is false.
                     if (!hasLanded) {
                        airborneTicks += GameEngine.frameDelta;
                        // Fires the stored interaction once, when stats[45] reaches a positive
                        // stats[46]. Clearing it to -1 keeps it from repeating.
                        if (stats[47] != -1 && stats[46] > 0 && stats[45] >= stats[46]) {
                           if (stats[47] != -1) {
                              interactWith(stats[47]);
                           }
                           stats[47] = -1;
                        }
                        // The && stops idleTicks from growing at all while globalCounter is
                        // non-zero. The counter resets to 0 instead of carrying the excess. With
                        // frameDelta 50, the 161st frame reaches 8050 > 8000, and 10 energy is
                        // added.
                        if (globalCounter == 0 && (idleTicks += GameEngine.frameDelta) > idleLimit) {
                           idleTicks = 0;
                           addEnergy(10);
                        }
                        modeSwitch: switch (mode) {
                           case 65536: {
                              acquireTarget();
                              switch (actionState) {
                                 case 0:
                                 case 4:
                                 case 14:
                                    clearMotion();
                                    if (cooldownTicks > 0) {
                                       cooldownTicks--;
                                    }
                                    if (isAnimFinished()) {
                                       playAnim(0);
                                    }
                                    // Charge start: a held attack with energy of at least 25
                                    // accumulates frameDelta. At 300 it enters action 37. break
                                    // modeSwitch skips this frame's edge clamps.
                                    if (fireHeld && getEnergy() >= 25) {
                                       holdTime += GameEngine.frameDelta;
                                       if (holdTime >= 300) {
                                          enterState(37);
                                          holdTime = 0;
                                          break modeSwitch;
                                       }
                                    } else {
                                       holdTime = 0;
                                    }
                                    if (firePressed) {
                                       if (checkThreat()) {
                                          enterState(25);
                                       } else if (rollAttack()) {
                                          enterModeState(HANGING_MODE, 42);
                                       } else {
                                          enterModeState(65536, 3);
                                       }
                                    } else if (!upPressed && !upLeftPressed && !upRightPressed) {
                                       // Reads as (no downPressed, downLeftPressed or downRightPressed) OR floorTile
                                       // != 23. The drop into mode 524288 below only happens when
                                       // one of those three flags is set and floorTile is exactly
                                       // 23.
                                       if (!downPressed && !downLeftPressed && !downRightPressed || floorTile != 23) {
                                          if (rightHeld) {
                                             enterModeState(65536, 1);
                                          } else if (leftHeld) {
                                             enterModeState(65536, 1);
                                          }
                                       } else {
                                          posY += 20;
                                          enterModeState(HANGING_MODE, 0);
                                       }
                                    } else if (aiEnabled) {
                                       enterModeState(HANGING_MODE, 0);
                                    }
                                    // A held bank input ends the idle handling. The dash itself
                                    // needs energy of at least 50.
                                    if (zeroPressed) {
                                       if (getEnergy() >= 50) {
                                          alertNearby();
                                       }
                                       break;
                                    }
                                    // The special only starts while zeroHeld is off.
                                    if (!zeroHeld && specialHeld) {
                                       clearMotion();
                                       if (spendEnergy()) {
                                          enterState(34);
                                       }
                                    }
                                    break;
                                 case 1:
                                    if (!upPressed && !upLeftPressed && !upRightPressed) {
                                       if (!firePressed && !fireHeld) {
                                          // No direction returns to action 14. A direction held
                                          // with aiEnabled accumulates towards holdThreshold. With
                                          // frameDelta 50 that is 30 frames (1500); then the unit
                                          // is lifted 20 and put into mode 524288.
                                          if (!rightHeld && !leftHeld) {
                                             holdTime = 0;
                                             enterModeState(65536, 14);
                                          } else if (aiEnabled) {
                                             holdTime += GameEngine.frameDelta;
                                             if (holdTime >= holdThreshold) {
                                                posY -= 20;
                                                enterModeState(HANGING_MODE, 0);
                                                holdTime = 0;
                                             }
                                          }
                                       } else {
                                          if (checkThreat()) {
                                             enterState(25);
                                          } else if ((!rightHeld || !facesRight())
                                                && (!leftHeld || !isMirrored())) {
                                             if (stats[35] != 0
                                                   && GameCanvas.tick - stats[37] <= fireInterval(0)) {
                                                enterModeState(65536, 0);
                                             } else {
                                                enterModeState(65536, 3);
                                             }
                                          }
                                          holdTime = 0;
                                       }
                                       if (!hasFloor()) {
                                          // Snaps to the tile grid before the mode change. With
                                          // non-negative gravity the bottom edge is used; with
                                          // negative gravity, which flips the view,
                                          // the top edge is used, offset by 20.
                                          if (isBlockingTile(lastInput)) {
                                             if (gravity >= 0) {
                                                setPosY(floorToTile(bounds[3] + GameCanvas.TILE - 1));
                                             } else {
                                                setPosY(floorToTile(bounds[1] - GameCanvas.TILE + 1) + GameCanvas.TILE);
                                             }
                                          }
                                          // hasFloor is checked again after the snap. The
                                          // switch to mode 524288 only happens if the snapped
                                          // position is still in bounds.
                                          if (!hasFloor()) {
                                             enterModeState(HANGING_MODE, 0);
                                          }
                                       }
                                       break;
                                    }
                                    holdTime = 0;
                                    if (aiEnabled) {
                                       enterModeState(HANGING_MODE, 0);
                                    }
                                    break;
                                 case 3: {
                                    if (currentTarget != null) {
                                       faceToward(currentTarget);
                                       if (aimedTarget != currentTarget && currentTarget.isTargetable()) {
                                          int steer;
                                          // aimAnimFor gives an index. Below 16, when the target's
                                          // bottom edge falls in the same tile as ours, it is
                                          // shifted by 23 so that a different range of animations
                                          // is used.
                                          if ((steer = aimAnimFor(targetX(currentTarget) - aimOriginX(this),
                                                targetY(currentTarget) - aimOriginY(player), 16, GameEngine.degToAngle(15))) < 16
                                                && currentTarget != null
                                                && floorToTile(currentTarget.bounds[3] + 1) == floorToTile(bounds[3] + 1)) {
                                             steer += 23;
                                          }
                                          playAnimThen(steer, -86065491);
                                       }
                                    }
                                    fireAt(0, 16, getAnim(), animator.getFrameIndex(), 12);
                                    // frameCount also advances once per update event in handleEvent, so in
                                    // this state it climbs by two per normal frame.
                                    frameCount++;
                                    if (frameCount > 8) {
                                       enterState(0);
                                    }
                                    break;
                                 }
                                 case 5:
                                    holdAnimation = true;
                                    break;
                                 case 7:
                                    if (stateTime > 250) {
                                       enterModeState(65536, 0);
                                    }
                                    break;
                                 case 25:
                                    // a repeated press queues the next combo step
                                    if (firePressed && pendingAnim != 93 && pendingAnim == getAnim()) {
                                       // The guard pendingAnim != 93 means the % 94 never wraps;
                                       // it only increments. A press while the queued animation is
                                       // still the one playing queues the next one, for example 90
                                       // to 91. At 93 further presses are ignored.
                                       pendingAnim = ++pendingAnim % 94;
                                    }
                                    // The queue is consumed when the current animation ends. A
                                    // queued animation that differs from the playing one is
                                    // started. Otherwise the combo ends, either chaining into the
                                    // rush (action 42) if rollAttack succeeds, or returning to
                                    // action 0.
                                    if (isAnimFinished()) {
                                       if (pendingAnim != -1 && pendingAnim != getAnim()) {
                                          playAnimThen(pendingAnim, 0);
                                          break;
                                       }
                                       pendingAnim = -1;
                                       if (rollAttack()) {
                                          enterModeState(HANGING_MODE, 42);
                                          break;
                                       }
                                       enterState(0);
                                    }
                                    break;
                                 case 30:
                                    enterModeState(HANGING_MODE, 30);
                                    break;
                                 case 34:
                                    // The special persists only while held and launchable;
                                    // otherwise it ends in action 35. The GameCanvas flags are set
                                    // on every frame spent in it.
                                    if (specialHeld) {
                                       clearMotion();
                                       if (!spendEnergy()) {
                                          enterState(35);
                                       }
                                    } else {
                                       enterState(35);
                                    }
                                    GameCanvas.specialTriggered = true;
                                    GameCanvas.specialDrawn = true;
                                    break;
                                 case 37:
                                    // Charge release: holding keeps accumulating. On release, 700
                                    // or more fires action 38 and costs 25 energy; less returns to
                                    // action 0. The count restarts from 0 on entry, so a full
                                    // charge is 300 in the idle state plus 700 here.
                                    if (fireHeld) {
                                       holdTime += GameEngine.frameDelta;
                                       break;
                                    }
                                    if (holdTime >= 700) {
                                       enterState(38);
                                       addEnergy(-25);
                                    } else {
                                       enterState(0);
                                    }
                                    holdTime = 0;
                                    break;
                                 case 702:
                                    playAnim(4);
                                    GameCanvas.setScreen(27);
                                    break;
                                 default:
                                    break;
                              }
                              // keep the unit inside the horizontal screen edges
                              if (bounds[0] - GameCanvas.cameraX - 18 <= getPixelPos()[0] >> 8 && velX < 0) {
                                 setPosX(posX + (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                 } else {
                                    setVelY(0);
                                 }
                              }
                              // Looks ahead by the current horizontal step (fixedToPixel(velX)), so
                              // the clamp triggers before the right edge would pass screenWidth
                              // less the margin, not after.
                              if (bounds[2] + fixedToPixel(velX) - GameCanvas.cameraX + 18
                                    >= ScreenLayout.screenWidth - (getPixelPos()[0] >> 8) && velX > 0) {
                                 setPosX(posX - (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                    break;
                                 }
                                 setVelY(0);
                              }
                              break;
                           }
                           case 131072: {
                              switch (actionState) {
                                 case 202:
                                 case 203:
                                 case 204:
                                 case 205:
                                    if (canLand()) {
                                       // Changing the action state can resize bounds. The contact
                                       // edge is recorded before the change and restored after it.
                                       // That edge is the bottom when gravity is non-negative,
                                       // and the top when gravity is negative. If the bottom
                                       // is 200 before and 190 after, posY moves by +10, so the
                                       // unit does not sink into or float off the surface it
                                       // landed on.
                                       int edgeBefore = gravity >= 0 ? bounds[3] : bounds[1];
                                       // The landing state depends on the private moveStepY. Below
                                       // 4032, a held direction gives walk (1) and none gives
                                       // action 4. From 4032 to 6143 only a held direction gives
                                       // walk. At 6144 or more the landing is always action 4,
                                       // even with a direction held.
                                       if (moveStepY < 4032) {
                                          if (!leftHeld && !rightHeld) {
                                             enterModeState(65536, 4);
                                          } else {
                                             enterModeState(65536, 1);
                                          }
                                       } else if (moveStepY < 6144 && (leftHeld || rightHeld)) {
                                          enterModeState(65536, 1);
                                       } else {
                                          enterModeState(65536, 4);
                                       }
                                       int edgeAfter = gravity >= 0 ? bounds[3] : bounds[1];
                                       setPosY(posY - edgeAfter + edgeBefore);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // Rechecked because the landing above may already have left mode
                              // 131072.
                              if (mode == 131072) {
                                 if (!upRightHeld && !rightHeld) {
                                    if (upLeftHeld || leftHeld) {
                                       if (facesRight()) {
                                          setSpeed(0);
                                       }
                                       setFlag1();
                                    }
                                 } else {
                                    if (isMirrored()) {
                                       setSpeed(0);
                                    }
                                    clearFlag1();
                                 }
                                 // While held, fireFromAnimator runs when the counter is 0. The
                                 // counter wraps at fireInterval(3), so if that returns 4, shots
                                 // go out on frames 1, 5 and 9. Releasing resets it, so the next
                                 // press fires at once.
                                 if (fireHeld) {
                                    if (getCycleCount() == 0) {
                                       fireFromAnimator(0, getAnim());
                                    }
                                    setCycleCount(getCycleCount() + 1);
                                    if (getCycleCount() >= fireInterval(3)) {
                                       setCycleCount(0);
                                    }
                                 } else {
                                    setCycleCount(0);
                                 }
                                 // Caps falling speed at 6144.
                                 if (velY > 6144) {
                                    setVelY(6144);
                                 }
                              }
                              break;
                           }
                           case AIRBORNE_MODE:
                              switch (actionState) {
                                 case 703:
                                    if (!isOnScreen()) {
                                       GameCanvas.setScreen(27);
                                    }
                                    break;
                                 case 706:
                                    if (frameCount >= 15) {
                                       GameCanvas.setScreen(27);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           case HANGING_MODE: {
                              acquireTarget();
                              // Speeds within pixelToFixed(1) of zero snap to zero, so drift does not
                              // keep the unit out of idle.
                              if (GameEngine.absValue(velX) <= pixelToFixed(1)) {
                                 setSpeed(0);
                              }
                              if (GameEngine.absValue(velY) <= pixelToFixed(1)) {
                                 setVelY(0);
                              }
                              switch (actionState) {
                                 case 0:
                                 case 14: {
                                    queuedLaunchAnim = -1;
                                    if (fireHeld && getEnergy() >= 25) {
                                       holdTime += GameEngine.frameDelta;
                                       if (holdTime >= 300) {
                                          enterState(37);
                                          holdTime = 0;
                                          break modeSwitch;
                                       }
                                    } else {
                                       holdTime = 0;
                                    }
                                    if (firePressed) {
                                       setAccel(0, 0);
                                       if (checkThreat()) {
                                          enterState(25);
                                          break;
                                       }
                                       if (rollAttack()) {
                                          enterState(42);
                                          break;
                                       }
                                       enterModeState(HANGING_MODE, 3);
                                       break;
                                    }
                                    if (zeroPressed) {
                                       if (getEnergy() >= 50) {
                                          alertNearby();
                                       }
                                       break;
                                    }
                                    if (specialHeld) {
                                       clearMotion();
                                       if (spendEnergy()) {
                                          enterState(34);
                                       }
                                       break;
                                    }
                                    // With no direction key, movement stops unless zeroHeld.
                                    if (!upHeld && !upLeftHeld && !upRightHeld && !downHeld
                                          && !downLeftHeld && !downRightHeld && !rightHeld && !leftHeld) {
                                       if (!zeroHeld) {
                                          setSpeed(0);
                                          setVelY(0);
                                       }
                                       break;
                                    }
                                    if (tileAt(posX, posY) == 0) {
                                       mayLand = true;
                                    } else {
                                       mayLand = false;
                                    }
                                    if (isDoubleTap()) {
                                       planLane();
                                       break;
                                    }
                                    enterModeState(HANGING_MODE, 1);
                                    break;
                                 }
                                 case 1: {
                                    // stats[42] times action 1. At attackDuration (1000) it forces
                                    // action 23, which takes 20 frames at frameDelta 50. The edge
                                    // clamps reset it to 0.
                                    stats[42] += GameEngine.frameDelta;
                                    if (stats[42] >= attackDuration) {
                                       enterState(23);
                                       stats[42] = 0;
                                       break modeSwitch;
                                    }
                                    clearAndSetMove(157);
                                    int anim = getAnim();
                                    // Reads as (no direction key) OR (no double tap). The manual
                                    // handling runs unless a direction is held and a key is
                                    // double-tapped; in that case planLane takes over.
                                    if (!upHeld && !upLeftHeld && !upRightHeld && !downHeld
                                          && !downLeftHeld && !downRightHeld && !rightHeld && !leftHeld
                                          || !isDoubleTap()) {
                                       if (firePressed) {
                                          if (checkThreat()) {
                                             enterState(25);
                                          } else {
                                             enterModeState(HANGING_MODE, 3);
                                          }
                                       } else if (zeroPressed) {
                                          if (getEnergy() >= 50) {
                                             alertNearby();
                                          }
                                       } else if (specialHeld) {
                                          clearMotion();
                                          if (spendEnergy()) {
                                             enterState(34);
                                          }
                                       } else if (!upHeld && !upLeftHeld && !upRightHeld) {
                                          if (!downHeld && !downLeftHeld && !downRightHeld) {
                                             if (rightHeld) {
                                                // Moving opposite to the pressed key leaves this
                                                // frame without touching speed or animation. The
                                                // same holds for every direction branch below, which
                                                // all skip playAnimThen.
                                                if (velX < 0) {
                                                   break;
                                                }
                                                anim = 160;
                                                if (isMirrored()) {
                                                   clearFlag1();
                                                }
                                                setSpeed(2048);
                                             } else {
                                                // leftHeld acts as the leftward counterpart of
                                                // rightHeld throughout this method: it walks,
                                                // steps left, and gives -2048 here and
                                                // further on.
                                                if (!leftHeld) {
                                                   setSpeed(0);
                                                   setVelY(0);
                                                   setAccel(0, 0);
                                                   enterModeState(HANGING_MODE, 14);
                                                   break;
                                                }
                                                if (velX > 0) {
                                                   break;
                                                }
                                                anim = 160;
                                                if (facesRight()) {
                                                   setFlag1();
                                                }
                                                setSpeed(-2048);
                                             }
                                          } else {
                                             if (velY < 0) {
                                                break;
                                             }
                                             // mayLand was set earlier from the tile under posX,
                                             // posY. A downward press only lands into action 4
                                             // when that tile is 0 and canLand holds.
                                             if (canLand() && mayLand) {
                                                enterModeState(65536, 4);
                                             }
                                             anim = 162;
                                             if (downLeftHeld) {
                                                if (velX > 0) {
                                                   break;
                                                }
                                                anim = 161;
                                                if (facesRight()) {
                                                   setFlag1();
                                                }
                                                setSpeed(-2048);
                                             } else if (downRightHeld) {
                                                if (velX < 0) {
                                                   break;
                                                }
                                                anim = 161;
                                                if (isMirrored()) {
                                                   clearFlag1();
                                                }
                                                setSpeed(2048);
                                             }
                                             setVelY(2048);
                                          }
                                       } else {
                                          if (velY > 0) {
                                             break;
                                          }
                                          // A diagonal up is refused, and the unit stopped, when
                                          // the side it heads to has rightWallTile or leftWallTile at
                                          // 20.
                                          if (upRightHeld && rightWallTile == 20 || upLeftHeld && leftWallTile == 20) {
                                             clearMotion();
                                             break;
                                          }
                                          anim = 158;
                                          if (upLeftHeld) {
                                             if (velX > 0) {
                                                break;
                                             }
                                             anim = 159;
                                             if (facesRight()) {
                                                setFlag1();
                                             }
                                             setSpeed(-2048);
                                          } else if (upRightHeld) {
                                             if (velX < 0) {
                                                break;
                                             }
                                             anim = 159;
                                             if (isMirrored()) {
                                                clearFlag1();
                                             }
                                             setSpeed(2048);
                                          }
                                          setVelY(-2048);
                                       }
                                       playAnimThen(anim, 1);
                                       break;
                                    }
                                    planLane();
                                    break;
                                 }
                                 case 8:
                                    if (isAnimFinished() && zeroHeld) {
                                       playAnimThen(getAnim(), 0);
                                    }
                                    break;
                                 case 11:
                                    if (isAnimFinished()) {
                                       enterModeState(HANGING_MODE, 0);
                                    }
                                    break;
                                 case 23: {
                                    int anim = getAnim();
                                    // Leaves flight without the side check when the move state is
                                    // 145 or 153. Otherwise the unit returns to action 0 and is
                                    // nudged 20 towards the side isMirrored selects.
                                    if (leftWallTile != 20 && rightWallTile != 20 || anim == 145 || anim == 153) {
                                       if (canLand()) {
                                          enterModeState(65536, 4);
                                       }
                                       break;
                                    }
                                    enterState(0);
                                    setPosX(posX + (isMirrored() ? 20 : -20));
                                    break;
                                 }
                                 case 24: {
                                    int anim = getAnim();
                                    // Move states 69 and 81 (straight up and straight down) keep
                                    // flying regardless of leftWallTile and rightWallTile. Level flight
                                    // (75) with floorTile 20, or straight up with ceilingTile 20, ends
                                    // the flight. Move state 72 never lands through
                                    // canLand.
                                    if ((leftWallTile != 20 && rightWallTile != 20 || anim == 69 || anim == 81)
                                          && (anim != 75 || floorTile != 20)
                                          && (anim != 69 || ceilingTile != 20)) {
                                       if (canLand() && anim != 72) {
                                          enterModeState(65536, 4);
                                          queuedLaunchAnim = -1;
                                          break;
                                       }
                                       // turn the current heading towards the wanted angle in 15 degree steps
                                       if (angle != currentAngle) {
                                          int diff;
                                          // The wanted angle and the current heading are multiples
                                          // of 15 in 0..359, and the heading turns the short way
                                          // round. A gap over 180 is handled by treating one end
                                          // as 360: with angle 315 and currentAngle 0,
                                          // currentAngle becomes 360 and steps 345, 330, 315. With
                                          // angle 0 and currentAngle 315, angle becomes 360 and
                                          // the heading steps 330, 345, 360. Both 360s are folded
                                          // back to 0 below.
                                          if ((diff = angle - currentAngle) > 180) {
                                             currentAngle = 360;
                                          } else if (diff < -180) {
                                             angle = 360;
                                          }
                                          if (currentAngle < angle) {
                                             if ((currentAngle += 15) >= angle) {
                                                currentAngle = angle;
                                             }
                                          } else if ((currentAngle -= 15) <= angle) {
                                             currentAngle = angle;
                                          }
                                          if (currentAngle == 360) {
                                             currentAngle = 0;
                                          }
                                          if (angle == 360) {
                                             angle = 0;
                                          }
                                       }
                                       boolean steering = true;
                                       if (angle == currentAngle) {
                                          boolean keepSteering;
                                          // Once the heading is reached, a double tap plus a
                                          // direction whose vertical or horizontal speed does not
                                          // oppose it hands over to action 41. This acts on player
                                          // rather than this, and it stops steering for this
                                          // frame.
                                          if (isDoubleTap()) {
                                             int nextAnim = -1;
                                             if (upLeftHeld) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 159;
                                                   if (player.facesRight()) {
                                                      player.setFlag1();
                                                   }
                                                }
                                             } else if (downLeftHeld) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 161;
                                                   if (player.facesRight()) {
                                                      player.setFlag1();
                                                   }
                                                }
                                             } else if (upRightHeld) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 159;
                                                   if (player.isMirrored()) {
                                                      player.clearFlag1();
                                                   }
                                                }
                                             } else if (downRightHeld) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 161;
                                                   if (player.isMirrored()) {
                                                      player.clearFlag1();
                                                   }
                                                }
                                             } else if (upHeld) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 158;
                                                }
                                             } else if (downHeld) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 162;
                                                }
                                             } else if (leftHeld) {
                                                if (player.velX >= 0) {
                                                   nextAnim = 160;
                                                   if (player.facesRight()) {
                                                      player.setFlag1();
                                                   }
                                                }
                                             } else if (rightHeld && player.velX <= 0) {
                                                nextAnim = 160;
                                                if (player.isMirrored()) {
                                                   player.clearFlag1();
                                                }
                                             }
                                             if (nextAnim != -1) {
                                                queuedLaunchAnim = nextAnim;
                                                player.enterState(41);
                                                keepSteering = false;
                                             } else {
                                                keepSteering = true;
                                             }
                                          } else {
                                             // Direction keys only set a new angle after
                                             // airborneTicks reaches 100. Right is 0, down is 90,
                                             // left is 180 and up is 270, with diagonals between.
                                             if (airborneTicks >= 100) {
                                                if (upLeftHeld) {
                                                   angle = 225;
                                                } else if (downLeftHeld) {
                                                   angle = 135;
                                                } else if (upRightHeld) {
                                                   angle = 315;
                                                } else if (downRightHeld) {
                                                   angle = 45;
                                                } else if (upHeld) {
                                                   angle = 270;
                                                } else if (downHeld) {
                                                   angle = 90;
                                                } else if (leftHeld) {
                                                   angle = 180;
                                                } else if (rightHeld) {
                                                   angle = 0;
                                                }
                                             }
                                             keepSteering = true;
                                          }
                                          steering = keepSteering;
                                          if (angle == 360) {
                                             angle = 0;
                                          }
                                       }
                                       if (steering) {
                                          // Speed 3328 along the heading, scaled by the engine's
                                          // cos and sin and shifted down 8 bits. A purely vertical
                                          // heading leaves the facing unchanged, because vx is 0.
                                          int vx = 3328 * GameEngine.cos(GameEngine.degToAngle(currentAngle)) >> 8;
                                          int vy = 3328 * GameEngine.sin(GameEngine.degToAngle(currentAngle)) >> 8;
                                          if (vx > 0) {
                                             clearFlag1();
                                          } else if (vx < 0) {
                                             setFlag1();
                                          }
                                          setVelocity(vx, vy);
                                          // Folds the heading into -90..90 for the move state, so
                                          // left and right headings with the same climb share a
                                          // frame. 0..89 stays, 90..269 becomes 180 - tilt, and
                                          // 270..359 becomes tilt - 360. Tilt / 15 + 75 then runs
                                          // from 69 to 81: 270 (up) gives 69, 315 gives 72, 0 and
                                          // 180 give 75, 45 and 135 give 78, and 90 (down) gives
                                          // 81. Those are the values tested when action 24 starts.
                                          int tilt = currentAngle;
                                          if (tilt >= 270) {
                                             tilt -= 360;
                                          } else if (tilt >= 90) {
                                             tilt = 180 - tilt;
                                          }
                                          playAnim(tilt / 15 + 75);
                                       }
                                       if (fireDown) {
                                          enterState(0);
                                       }
                                       setAccel(0, 0);
                                       // Steering that ends with both speeds at 0 drops to action
                                       // 14.
                                       if (steering && velX == 0 && velY == 0) {
                                          enterModeState(HANGING_MODE, 14);
                                       }
                                       break;
                                    }
                                    enterState(0);
                                    setPosX(posX + (isMirrored() ? 20 : -20));
                                    GameCanvas.playSound(15);
                                    break;
                                 }
                                 case 25:
                                    // Same combo queue as mode 65536, with the cap at 98 instead
                                    // of 93.
                                    if (firePressed && pendingAnim != 98 && pendingAnim == getAnim()) {
                                       pendingAnim = ++pendingAnim % 99;
                                    }
                                    if (isAnimFinished()) {
                                       if (pendingAnim != -1 && pendingAnim != getAnim()) {
                                          playAnimThen(pendingAnim, 0);
                                          break;
                                       }
                                       pendingAnim = -1;
                                       if (rollAttack()) {
                                          enterModeState(HANGING_MODE, 42);
                                          break;
                                       }
                                       enterState(0);
                                    }
                                    break;
                                 case 26:
                                    setSpeed(2560);
                                    break;
                                 case 27:
                                    setSpeed(2560);
                                    if (downHeld) {
                                       setVelY(2048);
                                       break;
                                    }
                                    if (upHeld) {
                                       setVelY(-2048);
                                       break;
                                    }
                                    setVelY(0);
                                    break;
                                 case 31: {
                                    // launch a fan of shards at every enemy in reach
                                    int launched = 0;
                                    // Every active enemy gets six shards. Each shard's stats[10]
                                    // and stats[11] hold a random point inside that enemy's
                                    // bounds, in fixed point.
                                    for (int slot = 0; slot < activeSprites.length; slot++) {
                                       Unit enemy;
                                       if ((enemy = activeSprites[slot]) != null && enemy.canBeTargeted()) {
                                          int aimed = 1;
                                          int originX;
                                          int originY;
                                          int spread;
                                          if (facesRight()) {
                                             originX = bounds[0];
                                             originY = bounds[3];
                                             // The fan starts at a random angle near 108 (left) or
                                             // 288 (right) and adds 25 per shot, modulo 360. A
                                             // start of 108 gives 108, 133, 158, 183, 208 and 233.
                                             // After the third shot the origin moves to the
                                             // opposite vertical edge.
                                             spread = GameEngine.randomRange(106, 110);
                                             // aimed is cleared when the enemy lies on the side
                                             // not faced. That selects the slower spin, with the
                                             // opposite sign.
                                             if (midpoint(enemy.bounds) < midpoint(bounds)) {
                                                aimed = 0;
                                             }
                                          } else {
                                             originX = bounds[2];
                                             originY = bounds[1];
                                             spread = GameEngine.randomRange(286, 290);
                                             if (midpoint(enemy.bounds) > midpoint(bounds)) {
                                                aimed = 0;
                                             }
                                          }
                                          // enemiesActive stays off through action 31 and is restored
                                          // only when action 32 runs.
                                          enemiesActive = false;
                                          for (int shot = 0; shot < 6; shot++) {
                                             Unit shard;
                                             (shard = spawnPooled(-15, originX, originY, 0, 0, GameCanvas.spriteSets[69])).stats[13] = 20;
                                             for (int j = 0; j < shard.stats[13]; j++) {
                                                // stats[14] to stats[13] + 13 are initialised to -1;
                                                // stats[13] is 20, so that covers 20 slots.
                                                shard.stats[j + 14] = -1;
                                             }
                                             shard.stats[12] = 14;
                                             int[] velocity = rotateVector(pixelToFixed(15), GameEngine.degToAngle(spread));
                                             shard.setVelocity(velocity[0], velocity[1]);
                                             if (aimed != 0) {
                                                shard.setAccelX(-velocity[0] / 5);
                                             } else {
                                                shard.setAccelX(velocity[0] / 25);
                                             }
                                             shard.stats[10] = pixelToFixed(GameEngine.randomRange(enemy.bounds[0], enemy.bounds[2]));
                                             shard.stats[11] = pixelToFixed(GameEngine.randomRange(enemy.bounds[1], enemy.bounds[3]));
                                             shard.addFlags(256);
                                             shard.stats[4] = 4;
                                             spread += 25;
                                             spread %= 360;
                                             if (shot == 2) {
                                                if (facesRight()) {
                                                   originY = bounds[1];
                                                } else {
                                                   originY = bounds[3];
                                                }
                                             }
                                             launched = 1;
                                          }
                                          GameCanvas.playSound(12);
                                       }
                                    }
                                    // The 50 energy is charged once per activation, no matter how
                                    // many enemies were targeted. Nothing is charged when there
                                    // were none.
                                    if (launched == 1) {
                                       addEnergy(-50);
                                    }
                                    enterState(32);
                                    break;
                                 }
                                 case 32:
                                    enemiesActive = true;
                                    break;
                                 case 33:
                                    setVelY(-2560);
                                    if (rightHeld) {
                                       setSpeed(2048);
                                       break;
                                    }
                                    if (leftHeld) {
                                       setSpeed(-2048);
                                       break;
                                    }
                                    setSpeed(0);
                                    break;
                                 case 34:
                                    if (specialHeld) {
                                       clearMotion();
                                       if (!spendEnergy()) {
                                          enterState(35);
                                       }
                                    } else {
                                       enterState(35);
                                    }
                                    GameCanvas.specialTriggered = true;
                                    GameCanvas.specialDrawn = true;
                                    break;
                                 case 37:
                                    // Same charge release as in mode 65536.
                                    if (fireHeld) {
                                       holdTime += GameEngine.frameDelta;
                                       break;
                                    }
                                    if (holdTime >= 700) {
                                       enterState(38);
                                       addEnergy(-25);
                                    } else {
                                       enterState(0);
                                    }
                                    holdTime = 0;
                                    break;
                                 case 38:
                                    // The sound plays on every update that the current frame
                                    // carries tag 175, so it repeats while that frame is held.
                                    if (getSprite().getFrameId(animator.getAnimation(), animator.getFrameIndex()) == 175) {
                                       GameCanvas.playSound(16);
                                    }
                                    break;
                                 case 40:
                                    setVelY(2560);
                                    if (rightHeld) {
                                       setSpeed(2048);
                                       break;
                                    }
                                    if (leftHeld) {
                                       setSpeed(-2048);
                                       break;
                                    }
                                    setSpeed(0);
                                    break;
                                 case 41: {
                                    int anim = getAnim();
                                    // Same exit as action 23, with move states 146 and 154.
                                    if (leftWallTile != 20 && rightWallTile != 20 || anim == 146 || anim == 154) {
                                       if (canLand()) {
                                          enterModeState(65536, 4);
                                       }
                                       break;
                                    }
                                    enterState(0);
                                    setPosX(posX + (isMirrored() ? 20 : -20));
                                    break;
                                 }
                                 case 42:
                                    // Approaches the target's near side: its left edge less 20
                                    // when we are left of it, otherwise its right edge plus 20, at
                                    // its fixedY, with speed up to maxSpeed. Arrival enters
                                    // action 43.
                                    if (currentTarget != null && tryMoveTo(posX < currentTarget.posX
                                          ? pixelToFixed(currentTarget.bounds[0] - 20) : pixelToFixed(currentTarget.bounds[2] + 20),
                                          currentTarget.fixedY, maxSpeed)) {
                                       enterState(43);
                                    }
                                    break;
                                 case 43:
                                    if (currentTarget != null) {
                                       // The message is sent on every frame spent in action 43,
                                       // not just once.
                                       currentTarget.handleMessage(1002, 350, 0, 0, this);
                                    }
                                    if (isAnimFinished()) {
                                       // On leaving, the unit is thrown 30 to one side and 25 up.
                                       posX += facesRight() ? 30 : -30;
                                       posY -= 25;
                                       enterState(0);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // keep the unit inside the visible area
                              if (bounds[1] - GameCanvas.cameraY - 42 <= (getPixelPos()[1] >> 8) + 8 && velY < 0) {
                                 setPosY(GameCanvas.cameraY + (bounds[3] - bounds[1]) + 42);
                                 if (actionState != 26 && actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                 } else {
                                    setVelY(0);
                                 }
                              }
                              // cameraY is subtracted on both sides and cancels, so this compares
                              // the bottom edge with levelBounds[3] minus the next vertical step.
                              // The unit is stopped one step before it would cross the level
                              // floor.
                              if (bounds[3] - GameCanvas.cameraY >= GameCanvas.levelBounds[3] - fixedToPixel(velY) - GameCanvas.cameraY
                                    && velY > 0) {
                                 setPosY(GameCanvas.levelBounds[3] - fixedToPixel(velY));
                                 if (actionState != 26 && actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                 } else {
                                    setVelY(0);
                                 }
                              }
                              if (bounds[0] - GameCanvas.cameraX - 18 <= getPixelPos()[0] >> 8 && velX < 0) {
                                 setPosX(posX + (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                 } else {
                                    setVelY(0);
                                 }
                              }
                              if (bounds[2] + fixedToPixel(velX) - GameCanvas.cameraX + 18
                                    >= ScreenLayout.screenWidth - (getPixelPos()[0] >> 8) && velX > 0) {
                                 setPosX(posX - (getPixelPos()[0] >> 8));
                                 // In action 41 the current horizontal step is also backed out and
                                 // the speed zeroed, so the next movement step cannot carry the
                                 // unit past the edge again.
                                 if (actionState == 41) {
                                    setPosX(posX - (velX >> 8));
                                    setSpeed(0);
                                 }
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    enterState(0);
                                    clearMotion();
                                    break;
                                 }
                                 setVelY(0);
                              }
                              break;
                           }
                           default:
                              break;
                        }
                     }
                  }
                  // Captured before applyQueuedModeState. On the next frame, isBlockingTile(lastInput) in
                  // walk state sees the column from this frame, not the one applyQueuedModeState
                  // produces.
                  lastInput = floorTile;
                  applyQueuedModeState();
                  // moved, hasLanded and spawned last one frame. hasLanded is read before the mode switch, so
                  // setting it skips exactly one frame of mode logic.
                  moved = false;
                  hasLanded = false;
                  spawned = false;
                  // cooldown counts down once per frame; query 6 and query 205 wait for it to
                  // reach 0.
                  if (cooldown > 0) {
                     cooldown--;
                  }
                  // options that were switched off since the last frame
                  if ((optionMask & ~optionFlags) != 0) {
                     int released = optionMask & ~optionFlags;
                     Unit hero = player;
                     // Bits 4 and 0x80 both end fast-forward.
                     if ((released & 4) != 0) {
                        fastForward = false;
                     }
                     if ((released & 0x80) != 0) {
                        fastForward = false;
                     }
                     if ((released & 8) != 0 && hero.mode != 327680) {
                        stuckTicks = 0;
                     }
                     if ((released & 2) != 0) {
                        setGravity(768);
                        if (gravity < 0) {
                           GameCanvas.flipView();
                        } else {
                           GameCanvas.resetView();
                        }
                        // Back at scroll speed 768 with flag 2 set, the player is re-placed at its
                        // bottom edge and its bounds are rebuilt. A falling player then takes
                        // gravity as vertical acceleration, while a firing player is returned
                        // to action 0.
                        if (gravity == 768 && hero.hasFlag(2)) {
                           hero.setPosY(hero.bounds[3]);
                           hero.clearFlags(2);
                           hero.updateBounds();
                        }
                        if (hero.mode == 131072) {
                           hero.setAccel(0, gravity);
                        } else if (hero.actionState == 3) {
                           hero.enterState(0);
                        }
                     }
                  }
                  // This has to run after the released-bit handling above, and optionFlags must be
                  // zeroed after the copy. Otherwise one frame's bits would be compared with
                  // themselves and no release would ever be seen.
                  optionMask = optionFlags;
                  optionFlags = 0;
                  // The camera stops tracking once mode 458752 is entered.
                  if (mode != AIRBORNE_MODE) {
                     GameCanvas.camera.alignWith(this);
                  }
                  break;
               case 1: {
                  int query = arg2;
                  int currentMode = mode;
                  int currentAction = actionState;
                  switch (query) {
                     case 6:
                     case 205:
                        // Allowed only with cooldown expired, outside actions 15 and 16, outside
                        // mode 327680, and when stats[32] is 0 or at least two seconds of frames
                        // (frameRate << 1) have passed since it. With frameRate 20 that is 40
                        // frames. On success the query falls through to the mode checks below.
                        if (cooldown <= 0 && actionState != 15 && actionState != 16
                              && (GameCanvas.tick - stats[32] >= ScreenLayout.frameRate << 1 || stats[32] == 0)
                              && mode != 327680) {
                           addFlagExtra(Integer.MIN_VALUE);
                           break;
                        }
                        return false;
                     case 7:
                        if (mode != 65536 && mode != 131072 && mode != 196608) {
                           return false;
                        }
                        return true;
                     case 8:
                        if (hasFlagExtra(1) && currentTarget != null) {
                           return true;
                        }
                        return false;
                     default:
                        break;
                  }
                  switch (currentMode) {
                     case AIRBORNE_MODE:
                        switch (currentAction) {
                           // In mode 458752 the only accepted query is 702, and only while in
                           // action 701.
                           case 701:
                              if (query == 702) {
                                 return true;
                              }
                              return false;
                           default:
                              return false;
                        }
                     default:
                        switch (currentAction) {
                           case 5: {
                              int[] box = computeTrackBounds();
                              // The shift binds after the addition, giving the midpoint: with box
                              // 100 and 140 the unit is centred at 120.
                              setPosition(box[0] + box[2] >> 1, posY);
                              break;
                           }
                           default:
                              break;
                        }
                        return true;
                  }
               }
               case 2:
                  updateState(arg1, arg2);
                  break;
               default:
                  handlePlayerMessage(eventCode);
                  break;
            }
            return true;
         case 2:
            return handleTrigger(eventCode);
         case 3:
            return handleCommand(eventCode, arg1);
         case 4:
            return saveGameState(eventCode);
         case 5:
            return onTick(eventCode, arg2);
         case 8:
            return onStep(eventCode, arg1);
         case 10:
            return updatePassage(eventCode);
         case 11:
            return handleAction(eventCode, arg1, arg2);
         case 12:
            return handleEvent(eventCode);
         case 14:
            return updateBlock(eventCode);
         case 15:
            return true;
         case 17:
            return updateCameraZone(eventCode);
         case 32:
            return updateBonusDrop(eventCode);
         case 33:
            return true;
         case 45:
            return updateFlyer(eventCode, arg1);
         case 56:
            return updateBoss(eventCode);
         case 57:
            return updateSwitch(eventCode);
         case 63:
            return updateFighter(eventCode);
         case 70:
            return updatePickup(eventCode);
         case 71:
            return updateGroundBoss(eventCode, arg1);
         case 88:
            switch (eventCode) {
               case 0: {
                  // only go once all linked units are gone
                  boolean ready = true;
                  // With attrs[3] of 1, slots 8 to 10 hold ids, with -1 meaning empty. Any linked
                  // unit still present and not isCleared keeps this one waiting; ids that no longer
                  // resolve do not block. Any other attrs[3] value leaves on the first frame.
                  switch (attrs[3]) {
                     case 1: {
                        int slot = 8;
                        while (true) {
                           if (slot >= 11) {
                              break;
                           }
                           Unit linked;
                           if (attrs[slot] != -1 && (linked = findById(attrs[slot])) != null && !isCleared(linked)) {
                              ready = false;
                              break;
                           }
                           slot++;
                        }
                        break;
                     }
                     default:
                        break;
                  }
                  if (ready) {
                     remove();
                     applyAttr(12);
                  }
                  break;
               }
               case 3:
               case 4:
                  if (attrs[3] == 1) {
                     addFlags(32768);
                     for (int slot = 8; slot < 11; slot++) {
                        Unit linked;
                        // Only linked units with flag 32 and without flag 4096 are focused.
                        if (attrs[slot] != -1 && (linked = findById(attrs[slot])) != null && !linked.hasFlag(4096)
                              && linked.hasFlag(32)) {
                           linked.activate();
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            return true;
         case 89:
            return updateTurret(eventCode);
         case 90:
            return updateChest(eventCode);
         default:
            switch (type) {
               case 500:
                  if (eventCode != 0) {
                     return true;
                  }
                  if (hasFlagExtra(2)) {
                     // State 2 is checked before 4. endStage runs on every frame event even when
                     // neither state holds.
                     GameCanvas.stageResults[GameCanvas.stageIndex] = 5;
                  } else if (hasFlagExtra(4)) {
                     GameCanvas.stageResults[GameCanvas.stageIndex] = 6;
                  }
                  GameCanvas.endStage();
                  return true;
               default:
                  // Keeps the animator at the unit's position, less the layer 0 view offset; a
                  // null animator is skipped.
                  if (eventCode == 0) {
                     int screenX = posX - Animator.viewOffsetX(0);
                     int screenY = posY - Animator.viewOffsetY(0);
                     if (animator != null) {
                        animator.setPosition(screenX, screenY);
                     }
                  }
                  return true;
            }
      }
      // Reached only by the negative types that break out of the switch after their frame update,
      // so they answer false to eventCode 0 and true to everything else.
      return false;
   }

   /**
    * Event-0 update of type -1, called only from handleEvent, which then answers false. Nothing
    * spawns, sizes or draws this type, so there is nothing to advance.
    */
   private void updateMarker() {
   }

    private boolean enterState(int newState) {
        if (0 == this.type && 3 == this.actionState && 3 == newState) {
            return false;
        }
        return this.setModeState(this.mode, newState, -1, -86065491, -86065491);
    }


    /**
     * The arguments are used as a mode and a state, not as coordinates.
     */
    final boolean enterModeState(int newMode, int newState) {
        return this.setModeState(newMode, newState, -1, -86065491, -86065491);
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
            // prevModeState keeps the previous mode plus state as one packed code; prevState reads the
            // previous state back out of its low 16 bits.
            this.prevModeState = this.mode + this.actionState;
            this.mode = newMode;
            this.actionState = newState;
            this.frameCount = 0;
            this.stateTime = 0;
            this.queuedModeState = -86065491;
            // Event 2 receives -1 for whichever half did not change; a false result here is
            // returned after the new mode and state are already applied.
            if (!this.handleEvent(2, changedMode, changedState)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // queuedModeState holds the mode in the high 16 bits and the state in the low 16 bits
    private void applyQueuedModeState() {
        if (this.animator != null
                && this.queuedModeState != -86065491 && this.animator.isFinished()) {
            int code = this.queuedModeState;
            if ((this.queuedModeState & -65536) == this.mode
                    && (this.queuedModeState & '\uffff') == this.actionState) {
                // setModeState ignores a request that matches the current mode and state, so the
                // state is nudged down by one to make the queued pair count as a change and be
                // re-entered.
                this.actionState -= 1;
            }
            // The queued code is cleared before enterModeState so that events raised by the move can
            // queue a new code without it being wiped afterwards.
            this.queuedModeState = -86065491;
            this.enterModeState(code & -65536, code & '\uffff');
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
            this.animator.flip = this.flags & 7;
        }
        switch (this.type) {
            case -13:
            {
                if (this.actionState == 2) {
                    String upper = GameCanvas.getString(1 + GameCanvas.currentLevel, this.stats[0]).toUpperCase();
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
                    GameCanvas.spriteSets[75].drawText(GameEngine.graphics, GameCanvas.getText(75), ScreenLayout.centerX, 62, 33);
                    // wrapText returns the line count in element 0 followed by three shorts per
                    // line; this reads the middle entry of the last line's triple.
                    short lastLine = lines[(lineCount - 1) * 3 + 2];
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
                if (launchEffect != null && !launchEffect.isFinished()) {
                    int cx = savedX - Animator.viewOffsetX(0);
                    int cy = savedY - Animator.viewOffsetY(0);
                    launchEffect.setPosition(cx, cy);
                    launchEffect.draw();
                    launchEffect.update(GameEngine.frameDelta);
                }
                if (this.mode != HANGING_MODE) {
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
                    // The search starts at the top of the 20-pixel row holding posY + 1: posY 57
                    // gives 40.
                    int groundY = (this.posY + 1) / GameCanvas.TILE * GameCanvas.TILE;
                    boolean skip = false;
                    // stats[11] is a one-shot ground height; it is used once and reset to the
                    // no-value marker.
                    if (this.stats[11] != -86065491) {
                        groundY = this.stats[11];
                        this.stats[11] = -86065491;
                    } else if (! this.hasFloor() || this.mode == 131072
                            || this.mode == 196608 || gravity < 0) {
                        // search downwards for the ground tile below the unit
                        while (tileAt(shadowX, groundY) < 12) {
                            groundY += GameCanvas.TILE;
                            int viewTop = GameCanvas.viewBounds[1];
                            int viewBottom = GameCanvas.viewBounds[3];
                            int lo = viewTop, hi = groundY;
                            // The search is abandoned, and no shadow drawn, once the row leaves
                            // the vertical range of viewBounds.
                            if (!(groundY >= lo && hi <= viewBottom || hi >= viewBottom && hi <= lo)) { skip = true; break; }
                        }
                        int tileVal;
                        // Tiles 12 to 17 record their 20-pixel cell in clipBox.
                        if ((tileVal = tileAt(shadowX, groundY)) >= 12 && tileVal <= 17) {
                            int[] clip;
                            (clip = clipBox)[0] = shadowX / GameCanvas.TILE * GameCanvas.TILE;
                            clip[1] = groundY - 1;
                            clip[2] = clip[0] + GameCanvas.TILE;
                            clip[3] = groundY + GameCanvas.TILE;
                        }
                    } else {
                        groundY = this.posY;
                    }
                    if (!skip) {
                        GameEngine.graphics.setColor(6579300);
                        GameEngine.graphics
                                .fillArc(
                                        shadowX - Animator.viewOffsetX(0) - shadowW / 2,
                                        groundY - Animator.viewOffsetY(0) - 4, shadowW, 8,
                                        0, 360);
                    }
                }
                this.getSprite().setPalette(0);
                this.animator.setPalette(0);
                int screenX = this.posX - Animator.viewOffsetX(0);
                int screenY = this.posY - Animator.viewOffsetY(0);
                this.animator.setPosition(screenX, screenY);
                this.animator.draw();
                if (1 == phase && ! GameCanvas.isPaused()) {
                    GameCanvas.spriteSets[8].drawFrame(GameEngine.graphics, 35, screenX, screenY, 0);
                }
                if (savedIconShown) {
                    GameCanvas.drawIcon(24, ScreenLayout.centerX, 50);
                    // The icon stays for savedIconDuration of accumulated frameDelta, after which
                    // savedIconShown resets itself and the counter restarts.
                    if ((savedIconTime += GameEngine.frameDelta) >= savedIconDuration) {
                        savedIconShown = false;
                        savedIconTime = 0;
                    }
                }
                if (2 == phase) {
                    if (player.isMirrored()) {
                        player.clearFlags(1);
                    }
                    GameCanvas.drawIcon(0, ScreenLayout.centerX, ScreenLayout.centerY);
                } else if (3 == phase) {
                    GameCanvas.drawIcon(18, ScreenLayout.centerX, ScreenLayout.centerY);
                }
                break;
            case 1:
                this.drawAtPosition();
                break;
            case 10:
                if (this.showOverheadIcon) {
                    GameCanvas.drawIcon(18, this.centerX() - Animator.viewOffsetX(0),
                            ScreenLayout.centerY - 36);
                }
                break;
            case 11: {
                if (this.hasFlagExtra(4)) {
                    if (this.hasFlagExtra(64)) {
                        this.getSprite().setPalette(3);
                    } else {
                        this.getSprite().setPalette(2);
                    }
                    this.animator.setPalette(3);
                } else {
                    this.getSprite().setPalette(1);
                    this.animator.setPalette(1);
                }
                int readSlot = statSlot(this.type, 14);
                int countdown = this.stats[readSlot];
                // The stat at statSlot(type, 14) counts down by one per drawn frame until it
                // reaches zero.
                if (countdown > 0 && 4 - countdown < 4) {
                    this.drawSprite(0);
                    int next = countdown - 1;
                    int writeSlot = statSlot(this.type, 14);
                    this.stats[writeSlot] = next;
                } else {
                    this.drawSprite(0);
                }
                // The grace ticks count down each frame except in state 112.
                if (this.actionState != 112 && this.getGraceTicks() > 0) {
                    this.setGraceTicks(this.getGraceTicks() - 1);
                }
            }
            break;
            case 12: {
                int drawX = this.posX - Animator.viewOffsetX(0);
                int drawY = this.posY - Animator.viewOffsetY(0);
                if (this.showOverheadIcon) {
                    GameCanvas.drawIcon(18, this.centerX() - Animator.viewOffsetX(0),
                            ScreenLayout.centerY - 36);
                }
                if (this.hasFlagExtra(2)) {
                    // Under extra flag 2 the sprite follows its own bounds when attrs[13] has bit
                    // 4, otherwise it sits 30 pixels above the top of children[0], which must then
                    // exist.
                    if ((this.attrs[13] & 4) != 0) {
                        drawX = this.bounds[0] - Animator.viewOffsetX(0);
                        drawY = this.bounds[1] - Animator.viewOffsetY(0);
                    } else {
                        drawX = this.children[0].posX - Animator.viewOffsetX(0);
                        drawY = this.children[0].bounds[1] - 30 - Animator.viewOffsetY(0);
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
                    for (int particle = 0; particle < amount; particle++) {
                        // Each particle drifts from the unit by stateTime times stats[3] or
                        // stats[4] over 500, with up to 10 pixels of random spread.
                        int px = this.posX + (this.stateTime * this.stats[3] / 500) + GameEngine.randomRange(-10, 10);
                        int py = this.posY + (this.stateTime * this.stats[4] / 500) + GameEngine.randomRange(-10, 10);
                        if (GameCanvas.gameMode == 2) {
                            this.animator.sprite.drawFrame(GameEngine.graphics, 3,
                                    px - GameCanvas.cameraX, py - GameCanvas.cameraY, 0);
                        } else {
                            this.animator.sprite.drawFrame(GameEngine.graphics, 0,
                                    px - GameCanvas.cameraX, py - GameCanvas.cameraY, 0);
                        }
                    }
                }
                break;
            case 56:
                this.drawAtPosition();
                break;
            case 63:
                this.getSprite().setPalette(1);
                this.animator.setPalette(2);
                this.drawAtPosition();
                break;
            case 71: {
                if (this.attrs[6] == 1) {
                    this.getSprite().setPalette(1);
                    this.animator.setPalette(0);
                } else {
                    this.getSprite().setPalette(0);
                    this.animator.setPalette(1);
                }
                this.drawAtPosition();
                if (!this.hasFlag(32)) {
                    // progress bar
                    Graphics gfx = GameEngine.graphics;
                    int boxW = ScreenLayout.textWidth;
                    int boxX = ScreenLayout.textMarginX;
                    gfx.setColor(-1);
                    gfx.fillRect(boxX, 50, boxW + 2, 10);
                    gfx.setColor(-16711936);
                    // getMaxHp must not be zero; the fill width is getHp times boxW
                    // divided by it.
                    gfx.fillRect(boxX + 1, 51, this.getHp()
                            * boxW / this.getMaxHp(), 8);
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
        // In game states 20 and 28 the animation speed is reset after every drawn unit.
        if (GameCanvas.gameState == 20 || GameCanvas.gameState == 28) {
            Unit.resetAnimSpeed(this);
        }
    }

    // Draw a sprite at position
    private void drawAtPosition() {
        if (this.animator != null) {
            int dx = this.posX - Animator.viewOffsetX(0);
            int dy = this.posY - Animator.viewOffsetY(0);
            this.animator.setPosition(dx, dy);
            this.animator.draw();
        }
    }

    private int listPriority() {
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
        // The layer (sortLayer) sits above bit 20 and y above bit 10, so sorting by this key orders by
        // layer, then y, then x only while each packCoord result stays below 1024.
        return (this.sortLayer << 20) + (GameEngine.packCoord(this.posY) << 10)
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
            // anchorX and fixedX (x scaled by 256) are kept in step with posX; an unchanged
            // value skips the bounds refresh.
            this.fixedX = x << 8;
            this.refreshBounds();
        }
    }

    final void setPosY(int y) {
        if (y != this.posY) {
            this.posY = y;
            this.anchorY = y;
            this.fixedY = y << 8;
            this.refreshBounds();
        }
    }

    private void setSpeed(int s) {
        this.velX = s;
    }

    final void setVelY(int v) {
        this.velY = v;
    }

    // position in 1/256 pixel units
    private void setPosExact(int x, int y) {
        if (x != this.fixedX || y != this.fixedY) {
            this.posX = x;
            this.fixedX = x;
            this.fixedY = y;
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
        this.velX = x;
        this.velY = y;
    }

    private void setAccel(int x, int y) {
        this.accelX = x;
        this.accelY = y;
    }

    private void setAccelX(int f) {
        this.accelX = f;
    }

    private void clearAccelXAndVelX() {
        this.accelX = 0;
        this.velX = 0;
    }

    final void clearMotion() {
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
    }

    private int prevState() {
        return this.prevModeState & '\uffff';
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
        // The serial restarts from spawnCount when nothing has been spawned yet or once it passes
        // 1024, which keeps the generated ids (-1000 minus the serial) in a bounded range below
        // -1000.
        if (Unit.spawnCount == 0 || Unit.tickCounter > 1024) {
            Unit.tickCounter = Unit.spawnCount;
        }
        int serialId = -1000 - Unit.tickCounter, extraFlags = 0;
        int startAnim = attr3, startY = attr2, startX = attr1, unitId = serialId, poolType = type;

        boolean special = poolType == 32;
        // The pool index is the negated type, with type 32 sharing slot 0; byLayer has 16 entries,
        // so only types -15..0 and 32 stay in range.
        int idx = special ? 0 : -poolType;
        if (Unit.byLayer[idx] == null) {
            if (special) {
                Unit.byLayer[0] = new Unit[10];
            } else {
                Unit.byLayer[idx] = new Unit[10];
            }
        }
        Unit found = null;
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (Unit.byLayer[idx][i] != null) {
                count++;
                Unit probe;
                // A pooled unit carrying flag 4096 counts as free and is recycled instead of
                // allocating a new one.
                if ((probe = Unit.byLayer[idx][i]).hasFlag(4096)) {
                    found = probe;
                    break;
                }
            }
        }
        if (found == null) {
            // New units are stored at index count, which only matches the first empty slot because
            // slots are filled in order from 0 and never cleared.
            if (count < 10) {
                Unit made = Unit.createSprite(poolType, 3, new int[]{unitId, startX, startY, startAnim, 24576, extraFlags}, anim);
                Unit.byLayer[idx][count] = made;
                unit = made;
            } else {
                // With all 10 slots taken and none free, the unit is still created and listed but
                // is not kept in the pool.
                unit = Unit.createSprite(poolType, 3, new int[]{unitId, startX, startY, startAnim, 24576, extraFlags}, anim);
            }
        } else {
            Unit.resetAndUnlink(found);
            // The recycled unit's attrs array is overwritten in place, so it must already hold at
            // least six entries.
            int[] reusedAttrs = found.attrs;
            reusedAttrs[0] = unitId;
            reusedAttrs[1] = startX;
            reusedAttrs[2] = startY;
            reusedAttrs[3] = startAnim;
            reusedAttrs[4] = 24576;
            reusedAttrs[5] = extraFlags;
            found.initSpriteFull(poolType, reusedAttrs, anim, false);
            Unit.insertIntoList(found, 3);
            unit = found;
        }

        Unit out = unit;
        Unit.spawnCount++;
        Unit.tickCounter++;

        return out;
    }

    private static void resetAndUnlink(Unit u) {
        // Unlink from main list
        Unit next = u.nextInList;
        Unit prev = u.prevInList;
        u.nextInList = null;
        u.prevInList = null;
        if (prev != null) {
            prev.nextInList = next;
        } else if (listHeads[3] == u) {
            // Pooled units live in list 3; its head moves on past a recycled head.
            listHeads[3] = next;
        }
        if (next != null) {
            next.prevInList = prev;
        }
        // Unlink from draw-order list
        Unit nextDraw = u.nextInDraw;
        Unit prevDraw = u.prevInDraw;
        u.nextInDraw = null;
        u.prevInDraw = null;
        if (prevDraw != null) {
            prevDraw.nextInDraw = nextDraw;
        }
        if (nextDraw != null) {
            nextDraw.prevInDraw = prevDraw;
        }
        // Reset state
        u.sortLayer = 0;
        u.clearMotion();
        u.moveStepY = 0;
        u.moveStepX = 0;
        u.stateTime = 0;
        u.frameCount = 0;
        u.prevModeState = 0;
        u.actionState = 0;
        u.mode = 0;
        u.queuedModeState = -86065491;
        // Clear arrays
        int i;
        // stats and children keep their arrays and lengths; only the contents are cleared.
        if (u.stats != null) {
            for (i = 0; i < u.stats.length; i++) {
                u.stats[i] = 0;
            }
        }
        if (u.children != null) {
            for (i = 0; i < u.children.length; i++) {
                u.children[i] = null;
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
        // resetPools runs despawn on every pooled unit while references are still intact;
        // clearPools then drops static references and unlinks the units.
        Unit.resetPools();
        Unit.clearPools();
        GameCanvas.checkpointId = 0;
        for (int i = 0; i < Unit.saveRecord.length; i++) {
            Unit.saveRecord[i] = (byte) 0;
        }
    }

    static void resetPools() {
        GameCanvas.resetLevel();
        GameCanvas.currentScript = null;
        GameCanvas.scrollX = 0;
        GameCanvas.scrollStep = 0;
        GameCanvas.scrollY = 0;
        GameCanvas.scrolling = false;
        GameCanvas.eventStep = 0;
        GameCanvas.eventTarget = -86065491;
        Unit.aimedTarget = null;
        Unit.cooldown = 0;
        GameCanvas.clearEvents();
        Unit.stuckTicks = 0;
        Unit.autoScroll = true;
        Unit.debugEnabled = false;
        Unit.allowDrop = false;
        Unit.debugEnabled2 = false;
        Unit.scale = 2048;
        Unit.gameState = 0;
        for (int i = 0; i < Unit.byLayer.length; i++) {
            if (Unit.byLayer[i] != null) {
                for (int j = 0; j < Unit.byLayer[i].length; j++) {
                    if (Unit.byLayer[i][j] != null) {
                        Unit.byLayer[i][j].despawn();
                    }
                }
            }
        }
        // Gravity returns to its start value of 768.
        Unit.gravity = 768;
    }

    // Clears static references and resets every pooled unit
    static void clearPools() {
        for (int i = 0; i < Unit.candidates.length; i++) {
            Unit.candidates[i] = null;
        }
        for (int i = 0; i < Unit.activeSprites.length; i++) {
            Unit.activeSprites[i] = null;
        }
        Unit.lastActor = null;
        Unit.player = null;
        Unit.launchEffect = null;
        GameCanvas.releaseResources();
        GameCanvas.background = null;
        GameCanvas.currentScript = null;
        for (int i = 0; i < Unit.byLayer.length; i++) {
            if (Unit.byLayer[i] != null) {
                for (int j = 0; j < Unit.byLayer[i].length; j++) {
                    if (Unit.byLayer[i][j] != null) {
                        // despawn runs before the unit is unlinked and its state cleared.
                        Unit.byLayer[i][j].despawn();
                        Unit.resetAndUnlink(Unit.byLayer[i][j]);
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
                unit.id = props[0];
                unit.attrs = props;
                break;
            default:
                break;
        }
        // Typed units join list 2, the list findInSlot searches by id.
        Unit.insertIntoList(unit, 2);
        return unit;
    }

    private static Unit findInSlot(int id) {
        // Negative ids never match; the first unit in list 2 with a matching id wins.
        if (id < 0) {
            return null;
        }
        for (Unit u = Unit.listHeads[2]; u != null; u = u.nextInList) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private static int fixedToPixel(int v) {
        // Shifting by 8 divides by 256, rounding down for negative values.
        return v >> 8;
    }

    private static int pixelToFixed(int v) {
        return v << 8;
    }

    public final void setMirrorFlag(boolean on) {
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
    private boolean facesRight() {
        // For most types a set flag 1 means mirrored; types 1 and 10 count a clear flag 1 as
        // mirrored.
        return this.type == 1 || this.type == 10 ? this.hasFlag(1)
                : !this.hasFlag(1);
    }

    public final boolean isMirrored() {
        return !this.facesRight();
    }

    private boolean isFacing(Unit u) {
        // True when the unit faces toward u; equal centres count as facing in either direction.
        if (this.facesRight() && this.centerX() <= u.centerX()) {
            return true;
        }
        return this.isMirrored() && this.centerX() >= u.centerX();
    }

    // facing direction to the other sprite
    private void faceToward(Unit u) {
        if (u != null && ! this.isFacing(u)) {
            this
                    .setMirrorFlag(!this
                            .hasFlag(1));
            if (this.type == 71) {
                // After the flip, type 71 moves 10 pixels left when facesRight is true and 10
                // pixels right otherwise.
                this.setPosX(this.posX
                        - (this.facesRight() ? 10 : -10));
            }
        }
    }

    private void toggleFlag1() {
        this.setMirrorFlag(!this
                .hasFlag(1));
    }

    public final void setFlag2048(boolean on) {
        if (on) {
            this.addFlags(2048);
        } else {
            this.clearFlags(2048);
        }
    }

    public final boolean hasFlag4096() {
        return this.hasFlag(4096);
    }

    private void applyAttr(int attrIndex) {
        // An index past the end of attrs is ignored.
        if (attrIndex < this.attrs.length) {
            this.interactWith(this.attrs[attrIndex]);
        }
    }

    /**
     * Negative id: releases the world object -id; positive id: triggers it.
     * If no world object has that id, the unit with that id is toggled between
     * active and inactive (flag 32).
     */
    private static void interactWith(int id) {
        int release = 0;
        // -1 is ignored rather than treated as a release of id 1.
        if (id == -1) {
            return;
        }
        if (id < 0) {
            release = 1;
            id = -id;
        }
        int spriteIndex;
        if ((spriteIndex = GameCanvas.findObjectIndex(id)) >= 0) {
            if (release != 0) {
                GameCanvas.releaseObject(spriteIndex, false, false, true);
                // Only a release clears interactionPending; a trigger leaves it as it is.
                GameCanvas.interactionPending = false;
                return;
            }
            GameCanvas.triggerObject(spriteIndex);
        } else {
            Unit target;
            if ((target = findById(id)) != null) {
                // Flag 32 marks an inactive unit; activate clears it and deactivate sets it,
                // so this toggles the unit.
                if (target.hasFlag(32)) {
                    target.activate();
                } else {
                    target.deactivate();
                }
            }
        }
    }

    private void despawn() {
        // indicatorOwnerId is shared by all units: the indicator is freed (0) when this unit holds
        // it.
        if (indicatorOwnerId == id)
            indicatorOwnerId = 0;
        addFlags(4096);
        addFlags(1024);

        switch (type) {
            case 11:
                if (hasFlagExtra(8)) {
                    dropCollectible(70, 0);
                }
                applyAttr(11);
                remove();
                GameCanvas.addPoints(10);
                return;

            case 29:
                remove();
                return;

            // Type 45 finishes unless its animator is in state 4 or 2, but it scores 10 points
            // either way.
            case 45: {
                if (this.animator.getAnimation() != 4) {
                    if (this.animator.getAnimation() != 2) {
                        remove();
                    }
                }
                GameCanvas.addPoints(10);
                return;
            }

            case 54:
                if (attrs[3] == 1) {
                    remove();
                    return;
                }
                break;

            case 59:
                remove();
                return;

            case 63:
                if (hasFlagExtra(8)) {
                    dropCollectible(70, 0);
                }
                applyAttr(21);
                remove();
                GameCanvas.addPoints(10);
                return;

            case 71:
                applyAttr(11);
                spawnBonus(45);
                GameCanvas.hero.stats[10] += 10;
                spawnEffect();
                GameCanvas.addPoints(10);
                // Type 71 does not call remove.
                break;

            case 89:
                if (hasFlagExtra(8)) {
                    dropCollectible(70, 0);
                }
                applyAttr(13);
                remove();
                GameCanvas.addPoints(10);
                return;

            case 90:
                remove();
                GameCanvas.addPoints(10);
                return;

            default:
                break;
        }
    }

    public final void activate() {
        clearFlags(32);
        clearFlags(128);
        switch (type) {
            case 17:
                // activeRoom is set before collectVisible runs.
                activeRoom = this;
                collectVisible();
                break;
        }
    }

    public final void deactivate() {
        addFlags(32);
        addFlags(128);
    }

    /** Sets flag 16384 unless flag 4096 is set. */
    private void keepAlive() {
        if (hasFlag(4096))
            return;

        addFlags(16384);
    }

    /** Returns true if the tile at pixel (x, y) is solid (tile code at least 12). */
    private static boolean isSolidAt(int x, int y) {
        return 12 <= tileAt(x, y);
    }

    private boolean hasFloor() {
        // The sign of gravity picks the edge to test: one row below bounds[3] or one row above
        // bounds[1].
        return gravity >= 0 ? isSolidAt(this.posX, this.bounds[3] + 1)
                : isSolidAt(this.posX, this.bounds[1] - 1);
    }

    /**
     * Builds typeGroupBits: for every type id (negative ids are stored after the
     * positive ones), one bit per type group that lists the id.
     */
    public static boolean buildTypeGroups() {
        // The array is allocated only once. Bits are only ever ORed in, so calling this again
        // gives the same table.
        if (typeGroupBits == null)
            typeGroupBits = new int[Drawable.TYPE_COUNT + 15];

        for (int row = -15; row < Drawable.TYPE_COUNT; row++) {
            final int r = row;

            // Negative type ids are stored after the positive ones, so -1 maps to TYPE_COUNT and
            // -15 to TYPE_COUNT + 14, the last of the TYPE_COUNT + 15 rows.
            int idx = r >= 0 ? r : -r + Drawable.TYPE_COUNT - 1;

            for (int group = 0; group < 16; group++) {
                for (int k = 0; k < Drawable.TYPE_GROUPS[group].length; k++) {
                    if (Drawable.TYPE_GROUPS[group][k] == r) {
                        typeGroupBits[idx] |= 1 << group;
                    }
                }
            }
        }

        return false;
    }

    public final boolean inTypeGroup(int bit) {

        int idx = this.type;

        if (idx < 0)
            idx = -idx + Drawable.TYPE_COUNT - 1;

        // A type below -15 maps past the last row and is reported as having no group bit. For
        // example, -20 maps to TYPE_COUNT + 19.
        return idx < Drawable.TYPE_COUNT + 15 && (typeGroupBits[idx] & (1 << bit)) != 0;
    }

    /**
     * Builds statSlotTable and childSlotTable. For every type id and group, the entry is
     * the type's base offset plus the sizes of the earlier groups that list the
     * type, or -1 if the group does not list it; the last entry of each row holds
     * the base offset plus the sizes of all groups that list the type.
     * statSlotTable uses the first offset column and the even sizes,
     * childSlotTable the second offset column and the odd sizes.
     */
    public static void buildSlotTables() {
        // The tables are built only once; later calls keep the first result.
        if (statSlotTable != null && childSlotTable != null) {
            return;
        }
        // One column per group, plus a final column for the total. GROUP_SIZES holds two sizes per
        // group, so 30 sizes give 15 groups and a width of 16.
        int width = (Drawable.GROUP_SIZES.length + 1) / 2 + 1;
        statSlotTable = new byte[(Drawable.TYPE_COUNT + 15) * width];
        childSlotTable = new byte[(Drawable.TYPE_COUNT + 15) * width];

        for (int row = -15; row < Drawable.TYPE_COUNT; row++) {
            final int r = row;
            int idx = r >= 0 ? r : -r + Drawable.TYPE_COUNT - 1;
            int base = 0;

            int total = 0;
            // TYPE_OFFSETS holds triples {type, first offset, second offset}. A type with no
            // triple starts from 0.
            for (int entry = 0; entry < Drawable.TYPE_OFFSETS.length; entry += 3) {
                if (r == Drawable.TYPE_OFFSETS[entry]) {
                    total = Drawable.TYPE_OFFSETS[entry + 1];
                    break;
                }
            }

            int count = (Drawable.GROUP_SIZES.length + 1) / 2;
            for (int pair = 0; pair < count; pair++) {
                int group = pair + 1;
                if (16 > group) {
                    for (int k = 0; k < Drawable.TYPE_GROUPS[group].length; k++) {
                        if (Drawable.TYPE_GROUPS[group][k] == r) {
                            // Even entries of GROUP_SIZES feed statSlotTable; the odd entries after
                            // them feed childSlotTable.
                            total += Drawable.GROUP_SIZES[pair << 1];
                            break;
                        }
                    }
                }
            }

            for (int entry = 0; entry < Drawable.TYPE_OFFSETS.length; entry += 3) {
                if (r == Drawable.TYPE_OFFSETS[entry]) {
                    base = Drawable.TYPE_OFFSETS[entry + 1];
                    break;
                }
            }

            int running = 0;
            for (int pair = 0; pair < count; pair++) {
                int group = pair + 1;

                // Bytes are read back sign-extended, so 0xFF reads as -1, meaning the group does
                // not list the type. Offsets and totals must stay below 128 or they read back
                // negative.
                statSlotTable[idx * width + group - 1] = (byte) 0xFF;

                for (int k = 0; k < Drawable.TYPE_GROUPS[group].length; k++) {
                    if (Drawable.TYPE_GROUPS[group][k] == r) {
                        statSlotTable[idx * width + group - 1] = (byte) (base + running);
                        running += Drawable.GROUP_SIZES[pair << 1];
                        break;
                    }
                }
            }

            statSlotTable[idx * width + width - 1] = (byte) total;
        }

        for (int row = -15; row < Drawable.TYPE_COUNT; row++) {
            final int r = row;
            int idx = r >= 0 ? r : -r + Drawable.TYPE_COUNT - 1;
            int base = 0;

            int total = 0;
            for (int entry = 0; entry < Drawable.TYPE_OFFSETS.length; entry += 3) {
                if (r == Drawable.TYPE_OFFSETS[entry]) {
                    total = Drawable.TYPE_OFFSETS[entry + 2];
                    break;
                }
            }

            int count = (Drawable.GROUP_SIZES.length + 1) / 2;
            for (int pair = 0; pair < count; pair++) {
                int group = pair + 1;
                if (16 > group) {
                    for (int k = 0; k < Drawable.TYPE_GROUPS[group].length; k++) {
                        if (Drawable.TYPE_GROUPS[group][k] == r) {
                            total += Drawable.GROUP_SIZES[(pair << 1) + 1];
                            break;
                        }
                    }
                }
            }

            for (int entry = 0; entry < Drawable.TYPE_OFFSETS.length; entry += 3) {
                if (r == Drawable.TYPE_OFFSETS[entry]) {
                    base = Drawable.TYPE_OFFSETS[entry + 2];
                    break;
                }
            }

            int running = 0;
            for (int pair = 0; pair < count; pair++) {
                int group = pair + 1;

                childSlotTable[idx * width + group - 1] = (byte) 0xFF;

                for (int k = 0; k < Drawable.TYPE_GROUPS[group].length; k++) {
                    if (Drawable.TYPE_GROUPS[group][k] == r) {
                        childSlotTable[idx * width + group - 1] = (byte) (base + running);
                        running += Drawable.GROUP_SIZES[(pair << 1) + 1];
                        break;
                    }
                }
            }

            childSlotTable[idx * width + width - 1] = (byte) total;
        }

    }

    private static int childSlot(int row, int col) {
        final int r = row;

        int idx = r >= 0 ? r : -r + Drawable.TYPE_COUNT - 1;

        int stride = (Drawable.GROUP_SIZES.length + 1) / 2 + 1;

        return idx < Drawable.TYPE_COUNT + 15 ? childSlotTable[idx * stride + col - 1] : 0;
    }

    public static int statSlot(int row, int col) {
        final int r = row;

        int idx = r >= 0 ? r : -r + Drawable.TYPE_COUNT - 1;

        int stride = (Drawable.GROUP_SIZES.length + 1) / 2 + 1;

        // col is the 1-based group number, and col == stride reads the total column. A row beyond
        // the table, such as a type below -15, gives 0 instead of an index error.
        return idx < Drawable.TYPE_COUNT + 15 ? statSlotTable[idx * stride + col - 1] : 0;

    }

    // ============================================================
    // PHYSICS / COLLISION
    // ============================================================

    /**
     * Approximates sqrt(x*x + y*y) as (246*max + 102*min) / 256.
     */
    private static int approxDistance(int x, int y) {
        x = x < 0 ? -x : x;
        y = y < 0 ? -y : y;

        int min = x < y ? x : y;
        int max = x < y ? y : x;

        // The shifts add up to 246*max + 102*min, and the sum is shifted by 8 because + and - bind
        // tighter than >>. For example, (3, 4) gives (984 + 306) >> 8 = 5.
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3)
                - (min << 1) >> 8;
    }

    /**
     * Steps toward (x, y) with speed dist; the arrival range is about 5/8 of |dist|.
     *
     * @return true if the target was reached
     */
    private boolean tryMoveTo(int x, int y, int dist) {
        // For a speed of 7680 the arrival range is 3840 + 960 + 1 = 4801.
        return stepTowardFrom(x, y, dist, (Math.abs(dist) >> 1) +
                (Math.abs(dist) >> 3) + 1, true, true, this.fixedX, this.fixedY);
    }

    /**
     * Steps toward (x, y) on both axes with the fixed speed 7680 and arrival
     * range 3840; the other arguments are not used.
     *
     * @return true if the target was reached
     */
    private boolean stepToward(int x, int y, int dist, int range, boolean useX, boolean useY) {
        return stepTowardFrom(x, y, 7680, 3840, true, true, this.fixedX, this.fixedY);
    }

    /**
     * Moves from (fromX, fromY) toward (x, y) on the enabled axes.
     * If the target is within range, or was passed since the last step, the unit
     * is placed on it (type 6 only gets the remaining distance as its speed) and
     * true is returned; otherwise the speed is set toward the target.
     */
    private boolean stepTowardFrom(int x, int y, int moveSpeed, int range, boolean useX, boolean useY, int fromX,
            int fromY) {
        int dx = x - fromX;
        int dy = y - fromY;
        int dist = approxDistance(useX ? dx : 0, useY ? dy : 0);
        // Flag 524288 is cleared on every arrival and set on every step that does not arrive. As a
        // result, the passed-target test below only applies when the previous step did not arrive.
        boolean arrived = dist <= range;
        if (!arrived) {
            if (hasFlag(524288)) {
                // The shifts drop the 8 fractional bits of the fixed-point coordinates.
                int stepX = useX ? (fromX >> 8) - (x >> 8) : 0;
                int stepY = useY ? (fromY >> 8) - (y >> 8) : 0;
                // the target now lies behind the direction of the last step
                if (GameEngine.dot(stepX, stepY, anchorX - (this.fixedX >> 8), anchorY - (this.fixedY >> 8)) < 0) {
                    arrived = true;
                }
            }
            addFlags(524288);
        }
        if (arrived) {
            clearFlags(524288);
        }
        if (arrived) {
            switch (type) {
                case 6:
                    if (useX) {
                        // Type 6 is not snapped into place; its speed becomes the remaining
                        // distance on each enabled axis.
                        velX = dx;
                    }
                    if (useY) {
                        velY = dy;
                    }
                    break;
                default:
                    clearMotion();
                    if (useX) {
                        // This keeps the offset between the center and (fromX, fromY), so the
                        // point (fromX, fromY) lands exactly on the target.
                        setPosExact(x + this.fixedX - fromX, this.fixedY);
                    }
                    if (useY) {
                        setPosExact(this.fixedX, y + this.fixedY - fromY);
                    }
                    break;
            }
            return true;
        }
        if (dx != 0 && useX) {
            // The speed is scaled so the step vector has length moveSpeed. dist exceeds range
            // here, so it is nonzero for any range that is not negative.
            velX = GameEngine.div(GameEngine.mul(moveSpeed, dx), dist);
        }
        if (dy != 0 && useY) {
            velY = GameEngine.div(GameEngine.mul(moveSpeed, dy), dist);
        }
        return false;
    }

    /** Horizontal gap between the facing edges of this unit's and other's bounds. */
    private int distanceToActor(Unit other) {
        if (other == null)
            return 0;

        int gap;

        // The gap is between the facing edges. Overlapping bounds give the size of the overlap.
        gap = other.centerX() > this.centerX() ? other.bounds[0] - this.bounds[2]
                : this.bounds[0] - other.bounds[2];

        return Math.abs(gap);
    }

    /**
     * Returns the Chebyshev distance between the centers of this unit and other.
     */
    private int chebyshevDistance(Unit other) {
        if (other == null) {
            return 0;
        }
        Unit that = other;
        return GameEngine.max(GameEngine.absValue(centerX() - that.centerX()),
                GameEngine.absValue(centerY() - that.centerY()));
    }

    /**
     * Moves posX back into [attrs[7] + attrs[1], attrs[8] + attrs[1]] if it is outside.
     */
    private void clampPosition() {
        if (this.posX < this.attrs[7] + this.attrs[1])
            setPosX(this.attrs[7] + this.attrs[1]);
        else if (this.posX > this.attrs[8] + this.attrs[1])
            setPosX(this.attrs[8] + this.attrs[1]);
    }

    /** Returns true if x is outside [attrs[7] + attrs[1], attrs[8] + attrs[1]]. */
    private boolean isOutsideRange(int x) {
        return x < this.attrs[7] + this.attrs[1] || x > this.attrs[8] + this.attrs[1];
    }

    /** Returns true if posX is outside [attrs[7] + attrs[1], attrs[8] + attrs[1]]. */
    private boolean isOutsideBounds() {
        return this.posX < this.attrs[7] + this.attrs[1] || this.posX > this.attrs[8] + this.attrs[1];
    }

    /** Returns stats[statSlot(type, 9)]. */
    public final int getHp() {

        int unitType = this.type;
        // The type must be listed in group 9. Otherwise statSlot gives -1 and the index falls
        // outside stats.
        return stats[statSlot(unitType, 9) + 0];

    }

    /** Sets stats[statSlot(type, 9)] = v and marks the HUD as dirty. */
    private void setHp(int v) {
        int unitType = this.type;
        stats[statSlot(unitType, 9) + 0] = v;
        GameCanvas.hudDirty = true;
    }

    /**
     * Adds n to stats[statSlot(type, 9)]. Losses of the player are scaled by
     * levelSpeeds and marks the HUD as dirty.
     */
    private void addHp(int n) {

        // Only type 0 is protected, and while it is, gains are ignored as well as losses.
        if (GameCanvas.invulnerable && (this.type == 0))
            return;

        int idx = statSlot(this.type, 9);

        if (this == player) {

            if (n < 0) {
                // Every loss taken by the player records the current hit marker in stats[34].
                stats[34] = GameCanvas.tick;
                final int rawLoss = n;
                // The loss is scaled by levelSpeeds[globalCounter] / 256, so globalCounter must be
                // 0, 1 or 2. The arithmetic shift rounds toward negative infinity: a loss of -100
                // at a scale of 100 gives -10000 >> 8 = -40.
                n = (n * levelSpeeds[globalCounter]) >> 8;
                // a loss that only the scaling pushed to -640 or below is limited
                if (n <= -640 && rawLoss > (-640))
                    n = -GameEngine.max(-rawLoss, 560);
            }

            stats[0 + idx] += n;
            GameCanvas.hudDirty = true;
            return;
        }

        stats[0 + idx] += n;
    }

    /** Returns stats[statSlot(type, 9) + 1]. */
    private int getMaxHp() {

        int unitType = this.type;
        return stats[statSlot(unitType, 9) + 1];

    }

    /** Sets stats[statSlot(type, 9) + 1] = v, then also calls setHp(v). */
    private void setMaxHp(int v) {
        int unitType = this.type;
        stats[statSlot(unitType, 9) + 1] = v;
        // The current value is set to v as well, which also marks the HUD as dirty.
        setHp(v);
    }

    private int getGraceTicks() {

        int unitType = this.type;
        return stats[statSlot(unitType, 11) + 0];

    }

    private void setGraceTicks(int v) {
        int unitType = this.type;
        stats[statSlot(unitType, 11) + 0] = v;
    }

    private int getCycleCount() {
        int unitType = this.type;
        return stats[statSlot(unitType, 12) + 0];

    }

    private void setCycleCount(int v) {
        int unitType = this.type;
        stats[statSlot(unitType, 12) + 0] = v;
    }

    /**
     * If attrs[attrIndex] != -1, looks up that unit and calls
     * faceTowards(posX, posY) on it.
     */
    private void faceActor(int attrIndex) {

        // 0xffffffff is -1 as an int, meaning no linked unit.
        if (attrIndex >= this.attrs.length || this.attrs[attrIndex] == 0xffffffff)
            return;

        final Unit target = findById(this.attrs[attrIndex]);
        if (target == null)
            return;

        target.faceTowards(this.posX, this.posY);
    }

    /**
     * Turns this unit toward the point (x, y) if it faces away from it:
     * flag 1 is flipped, and type 71 also moves 10 pixels.
     * Only x is compared with the center; y is not used.
     */
    private void faceTowards(int x, int y) {
        // Facing toward the point is the same test as isFacing, with x in place of the other
        // unit's center; an x equal to the center counts as facing in either direction.
        if (this.facesRight() && this.centerX() <= x)
            return;
        if (this.isMirrored() && this.centerX() >= x)
            return;

        setMirrorFlag(!hasFlag(1));
        if (this.type == 71) {
            // As in faceToward, type 71 moves 10 pixels left when facesRight is true after
            // the flip and 10 pixels right otherwise.
            setPosX(this.posX - (this.facesRight() ? 10 : -10));
        }
    }

    /**
     * Returns true if rectangles a and b overlap.
     * Rect format: {x1, y1, x2, y2} (inclusive edges; touching = true).
     * A zero-sized rect (x1==x2 && y1==y2) never overlaps.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        if (a == null || b == null)
            return false;

        if (a[0] > b[2])
            return false;
        if (a[2] < b[0])
            return false;
        if (a[1] > b[3])
            return false;
        if (a[3] < b[1])
            return false;

        // A point-sized rectangle never overlaps, even when it lies inside the other one.
        if (a[0] == a[2] && a[1] == a[3])
            return false;
        if (b[0] == b[2] && b[1] == b[3])
            return false;
        return true;
    }

    /**
     * Returns true if point (px, py) lies inside or on the edge
     * of rect {x1, y1, x2, y2} (inclusive on all sides).
     */
    private static boolean pointInRect(int px, int py, int[] rect) {
        if (rect == null)
            return false;
        if (px < rect[0])
            return false;
        if (px > rect[2])
            return false;
        if (py < rect[1])
            return false;
        if (py > rect[3])
            return false;
        return true;
    }

    /**
     * Returns true when all four corner points of the input rectangle {x1,y1,x2,y2}
     * are inside the current screen rectangle.
     * Uses the shared clipBox rect (reused across calls to avoid allocation).
     */
    private static boolean rectInView(int[] rect) {
        if (rect == null)
            return false;
        // clipBox is shared and rebuilt from the camera on every call.
        clipBox[0] = GameCanvas.cameraX;
        clipBox[1] = GameCanvas.cameraY;
        clipBox[2] = clipBox[0] + ScreenLayout.screenWidth;
        clipBox[3] = clipBox[1] + ScreenLayout.screenHeight;
        if (!pointInRect(rect[0], rect[1], clipBox))
            return false;
        if (!pointInRect(rect[0], rect[3], clipBox))
            return false;
        if (!pointInRect(rect[2], rect[1], clipBox))
            return false;
        return pointInRect(rect[2], rect[3], clipBox);
    }

    // ============================================================
    // GEOMETRY
    // ============================================================

    /**
     * Traces a straight line over a 20px grid from (x1, y1) to (x2, y2).
     * Returns an array where index 0 = path length, then packed cell
     * keys ((col << 16) + row).
     * Results are stored in a pre-allocated shared buffer — no heap allocation.
     * For steep lines (|y2-y1| > |x2-x1|), X and Y are swapped;
     * for right-to-left lines the path is reversed at the end.
     */
    private static int[] buildLinePath(int x1, int y1, int x2, int y2) {
        // A negative coordinate gives an empty path of length 0. The returned array is always the
        // shared buffer, so the next call overwrites it. Its 150 slots allow at most 149 cells.
        if (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0) {
            final int[] path = linePathBuffer;
            path[0] = 0;
            int i = 1;
            // Steep lines swap axes so that x is always the major axis. Each 20px column step then
            // adds one or two cells.
            boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
            if (steep) {
                final int oldX1 = x1;
                x1 = y1;
                y1 = oldX1;
                final int oldX2 = x2;
                x2 = y2;
                y2 = oldX2;
            }
            boolean reversed = x1 > x2;
            if (reversed) {
                final int oldX1 = x1;
                x1 = x2;
                x2 = oldX1;
                final int oldY1 = y1;
                y1 = y2;
                y2 = oldY1;
            }
            final int deltaX = x2 - x1;
            final int deltaY = Math.abs(y2 - y1);
            final int startX = x1;
            final int startY = y1;
            int cell;
            if (steep) {
                // The key keeps screen orientation after the swap: column in the high 16 bits and
                // row in the low bits. For example, (45, 10) gives (2 << 16) + 0.
                cell = ((startY / GameCanvas.TILE) << 16) + startX / GameCanvas.TILE;
            } else {
                cell = ((startX / GameCanvas.TILE) << 16) + startY / GameCanvas.TILE;
            }
            i++;
            path[1] = cell;
            path[0] = 1;
            // With deltaX == 0 the two points coincide, since deltaY never exceeds deltaX here, so
            // the path is the single start cell.
            if (deltaX == 0)
                return path;

            // step to the next column boundary, then one column at a time
            final int firstStep = GameCanvas.TILE - startX % GameCanvas.TILE;
            int x = startX + firstStep;
            final int error = deltaX / 2 - deltaY * firstStep;
            int offset = Math.abs(error / deltaX);
            if (error % deltaX != 0 && deltaY != 0) {
                offset++;
            }
            int y = startY + (y1 < y2 ? offset : -offset);
            int remainder = error % deltaX;
            int lastRow = y / GameCanvas.TILE;
            final int baseY = y;
            for (; x <= x2; x += GameCanvas.TILE) {
                if (steep) {
                    cell = ((y / GameCanvas.TILE) << 16) + x / GameCanvas.TILE;
                } else {
                    cell = ((x / GameCanvas.TILE) << 16) + y / GameCanvas.TILE;
                }
                path[i++] = cell;
                path[0] = i - 1;
                // remainder drops by deltaY * 20 per column. The row of the line at that column is
                // derived from it.
                int step = Math.abs(((remainder -= deltaY * GameCanvas.TILE) - (deltaX - 1)) / deltaX);
                y = baseY + (y1 < y2 ? step : -step);
                if (y / GameCanvas.TILE != lastRow && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
                    // the line also enters the next row within this column
                    if ((y1 < y2) ? (y % GameCanvas.TILE != 0) : (Math.abs(y % GameCanvas.TILE) != 19)) {
                        if (steep) {
                            cell = ((y / GameCanvas.TILE) << 16) + x / GameCanvas.TILE;
                        } else {
                            cell = ((x / GameCanvas.TILE) << 16) + y / GameCanvas.TILE;
                        }
                        path[i++] = cell;
                        path[0] = i - 1;
                    }
                    lastRow = y / GameCanvas.TILE;
                }
            }

            // The path is reversed so it always runs from the caller's first point to its second.
            if (reversed) {
                final int len = path[0];
                final int pathLen = path[0];
                for (int k = 1; k < 1 + pathLen / 2; ++k) {
                    final int swap = path[k];
                    path[k] = path[len + 1 - k];
                    path[len + 1 - k] = swap;
                }
            }

            return path;
        }
        linePathBuffer[0] = 0;
        return linePathBuffer;
    }

    /**
     * Computes the game angle of the vector from (x1, y1) to (x2, y2).
     */
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        return computeAngle(x2 - x1, y2 - y1);
    }

    // ============================================================
    // MATH UTILITY
    // ============================================================

    /**
     * Converts a displacement (dx, dy) to a game angle.
     * Straight down (+Y) is GameEngine.QUARTER_TURN, straight up (-Y) is
     * GameEngine.THREE_QUARTER_TURN.
     * Uses a binary search over the tangent table GameEngine.tan.
     */
    private static int computeAngle(int dx, int dy) {
        if (dx == 0)
            return dy >= 0 ? GameEngine.QUARTER_TURN : GameEngine.THREE_QUARTER_TURN;

        boolean xNeg = dx < 0;
        dx = xNeg ? -dx : dx;
        boolean yNeg = dy < 0;
        dy = yNeg ? -dy : dy;

        // dy / dx with 8 fractional bits. dy must stay below 2^23 or the shift overflows.
        int ratio = (dy << 8) / dx;
        int lo = 0, hi = GameEngine.QUARTER_TURN;
        // Binary search within [0, QUARTER_TURN]; it ends with tan(lo) < ratio <= tan(hi).
        while (lo + 1 < hi) {
            int mid = (lo + hi) >> 1;
            if (ratio > GameEngine.tan(mid))
                lo = mid;
            else
                hi = mid;
        }

        int found = (ratio >= GameEngine.tan(hi)) ? hi : lo;
        int result = found;

        // mirror into the other quadrants; inexact matches are moved down by one
        if (xNeg) {
            // The left half mirrors the angle across HALF_TURN.
            result = GameEngine.HALF_TURN - found;
            if (ratio != GameEngine.tan(found))
                --result;
        }
        if (yNeg) {
            result = -result;
            if (ratio != GameEngine.tan(found))
                --result;
            // Adding FULL_TURN brings the negated angle back into range.
            result += GameEngine.FULL_TURN;
        }

        return result;
    }

    /**
     * Computes {dx, dy} = {len*cos(angle), len*sin(angle)} in fixed point.
     * Result stored in shared pairScratch buffer — reused each call.
     *
     * @param len   length
     * @param angle game angle
     * @return shared {dx, dy} buffer
     */
    private static int[] rotateVector(int len, int angle) {
        // The returned array is the shared buffer, so both values must be read before the next
        // call.
        int[] out = pairScratch;
        out[0] = (len * GameEngine.cos(angle)) >> 8;
        out[1] = (len * GameEngine.sin(angle)) >> 8;

        return out;
    }

    // ============================================================
    // ANIMATION
    // ============================================================

    /**
     * Returns the current animation of the animator.
     */
    final int getAnim() {
        return animator.getAnimation();
    }

    /**
     * Sets animation animId without a pending code.
     */
    final void playAnim(int animId) {
        // -86065491 means no pending code, so setAction leaves queuedModeState unchanged.
        setAction(animId, -86065491, -86065491);
    }

    /**
     * Resets the animator, sets animation animId, then sends command (6, 0, 0).
     */
    final void resetMove(int animId) {
        animator.setAnimation(-1, -1);
        playAnim(animId);
        handleEvent(6, 0, 0);
    }

    /**
     * If nextState is set, calls setAction(animId, mode, nextState);
     * otherwise calls playAnim(animId).
     */
    private void playAnimThen(int animId, int nextState) {
        if (nextState != -86065491)
            setAction(animId, mode, nextState);
        else
            playAnim(animId);
    }

    /**
     * Sets animation animationId. If nextMode and nextState are both set (not -86065491),
     * the animator is reset, queuedModeState becomes nextMode | (nextState & 0xffff) and flag
     * 4194304 is cleared; otherwise flag 4194304 is set, and a repeated animation
     * is restarted unless that flag was set. A changed animation gets the default
     * frame delay and its bounds refreshed.
     */
    public final void setAction(int animationId, int nextMode,
            int nextState) {
        final int oldAnim = animator.getAnimation();
        boolean newAnimation = false;

        if (nextMode != -86065491 && nextState != -86065491) {
            animator.setAnimation(-1, -1);
            // Only the low 16 bits of nextState are kept. For example, nextMode = 0x30000 and nextState = 5 give
            // 0x30005.
            queuedModeState = (nextMode) | ((nextState & 0xffff));
            newAnimation = true;
        }

        // Resetting here makes a request for the current animation restart it.
        if (oldAnim == animationId && !hasFlag(4194304) && !newAnimation)
            animator.setAnimation(-1, -1);

        if (!newAnimation) {
            addFlags(4194304);
        } else {
            clearFlags(4194304);
        }
        animator.setAnimation(animationId, newAnimation ? 1 : -1);
        // The default frame delay and the bounds refresh apply only to a real switch to an
        // animation other than -1.
        if (oldAnim != animationId && animationId != -1)
            animator.setFrameDelay(ScreenLayout.frameDelay);
        if (oldAnim != animationId && animationId != -1)
            refreshBounds();
    }

    /**
     * Clears queuedModeState, then
     * calls playAnim(-1) and playAnim(animId) to reinitialise.
     */
    private void clearAndSetMove(int animId) {
        queuedModeState = -86065491;
        // Passing through -1 first means animId differs from the previous request, so setAction
        // treats it as a switch rather than a repeat.
        playAnim(-1);
        playAnim(animId);
    }

    /**
     * Clears queuedModeState, calls playAnim(-1), then playAnimThen(animId, nextState).
     */
    private void clearAndSetTarget(int animId, int nextState) {
        queuedModeState = -86065491;
        playAnim(-1);
        playAnimThen(animId, nextState);
    }

    /**
     * Returns the path state of the animator,
     * or null if animator is null.
     */
    private Animation getSprite() {
        return animator != null ? animator.sprite : null;
    }

   public final int centerX() {
      // The addition runs before the shift, so this is (left + right) >> 1; the shift rounds down,
      // e.g. -7 and 8 give 0.
      return this.bounds[0] + this.bounds[2] >> 1;
   }

   private int centerY() {
      return this.bounds[1] + this.bounds[3] >> 1;
   }

   private static int midpoint(int[] box) {
      return box[0] + box[2] >> 1;
   }

   private int[] computeTrackBounds() {
      // Returns the shared static clipBox, so a caller must copy it before calling again.
      int[] box = clipBox;
      Unit unit = this;
      Animation anim;
      if ((anim = getSprite()) != null) {
         unit.fillBounds(anim, box, unit.animator.getAnimation(), unit.animator.getFrameIndex(), -1, unit.flags & 7);
         box[0] += unit.posX;
         box[1] += unit.posY;
         box[2] += unit.posX;
         box[3] += unit.posY;
         return box;
      } else {
         return null;
      }
   }

   /**
    * Recomputes bounds in world coordinates. Returns null only when no fixed box applies and the
    * unit has no animator.
    */
   private int[] updateBounds() {
      Unit unit = this;
      if (this.bounds == null) {
         unit.bounds = new int[4];
      }

      boolean handled;
      switch(unit.type) {
      case -2:
         unit.bounds[0] = unit.stats[0];
         unit.bounds[1] = unit.stats[1];
         unit.bounds[2] = unit.stats[2];
         unit.bounds[3] = unit.stats[3];
         handled = true;
         break;
      case 0:
         switch(unit.mode) {
         case 65536:
            switch(unit.actionState) {
            case 5:
               handled = false;
               break;
            default:
               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
            }
            break;
         case 131072:
            unit.bounds[0] = -7;
            unit.bounds[1] = -66;
            unit.bounds[2] = 7;
            unit.bounds[3] = 0;
            handled = true;
            break;
         case HANGING_MODE:
            switch(unit.actionState) {
            case 24:
               if(currentAngle == 0 || currentAngle == 180) {
                  unit.bounds[0] = -27;
                  unit.bounds[1] = -15;
                  unit.bounds[2] = 25;
                  unit.bounds[3] = 0;
                  handled = true;
                  break;
               }

               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
               break;
            case 27:
               unit.bounds[0] = -7;
               unit.bounds[1] = -15;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
               break;
            default:
               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
            }
            break;
         default:
            unit.bounds[0] = -7;
            unit.bounds[1] = -66;
            unit.bounds[2] = 7;
            unit.bounds[3] = 0;
            handled = true;
         }
         break;
      case 1:
         if(unit.getSprite().partCount(unit.getSprite().getFrameId(unit.animator.getAnimation(), unit.animator.getFrameIndex())) == 0) {
            unit.bounds[0] = 0;
            unit.bounds[1] = 0;
            unit.bounds[2] = 0;
            unit.bounds[3] = 0;
            handled = true;
            break;
         }

         handled = false;
         break;
      case 2:
      case 3:
      case 4:
      case 10:
      case 57:
      case 76:
      case 88:
         unit.bounds[0] = 0;
         unit.bounds[1] = 0;
         unit.bounds[2] = unit.attrs[6];
         unit.bounds[3] = unit.attrs[7];
         handled = true;
         break;
      case 8:
      case 54:
         unit.bounds[0] = 0;
         unit.bounds[1] = 0;
         unit.bounds[2] = 1;
         unit.bounds[3] = 1;
         handled = true;
         break;
      case 11:
         unit.bounds[0] = -7;
         unit.bounds[1] = -66;
         unit.bounds[2] = 7;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 12:
         unit.bounds[0] = unit.attrs[6];
         unit.bounds[1] = unit.attrs[7];
         unit.bounds[2] = unit.attrs[6] + unit.attrs[8];
         unit.bounds[3] = unit.attrs[7] + unit.attrs[9];
         if(unit.children[1] != null) {
            // follow the linked unit's displacement from its start position
            Unit linked;
            int dx = (linked = unit.children[1]).posX - linked.attrs[1];
            int dy = linked.posY - linked.attrs[2];
            unit.bounds[0] += dx;
            unit.bounds[1] += dy;
            unit.bounds[2] += dx;
            unit.bounds[3] += dy;
         }

         handled = true;
         break;
      case 17:
         unit.bounds[0] = unit.attrs[6];
         unit.bounds[1] = unit.attrs[7];
         unit.bounds[2] = unit.attrs[8];
         unit.bounds[3] = unit.attrs[9];
         handled = true;
         break;
      case 56:
         if(unit.actionState != 1) {
            unit.bounds[0] = -12;
            unit.bounds[1] = -51;
            unit.bounds[2] = 12;
            unit.bounds[3] = 4;
         } else {
            unit.bounds[0] = 0;
            unit.bounds[1] = 0;
            unit.bounds[2] = 0;
            unit.bounds[3] = 0;
         }

         handled = true;
         break;
      case 59:
         unit.bounds[0] = -11;
         unit.bounds[1] = -23;
         unit.bounds[2] = 11;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 63:
         unit.bounds[0] = -7;
         unit.bounds[1] = -66;
         unit.bounds[2] = 7;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 89:
         unit.bounds[0] = -20;
         unit.bounds[1] = -45;
         unit.bounds[2] = 20;
         unit.bounds[3] = -15;
         handled = true;
         break;
      default:
         handled = false;
      }

      int[] box;
      if(!handled) {
         // fall back to the bounds of the current animation frame
         Unit self = this;
         boolean ok;
         if(this.animator == null) {
            ok = false;
         } else {
            if(self.bounds == null) {
               self.bounds = new int[4];
            }

            Animation anim = self.getSprite();
            int animId = self.animator.getAnimation();
            int frame = self.animator.getFrameIndex();
            // With no parts the whole frame is used (-1); otherwise only part 0 is used.
            if(anim.partCount(anim.getFrameId(animId, frame)) <= 0) {
               self.fillBounds(anim, self.bounds, animId, frame, -1, self.flags & 7);
            } else {
               self.fillBounds(anim, self.bounds, animId, frame, 0, self.flags & 7);
            }

            ok = true;
         }

         if(!ok) {
            return null;
         }
      } else {
         // Mirroring maps the box to [-right, -left], which keeps left <= right; e.g. -27..25
         // becomes -25..27. Type 10 is never flipped horizontally.
         if(type != 10) {
            if(this.hasFlag(1)) {
               int swap = this.bounds[0];
               this.bounds[0] = -this.bounds[2];
               this.bounds[2] = -swap;
            }
         }

         if(this.hasFlag(2)) {
            int swap = this.bounds[1];
            this.bounds[1] = -this.bounds[3];
            this.bounds[3] = -swap;
         }
      }

      // Moves the box from unit-relative to world coordinates.
      this.bounds[0] += this.posX;
      this.bounds[1] += this.posY;
      this.bounds[2] += this.posX;
      this.bounds[3] += this.posY;
      // Fallback frame rects can come back inverted; swapping restores left <= right and top <=
      // bottom.
      if(this.bounds[0] > (box = this.bounds)[2]) {
         int swap = box[0];
         box[0] = box[2];
         box[2] = swap;
      }

      if(box[1] > box[3]) {
         int swap = box[1];
         box[1] = box[3];
         box[3] = swap;
      }

      return this.bounds;
   }

   /**
    * Fills the caller's box rather than the unit's own bounds, so the result survives later
    * updateBounds calls.
    */
   private int[] placeBounds(int[] box, int part) {
      this.fillBounds(this.getSprite(), box, this.animator.getAnimation(), this.animator.getFrameIndex(), part, this.flags & 7);
      box[0] += this.posX;
      box[1] += this.posY;
      box[2] += this.posX;
      box[3] += this.posY;
      return box;
   }

   private int[] placeBoundsAt(int[] box, int animId, int frame, int part) {
      this.fillBounds(this.getSprite(), box, animId, frame, part, this.flags & 7);
      box[0] += this.posX;
      box[1] += this.posY;
      box[2] += this.posX;
      box[3] += this.posY;
      return box;
   }

   private boolean isAnimFinished() {
      return this.animator.isFinished();
   }

   // part selects a part of the frame; -1 takes the whole frame
   private void fillBounds(Animation anim, int[] box, int animId, int frame, int part, int rot) {
      // A part index at or beyond the part count yields an all-zero box. part -1 never does,
      // because a count is never below 0.
      if(anim.partCount(anim.getFrameId(animId, frame)) <= part) {
         for(int i = 0; i < 4; ++i) {
            box[i] = 0;
         }

      } else {
         if(part != -1) {
            anim.getPartRect(animId, frame, part, box, rot);
            int x0 = box[0];
            int y0 = box[1];
            int w = box[2];
            int h = box[3];
            int frameBits = anim.frameFlags(animId, frame);
            int ox = anim.frameOffsetX(animId, frame);
            int oy = anim.frameOffsetY(animId, frame);
            // The frame offset is mirrored with the unit, and it is added after rotation so the
            // rotation does not turn it.
            if(this.hasFlag(1)) {
               ox = -ox;
            }

            if(this.hasFlag(2)) {
               oy = -oy;
            }

            if((frameBits & 4) != 0) {
               // frame is rotated by a quarter turn
               box[0] = x0;
               box[2] = x0 + w;
               box[1] = y0;
               box[3] = y0 + h;
               // Quarter turn: the new left is -bottom, the new top is left, the new right is -top
               // and the new bottom is right.
               int t = box[3];
               box[3] = box[2];
               box[2] = -box[1];
               box[1] = box[0];
               box[0] = -t;
               if(this.hasFlag(1)) {
                  int t2 = box[0];
                  // -(v - x0) - x0 reduces to -v, so this mirrors about 0, not about x0.
                  box[0] = -(box[2] - x0) - x0;
                  box[2] = -(t2 - x0) - x0;
               }

               if(this.hasFlag(2)) {
                  int t2 = box[1];
                  box[1] = -(box[3] - y0) - y0;
                  box[3] = -(t2 - y0) - y0;
               }

               box[0] += ox;
               box[2] += ox;
               box[1] += oy;
               box[3] += oy;
            } else {
               box[0] = x0 + ox;
               box[2] = x0 + w + ox;
               box[1] = y0 + oy;
               box[3] = y0 + h + oy;
            }

         } else {
            anim.getFrameRect(box, animId, frame, 0, 0, rot);
         }
      }
   }

   private void dropToFloor() {
      this.updateBounds();
      int midX = this.bounds[0] + this.bounds[2] >> 1;

      // scan downwards tile by tile until a blocking tile is found
      int row;
      // Steps one 20-pixel tile at a time from one pixel below the feet. It stops at the level's
      // pixel height if nothing blocks.
      for(row = this.bounds[3] + 1; row < GameCanvas.pixelHeight && !isBlockingTile(tileAt(midX, row)); row += GameCanvas.TILE) {
         ;
      }

      int dyStart = this.posY - this.bounds[3];
      // Puts the bottom edge one pixel above the found tile's top; e.g. a hit at row 147 gives a
      // bottom edge at 139.
      int laneY = dyStart + row / GameCanvas.TILE * GameCanvas.TILE - 1;
      this.setPosition(this.posX, laneY);
      this.accelY = 0;
      this.velY = 0;
   }

   private static int floorToTile(int v) {
      // Integer division truncates toward zero, so negative values round up; e.g. -5 gives 0, not
      // -20.
      return v / GameCanvas.TILE * GameCanvas.TILE;
   }

   private static boolean isBlockingTile(int tile) {
      return tile >= 12;
   }

   private static int tileAt(int x, int y) {
      return GameCanvas.tileAt(x / GameCanvas.TILE, y / GameCanvas.TILE);
   }

   private static boolean isSlopeTile(int tile) {
      if(tile != 13 && tile != 17 && tile != 16) {
         if(tile != 12 && tile != 14 && tile != 15) {
            return false;
         }
      }

      return true;
   }

   private static boolean matchesNeighbour(int tile) {
      // Compares against tiles cached by the last measurement of the camera target, plus the tile
      // at the player's position.
      return tileLeft == tile || tileRight == tile || floorTile == tile || ceilingTile == tile || leftWallTile == tile || rightWallTile == tile || tileAt(player.posX, player.posY) == tile;
   }

   private boolean canLand() {
      // The sign of gravity picks which side counts as the floor: below the bottom when
      // non-negative, above the top when negative.
      if(gravity >= 0) {
         return this.velY < 0?false:isSolidAt(this.posX, this.bounds[3] + 1);
      } else {
         return this.velY > 0?false:isSolidAt(this.posX, this.bounds[1] - 1);
      }
   }

   // vertical distance needed to stand on the floor tile below (or above when gravity is negative)
   public final int measureOffset() {
      this.updateBounds();
      int offset = 0;
      int from = gravity >= 0?this.bounds[1]:this.bounds[3];
      int to = gravity >= 0?this.bounds[3] + 1:this.bounds[1] - 1;
      needsFloorSnap = this.moveStepY != 0;
      int col = this.posX / GameCanvas.TILE;
      int row = from / GameCanvas.TILE;
      int tileA = GameCanvas.tileAt(col, row);
      int rowNext = from / GameCanvas.TILE + 1;
      int tileB = GameCanvas.tileAt(col, rowNext);
      int rowTo = to / GameCanvas.TILE;
      int tileC = GameCanvas.tileAt(col, rowTo);
      int rowAhead = to / GameCanvas.TILE + (gravity >= 0?-1:1);
      int tileD = GameCanvas.tileAt(col, rowAhead);
      int colL = col - 1;
      int rowL = to / GameCanvas.TILE;
      int tileL = GameCanvas.tileAt(colL, rowL);
      int colR = col + 1;
      int rowR = to / GameCanvas.TILE;
      int tileR = GameCanvas.tileAt(colR, rowR);
      // Only the camera target's samples are cached for matchesNeighbour.
      if(this == GameCanvas.focusUnit) {
         ceilingTile = tileA;
         floorTile = tileC;
         tileLeft = tileL;
         tileRight = tileR;
      }

      if(this == player && this.mode == 131072 && !sameSign(this.velY, gravity)) {
         return 0;
      } else if(tileC < 12 || tileC == 8 || tileC == 9) {
         return 0;
      } else {
         // Depth of the probe point into the floor tile, measured from the tile edge it entered.
         offset = gravity >= 0?to % GameCanvas.TILE:19 - to % GameCanvas.TILE;
         // When the body's own tiles are open and the tile one step back is solid, the floor is
         // taken from that tile, one tile deeper.
         if(tileA < 12 || tileB < 12 || tileA == 8) {
            if(tileD >= 12 && tileA != 8) {
               offset += GameCanvas.TILE;
               tileC = tileD;
            }
         } else {
            needsFloorSnap = false;
         }

         int px = this.posX % GameCanvas.TILE;
         if(tileC >= 14 && tileC <= 17) {
            // Tiles 14/15 and 16/17 form two-tile slopes, so adj runs 0..40 across the pair in
            // opposite directions.
            int adj = this.posX % GameCanvas.TILE;
            if(tileC != 14) {
               if(tileC == 15) {
                  adj += 20;
               } else if(tileC == 16) {
                  adj = 40 - adj;
               } else if(tileC == 17) {
                  adj = 20 - adj;
               }
            }

            // roughly adj * 0.58
            offset -= (adj << 7) + (adj << 4) + (adj << 2) >> 8;
            needsFloorSnap = true;
         } else if(tileC == 12 && this.velY >= 0) {
            // This equals px: tile 12 rises to the right and tile 13 to the left. Both apply only
            // while velY is not negative.
            offset -= 20 - (20 - px);
            needsFloorSnap = true;
         } else if(tileC == 13 && this.velY >= 0) {
            offset -= 20 - px;
            needsFloorSnap = true;
         }

         // The offset is flipped so that callers can always subtract it from posY.
         if(gravity < 0) {
            offset = -offset;
         }

         return offset;
      }
   }

   private void adjustPosition(boolean immediate) {
      int absVelX = Math.abs(this.moveStepX);
      // 19 << 8 is 4864. A velocity at or above it on either axis is traced cell by cell so a thin
      // tile is not stepped over.
      boolean fastX = absVelX >= 19 << 8;
      int vy = this.moveStepY;
      boolean fastY;
      if(vy >= 19 << 8) {
         fastY = true;
      } else {
         int absVelY = Math.abs(this.moveStepY);
         if(absVelY >= 19 << 8) {
            fastY = true;
         } else {
            fastY = false;
         }
      }

      if(fastX || fastY) {
         // moved too far in one step: trace the path and stop at the first blocking tile
         boolean upward = fastY && this.type == 0 && (this.mode == 131072 || this.mode == 196608) && this.moveStepY < 0;
         int[] cells;
         if(upward) {
            cells = buildLinePath(this.anchorX + this.centerX() - this.posX, this.moveStepY >= 0?this.anchorY:this.anchorY + this.bounds[1] - this.posY, this.centerX(), this.velY >= 0?this.posY:this.bounds[1]);
         } else {
            cells = buildLinePath(this.anchorX + this.centerX() - this.posX, this.anchorY, this.centerX(), this.posY);
         }

         // cells[0] holds the last valid index, and tracing starts at entry 2, so cells[1] is
         // never tested.
         int index = 2;

         while(index <= cells[0]) {
            // each entry packs the tile column in the high 16 bits and the tile row in the low 16 bits
            int cellX = cells[index] >> 16;
            int cellY = cells[index] & '\uffff';
            int tile;
            if((tile = GameCanvas.tileAt(cellX, cellY)) < 12) {
               ++index;
            } else {
               int tileX = cellX * GameCanvas.TILE;
               int tileY = cellY * GameCanvas.TILE;
               int targetX;
               int targetY;
               // On a slope, aim for the tile centre and let the slope correction below settle the
               // height.
               if(isSlopeTile(tile) && !upward) {
                  targetX = tileX + 10;
                  targetY = tileY + 10;
               } else {
                  // Moving right, the right edge goes one pixel into the tile; moving left, the
                  // left edge goes to 18 pixels into it.
                  targetX = this.moveStepX >= 0?tileX + 1 + (this.posX - this.bounds[2]):tileX + GameCanvas.TILE - 2 + (this.posX - this.bounds[0]);
                  if(upward) {
                     targetY = this.moveStepY >= 0?tileY + 1 + (this.posY - this.bounds[3]):tileY + GameCanvas.TILE - 2 + (this.posY - this.bounds[1]);
                  } else {
                     targetY = tileY + 1 + (this.posY - this.bounds[3]);
                  }
               }

               if(fastX) {
                  this.setPosX(targetX);
               }

               if(fastY) {
                  this.setPosY(targetY);
               }
               break;
            }
         }

         // setPosX and setPosY moved the unit, so the box must be rebuilt before the tile probes
         // below.
         this.updateBounds();
      }

      int offset = this.measureOffset();
      int topEdge = this.bounds[1];
      boolean hitLeft = false;
      boolean hitRight = false;
      int maxLeftTile = 0;
      int maxRightTile = 0;
      int colTop = this.posX / GameCanvas.TILE;
      int rowTop = (this.bounds[1] - 1) / GameCanvas.TILE;
      int tileTop = GameCanvas.tileAt(colTop, rowTop);
      int colBottom = this.posX / GameCanvas.TILE;
      int rowBottom = (this.bounds[3] + 1) / GameCanvas.TILE;
      int tileBottom = GameCanvas.tileAt(colBottom, rowBottom);
      // After the swap, tileBottom is always the side the unit presses toward under gravity.
      if(gravity < 0) {
         int t = tileTop;
         tileTop = tileBottom;
         tileBottom = t;
      }

      if(needsFloorSnap) {
         if(tileBottom >= 12 && sameSign(this.velY, gravity)) {
            // On a slope or step, lift the unit by the measured depth so it stands on the surface.
            this.posY -= offset;
            if(!sameSign(this.velY, gravity)) {
               int half = this.velY >> 1;
               this.velY = half;
            }
         } else if(tileTop >= 12 && tileTop != 23) {
            // Pushes the unit clear of the tile boundary above it; e.g. a top edge at 45 moves
            // down 16, to 61.
            this.posY += gravity >= 0?GameCanvas.TILE - (topEdge - 1) % GameCanvas.TILE:(this.bounds[3] + 1) % GameCanvas.TILE;
            if(!sameSign(this.velY, gravity)) {
               int half = this.velY >> 1;
               this.velY = half;
            }
         }
      }

      this.updateBounds();
      int left = this.bounds[0] - 1;
      int right = this.bounds[2] + 1;
      int top = this.bounds[1];
      // The lowest 10 pixels are left out of the wall scan, so slopes and low steps under the feet
      // do not count as walls.
      int bottom = this.bounds[3] - 10;

      // look for walls on both sides
      for(int row = top / GameCanvas.TILE; row <= bottom / GameCanvas.TILE; ++row) {
         int cl = left / GameCanvas.TILE;
         int tl;
         // Only a new maximum tile on a side is tested, so a lower solid tile after a higher one
         // is not reported again.
         if((tl = GameCanvas.tileAt(cl, row)) > maxLeftTile) {
            maxLeftTile = tl;
            if(tl >= 12 && !isSlopeTile(maxLeftTile) && maxLeftTile != 23) {
               hitLeft = true;
            }
         }

         // For type 0, tile 20 is a wall even though it is not part of the running maximum.
         if(this.type == 0 && tl == 20) {
            hitLeft = true;
         }

         int cr = right / GameCanvas.TILE;
         int tr;
         if((tr = GameCanvas.tileAt(cr, row)) > maxRightTile) {
            maxRightTile = tr;
            if(tr >= 12 && !isSlopeTile(maxRightTile) && maxRightTile != 23) {
               hitRight = true;
            }
         }

         if(this.type == 0 && tr == 20) {
            hitRight = true;
         }

         if(hitLeft || hitRight) {
            break;
         }
      }

      // A unit touching walls on both sides at once is not pushed either way.
      if(hitLeft != hitRight) {
         if(this.velX <= 0) {
            if(hitLeft) {
               // Moves the left edge to the first pixel of the next tile column; e.g. left 43 adds
               // 16. The +20 keeps the modulo non-negative for left in -20..-1.
               this.posX += GameCanvas.TILE - (left + GameCanvas.TILE) % GameCanvas.TILE - 1;
               // A sideways push can change the slope height under the feet, so the offset is
               // measured again.
               int slopeOffset = this.measureOffset();
               if(needsFloorSnap && tileBottom >= 12) {
                  this.posY -= slopeOffset;
               }
            } else {
               // Moves the right edge to the last pixel before the wall tile; e.g. right 65
               // subtracts 5.
               this.posX -= right % GameCanvas.TILE;
               int slopeOffset = this.measureOffset();
               if(needsFloorSnap && tileBottom >= 12) {
                  this.posY -= slopeOffset;
               }
            }
         } else if(hitRight) {
            this.posX -= right % GameCanvas.TILE;
            int slopeOffset = this.measureOffset();
            if(needsFloorSnap && tileBottom >= 12) {
               this.posY -= slopeOffset;
            }
         } else {
            this.posX += GameCanvas.TILE - (left + GameCanvas.TILE) % GameCanvas.TILE - 1;
            int slopeOffset = this.measureOffset();
            if(needsFloorSnap && tileBottom >= 12) {
               this.posY -= slopeOffset;
            }
         }
      }

      this.updateBounds();
      // Refreshes the cache with the final floor and wall samples, for the camera target only.
      if(this == GameCanvas.focusUnit) {
         floorTile = tileBottom;
         leftWallTile = maxLeftTile;
         rightWallTile = maxRightTile;
      }

   }

   private void alignWith(Unit other) {
      this.updateCamera(other, 0);
   }

    private static final int AIRBORNE_MODE = 458752;
    private static final int HANGING_MODE = 524288;

    private static void setGravity(int value) {
        gravity = value;
    }

    /**
     * Adds delta to GameCanvas.stepCount only while it is below 20 and returns the new count, else
     * returns 20. The count can pass 20 once: 19 plus 3 returns 22, and the next call returns 20.
     */
    private static int advanceTimer(int delta) {
        int steps;
        if (GameCanvas.stepCount < 20) {
            steps = GameCanvas.stepCount += delta;
        } else {
            steps = 20;
        }
        return steps;
    }

    /**
     * Aims the camera at target. For the focus unit it frames nearby type 11 and 0x38 objects; effect
     * is the effect passed to setCamera.
     */
    private void updateCamera(Unit target, int effect) {
        if (target == GameCanvas.focusUnit) {
            int effectId = effect;
            Unit focusObj = GameCanvas.focusUnit;
            if (GameCanvas.camera != null) {
                boolean facingRight = focusObj.facesRight();
                int targetX;
                int halfWidth;
                if (focusObj.actionState == 27) {
                    targetX = focusObj.posX;
                    halfWidth = GameEngine.viewWidth() >> 1;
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
                // or with fastCamera; a still one uses 12.
                int timeSteps;
                if (GameCanvas.lastFocusX != focusObj.posX) {
                    int speedFactor = (Math.abs(focusObj.velX) > 2048 || fastCamera) ? 3 : 1;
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
                            - (player.velX < 0
                                ? GameEngine.viewWidth() * 3 / 5
                                : GameEngine.viewWidth() * 2 / 5);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // fastCamera only lasts one call.
                fastCamera = false;
                Unit leftHits = null;
                Unit leftSpans = null;
                Unit rightHits = null;
                Unit rightSpans = null;
                // viewRect is the current view and hitRect the target view, both as left, top,
                // right, bottom.
                viewRect[0] = GameCanvas.cameraX;
                viewRect[1] = GameCanvas.cameraY;
                viewRect[2] = GameCanvas.cameraX + ScreenLayout.screenWidth;
                viewRect[3] = GameCanvas.cameraY + ScreenLayout.screenHeight;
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
                        boolean inCamView = rectsOverlap(viewRect,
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
                        if (rectsOverlap(viewRect, rightHits.bounds)
                            && rectsOverlap(viewRect, leftHits.bounds)) {
                            // Both objects already in view: horizontal position is held.
                            targetX = GameCanvas.cameraX;
                        } else if (rectsOverlap(hitRect, rightHits.bounds)
                                   && rectsOverlap(hitRect, leftHits.bounds)) {
                            timeSteps = advanceTimer(1);
                        } else {
                            // Outer extent of both objects; with 40 spare it is framed with a 20
                            // margin on one side, picked by facesRight().
                            int gapWidth = rightHits.bounds[2]
                                - leftHits.bounds[0];
                            if (ScreenLayout.screenWidth - gapWidth >= 40) {
                                if (focusObj.facesRight()) {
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
                // A hanging focus with allowDrop uses effect 3 instead of the effect argument.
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
        // The camera target is stored in this unit's own posX and posY.
        if (GameCanvas.camera != null) {
            if (target == GameCanvas.focusUnit) {
                posX = target.posX
                    - (target.hasFlag(1)
                        ? GameEngine.viewWidth() * 3 / 5
                        : GameEngine.viewWidth() * 2 / 5);
            } else {
                posX = target.posX - GameEngine.viewWidth() * 3 / 5;
            }
            posY = target.posY - GameEngine.viewHeight() * 3 / 4;
            int camTime;
            if (GameCanvas.lastFocusX != target.posX) {
                camTime = (GameCanvas.stepCount < 20)
                    ? ++GameCanvas.stepCount : 20;
            } else {
                camTime = 12;
            }
            if (target.velX == 0 && target == GameCanvas.focusUnit) {
                camTime = 0;
            }
            GameCanvas.lastFocusX = target.posX;
            GameCanvas.setCamera(posX, posY, camTime, effect, 0);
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

	private void updateState(int event, int data) {
		// Per-call aim state starts cleared, so a target from an earlier call never leaks into
		// this one.
		hitThisFrame = false;
		aimedTarget = null;
		switch (event) {
			case 131072: {
				// The speed is halved while the option bit is set; for example, 768 becomes 384.
				int halfSpeed = Unit.hasOptionBit(4) ? 1 : 0;

				this.setAccel(this.accelX, halfSpeed != 0 ? gravity >> 1
						: gravity);
				this.setCycleCount(0);

			}
			break;
		}

		switch (this.mode) {
			case 131072:
				switch (this.actionState) {
					case 202:
					case 204:
						this.playAnimThen(7, 203);
						break;
					case 203:
						this.playAnim(7);
						break;
					case 205:
						if (this.actionState != 24) {
							this.setAccel(0, this.accelY);
							if (this.actionState != 37) {
								this.clearAndSetTarget(2, 202);
							}
							this.setVelocity(Unit.messageArg2, Unit.messageArg3);
							Unit.cooldown = 5;
							this.addHp(-Unit.messageArg1);
							// Any damage that drops the stat to zero or below switches to death
							// state 701 in mode 458752; the same check follows every damage site.
							if (this.getHp() <= 0) this.enterModeState(AIRBORNE_MODE, 701);
							Unit.spawnDefault(-6, 0, 0).mode = 6;
							GameCanvas.playSound(15);
						}
						break;
				}
				break;
			case HANGING_MODE:
				stats[42] = 0;
				switch (this.actionState) {
					case 0:
						this.clearMotion();
						this.playAnim(157);
						break;
					case 1:
						if (!upHeld && !upLeftHeld && !upRightHeld) {
							if (!downHeld && !downLeftHeld && !downRightHeld) {
								if (rightHeld) {
									if (this.isMirrored()) {
										this.clearFlags(1);
									}
								} else if (leftHeld && this.facesRight()) {
									this.addFlags(1);
								}
							} else if (downLeftHeld) {
								if (this.facesRight()) {
									this.addFlags(1);
								}
							} else if (downRightHeld && this.isMirrored()) {
								this.clearFlags(1);
							}
						} else if (upLeftHeld) {
							if (this.facesRight()) {
								this.addFlags(1);
							}
						} else if (upRightHeld && this.isMirrored()) {
							this.clearFlags(1);
						}
						break;
					case 3: {
						int fromX = this.centerX();
						int fromY = Unit.aimOriginY(this);
						int aimX = this.facesRight() ? fromX + 150 : fromX - 150;
						int aimY = fromY;

						if (this == Unit.player) this.acquireTarget();

						if (currentTarget != null) {
							aimedTarget = currentTarget;
							aimX = Unit.targetX(currentTarget);
							aimY = Unit.targetY(currentTarget);
						}
						int aimPose;
						if (currentTarget != null) {
							this.faceToward(currentTarget);
							aimPose = this.aimAnimFor(aimX - fromX, aimY - fromY, 29, GameEngine.degToAngle(15));

							// A steer more than 6 steps away from the straight-ahead pose 29 is
							// dropped, and the shot fires straight ahead.
							if (GameEngine.absValue(aimPose - 29) > 6) aimPose = 29;
						} else {
							aimPose = 29;
						}
						this.playAnimThen(aimPose, 0);
						if (this == Unit.player) this.acquireTarget();
						Animation markers = this.animator.sprite;
						Animation frames = this.animator.sprite;

						// Fire only on frames that carry a muzzle marker
						if (markers.partCount(frames.getFrameId(this.animator.getAnimation(),
								this.animator.getFrameIndex())) > 0) {
							int[] box = this.placeBounds(Unit.clipBox, 0);
							// "+" binds tighter than ">>", so this is the midpoint (box[0] + box[2])
							// / 2.
							int midX = box[0] + box[2] >> 1;
							int midY = box[1] + box[3] >> 1;
							// The angle grows with how far the current pose is from 29. It flips
							// sign when gravity is negative and is zero with no target.
							int shotAngle = (29 - this.animator.getAnimation()) * GameEngine.degToAngle(15);
							if (gravity < 0) {
								shotAngle = -shotAngle;
							}
							if (currentTarget == null) {
								shotAngle = 0;
							}
							// Java's % keeps the dividend's sign, so a negative angle stays
							// negative but within one full turn.
							int fireAngle = shotAngle % GameEngine.FULL_TURN;
							int[] offset = Unit.rotateVector(30, fireAngle);
							// The shot spawns 30 units back along the rotated vector from the mid
							// point of the bounds.
							Unit projectile = this.spawnBullet(midX - offset[0],
									midY - offset[1], fireAngle, 0);
							projectile.faceAngle(6, fireAngle, GameEngine.degToAngle(15));
							GameCanvas.playSound(13);
							projectile.isInWall();
						}
						// This state ends once frameCount exceeds 8.
						if (this.frameCount > 8) this.enterState(0);
						break;
					}
					case 6:
						this.clearAndSetTarget(87, 0);
						this.clearMotion();
						Unit.cooldown = 10;
						this.addHp(-Unit.messageArg1);
						if (this.getHp() <= 0) this.enterModeState(AIRBORNE_MODE, 701);
						GameCanvas.playSound(15);
						Unit.spawnDefault(-6, 0, 0).mode = 6;
						break;
					case 14:
						this.playAnimThen(157, 0);
						break;
					case 23: {
						this.setAccel(0, 0);
						int pose = this.animator.getAnimation();
						int transitionPose;
						// Each aim pose 158-162 leads to its transition only if the unit moved
						// since the previous position; otherwise the unit returns to pose 157.
						if (pose == 158 && this.anchorY != this.posY) {
							transitionPose = 145;
						} else if (pose == 159 && this.anchorY != this.posY) {
							transitionPose = 147;
						} else if (pose == 160 && this.anchorX != this.posX) {
							transitionPose = 149;
						} else if (pose == 161 && this.anchorY != this.posY) {
							transitionPose = 151;
						} else {
							if (pose != 162 || this.anchorY == this.posY) {
								this.playAnimThen(157, 0);
								break;
							}
							transitionPose = 153;
						}
						this.playAnimThen(transitionPose, 24);
						break;
					}
					case 24: {
						mayLand = true;
						int pose = this.animator.getAnimation();
						int shootAnim;
						// Each pair of poses maps to one firing angle in degrees. Facing left
						// mirrors it about 90/270, so 315 becomes 225 and 0 becomes 180.
						if (pose == 145 || pose == 146) {
							angle = 270;
							shootAnim = 69;
						} else if (pose == 147 || pose == 148) {
							if (this.facesRight()) {
								angle = 315;
							} else {
								angle = 225;
							}
							shootAnim = 72;
						} else if (pose == 149 || pose == 150) {
							if (this.facesRight()) {
								angle = 0;
							} else {
								angle = 180;
							}
							shootAnim = 75;
						} else if (pose == 151 || pose == 152) {
							if (this.facesRight()) {
								angle = 45;
							} else {
								angle = 135;
							}
							shootAnim = 78;
						} else if (pose == 153 || pose == 154) {
							angle = 90;
							shootAnim = 81;
						} else {
							this.playAnimThen(157, 0);
							break;
						}
						currentAngle = angle;
						this.playAnim(shootAnim);
						this.updateBounds();
						break;
					}
					case 25:
						this.faceToward(currentTarget);
						this.clearMotion();
						Unit.pendingAnim = 96;
						this.playAnimThen(Unit.pendingAnim, 0);
						break;
					case 26:
						this.clearMotion();
						this.playAnimThen(149, 27);
						break;
					case 27:
						this.playAnim(119);
						break;
					case 28:
						this.playAnimThen(83, 0);
						break;
					case 29:
						this.playAnimThen(158, 0);
						break;
					case 30:
						this.playAnimThen(113, 31);
						break;
					case 31:
						this.animator.setAnimation(115, -1);
						break;
					case 32:
						this.playAnimThen(116, 0);
						break;
					case 33:
						this.playAnim(117);
						break;
					case 34:
						this.animator.setAnimation(165, -1);
						GameCanvas.playSound(17);
						break;
					case 35:
						this.playAnimThen(163, 0);
						break;
					case 37:
						this.playAnim(165);
						GameCanvas.playSound(17);
						break;
					case 38:
						this.playAnimThen(167, 0);
						GameCanvas.playSound(16);
						break;
					case 40:
						this.playAnim(121);
						break;
					case 41: {
						this.setAccel(0, 0);
						int lastPose = queuedLaunchAnim;
						int launchPose;
						if (lastPose == 158) {
							launchPose = 146;
							launchEffect.setAnimation(186, 1);
							// 4608 is 18.0 in the same 8-bit fixed point as gravity (4608 >> 8
							// = 18). The signs pick the launch direction.
							this.velY = -4608;
						} else if (lastPose == 159) {
							launchPose = 148;
							this.velX = this.isMirrored() ? -4608 : 4608;
							this.velY = -4608;
							launchEffect.setAnimation(this.isMirrored() ? 185 : 184, 1);
						} else if (lastPose == 160) {
							launchPose = 150;
							this.velX = this.isMirrored() ? -4608 : 4608;
							launchEffect.setAnimation(this.isMirrored() ? 185 : 184, 1);
						} else if (lastPose == 161) {
							launchPose = 152;
							launchEffect.setAnimation(this.isMirrored() ? 185 : 184, 1);
							this.velX = this.isMirrored() ? -4608 : 4608;
							this.velY = 4608;
						} else {
							if (lastPose != 162) {
								this.playAnimThen(157, 0);
								break;
							}
							launchPose = 154;
							launchEffect.setAnimation(187, 1);
							this.velY = 4608;
						}
						this.playAnimThen(launchPose, 24);
						// The launch position is recorded for later use.
						savedX = this.posX;
						savedY = this.posY;
						break;
					}
					case 42:
						if (currentTarget != null) {
							this.faceToward(currentTarget);
							this.clearMotion();
							this.animator.startAnim(95);
							break;
						}
						this.enterState(0);
						break;
					case 43:
						this.clearMotion();
						this.animator.setAnimation(123, 1);
						break;
					case 44:
						if (this.actionState != 24) {
							this.clearAndSetTarget(83, 0);
							this.velX = this.isMirrored() ? 2048 : -2048;
							this.addHp(-Unit.messageArg1);
							if (this.getHp() <= 0) this.enterModeState(AIRBORNE_MODE, 701);
							GameCanvas.playSound(15);
						}
						break;
				}
				break;
			default:
				switch (this.actionState) {
					case 0:
						this.clearMotion();
						this.playAnim(0);
						break;
					case 1: {
						if (Unit.rightHeld) this.clearFlags(1);
						else if (Unit.leftHeld) this.addFlags(1);

						int runSpeed = Unit.hasOptionBit(4) ? 1024 : 2048;
						this.setAccel(0, 0);
						this.playAnim(126);
						this.applyDirection(runSpeed, 0);
						break;
					}
					case 2:
						this.playAnimThen(0, 0);
						break;
					case 3: {
						this.clearMotion();
						int fromX = this.centerX();
						int fromY = Unit.aimOriginY(this);
						int aimX = this.facesRight() ? fromX + 150 : fromX - 150;
						int aimY = fromY;
						if (currentTarget != null) {
							aimedTarget = currentTarget;
							aimX = Unit.targetX(currentTarget);
							aimY = Unit.targetY(currentTarget);
						}
						aim: {
							if ((this.mode == 65536 || this.mode == 393216) && !firePressed) {
								if (this.animator.getAnimation() >= 23 && this.animator.getAnimation() <= 35) {
									int pose = this.animator.getAnimation();
									if (pose >= 23 && pose <= 28) {
										pose = this.findBestRange(pose);
									}
									// Poses 23-35 map down by 13, onto 10-22.
									this.playAnimThen(pose + 16 - 29, 0);
									break aim;
								}
								if (this.animator.getAnimation() >= 10 && this.animator.getAnimation() <= 17) {
									this.playAnimThen(this.animator.getAnimation(), 0);
									break aim;
								}
							}
							int steer = this.aimAnimFor(aimX - fromX, aimY - fromY, 16, GameEngine.degToAngle(15));
							// The steer is computed around pose 16 and shifted to the pose-29
							// range for findBestRange. For example, steer 12 becomes 25 and the
							// result is shifted back by 13.
							int shifted = steer + 29 - 16;
							if (shifted >= 23 && shifted <= 28) {
								steer = this.findBestRange(shifted) - 29 + 16;
							}
							// Same 20-pixel row as the target: use the level variant
							if (steer < 16 && currentTarget != null
									&& (currentTarget.bounds[3] + 1) / GameCanvas.TILE * GameCanvas.TILE == (this.bounds[3] + 1) / GameCanvas.TILE * GameCanvas.TILE) {
								// Below 16, adding 23 moves into the level variants. Rows compare
								// by (bottom + 1) / 20 * 20, so bottoms 39 and 58 both fall in row
								// 40.
								steer += 23;
							}
							this.playAnimThen(steer, 0);
						}
						// Unlike the mode 524288 branch, this branch advances frameCount itself.
						this.fireFromAnimator(0, 16);
						stats[40] = 0;
						frameCount++;
						if (frameCount > 8) {
							this.enterState(0);
						}
						GameCanvas.playSound(13);
						break;
					}
					case 4:
						if (this.animator.getAnimation() == 81) {
							GameCanvas.playSound(15);
						}
						this.clearMotion();
						this.playAnimThen(8, 0);
						break;
					case 6:
						if (this.actionState != 24) {
							this.clearAndSetTarget(2, 0);
							this.clearMotion();
							this.addHp(-Unit.messageArg1);
							if (this.getHp() <= 0) this.enterModeState(AIRBORNE_MODE, 701);
							GameCanvas.playSound(15);
						}
						break;
					case 7:
						this.playAnim(126);
						break;
					case 8:
						break;
					case 11:
						this.clearMotion();
						break;
					case 14:
						this.clearMotion();
						this.playAnim(0);
						break;
					case 25:
						this.faceToward(currentTarget);
						this.clearMotion();
						Unit.pendingAnim = 91;
						this.playAnimThen(Unit.pendingAnim, 0);
						break;
					case 34:
						this.animator.setAnimation(165, -1);
						GameCanvas.playSound(17);
						break;
					case 35:
						this.playAnimThen(163, 0);
						break;
					case 37:
						this.playAnim(164);
						GameCanvas.playSound(17);
						break;
					case 38:
						this.playAnimThen(166, 0);
						GameCanvas.playSound(16);
						break;
					case 39:
						this.playAnimThen(94, 0);
						break;
					case 44:
						if (this.actionState != 24) {
							this.clearAndSetTarget(83, 0);
							this.velX = this.isMirrored() ? 2048 : -2048;
							this.addHp(-Unit.messageArg1);
							if (this.getHp() <= 0) this.enterModeState(AIRBORNE_MODE, 701);
							GameCanvas.playSound(15);
						}
						break;
					case 701:
						Unit.cooldown = 0;
						// On death the unit is removed first, then plays pose 3 and goes to 702,
						// which sets game state 27 (GameCanvas.setScreen).
						this.remove();
						this.clearMotion();
						this.playAnimThen(3, 702);
						break;
					case 702:
						this.playAnim(4);
						GameCanvas.setScreen(27);
						break;
					case 703:
						Unit.cooldown = 0;
						this.playAnim(112);
						// A non-zero vertical speed is kept; only a resting unit gets the default
						// 768.
						if (this.velY == 0) {
							this.velY = 768;
						}
						this.setAccel(0, 768);
						break;
					case 706:
						this.spawnEffect();
						break;
				}
				break;
		}
	}

	private void handlePlayerMessage(int event) {
		// Events below 1000 are ignored.
		if (event < 1000) return;
		// lastActor must be non-null here. When its type is 3 it is stored in children[1], so
		// children must already hold at least two slots.
		if (Unit.lastActor.type == 3) children[1] = Unit.lastActor;
		switch (event) {
			case 1003:
			case 1028:
				// In states 24, 27, 40 and 33 a hit only costs the stat and never staggers; state
				// 24 takes no damage at all.
				if (this.actionState != 24 && this.actionState != 27 && this.actionState != 40
						&& this.actionState != 33) {
					// In state 37 the hit only costs the stat; breaking out skips the stagger
					// states below.
					if (this.actionState == 37) {
						this.addHp(-Unit.messageArg1);
						if (this.getHp() <= 0) {
							this.enterModeState(AIRBORNE_MODE, 701);
							return;
						}
						break;
					}
					// The stagger state follows the player's current mode rather than this unit's
					// mode.
					if (Unit.player.mode == HANGING_MODE) {
						this.enterModeState(HANGING_MODE, 6);
						return;
					}
					this.enterModeState(65536, 6);
					return;
				}
				if (this.actionState != 24) {
					this.addHp(-Unit.messageArg1);
					if (this.getHp() <= 0) {
						this.enterModeState(AIRBORNE_MODE, 701);
					}
					GameCanvas.playSound(15);
					return;
				}
				break;
			case 1006:
				if (this.actionState == 37) {
					this.addHp(-Unit.messageArg1);
					if (this.getHp() <= 0) {
						this.enterModeState(AIRBORNE_MODE, 701);
						return;
					}
					break;
				}
				if (Unit.player.mode == HANGING_MODE) {
					this.enterModeState(HANGING_MODE, 6);
					return;
				}
				this.enterModeState(131072, 205);
				return;
			case 1012:
				return;
			case 1014:
				Unit.applyOptions(2);
				return;
			case 1019:
				Unit.applyOptions(4);
				return;
			case 1020:
				Unit.applyOptions(8);
				return;
			case 1025:
				// Damage from this event is rate-limited by cooldown, which is reset to 5 on each
				// hit.
				if (Unit.cooldown <= 0) {
					Unit.cooldown = 5;
					this.addHp(-Unit.messageArg1);
					GameCanvas.playSound(15);
					if (this.getHp() <= 0) {
						this.enterModeState(AIRBORNE_MODE, 701);
						return;
					}
					Unit.player.playAnimThen(2, Unit.player.actionState);
					return;
				}
				break;
			case 1033:
				stats[36] = Unit.messageArg2;
				// stats[38] keeps the previous value of stats[35] before it is overwritten.
				stats[38] = stats[35];
				stats[35] = Unit.messageArg1;
				return;
			case 1034:
				stats[38] = stats[35];
				stats[35] = 0;
				return;
			case 1035:
				stats[45] += Unit.messageArg2;
				GameCanvas.hudDirty = true;
				break;
			case 1036:
				this.enterState(44);
				return;
		}
	}

	public final void setAim(int subanim, int angle) {
		stats[47] = angle;
		stats[46] = subanim;
	}

	private static boolean hasOptionBit(int bit) {
		if ((Unit.optionFlags & 4) != 0) {
			return true;
		}
		return false;
	}

	private static void applyOptions(int bits) {
		// The option bit is always recorded in optionFlags. Its effects run only when the bit is
		// not in optionMask.
		Unit.optionFlags |= bits;
		if ((bits & Unit.optionMask) == 0) {
			Unit playerUnit = Unit.player;

			if ((bits & 0x80) != 0) Unit.fastForward = true;

			if ((bits & 2) != 0) {
				// A negative range flips the player once, then updates status and bounds;
				// hasFlag(2) keeps the flip from repeating.
				if (Unit.messageArg1 < 0) {
					if (!playerUnit.hasFlag(2)) {
						playerUnit.setPosY(playerUnit.bounds[1] - 1);
						playerUnit.addFlags(2);
						playerUnit.updateBounds();
					}
				} else if (playerUnit.hasFlag(2)) {
					playerUnit.setPosY(playerUnit.bounds[3] + 1);
					playerUnit.clearFlags(2);
					playerUnit.updateBounds();
				}
				// Convert to 8-bit fixed point; magnitudes above 32 are taken as hundredths
				int speed = Math.abs(Unit.messageArg1) <= 32 ? Unit.messageArg1 << 8
						: (Unit.messageArg1 << 8) / 100;
				// With the conversion above, range 3 gives 768 (3.0) and range 150 gives 38400 /
				// 100 = 384 (1.5). The sign sets the scroll direction.
				Unit.gravity = speed;
				if (speed < 0) GameCanvas.flipView();
				else GameCanvas.resetView();
				// In mode 0x20000 the new speed applies at once; a unit in state 3 ends that state
				// instead.
				if (playerUnit.mode == 0x20000) {
					playerUnit.setAccel(0, Unit.gravity);
				} else if (playerUnit.actionState == 3) {
					playerUnit.enterState(0);
				}
			}
		}
		// Bit 8 returns before any animation speed change.
		if ((bits & 8) != 0) return;
		if ((bits & 4) != 0) {
			// In mode 0x50000, or action states 0 and 1, the animation speed factor is 128; otherwise it
			// is restored to 256.
			if (Unit.player.mode == 0x50000 || Unit.player.actionState == 1 || Unit.player.actionState == 0) {
				Unit.animSpeedFactor = 128;
				return;
			}
			Unit.animSpeedFactor = 256;
		}
	}

	private boolean isTargetable() {
		if (this.canAct() && (type == 63 || type == 45 || type == 89 || type == 11)) {
			return true;
		}
		return false;
	}

	private static boolean rollAttack() {
		// This passes only when the draw is 70 or more and the target is type 11, 63 or 89 within
		// targetDistance 100. Threat is whatever checkThreat last stored.
		if (Unit.currentTarget != null && GameEngine.randomRange(0, 100) >= 70) {
			boolean eligibleType = Unit.currentTarget.type == 11 || Unit.currentTarget.type == 63
					|| Unit.currentTarget.type == 89;
			if (eligibleType && Unit.targetDistance <= 100) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean checkThreat() {
		// With no target, targetDistance is 0 and the result is true.
		Unit.targetDistance = 0;
		if (Unit.currentTarget == null) return true;
		int targetType = Unit.currentTarget.type;
		boolean eligibleType = targetType == 11 || targetType == 63 || targetType == 30 || targetType == 89 || targetType == 45 || targetType == 71;
		// Threat is the Chebyshev distance to the target, so a target counts as close within 30 on
		// both axes.
		Unit.targetDistance = currentTarget.chebyshevDistance(this);
		if (eligibleType && Unit.targetDistance <= 30) return true;
		return false;
	}

	private static int targetX(Unit unit) {
		switch (unit.type) {
			case 1:
				if (unit.facesRight()) {
					// For type 1 the aim point is 8 pixels inside its front edge.
					return unit.bounds[2] - 8;
				}
				return unit.bounds[0] + 8;
			default:
				return unit.centerX();
		}
	}

	private static int targetY(Unit unit) {
		switch (unit.type) {
			case 1: {
				// If the unit's position is not within range at its bottom, the row below is used;
				// for example, bottom 45 becomes 65, which snaps to 60.
				int row = isSolidAt(unit.posX, unit.bounds[3]) ? unit.bounds[3] : unit.bounds[3] + GameCanvas.TILE;
				// Snap to the 20-pixel row, then keep the player's own aim height
				return row / GameCanvas.TILE * GameCanvas.TILE + (aimOriginY(player) - player.bounds[3]);
			}
			default:
				if (Unit.player.mode == HANGING_MODE) {
					return unit.centerY();
				}
				// The target point sits 11 pixels inside the top edge when gravity is non-negative, and
				// inside the bottom edge when it is negative.
				if (Unit.gravity >= 0) {
					return unit.bounds[1] + 11;
				}
				return unit.bounds[3] - 11;
		}
	}

	private static int aimOriginX(Unit unit) {
		return unit.centerX();
	}

	private static int aimOriginY(Unit unit) {
		// This uses the same edge rule as targetY, with an 8-pixel inset.
		if (Unit.gravity >= 0) {
			return unit.bounds[1] + 8;
		}
		return unit.bounds[3] - 8;
	}

    private void fireAt(int minParts, int aim, int anim, int frame, int projectileType) {
        // Under fast-forward, odd ticks fire nothing unless firePressed is set.
        if (fastForward && (GameCanvas.tick & 1) == 1 && !firePressed) {
            return;
        }
        // Animations 37 to 42 all aim as if at 43.
        if (anim >= 37 && anim <= 42) {
            aim = 43;
        }
        int parts;
        // Fires only when the current frame has more than minParts parts.
        if ((parts = this.animator.sprite.partCount(this.animator.sprite.getFrameId(anim, frame))) > minParts) {
            int[] rect;
            int centerX = (rect = player.placeBoundsAt(clipBox, anim, frame, minParts))[0] + rect[2] >> 1;
            int centerY = rect[1] + rect[3] >> 1;
            // Each animation step away from aim adds 15 degrees, e.g. aim 43 and anim 40 give 3 *
            // degToAngle(15). The angle flips when scrolling runs negative and mirrors about 180 when
            // the shot point lies left of this unit's centre.
            int angle = (aim - anim) * GameEngine.degToAngle(15);
            if (gravity < 0) {
                angle = -angle;
            }
            int rightSide;
            if ((rightSide = centerX >= this.centerX() ? 1 : 0) == 0) {
                angle = GameEngine.HALF_TURN - angle;
            }
            // The spawn point is pulled back 30 units along the firing angle from the centre of
            // the player's placed bounds.
            int[] offset = this.rotateVector(30, angle);
            Unit projectile = this.spawnBullet(centerX - offset[0], centerY - offset[1], angle, projectileType);
            // stats[37] records the tick of the last shot.
            this.stats[37] = GameCanvas.tick;
            switch (this.stats[35]) {
                case 1:
                    Unit.decrementCounter();
                    break;

                // Mode 3 puts the projectile in state 5 and returns before launch, so it gets no
                // velocity and no sound.
                case 3:
                    projectile.playAnim(5);
                    Unit.decrementCounter();
                    return;

                default:
                    break;
            }
            projectile.faceAngle(6, angle, GameEngine.degToAngle(15));
            GameCanvas.playSound(13);
        }
    }

    /**
     * Counts down the player's stats[36], not this unit's. At zero or below it starts a 5-tick
     * cooldown and sends message 1034 to the player.
     */
    private static void decrementCounter() {
        player.stats[36]--;
        if (player.stats[36] <= 0) {
            cooldownTicks = 5;
            player.handleMessage(1034, -1, -1, -1, player);
        }
    }

    private void fireFromAnimator(int range, int aim) {
        this.fireAt(0, aim, this.animator.getAnimation(), this.animator.getFrameIndex(), 0);
    }

    private void acquireTarget() {
        // The whole search is skipped while a locked target exists and is flagged 4096 or can no
        // longer act, unless the player is in mode 524288 or firePressed is set. Then currentTarget and
        // fallbackTarget keep their values.
        if (player.mode != HANGING_MODE && !firePressed && aimedTarget != null
                && (aimedTarget.hasFlag(4096) || !aimedTarget.canAct())) {
            return;
        }
        // The cap starts at 80 squared (6400) and shrinks to the best squared distance found, so
        // later candidates must be nearer.
        int bestDist = 80 * 80;
        Unit best = null;
        int count = 0;
        Unit candidate;
        // The scan stops at the first null, so activeSprites must stay packed from index 0.
        for (int i = 0; i < activeSprites.length && (candidate = activeSprites[i]) != null; i++) {
            boolean canTarget;
            if ((canTarget = candidate.canBeTargeted()) && this.chebyshevDistance(player) <= bestDist) {
                boolean sameSide;
                if (sameSide = this.facesRight()
                        ? player.centerX() <= this.centerX() : player.centerX() >= this.centerX()) {
                    boolean ok;
                    boolean inRange = candidate.handleEvent(7, -1, -1);
                    int dx = candidate.centerX() - this.centerX();
                    int dyDist = candidate.centerY() - this.centerY();
                    int dist2 = dx * dx + dyDist * dyDist;
                    int needClear = 1;
                    if (inRange) {
                        if (player.mode == HANGING_MODE) {
                            int[] rect;
                            boolean inView;
                            if ((rect = candidate.bounds) == null) {
                                inView = false;
                            } else {
                                clipBox[0] = GameCanvas.cameraX;
                                clipBox[1] = GameCanvas.cameraY;
                                clipBox[2] = clipBox[0] + ScreenLayout.screenWidth;
                                clipBox[3] = clipBox[1] + ScreenLayout.screenHeight;
                                inView = rectsOverlap(clipBox, rect);
                            }
                            ok = inView;
                        } else {
                            ok = this.rectInView(candidate.bounds);
                        }
                    } else {
                        ok = !inRange && candidate.handleEvent(8, dist2, -1);
                    }
                    // Bit 2 of pendingCode makes this candidate's distance -100, so it beats any
                    // earlier pick. Bit 4 lets tiles inside the candidate's own bounds stop
                    // counting as blockers.
                    if (pendingCode != -1) {
                        if ((pendingCode & 2) != 0) {
                            dist2 = -100;
                        }
                        if ((pendingCode & 4) != 0) {
                            needClear = 0;
                        }
                    }
                    if (!ok) {
                        // A candidate that fails the view or range test loses its marker in the
                        // per-type slot.
                        int slot = this.childSlot(candidate.type, 2);
                        if (candidate.children[slot] != null) {
                            candidate.children[slot] = null;
                        }
                    } else if (candidate.canAct()) {
                        boolean obstructed = false;
                        int[] path = this.buildLinePath(this.centerX(), aimOriginY(this), this.targetX(candidate),
                                this.targetY(candidate));
                        // path[0] holds the step count and each entry packs tileX << 16 | tileY.
                        // Tiles below 20 let the line through, except tile 1 while the player is
                        // in mode 524288.
                        for (int p = 1; p <= path[0]; ++p) {
                            int tileX = path[p] >> 16;
                            int tileY = path[p] & 0xFFFF;
                            if (GameCanvas.tileAt(tileX, tileY) < 20) {
                                if (player.mode != HANGING_MODE) {
                                    continue;
                                }
                                if (GameCanvas.tileAt(tileX, tileY) != 1) {
                                    continue;
                                }
                            }
                            // Tiles are 20 pixels wide, so the test point is the tile centre, e.g.
                            // tile (3, 4) gives (70, 90).
                            if (needClear != 0 || !pointInRect(tileX * GameCanvas.TILE + 10, tileY * GameCanvas.TILE + 10, candidate.bounds)) {
                                obstructed = true;
                                break;
                            }
                        }
                        if (obstructed) {
                            continue;
                        }
                        if (best == null) {
                            best = candidate;
                            bestDist = dist2;
                        } else if (dist2 < bestDist) {
                            best = candidate;
                            bestDist = dist2;
                        }
                        candidates[count++] = candidate;
                    }
                }
            }
        }
        currentTarget = best;
        if (best != null) {
            // When checkThreat reports true, the new currentTarget stays but the markers are left
            // untouched.
            if (checkThreat()) {
                return;
            }
            int slot = this.childSlot(currentTarget.type, 2);
            if (fallbackTarget == null) {
                currentTarget.children[slot] = null;
            } else {
                currentTarget.children[slot] = fallbackTarget;
            }
            if (currentTarget.children[slot] == null) {
                Unit created = this.spawnPooled(-3, this.targetX(currentTarget), this.targetY(currentTarget), 21, 0,
                        GameCanvas.spriteSets[8]);
                created.playAnim(21);
                created.children[0] = currentTarget;
                if (this.isMirrored()) {
                    created.addFlags(1);
                }
                created.addFlagExtra(2);
                created.keepAlive();
                currentTarget.children[this.childSlot(currentTarget.type, 2)] = created;
                created.sortLayer = 400;
            } else {
                currentTarget.children[slot].addFlagExtra(2);
                currentTarget.children[slot].keepAlive();
            }
            slot = this.childSlot(currentTarget.type, 2);
            // Remember the marker now on the chosen target so the next call can move it instead of
            // creating another.
            fallbackTarget = best.children[slot];
        } else {
            fallbackTarget = null;
        }
    }

    private void updateActor() {
        this.advance(2);
        Unit watched;
        // Without a watched unit, or once it is flagged 4096, the action advances before steering.
        if ((watched = this.children[0]) != null) {
            if (watched.hasFlag(4096)) {
                this.despawn();
            }
        } else {
            this.despawn();
        }
        switch (this.actionState) {
            case 0:
                // Targets are converted to 8.8 fixed point pixels. The limits 7680 and 3840 are 30
                // and 15 pixels in the same units.
                this.stepToward(this.targetX(watched) << 8, this.targetY(watched) << 8, 7680, 3840, true, true);
                this.move();
                this.refreshBounds();
                break;
            case 1:
                this.stepToward(this.targetX(watched) << 8, this.targetY(watched) << 8, 7680, 3840, true, true);
                this.move();
                this.refreshBounds();
                break;
            default:
                break;
        }
    }

    private int findBestRange(int currentRange) {
        int bestDiff = Integer.MAX_VALUE;
        int bestRange = currentRange;
        // Tries only ranges within one step of currentRange, kept inside 23..28. Range i uses
        // animation i - 13 and aims at (29 - i) * 15 degrees, e.g. 23 aims at 90 and 28 at 15.
        for (int i = Math.max(23, currentRange - 1); i <= Math.min(28, currentRange + 1); i++) {
            int[] rect;
            int angleToTarget = this.angleBetween((rect = player.placeBoundsAt(clipBox, i + 16 - 29, 0, 0))[0]
                    + rect[2] >> 1, rect[1] + rect[3] >> 1, this.targetX(currentTarget), this.targetY(currentTarget));
            int targetAngle = (29 - i) * GameEngine.degToAngle(15);
            // When facing right the wanted angle is mirrored. Angles toward the target that fall
            // in the unused half are pinned to the nearest horizontal so they still compare.
            if (this.isMirrored()) {
                targetAngle = GameEngine.HALF_TURN - targetAngle;
                if (angleToTarget > GameEngine.THREE_QUARTER_TURN) {
                    angleToTarget = GameEngine.HALF_TURN;
                }
            } else if (angleToTarget > GameEngine.HALF_TURN) {
                angleToTarget = 0;
            }
            if (Math.abs(angleToTarget - targetAngle) < bestDiff) {
                bestDiff = Math.abs(angleToTarget - targetAngle);
                bestRange = i;
            }
        }
        return bestRange;
    }

    // Folds the aim angle into a quarter turn and rounds it to whole steps of blockSize.
    private static int aimAnimFor(int deltaX, int deltaY, int baseOffset, int blockSize) {
        int
                negative;
        int intervals
                = 0;
        int heading = -deltaY;
        negative = 0;
        if (gravity < 0) {
            heading = -heading;
        }
        // negative remembers the sign so the folded magnitude can be rounded and the sign
        // restored at the end.
        if (heading < 0) {
            heading = -heading;
            negative = 1;
        }
        // A zero deltaX means straight up or down; heading is not negative here, so this is a quarter turn.
        if (deltaX == 0) {
            heading = heading >= 0 ? GameEngine.QUARTER_TURN : GameEngine.THREE_QUARTER_TURN;
        } else if (heading > 0) {
            heading = computeAngle(deltaX, heading);
        }
        if (heading >= GameEngine.QUARTER_TURN + blockSize) {
            heading = GameEngine.HALF_TURN - heading;
        }
        // Rounds to the nearest block: with blockSize 10, 26 gives (26 + 5) / 10 = 3. A result one
        // past a full quarter turn of blocks is pulled back to the quarter-turn count.
        if ((intervals = (heading = heading + (heading > 0 ? blockSize >> 1 : -blockSize >> 1)) / blockSize)
                == GameEngine.QUARTER_TURN
                / blockSize
                + 1) {
            intervals = GameEngine.QUARTER_TURN / blockSize;
        }
        if (negative != 0) {
            intervals = -intervals;
        }
        return baseOffset + intervals;
    }

    // Folds the angle into a quarter turn and rounds it to whole steps of blockSize.
    private static int aimAnimForAngle(int heading, int base, int blockSize) {
        // Negative angles are first wrapped into 0..360. The lower half of the circle is mirrored
        // and gives a negative step count.
        if (heading < 0) {
            heading += GameEngine.FULL_TURN;
        }
        boolean lowerHalf;
        if (lowerHalf = heading > GameEngine.HALF_TURN) {
            heading = GameEngine.FULL_TURN - heading;
        }
        if (heading > GameEngine.QUARTER_TURN) {
            heading = GameEngine.HALF_TURN - heading;
        }
        // Rounds to the nearest step, e.g. heading 26 with blockSize 10 gives 3.
        int steps = (heading + (heading > 0 ? blockSize >> 1 : -blockSize >> 1)) / blockSize;
        if (lowerHalf) {
            steps = -steps;
        }
        return base + steps;
    }

    /**
     * delta may be negative. The result is always clamped to 0..stats[44], and the HUD is marked for
     * redraw.
     */
    private static void addEnergy(int delta) {
        player.stats[43] += delta;
        if (player.stats[43] > player.stats[44]) {
            player.stats[43] = player.stats[44];
        } else if (player.stats[43] < 0) {
            player.stats[43] = 0;
        }
        GameCanvas.hudDirty = true;
    }

    public static int getEnergy() {
        return player.stats[43];
    }

    /**
     * Moves up to maxTransfer energy into the current stat. Each energy point adds 1% of the next
     * stat, or 0.5% when globalCounter is nonzero. For example, 10 points toward a next stat of
     * 250 add 25, or 12 with integer halving.
     */
    private static boolean spendEnergy() {
        int limit = maxTransfer;
        if (player.stats[43] > 0
                && player.getHp() != player.getMaxHp()) {
            int amount = player.stats[43] > limit ? limit : player.stats[43];
            // addEnergy clamps at zero, so taking the full limit cannot leave energy negative.
            addEnergy(-limit);
            if (globalCounter == 0) {
                player.addHp(amount * player.getMaxHp() / 100);
            } else {
                player.addHp(amount * player.getMaxHp() / 200);
            }
            // The gain may overshoot, so the current stat is capped at the next stat.
            if (player.getHp() >= player.getMaxHp()) {
                player.setHp(player.getMaxHp());
            }
            return true;
        }
        // Returns false with nothing spent when energy is empty or the stat is already at its next
        // value.
        return false;
    }

    private boolean isMeleeAttacking() {
        if (this.actionState == 25) {
            return true;
        }
        return false;
    }

    private boolean isCommandState() {
        if (this.actionState != 30 && this.actionState != 31
                && this.actionState != 38) {
            return false;
        }
        return true;
    }

    private void alertNearby() {
        // Stage 0 never raises the alert. Otherwise one targetable active sprite is enough to
        // switch to action 30, one of the command states.
        if (GameCanvas.currentLevel == 0) {
            return;
        }
        int count = 0;
        for (int i = 0; i < activeSprites.length; ++i) {
            Unit unit;
            if ((unit = activeSprites[i]) != null && unit.isTargetable()) {
                ++count;
            }
        }
        if (count > 0) {
            this.enterState(30);
        }
    }

    /**
     * Returns true when the same key as last time comes again while airborneTicks is under 500.
     * The counter is reset on every key, and -1 means no key.
     */
    private static boolean isDoubleTap() {
        int input;
        if ((input = GameEngine.lastKey()) == -1) {
            return false;
        }
        if (lastTapKey == input && airborneTicks < 500) {
            airborneTicks = 0;
            return true;
        }
        lastTapKey = input;
        airborneTicks = 0;
        return false;
    }

    /**
     * Tiles are 20 pixels and tile 20 blocks. Up moves check the tile above the top edge, down
     * moves the tile below the bottom edge, and each also checks the tile beside it. A blocked
     * tile returns before the player enters mode 524288.
     */
    private static void planLane() {
        if (!upHeld && !upLeftHeld && !upRightHeld) {
            if (!downHeld && !downLeftHeld && !downRightHeld) {
                if (rightHeld) {
                    final int col = (player.bounds[2] + GameCanvas.TILE) / GameCanvas.TILE;
                    final int row = player.centerY() / GameCanvas.TILE;
                    if ((rightWallTile = GameCanvas.tileAt(col, row)) == 20) {
                        return;
                    }
                    queuedLaunchAnim = 160;
                    if (player.isMirrored()) {
                        player.clearFlags(1);
                    }
                } else if (leftHeld) {
                    final int col = (player.bounds[0] - GameCanvas.TILE) / GameCanvas.TILE;
                    final int row = player.centerY() / GameCanvas.TILE;
                    if ((leftWallTile = GameCanvas.tileAt(col, row)) == 20) {
                        return;
                    }
                    queuedLaunchAnim = 160;
                    if (player.facesRight()) {
                        player.addFlags(1);
                    }
                }
            } else {
                final int col = player.centerX() / GameCanvas.TILE;
                final int row = (player.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE;
                floorTile = GameCanvas.tileAt(col, row);
                final int col2 = (player.bounds[0] - GameCanvas.TILE) / GameCanvas.TILE;
                final int row2 = player.centerY() / GameCanvas.TILE;
                leftWallTile = GameCanvas.tileAt(col2, row2);
                final int col3 = (player.bounds[2] + GameCanvas.TILE) / GameCanvas.TILE;
                final int row3 = player.centerY() / GameCanvas.TILE;
                rightWallTile = GameCanvas.tileAt(col3, row3);
                if (floorTile == 20) {
                    return;
                }
                if (downLeftHeld) {
                    if (leftWallTile == 20) {
                        return;
                    }
                    queuedLaunchAnim = 161;
                    if (player.facesRight()) {
                        player.addFlags(1);
                    }
                } else if (downRightHeld) {
                    if (rightWallTile == 20) {
                        return;
                    }
                    queuedLaunchAnim = 161;
                    if (player.isMirrored()) {
                        player.clearFlags(1);
                    }
                } else {
                    queuedLaunchAnim = 162;
                }
            }
        } else {
            final int col = player.centerX() / GameCanvas.TILE;
            final int row = (player.bounds[1] - GameCanvas.TILE) / GameCanvas.TILE;
            ceilingTile = GameCanvas.tileAt(col, row);
            final int col2 = (player.bounds[0] - GameCanvas.TILE) / GameCanvas.TILE;
            final int row2 = player.centerY() / GameCanvas.TILE;
            leftWallTile = GameCanvas.tileAt(col2, row2);
            final int col3 = (player.bounds[2] + GameCanvas.TILE) / GameCanvas.TILE;
            final int row3 = player.centerY() / GameCanvas.TILE;
            rightWallTile = GameCanvas.tileAt(col3, row3);
            if (ceilingTile == 20) {
                return;
            }
            if (upLeftHeld) {
                if (leftWallTile == 20) {
                    return;
                }
                queuedLaunchAnim = 159;
                if (player.facesRight()) {
                    player.addFlags(1);
                }
            } else if (upRightHeld) {
                if (rightWallTile == 20) {
                    return;
                }
                queuedLaunchAnim = 159;
                if (player.isMirrored()) {
                    player.clearFlags(1);
                }
            } else {
                queuedLaunchAnim = 158;
            }
        }
        // Also reached when no direction flag is set, leaving queuedLaunchAnim unchanged.
        player.enterModeState(HANGING_MODE, 41);
    }

    /**
     * Each mask bit selects one flag. The result is true if any selected flag is set, and clear
     * resets the selected flags. Bits 0x200 and 0x400 read keys and are never cleared.
     */
    private static boolean takeFlags(int mask, boolean clear) {
        boolean value = false;
        if ((mask & 1) != 0) {
            value |= upLeftPressed;
            upLeftPressed &= !clear;
        }
        if ((mask & 2) != 0) {
            value |= upPressed;
            upPressed &= !clear;
        }
        if ((mask & 4) != 0) {
            value |= upRightPressed;
            upRightPressed &= !clear;
        }
        if ((mask & 8) != 0) {
            value |= leftPressed;
            leftPressed &= !clear;
        }
        if ((mask & 0x10) != 0) {
            value |= firePressed;
            firePressed &= !clear;
        }
        if ((mask & 0x20) != 0) {
            value |= rightPressed;
            rightPressed &= !clear;
        }
        if ((mask & 0x40) != 0) {
            value |= downLeftPressed;
            downLeftPressed &= !clear;
        }
        if ((mask & 0x80) != 0) {
            value |= downPressed;
            downPressed &= !clear;
        }
        if ((mask & 0x100) != 0) {
            value |= downRightPressed;
            downRightPressed &= !clear;
        }
        if ((mask & 0x400) != 0) {
            value |= GameEngine.isPressed(16);
        }
        if ((mask & 0x200) != 0) {
            value |= GameEngine.isPressed(6);
        }
        if ((mask & 0x200) != 0) {
            value |= GameEngine.isPressed(6);
        }
        return value;
    }

    /**
     * Event -1 sets up the trigger, event 0 polls it each tick, and event 1004 fires it. Any other
     * event is ignored.
     */
    private boolean handleTrigger(int event) {
        if (event == 1004) {
            final boolean top = this.hasFlagExtra(2);
            if (this.hasFlagExtra(1)) {
                GameCanvas.clearText();
            }
            final boolean modal = this.hasFlagExtra(4);
            final boolean dismiss = !this.hasFlagExtra(8);
            // Input bits: 1 clears the open dialog first, 2 and 4 pass straight through, and 8 is
            // passed inverted.
            GameCanvas.showText(GameCanvas.getText(this.attrs[9]), top, modal, dismiss);
            // Bit 16 parks the trigger in action 2 until the unit leaves it. Otherwise
            // despawn moves on.
            if (this.hasFlagExtra(16)) {
                this.enterState(2);
            } else {
                this.despawn();
            }
        } else if (event == -1) {
            if (this.children[0] == null) {
                if (this.attrs[8] > 0) {
                    this.children[0] = this.findById(this.attrs[8]);
                } else {
                    this.children[0] = GameCanvas.hero;
                }
            }
            if (this.attrs[3] == 1) {
                this.addFlags(32768);
            }
        } else {
            if (event != 0) {
                return true;
            }
            // With bit 64, a player action on the previous tick ends the trigger early.
            if (this.hasFlagExtra(64) && player.stats[34] == GameCanvas.tick - 1) {
                this.despawn();
                return true;
            }
            final Unit watched = this.children[0];
            switch (this.actionState) {
                case 0: {
                    boolean triggered = false;
                    // attrs[3] selects the trigger kind. 0 fires on overlap with the watched unit
                    // and 1 polls isCleared every 5 frames. 2 needs overlap plus the flags in
                    // attrs[10], which are consumed. 5 fires on entering the goal area.
                    switch (this.attrs[3]) {
                        case 0: {
                            if (rectsOverlap(watched.bounds, this.bounds)) {
                                triggered = true;
                            }
                            break;
                        }
                        case 1: {
                            if (this.frameCount >= 5) {
                                if (watched == null) {
                                    triggered = true;
                                } else {
                                    triggered = isCleared(watched);
                                }
                                this.frameCount = 0;
                            }
                            break;
                        }
                        case 2: {
                            if (rectsOverlap(watched.bounds, this.bounds)
                                    && takeFlags(this.attrs[10], true)) {
                                triggered = true;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                triggered = true;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (triggered) {
                        // With bit 32 and a player that is not ready, the trigger waits in action
                        // 1 and fires once the player is ready.
                        if ((this.hasFlagExtra(32) && !player.tryLand()) == false) {
                            this.handleMessage(1004, 0, 0, 0, this);
                        } else {
                            this.enterState(1);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    if (player.tryLand()) {
                        this.handleMessage(1004, 0, 0, 0, this);
                    }
                    break;
                }
                case 2: {
                    if (!rectsOverlap(watched.bounds, this.bounds)) {
                        this.enterState(0);
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * For type 17, true when no busy, unflagged unit able to act stands inside its bounds. For
     * other types, true when the unit is flagged 4096 or 32, or is busy but cannot act.
     */
    private static boolean isCleared(final Unit unit) {
        boolean conditionMet;
        if (unit.type == 17) {
            unit.updateBounds();
            int count = 0;
            // The scan stops at the first null, so roomUnits must stay packed.
            for (int i = 0; i < roomUnits.length && roomUnits[i] != null; ++i) {
                Unit other;
                if ((other = roomUnits[i]).isBusyAction() && !other.hasFlag(4096)
                        && !other.hasFlag(32) && other.canAct()
                        && pointInRect(other.posX, other.posY, unit.bounds)) {
                    ++count;
                }
            }
            conditionMet = count == 0;
        } else {
            conditionMet = (unit.hasFlag(4096) || (unit.isBusyAction() && !unit.canAct()) || unit.hasFlag(32));
        }
        return conditionMet;
    }

    private boolean handleCommand(int command, int direction) {
        switch (command) {
            case -2:
            case -1: {
                if (this.children[0] == null) {
                    if (this.attrs[8] > 0) {
                        this.children[0] = this.findById(this.attrs[8]);
                    } else {
                        this.children[0] = GameCanvas.hero;
                    }
                }
                if (this.attrs[3] == 1) {
                    this.addFlags(32768);
                }
                final int id = this.attrs[10];
                // These attrs[10] ids also get status 1 and the same move as kind 1. Id 41
                // switches to kind 4, which fires when the watched unit's position lies inside
                // these bounds.
                if (id == 15 || id == 41 || id == 42 || id == 46 || id == 57 || id == 70) {
                    this.addFlagExtra(1);
                    this.addFlags(32768);
                }
                if (id == 41) {
                    this.attrs[3] = 4;
                    break;
                }
                break;
            }
            case 0: {
                if (this.hasFlagExtra(64) && player.stats[34] == GameCanvas.tick - 1) {
                    this.despawn();
                    return true;
                }
                switch (this.actionState) {
                    case 0: {
                        final Unit watched = this.children[0];
                        boolean triggered = false;
                        switch (this.attrs[3]) {
                            case 0: {
                                // On stage type 2 with no watched unit, the goal area takes its
                                // place.
                                if (GameCanvas.levelModes[GameCanvas.currentLevel] != 2 || watched != null) {
                                    if (watched == null) {
                                        break;
                                    }
                                    if (rectsOverlap(watched.bounds, this.bounds)) {
                                        triggered = true;
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                        triggered = true;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 1: {
                                if (this.frameCount >= 5) {
                                    triggered = isCleared(watched);
                                    this.frameCount = 0;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                triggered = pointInRect(watched.posX, watched.posY, this.bounds);
                                break;
                            }
                            case 5: {
                                if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                    triggered = true;
                                    break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (triggered) {
                            if ((this.hasFlagExtra(32) && !player.tryLand()) == false) {
                                this.handleMessage(1004, 0, 0, 0, this);
                            } else {
                                this.enterState(1);
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (player.tryLand()) {
                            this.handleMessage(1004, 0, 0, 0, this);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3:
            case 4: {
                if (direction == 32) {
                    final int offset;
                    // targetAnim is 2 when the sign of attrs[11] matches the command (positive with 3,
                    // negative with 4), else 0. Matching type 5 sprites already showing that
                    // animation are left alone.
                    final boolean signMatches = ((offset = this.attrs[11]) > 0 && command == 3) || (offset < 0 && command == 4);
                    final int targetAnim = signMatches ? 2 : 0;
                    if (this.attrs[10] == 41) {
                        Unit sprite;
                        for (int j = 0; j < activeSprites.length && (sprite = activeSprites[j]) != null; ++j) {
                            if (sprite.type == 5
                                    && GameCanvas.focusUnit != null
                                    && rectsOverlap(sprite.bounds, GameCanvas.focusUnit.bounds)
                                    && sprite.animator.getAnimation() >= 0
                                    && sprite.animator.getAnimation() <= 3
                                    && sprite.attrs[8] == this.id
                                    && sprite.animator.getAnimation() != targetAnim
                                    && sprite.actionState != 1) {
                                sprite.enterState(3);
                            }
                        }
                    }
                    break;
                } else {
                    break;
                }
            }
            case 1004: {
                Unit receiver = null;
                // Receiver: id 99 looks attrs[9] up among active units, a non-positive attrs[9]
                // means the player, and otherwise any unit with that id. If none is found, the
                // watched unit is used.
                if (this.attrs[10] == 99) {
                    receiver = this.findInSlot(this.attrs[9]);
                } else if (this.attrs[9] <= 0) {
                    receiver = player;
                } else {
                    receiver = this.findById(this.attrs[9]);
                }
                if (receiver == null) {
                    receiver = this.children[0];
                }
                receiver.handleMessage(this.attrs[10], this.attrs[11], this.attrs[12],
                        this.attrs[13], this);
                // Bit 1 re-arms the trigger in state 0. Otherwise despawn moves on.
                if (this.hasFlagExtra(1)) {
                    this.enterState(0);
                } else {
                    this.despawn();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private boolean updatePassage(int event) {
        if (event != -1 && event != -2) {
            if (event == 2) {
                return true;
            }
            if (event != 0) {
                return true;
            }
            Unit hero = GameCanvas.hero;
            // case 0 reads children[0] without a null check, so it relies on the -1/-2 setup
            // above.
            Unit dest = children[0];
            Unit partner = children[1];
            switch (actionState) {
                case 0:
                    if (rectsOverlap(GameCanvas.hero.bounds, bounds)) {
                        if (GameEngine.isPressed(6)) {
                            showOverheadIcon = false;
                            indicatorOwnerId = 0;
                            boolean destFacesRight;
                            int destX;
                            if (destFacesRight = dest.facesRight()) {
                                // Snaps to the 20-unit grid: facing one way takes the next cell
                                // past the right edge (105 gives 120), otherwise the cell at the
                                // left edge (105 gives 100).
                                destX = (dest.bounds[2] / GameCanvas.TILE + 1) * GameCanvas.TILE;
                            } else {
                                destX = dest.bounds[0] / GameCanvas.TILE * GameCanvas.TILE;
                            }
                            // Bottom edge snapped down to the grid, less one: 245 gives 239.
                            int destY = dest.bounds[3] / GameCanvas.TILE * GameCanvas.TILE - 1;
                            // With flag 64 the hero is placed directly; otherwise it walks in with
                            // camera pan and sound.
                            if (hasFlagExtra(64)) {
                                hero.setPosition(destX, destY);
                                updateCamera(hero, 0);
                            } else {
                                hero.enterModeState(HANGING_MODE, 0);
                                hero.clearMotion();
                                if (destFacesRight) {
                                    hero.clearFlags(1);
                                } else {
                                    hero.addFlags(1);
                                }
                                hero.setPosition(destX, destY);
                                // The sign follows the facing chosen just above: flag 1 cleared
                                // pairs with +2048.
                                int moveSpeed = destFacesRight ? 2048 : -2048;
                                hero.velX = moveSpeed;
                                // Target point placed half a screen from the left and one and a
                                // half half-heights from the top; with halfHeight 160 the camera y
                                // is destY - 240.
                                GameCanvas.setCamera(destX - ScreenLayout.centerX, destY - ScreenLayout.centerY - (ScreenLayout.centerY >> 1), -1, 3, 2);
                                GameCanvas.playSound(28);
                            }
                            dest.enterState(1);
                            if (partner != null) {
                                partner.enterState(5);
                            }
                            if (dest.children[1] != null) {
                                dest.children[1].enterState(4);
                            }
                            findTarget();
                            collectVisible();
                        } else {
                            showOverheadIcon = true;
                        }
                    } else {
                        showOverheadIcon = false;
                    }
                    break;
                case 1:
                    // Waits until the hero leaves action 7, then re-arms and moves the partner to
                    // 5 unless it is already in 6.
                    if (hero.actionState != 7) {
                        enterState(0);
                        if (children[1] != null && children[1].actionState != 6) {
                            children[1].enterState(5);
                        }
                        break;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        // Ids in attrs[8] and attrs[9] resolve once, only when positive and not yet linked.
        if (children[0] == null && attrs[8] > 0) {
            children[0] = findById(attrs[8]);
        }
        if (children[1] == null && attrs[9] > 0) {
            children[1] = findById(attrs[9]);
        }
        return true;
    }

    private boolean updateSwitch(int arg) {
        Unit linked;
        switch (arg) {
            default: {
                break;
            }
            case 1004: {
                if (attrs[9] > 0) {
                    if ((linked = findInSlot(attrs[9])) != null) {
                        linked.deliverMessage(this);
                    } else {
                        boolean top = hasFlagExtra(2);
                        if (hasFlagExtra(1)) {
                            GameCanvas.clearText();
                        }
                        boolean modal = hasFlagExtra(4);
                        boolean dismiss = hasFlagExtra(8);
                        GameCanvas.showText(GameCanvas.getText(attrs[9]), top, modal, dismiss);
                    }
                }
                // Flag 16 sends the unit to state 2 instead of running despawn.
                if (hasFlagExtra(16)) {
                    enterState(2);
                } else {
                    despawn();
                }
                return true;
            }
            case -1: {
                // Without an id in attrs[8] the link falls back to the hero.
                if (children[0] == null) {
                    if (attrs[8] > 0) {
                        children[0] = findById(attrs[8]);
                    } else {
                        children[0] = GameCanvas.hero;
                    }
                }
                return true;
            }
            case 2: {
                switch (actionState) {
                    case 1: {
                        // (!64 && !128) || !64 reduces to !64, so flags are reset only when flag
                        // 64 is set, whatever flag 128 is.
                        if (!hasFlagExtra(64) && !hasFlagExtra(128) || !hasFlagExtra(64)) break;
                        deactivate();
                        break;
                    }
                }
                break;
            }
            case 0: {
                linked = children[0];
                switch (actionState) {
                    case 0: {
                        boolean overlapping = false;
                        if (rectsOverlap(linked.bounds, bounds)) {
                            overlapping = true;
                        }
                        if (!overlapping) break;
                        enterState(1);
                        break;
                    }
                    case 1: {
                        // Both conditions are always evaluated before being combined
                        int ready = 1 & (hasFlagExtra(32) && !linked.tryLand() ? 0 : 1);
                        // Goes on to message 1004 only when flag 32 is clear or the target is
                        // triggered, and when attrs[10] is 0 or takeFlags(attrs[10], false) holds.
                        if ((ready & (attrs[10] != 0 && !takeFlags(attrs[10], false) ? 0 : 1)) != 0) {
                            handleMessage(1004, 0, 0, 0, this);
                            break;
                        }
                        if (!hasFlagExtra(64) && !hasFlagExtra(128)) break;
                        if (hasFlagExtra(64)) {
                            deactivate();
                        }
                        int index = 0 + childSlot(this.type, 6);
                        Unit attached = this.children[index];
                        if (attached == null) break;
                        // Places the linked unit 30 units above the top edge of children[0].
                        attached.setPosition(children[0].posX, children[0].bounds[1] - 30);
                        attached.keepAlive();
                        break;
                    }
                    case 2: {
                        // This reduces to hasFlag(256) || no overlap: with flag 256 set, the
                        // trigger re-arms on the next tick even while the target still overlaps.
                        if (!hasFlagExtra(256) && !rectsOverlap(linked.bounds, bounds) || hasFlagExtra(256)) {
                            enterState(0);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        return true;
    }

    public final void handleMessage(int event, int arg1, int arg2, int arg3, Unit sender) {
        // Every message overwrites these shared statics before dispatch, so they hold only the
        // latest call; nested handleMessage calls, such as those in case 7, replace them.
        messageArg1 = arg1;
        messageArg2 = arg2;
        messageArg3 = arg3;
        lastActor = sender;
        switch (event) {
            case 1: {
                activate();
                return;
            }
            case 2: {
                clearFlags(32);
                return;
            }
            case 3: {
                addFlags(32);
                return;
            }
            case 4: {
                handleEvent(1029, -1, -1);
                return;
            }
            case 5: {
                handleEvent(1022, -1, -1);
                return;
            }
            case 7: {
                Unit unit = listHeads[1];
                // The next link is read before the call, so the walk follows the list as it was
                // before each handler ran.
                while (unit != null) {
                    Unit next = unit.nextInList;
                    if (unit.hasFlag(32) || unit.hasFlag(4096) || unit.type != 1 || unit.actionState != 6) {
                        unit = next;
                        continue;
                    }
                    unit.handleMessage(4, arg1, arg2, arg3, sender);
                    unit = next;
                }
                break;
            }
            case 8: {
                // arg2 clears the text first; bits 0 and 1 of arg3 become the two display options.
                boolean clearFirst = arg2 != 0;
                boolean top = (arg3 & 1) != 0;
                if (clearFirst) {
                    GameCanvas.clearText();
                }
                boolean modal = (arg3 & 2) != 0;
                GameCanvas.showText(GameCanvas.getText(arg1), top, modal, true);
                return;
            }
            case 13: {
                GameCanvas.playSound(32);
                return;
            }
            case 14: {
                // -1 ends the scroll. 0 and 9 scroll negative, 3 and 6 positive, at 3 unless arg2
                // gives a magnitude. Any other arg1 leaves scrollStep as it was.
                if (arg1 == -1) {
                    GameCanvas.scrollStep = 0;
                    GameCanvas.focusUnit.removeFlagExtra(flagsExtra);
                    clearMotion();
                    removeFlagExtra(flagsExtra);
                    if (this.type == 74) {
                        enterState(2);
                        return;
                    }
                    break;
                }
                if (arg1 == 0) {
                    GameCanvas.scrollStep = -3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = -arg2;
                    }
                    addFlagExtra(4);
                } else if (arg1 == 3) {
                    GameCanvas.scrollStep = 3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = arg2;
                    }
                    addFlagExtra(2);
                } else if (arg1 == 6) {
                    GameCanvas.scrollStep = 3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = arg2;
                    }
                    addFlagExtra(4);
                } else if (arg1 == 9) {
                    GameCanvas.scrollStep = -3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = -arg2;
                    }
                    addFlagExtra(2);
                }
                // arg3 of 1 sets facing 8 and skips mode 8.
                if (arg3 == 1) {
                    addFlagExtra(8);
                    return;
                }
                removeFlagExtra(8);
                return;
            }
            case 15: {
                player.handleEvent(1012, 0, 0);
                return;
            }
            case 20: {
                player.addFlagExtra(32);
                return;
            }
            case 41: {
                // Shifted left 8 bits: an argument of 3 is sent as 768.
                player.handleEvent(1014, arg1 << 8, 0);
                return;
            }
            case 42: {
                player.handleEvent(1019, arg1 << 8, 0);
                return;
            }
            case 45: {
                // Stops at the first null, so only the packed front of the array is visited.
                for (int i = 0; i < activeSprites.length; ++i) {
                    Unit sprite = activeSprites[i];
                    if (sprite == null) break;
                    if (sprite.type != 11 && sprite.type != 37 && sprite.type != 36 && sprite.type != 77) continue;
                    sprite.sortLayer = 100;
                    sprite.enterModeState(65536, 114);
                }
                break;
            }
            case 46: {
                player.handleEvent(1020, arg1 << 8, 0);
                return;
            }
            case 49: {
                // Toggles autoScroll; gameState resets only when scrolling turns back on.
                if (autoScroll = !autoScroll) {
                    gameState = 0;
                    return;
                }
                break;
            }
            case 50: {
                debugEnabled = !debugEnabled;
                scale = arg1 << 8;
                return;
            }
            case 51: {
                clickMode = arg1;
                if (arg2 == 1) {
                    // arg2 1 forces a positive scale, 0 a negative one, and other values keep its
                    // sign.
                    scale = GameEngine.absValue(scale);
                }
                if (arg2 == 0) {
                    scale = -GameEngine.absValue(scale);
                    return;
                }
                break;
            }
            case 52: {
                debugEnabled2 = !debugEnabled2;
                return;
            }
            case 58: {
                Unit created = spawnPooled(-13, 0, 0, 0, 0, GameCanvas.spriteSets[8]);
                created.stats[0] = arg1;
                created.stats[1] = 0;
                GameCanvas.spriteSets[75].load(GameCanvas.getString(1 + GameCanvas.currentLevel, arg1));
                created.stats[2] = Animation.currentTime() + 10;
                created.stats[3] = arg2;
                // 768 is flags 256 and 512 together.
                created.addFlags(768);
                created.enterState(1);
                created.sortLayer = 1001;
                return;
            }
            case 64: {
                GameCanvas.warpPending = true;
                GameCanvas.warpTarget = arg1;
                GameCanvas.startWarp(0, 1 + GameCanvas.currentLevel, arg2, arg3);
                return;
            }
            case 65: {
                if (!allowDrop) {
                    return;
                }
                break;
            }
            case 66: {
                enterModeState(65536, 114);
                return;
            }
            case 69: {
                if (arg1 == 1) {
                    player.enterModeState(65536, 0);
                    return;
                }
                if (arg1 == 0) {
                    player.enterModeState(HANGING_MODE, 0);
                    autoScroll = !autoScroll;
                    scale = arg2 << 8;
                    if (autoScroll) {
                        gameState = 0;
                        return;
                    }
                }
                break;
            }
            case 70: {
                toggleFlag(128);
                return;
            }
            case 71: {
                return;
            }
            case 99: {
                deliverMessage(this);
                return;
            }
            case 100: {
                // A negative arg2 only changes state; otherwise arg1 goes in the upper half, e.g.
                // 8 << 16 = 524288, the value used elsewhere for that action.
                if (arg2 < 0) {
                    enterState(arg1);
                    return;
                }
                enterModeState(arg1 << 16, arg2);
                if (arg1 == 8 && arg2 == 26 && GameCanvas.hero.isMirrored()) {
                    GameCanvas.hero.clearFlags(1);
                    return;
                }
                break;
            }
            case 101: {
                // Stores whether arg1 is 1; turning it off also puts the player into mode 65536, state 0.
                if (!(aiEnabled = arg1 == 1)) {
                    player.enterModeState(65536, 0);
                    return;
                }
                break;
            }
            default: {
                // Unlisted events of 1000 or more go to handleEvent; smaller ones are dropped.
                if (event >= 1000) {
                    handleEvent(event, -1, -1);
                }
                break;
            }
        }
    }

    private void toggleFlag(int bit) {
        // Through addFlags/clearFlags, so bits 32 and 4096 still raise their events.
        if (hasFlag(bit)) {
            clearFlags(bit);
        } else {
            addFlags(bit);
        }
    }

    /**
     * Target is the unit with id attrs[2], or the sender when that is -1 or not found. Bit 0 of
     * attrs[1] makes it one-shot through flag 4096, but the chained attrs[7] event is dispatched
     * on every call.
     */
    private void deliverMessage(Unit sender) {
        if (!hasFlag(4096)) {
            int targetId = this.attrs[2];
            Unit target = targetId == -1 ? null : findById(targetId);
            target = target == null ? sender : target;
            target.handleMessage(this.attrs[3], this.attrs[4], this.attrs[5], this.attrs[6], sender);
            if ((this.attrs[1] & 1) != 0) {
                addFlags(4096);
            }
        }
        dispatchEvent(sender, this.attrs[7]);
    }

    /**
     * -1 and -2 set flag 32768. Event 4 with bit 0x20 starts state 1 when attrs[10] is set; state
     * 1 lasts attrs[10], and state 2 lasts attrs[7] and then passes through 4 back to 0.
     */
    private boolean onStep(int event, int arg) {
        if (event == -2 || event == -1) {
            addFlags(32768);
        } else if (event == 4 && (arg & 0x20) != 0 && attrs[10] != 0) {
            enterState(1);
        }
        if (event == 0) {
            switch (actionState) {
                case 1: {
                    if (stateTime < attrs[10]) break;
                    enterState(0);
                    break;
                }
                case 4: {
                    enterState(0);
                    break;
                }
                case 2: {
                    if (stateTime < attrs[7]) break;
                    enterState(4);
                    break;
                }
            }
        }
        return true;
    }

    private boolean onTick(int event, int arg) {
        // Read before the switch; states 1 and 3 read it again after setGraceTicks.
        int frameIndex = animator.getFrameIndex();
        switch (event) {
            case -1: {
                if (children[0] == null) {
                    children[0] = findById(attrs[6]);
                }
                addFlags(32768);
                break;
            }
            case 2: {
                switch (actionState) {
                    case 2: {
                        playAnim(frameIndex - 1);
                        break;
                    }
                    case 1:
                    case 3: {
                        setGraceTicks(ScreenLayout.frameRate);
                        int currentFrame = animator.getFrameIndex();
                        if (actionState == 1) {
                            if (currentFrame == attrs[3]) {
                                dispatchEvent(this, attrs[8]);
                            } else {
                                dispatchEvent(this, attrs[9]);
                            }
                        }
                        // Frames come in groups of four; step back one frame within the group
                        playAnimThen((currentFrame / 4 << 2) + (currentFrame % 4 + 3) % 4, currentFrame == attrs[3] ? 2 : 0);
                        break;
                    }
                    case 0: {
                        playAnim(frameIndex - 1);
                    }
                }
                break;
            }
            case 1: {
                // While the grace ticks are above zero, events 1 and 3 report false.
                if (arg != 1 && arg != 3) break;
                if (getGraceTicks() > 0) {
                    return false;
                }
                break;
            }
            case 1002: {
                enterState(1);
                break;
            }
            case 0: {
                // Counts the grace ticks down by one per tick and stops at zero.
                if (getGraceTicks() > 0) {
                    setGraceTicks(getGraceTicks() - 1);
                }
                switch (actionState) {
                    case 1:
                    case 3: {
                        applyQueuedModeState();
                        break;
                    }
                    case 2: {
                        // Leaves state 2 after attrs[7] * 1000 elapsed, but never while the frame
                        // equals attrs[3] and never when attrs[7] is negative.
                        if (frameIndex == attrs[3] || attrs[7] < 0 || this.stateTime < attrs[7] * 1000) break;
                        enterState(1);
                    }
                }
            }
        }
        return true;
    }

    private Unit spawnShot(int kind, int magnitude, int x, int y, int angle) {
        // The product is shifted right 8 bits: magnitude 512 with a cos result of 128 gives 256.
        int xVel = magnitude * GameEngine.cos(angle) >> 8;
        int yVel = magnitude * GameEngine.sin(angle) >> 8;
        // Template 13 unless kind 4 (7) or kind 11 (69).
        int spriteIndex = 13;
        switch (kind) {
            case 4: {
                spriteIndex = 7;
                break;
            }
            case 11: {
                spriteIndex = 69;
                break;
            }
            default:
                break;
        }
        Unit shot = spawnPooled(-2, posX, posY, 0, 0, GameCanvas.spriteSets[spriteIndex]);
        shot.velX = xVel;
        shot.velY = yVel;
        shot.stats[4] = kind;
        shot.stats[5] = 50;
        shot.stats[0] = -3;
        shot.stats[1] = -3;
        shot.stats[2] = 3;
        shot.stats[3] = 3;
        switch (kind) {
            default: {
                break;
            }
            case 11: {
                shot.faceAngle(6, angle, GameEngine.degToAngle(15));
                break;
            }
            case 0: {
                shot.animator.setPalette(1);
                shot.faceAngle(6, angle, GameEngine.degToAngle(15));
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {}
                break;
            }
            case 4: {
                shot.playAnim(1);
                shot.animator.setPalette(0);
                // Kind 4 widens the default ±3 stats to ±11.
                shot.stats[0] = -11;
                shot.stats[1] = -11;
                shot.stats[2] = 11;
                shot.stats[3] = 11;
            }
        }
        // Position is set last, after all other setup.
        shot.setPosition(x, y);
        return shot;
    }

    private void faceAngle(int baseState, int angle, int spread) {
        playAnim(aimAnimForAngle(angle, 6, spread));
        // Normalised only after aimAnimForAngle has used the raw angle; a single addition covers angles
        // down to -fullTurn.
        if (angle < 0) {
            angle += GameEngine.FULL_TURN;
        }
        // Angles pointing left face the unit the other way
        if (angle > GameEngine.QUARTER_TURN && angle < GameEngine.THREE_QUARTER_TURN) {
            // Only sets flag 1; a right-pointing angle leaves an earlier flip in place.
            addFlags(1);
        }
    }

    private boolean isInWall() {
        boolean inWall = false;
        int cx = centerX();
        int cy = centerY();
        // With hero stats[35] at 0 both corner points are tested, otherwise only the centre; tile
        // values of 20 or more count.
        if (GameCanvas.hero.stats[35] == 0) {
            if (tileAt(bounds[0], bounds[1]) >= 20 || tileAt(bounds[2], bounds[3]) >= 20) {
                inWall = true;
            }
        } else if (tileAt(cx, cy) >= 20) {
            inWall = true;
        }
        if (inWall) {
            clearFlags(16384);
        }
        return inWall;
    }

    private int fireInterval(int speed) {
        // stats[35] of 3 gives 12 and 1 gives 5; any other value returns the argument.
        switch (stats[35]) {
            case 3: {
                return 12;
            }
            case 1: {
                return 5;
            }
        }
        return speed;
    }

    private Unit spawnBullet(int x, int y, int baseAngle, int spread) {
        int bulletType = 0;
        switch (stats[35]) {
            case 1: {
                bulletType = 4;
            }
        }
        // Length 8192 at a random angle within baseAngle ± spread.
        int[] dir = rotateVector(8192, GameEngine.randomRange(baseAngle - spread, baseAngle + spread));
        int vx = dir[0];
        int vy = dir[1];
        Unit bullet = spawnPooled(-8, x, y, 0, 0, GameCanvas.spriteSets[13]);
        bullet.stats[4] = -8;
        bullet.stats[5] = 200;
        // stats[5] is 200 only for bullets spawned by the player.
        if (this != player) {
            bullet.stats[5] = 0;
        }
        bullet.stats[7] = bulletType;
        // Mirrors on the player's facing and sits one sort layer below the player, even when another unit
        // fires.
        if (player.isMirrored()) {
            bullet.velX = -vx;
            bullet.velY = vy;
        } else {
            bullet.velX = vx;
            bullet.velY = vy;
        }
        bullet.sortLayer = player.sortLayer - 1;
        return bullet;
    }

    /**
     * Ids of 0 or below are ignored. An active unit gets the message; otherwise a type 2 unit gets
     * 1004, a type 3 unit with flag 1 toggles between flag 32 and resetState, and any other unit
     * shows the text for the id. An id with no unit does nothing.
     */
    private static void dispatchEvent(Unit sender, int id) {
        if (id <= 0) {
            return;
        }
        Unit target = Unit.findInSlot(id);
        if (target != null) {
            target.deliverMessage(sender);
        } else {
            target = Unit.findById(id);
            if (target != null) {
                if (target.type == 2) {
                    target.handleMessage(1004, 0, 0, 0, sender);
                } else if (target.type == 3 && target.hasFlagExtra(1)) {
                    if (target.hasFlag(32)) {
                        target.activate();
                    } else {
                        target.addFlags(32);
                    }
                } else {
                    GameCanvas.showNotice(GameCanvas.getText(id));
                }
            }
        }
    }

    /**
     * Saves only on event 0, only once per flag 4096, and only when level 1 has flag 32 clear or,
     * on other levels, the hero overlaps this unit.
     */
    private boolean saveGameState(int event) {
        switch (event) {
            default: {
                if (hasFlag(4096)) {
                    return true;
                }
                if (event != 0) {
                    return true;
                }
                if (GameCanvas.currentLevel == 1) {
                    if (hasFlag(32)) {
                        return true;
                    }
                } else if (!rectsOverlap(bounds, GameCanvas.hero.bounds)) {
                    return true;
                }
                saveRequested = true;
                savedIconShown = true;
                // Layout of the 64-byte buffer: shorts at 0..10, plus shorts at odd offsets 27..43
                // in level mode 2, ending at byte 45. Each value keeps only its low 16 bits.
                GameEngine.writeShort(saveRecord, 0, (short) id);
                GameEngine.writeShort(saveRecord, 2, (short) GameCanvas.hero.posX);
                GameEngine.writeShort(saveRecord, 4, (short) GameCanvas.hero.posY);
                GameEngine.writeShort(saveRecord, 6, (short) GameCanvas.hero.sortLayer);
                GameEngine.writeShort(saveRecord, 8, (short) attrs[7]);
                GameEngine.writeShort(saveRecord, 10, (short) (GameCanvas.hero.hasFlag(1) ? 1 : 0));
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                    GameEngine.writeShort(saveRecord, 27, (short) (fastCamera ? 1 : 0));
                    GameEngine.writeShort(saveRecord, 29, (short) gameState);
                    GameEngine.writeShort(saveRecord, 31, (short) (autoScroll ? 1 : 0));
                    GameEngine.writeShort(saveRecord, 33, (short) (debugEnabled ? 1 : 0));
                    GameEngine.writeShort(saveRecord, 35, (short) (allowDrop ? 1 : 0));
                    GameEngine.writeShort(saveRecord, 37, (short) clickMode);
                    // Long to int to short keeps only the low 16 bits of seed.
                    GameEngine.writeShort(saveRecord, 39, (short) (int) seed);
                    GameEngine.writeShort(saveRecord, 41, (short) (debugEnabled2 ? 1 : 0));
                    GameEngine.writeShort(saveRecord, 43, (short) scale);
                }
                // Runs before the unit lists are written, so anything despawn changes is in
                // the save.
                despawn();
                Unit unit = listHeads[1];
                GameCanvas.beginUnitSave();
                // The player's 48 stats, then its flags and global options, into the save buffer
                for (int i = 0; i < 48; ++i) {
                    GameEngine.writeInt(GameCanvas.saveBuffer, 0 + (i << 2), player.stats[i]);
                }
                GameEngine.writeInt(GameCanvas.saveBuffer, 192, player.flags);
                GameEngine.writeInt(GameCanvas.saveBuffer, 196, player.flagsExtra);
                GameEngine.writeInt(GameCanvas.saveBuffer, 200, optionFlags);
                GameEngine.writeInt(GameCanvas.saveBuffer, 204, optionMask);
                GameEngine.writeInt(GameCanvas.saveBuffer, 208, (int) GameCanvas.playTime);
                GameEngine.writeShort(GameCanvas.saveBuffer, 212, (short) GameCanvas.checkpointId);
                while (unit != null) {
                    // && binds tighter than ||: the focus unit is always saved, other units only
                    // when id > 0 and they are not the hero.
                    if (unit.id > 0 && unit != GameCanvas.hero || unit == GameCanvas.focusUnit) {
                        GameCanvas.saveUnit(unit);
                    }
                    unit = unit.nextInList;
                }
                Unit obj = listHeads[2];
                GameCanvas.beginObjectSave();
                if (obj != null) {
                    while (obj != null) {
                        if (obj.id > 0 && obj != GameCanvas.hero || obj == GameCanvas.focusUnit) {
                            GameCanvas.saveObject(obj);
                        }
                        obj = obj.nextInList;
                    }
                }
                return true;
            }
            case -2:
            case -1:
        }
        return true;
    }

    public static void loadGameState() {
        // Restores only the stats block and the checkpoint short; bytes 192..211 are not read
        // here.
        for (int i = 0; i < 48; ++i) {
            player.stats[i] = GameEngine.readInt(GameCanvas.saveBuffer, 0 + (i << 2));
        }
        GameCanvas.checkpointId = GameEngine.readShort(GameCanvas.saveBuffer, 212);
    }

    private void updateDirection() {
        int dX = velX;
        int dY = velY;
        int angle = GameEngine.angleToDeg(computeAngle(dX, dY));
        // Headings past 180° are mirrored and flagged, so only 0 to 180 needs move states (6 to
        // 18).
        if (angle > 180) {
            addFlags(2);
            angle = 360 - angle;
        }
        else
            clearFlags(2);

        // Rounds to the nearest 15° step, giving 0 to 12. For example, 52° gives 3 and 53° gives
        // 4.
        int step = angle/15;
        if (angle%15 > 7) step++;

        playAnim(6+step);

        // trail ring buffer: stats[12] is the write index, stats[13] its length, entries start at 14
        int prev = (stats[12] - 14 - 2 + stats[13]) % stats[13] + 14;
        // -1 in an x slot marks an empty pair. Once there is an earlier point, a midpoint pair
        // goes in before the current one. For example, x 100 after x 60 stores 80 first.
        if (stats[prev] != -1)
        {
            stats[stats[12]++] = (bounds[0] + stats[prev]) >> 1;
            stats[stats[12]++] = (bounds[1] + stats[prev + 1]) >> 1;
            // Wrap after each pair, not each value. This is only correct because the length is
            // even.
            stats[12] = (stats[12] - 14) % stats[13] + 14;
        }
        stats[stats[12]++] = bounds[0];
        stats[stats[12]++] = bounds[1];
        stats[12] = (stats[12] - 14) % stats[13] + 14;

        keepAlive();

        if (frameCount == 7) {
            clearMotion();
        }
        if (frameCount >= 7) {
            int goalX = stats[10];
            int goalY = stats[11];
            int speed = 25;
            // The threshold is 25 << 8 = 6400.
            if (tryMoveTo(goalX, goalY, speed << 8)) {
                enemiesActive = true;

                for (int i = 0; i < activeList.length; i++) {
                    Unit unit = Unit.activeList[i];
                    if (unit != null && unit.isTargetable()) {
                        if (unit != null && unit.canBeTargeted()) {
                            unit.handleMessage(1002, unit.getHp(), 0, 0, this);
                        } else {
                            spawnEffect();
                        }
                    }
                }
                despawn();
            }
        }

    }

    /**
     * Hits the first targetable, active, on-view sprite that overlaps this unit. The sortLayer is kept
     * one tick ahead of the player's.
     */
    private void attackNearby() {
        sortLayer = player.sortLayer + 1;
        int collided = 0;
        Unit target = null;
        for (int i = 0; i < activeSprites.length; i++) {
            Unit sprite = activeSprites[i];
            // activeSprites is packed from the front, so the first null ends the scan.
            if (sprite == null) break;
            if (!sprite.canBeTargeted() || !sprite.canAct())
                continue;
            // Flag 1024 is sticky. A sprite once seen off view or already flagged is skipped on
            // every later pass.
            if(sprite.hasFlag(1024)|| !sprite.isOnScreen()){
                sprite.addFlags(1024);
                continue;
            }

            // Type -8 counts as touching any candidate whether or not the boxes overlap.
            if (rectsOverlap(bounds, sprite.bounds) || type == -8)
                collided = 1;
            if (collided == 0) continue;

            // When a current target is set, only that unit can be hit.
            if (currentTarget != null && currentTarget != sprite) continue;
            target = sprite;
            break;
        }

        if (collided != 0 && target != null) {
            target.handleMessage(1002, stats[5], 0, 0, this);

            clearMotion();
            // 4096 is the same bit as 0x1000 in updateCollectible. It records a delivered hit, so
            // neither path hits again while it stays set.
            addFlags(4096);
            return;
        }

        if(isInWall()) return;
        if(!hasFlag(1024)) keepAlive();
    }

    private void dropCollectible(int spriteSet, int p) {
        spawnPooled(-7, posX, bounds[1], 0, 0, GameCanvas.spriteSets[70]);
    }

    private boolean updateCollectible() {
        if ((!hasFlag(4096)) && player != null && rectsOverlap(bounds, player.bounds)) {
            flags |= 0x1000;
            player.handleMessage(1035, -1, 1, 0, this);
            return true;
        }
        return true;
    }

    private boolean canAct() {
        if (isBusyAction())
            return !(actionState == 114 || actionState == 115);
        return true;
    }

    private boolean isBusyAction() {
        return type == 11 || type == 29 || type == 30 || type == 89 || type == 35 || type == 54 || type == 56 || type == 59 || type == 63;
    }

    private boolean canBeTargeted() {
        if ((type == 56 && actionState == 1))return false;
        if ((type == 45)) {
            if (actionState == 4) return false;
            if (animator.getAnimation() == 4) return false;
        }
        if (type == 63) return true;
        return inTypeGroup(2);
    }

    public final int getSlotValue() {
        return stats[1 + statSlot(type, 14)];
    }

    public final void setSlotValue(int value) {
        stats[1 + statSlot(type, 14)] = value;
    }

    private void handleAiChoice(int dist, boolean aligned) {
        clearMotion();
        if(!aligned) {
            if(dist < 0) enterModeState(0, 1);
            else faceToward(player);
            return;
        }
        // Outside attrs[6] == 1, the middle band behaves like the far band. attrs[6] == 2 always
        // charges (121).
        if(attrs[6] != 1 && (dist == 2 || dist == 110)) dist = 1;
        if(attrs[6] == 2){
            enterModeState(65536, 121);
            return;
        }
        if (dist == 3) {
            // Shares the static throttle with the per-tick path: at most one close attack per 10
            // ticks across all units.
            if (GameCanvas.tick - Unit.closeAttackTick > 10)
                enterState(105);
        } else if (dist == 2) {
            // For the middle band, the step behind the facing is tested and the unit falls back to
            // 109 when it is blocked. For band 0, the step ahead is tested (241).
            if (isOutsideRange(this.isMirrored() ? (posX + 1) : (posX - 1))) {
                enterState(109);
            } else {
                enterState(107);
                int box[] = placeBounds(clipBox, 0);
                // The shot starts from the centre of the placed box. It is aimed at HALF_TURN when
                // facing left and at 0 otherwise.
                spawnShot(0, 2048, ((box[0] + box[2]) >> 1), ((box[1] + box[3]) >> 1), isMirrored() ? GameEngine.HALF_TURN : 0);
            }
        }
        else if (dist == 1) {
            int queued = prevState();
            if (queued == 110 || queued == 107) enterState(106);
            else enterState(109);
        } else if (dist == 0) {
            if (isOutsideRange(this.isMirrored() ? (posX - 1) : (posX + 1))) {
                enterState(109);
            } else {
                enterState(110);
            }
        }
    }

    private int findDistanceBand(int[] bands) {
        int distance = distanceToActor(GameCanvas.hero);
        for (int i = 0; i < bands.length / 3; i++) {
            if (distance >= bands[i * 3 + 1] && distance < bands[i * 3 + 2]) {
                return bands[i * 3 + 0];
            }
        }
        return -1;
    }

    private boolean handleAction(int action, int param, int msg) {
        switch(action) {
        case -1: dropToFloor(); enterState(1); addFlags(32768); setMaxHp(attrs[10]);
        // These are statics, so the last unit initialised sets them for every unit. globalCounter
        // must be 0 to 2 to index cooldownTable.
        shotFlag = (globalCounter != 0);
        cooldownLimit = cooldownTable[globalCounter];
        return true;
        case 0:
            if(Unit.player.isMeleeAttacking() && rectsOverlap(bounds, Unit.player.placeBounds(clipBox, 0))) {
                GameCanvas.playSound(15);
                handleMessage(1002, 350, 0, 0, this);
                return true;
            }
            break;
        case 1:
            if(msg == 112) {
                // Hit message 112 is refused while the grace counter from getGraceTicks is above zero.
                // That counter is set to 5 on entering 112 and to 4 after 113.
                if((!canAct()) || actionState == 112 ||
                    getGraceTicks() > 0)
                    return false;
                else if(actionState == 109 && getHp() - messageArg1 > 0) return false;
            }
            else if(actionState == 113) {
                // In state 113, only a switch to 115 is accepted.
                if(msg == 115) return true;
                return false;
            }
            return true;
        case 1001:
        case 1002: enterModeState(65536, 112); break;
        case 1017: addHp(-messageArg1); enterModeState(65536, 113); break;
        default: break;
        }

        // Only the per-tick call (0) and the state-entry call (2) go on to the targeting logic.
        // Every other action returns here.
        if (action != 0 && action != 2)
            return true;
        Unit target = GameCanvas.hero;
        int dist = findDistanceBand(frameOffsets);
        boolean aligned;

        // clear line to the target: no tile of kind 20 or above on the way
        if (aligned = !hasFlagExtra(2) && dist >= 0) {
            Unit hero = GameCanvas.hero;
            int fromX;
            int fromY;
            fromX = this.centerX();
            fromY = (gravity > 0) ? this.bounds[1] + 5 : this.bounds[3] - 5;

            int toX = hero.centerX();
            int toY = hero.centerY();
            aligned = false;
            // In the nearest band, the line test also needs this unit's bottom edge at or below
            // the target's centre. Otherwise the unit is never aligned.
            if (dist != 3 || this.bounds[3] >= toY) {
                aligned = true;
                int[] path = this.buildLinePath(fromX, fromY,toX,toY);
                for (int i = 1; i <= path[0]; i++) {
                    // Each path entry packs x in the high 16 bits and y in the low 16. path[0]
                    // holds the entry count.
                    int x = path[i] >> 16;
                    int y = path[i] & 0xFFFF;
                    if (GameCanvas.tileAt(x, y) >= 20) {
                        aligned = false;
                        break;
                    }
                }
            }
        }
        if (!isFacing(target)) {
            aligned = false;
        }
        switch(action) {
        case 2:
            switch (param) {
            case 65536:
                switch (msg) {
                case 112:
                    // Filling the cooldown means the next state-106 tick picks a new move at once.
                    if (shotFlag) setCycleCount(cooldownLimit);
                    break;
                case 113:
                    applyDirection(-messageArg2, messageArg3);
                    break;
                default:
                    faceToward(target);
                    break;
                }
                break;
            default:
                break;
            }
            switch (msg) {
            case 1: {
                faceToward(target);
                clearMotion();
                int anim = 0;
                if (hasFlagExtra(4)) anim = 181;
                if (attrs[6] == 1) {
                    enterState(2);
                    break;
                }
                setAction(anim, mode, 1);
                break;
            }
            case 2:
                faceToward(target);
                if (hasFlagExtra(4)) playAnim(182);
                else playAnim(126);
                applyDirection(1024, 0);
                break;
            case 3:
                clearMotion();
                if (hasFlagExtra(4)) {
                    playAnimThen(182, 4);
                    break;
                }
                playAnimThen(126, 4);
                break;
            case 4: {
                clearMotion();
                int anim = 0;
                if (hasFlagExtra(4)) anim = 181;
                playAnim(anim);
                break;
            }
            case 5: {
                clearMotion();
                int anim = 0;
                if (hasFlagExtra(4)) anim = 181;
                setAction(anim, 65536, 106);
                break;
            }
            case 105:
                clearAndSetTarget(92, 118);
                break;
            case 106: {
                faceToward(target);
                int anim = 0;
                if (hasFlagExtra(4)) anim = 181;
                if ((dist == 1 || prevState() == 109) && GameEngine.randomRange(0, 10) > 5) {
                    int base = 29;
                    if (hasFlagExtra(4)) base = 174;
                    anim = aimAnimFor(target.centerX() - centerX(), target.centerY() - centerY(), base, randomOffset);
                }
                playAnim(anim);
                break;
            }
            case 109: {
                int base = 29;
                if (hasFlagExtra(4)) base = 174;
                playAnimThen(aimAnimFor(target.centerX() - centerX(), target.centerY() - centerY(), base, GameEngine.degToAngle(15)), 106);
                break;
            }
            case 110:
                if (hasFlagExtra(4)) clearAndSetMove(182);
                else clearAndSetMove(126);
                applyDirection(1024, 0);
                break;
            case 111:
                playAnim(0);
                clearMotion();
                break;
            case 112: {
                addHp(-messageArg1);
                clearMotion();
                // When the stat reaches zero, a unit out of bounds plays the death sequence.
                // Otherwise it goes straight to despawn.
                if (getHp() <= 0) {
                    if (hasFloor()) {
                        enterState(114);
                        break;
                    }
                    despawn();
                    break;
                }
                int anim = 2;
                if (hasFlagExtra(4)) anim = 183;
                clearAndSetTarget(anim, 106);
                faceToward(target);
                setGraceTicks(5);
                break;
            }
            case 114:
                playAnimThen(3, 115);
                if (target.animator.getAnimation() == 75) despawn();
                break;
            case 115:
                playAnimThen(4, 116);
                spawnEffect();
                break;
            case 116:
                despawn();
                break;
            case 118:
                if (hasFlagExtra(4)) playAnim(183);
                else playAnim(2);
                if (target.posX < posX) {
                    // The unit backs away from the target: moving right when the target is to the
                    // left.
                    velX = 2048;
                    break;
                }
                velX = -2048;
                break;
            case 119:
                setPosY(bounds[1]);
                addFlags(2);
                if (hasFlagExtra(4)) {
                    clearAndSetMove(181);
                    break;
                }
                clearAndSetMove(0);
                break;
            case 120:
                setPosY(bounds[3]);
                clearFlags(2);
                if (hasFlagExtra(4)) {
                    clearAndSetMove(181);
                    break;
                }
                clearAndSetMove(0);
                break;
            case 121:
                if (hasFlagExtra(4)) clearAndSetMove(182);
                else clearAndSetMove(126);
                applyDirection(1024, 0);
                break;
            default:
                break;
            }
            return true;
        case 0:
            // The grace counter only counts down outside the hurt state.
            if(actionState != 112 &&
            getGraceTicks() > 0) setGraceTicks(getGraceTicks()-1);

            if(!this.hasFloor()){
                this.clearAccelXAndVelX();
                this.setPosX(this.anchorX);
                this.enterState(106);
            }

                if(target.actionState == 38) {
                    int box[] = target.placeBounds(clipBox, 0);
                    if(rectsOverlap(box, bounds)) {
                        spawnEffect();
                        clearMotion();
                        despawn();
                        return true;
                    }
                }else if(target.actionState == 24 && rectsOverlap(bounds, target.bounds)) {
                    // Knockback pushes away from the target horizontally (±1536) with a -3584
                    // vertical impulse.
                    handleMessage(1002, 200, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                    clearMotion();
                }
                if (target.isCommandState()) {
                    clearMotion();
                    enterState(1);
                    return true;
                }

                modeSwitch: switch(mode) {
                case 0:
                    switch (actionState) {
                        case 2:
                            if (this.isOutsideBounds()) {
                                clampPosition();
                                enterState(3);
                            }
                            break;
                        case 4:
                            enterState(2);
                            break;
                        case 120:
                            if(this.hasFloor())
                                enterState((mode == 0) ? 1 : 106);
                            break;
                        case 119: {
                        if(this.hasFloor())
                            enterState((mode == 0) ? 1 : 106);

                        int[] path = buildLinePath(anchorX, anchorY + bounds[1] - posY, posX, bounds[1]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int y = path[i] & 0xFFFF;
                            if (GameCanvas.tileAt(x, y) == 2) {
                                enterState(115);
                                return true;
                            }
                        }
                        break;
                        }
                        default:
                            applyQueuedModeState();
                    }
                    if(aligned && mode == 0 && actionState != 5) enterState(5);
                    break;
                case 65536:
                    if(dist == 3 && aligned && actionState != 118 && attrs[6] != 2) {
                        // closeAttackArmed and closeAttackTick are static, so every unit shares this
                        // throttle. The first aligned close tick arms it, and 105 fires only after
                        // more than 10 ticks. Being unable to act, or already being in 105,
                        // disarms it.
                        if(!canAct() || actionState == 105) closeAttackArmed = false;
                        else if(!closeAttackArmed) {
                            closeAttackTick = GameCanvas.tick;
                            closeAttackArmed = true;
                        }
                        else if(GameCanvas.tick - Unit.closeAttackTick > 10) {
                            if(enterState(105)){break;}
                        }
                    }
                    switch (actionState) {
                    case 105: {
                        int[] box;
                        // A box whose left and right edges are equal counts as empty and cannot
                        // hit.
                        if((box = placeBounds(clipBox, 0))[0] != box[2] && rectsOverlap(box, target.bounds)) {
                            target.handleMessage(1003, 60, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                        }
                        applyQueuedModeState();
                        break modeSwitch;
                    }
                    case 106:
                        frameCount++;
                        // After more than 5 frames here, control is handed back to state 1 in mode
                        // 0.
                        if(frameCount > 5) enterModeState(0, 1);
                        // A new choice is made once the cooldown is full, or at once when the
                        // queued action is 5.
                        if(getCycleCount() >= cooldownLimit || (prevState() == 5 && getCycleCount() < cooldownLimit))
                        {
                            handleAiChoice(dist, aligned);
                            setCycleCount(0);
                        }
                        break;
                    case 107: {
                        int targetDist = distanceToActor(target);
                        if(this.isOutsideBounds()) {
                            clampPosition();
                            handleAiChoice(dist, aligned);
                        }
                        else if(targetDist >= 100)
                            handleAiChoice(dist, aligned);
                        break modeSwitch;
                    }
                    case 109: {
                        // The shot fires on animation frames whose frame event is positive.
                        int shot = animator.sprite.partCount(animator.sprite.getFrameId(animator.getAnimation(), animator.getFrameIndex()));
                        if(hasFlagExtra(4)) {
                            if(shot > 0) {
                                int box[] = placeBounds(clipBox, 0);
                                int shotX = (box[0] + box[2]) >> 1;
                                int shotY = (box[1] + box[3]) >> 1;

                                // Aim frames step by randomOffset (15°) from the base frame. For
                                // example, animation base-2 gives 30°.
                                int shotAngle = 0 + (randomOffset*((hasFlagExtra(4) ? 174 : 29)-animator.getAnimation()));
                                if(isMirrored()) {
                                    // Facing left mirrors the angle about the vertical, keeping it
                                    // within ±HALF_TURN.
                                    if(shotAngle >= 0) shotAngle = (GameEngine.HALF_TURN-shotAngle);
                                    else shotAngle = -GameEngine.HALF_TURN-shotAngle;
                                }
                                int kind = 0;
                                if(hasFlagExtra(64)) kind = 11;

                                spawnShot(kind, 2048, shotX, shotY, shotAngle);

                                GameCanvas.playSound(11);
                            }
                        }
                        else {
                            if(shot > 0)
                                target.handleMessage(1003, 50, 0, 0, this);
                        }
                        if(animator.isFinished())
                            enterState(106);
                        applyQueuedModeState();
                        break modeSwitch;
                    }
                    case 111:
                        handleAiChoice(dist, aligned);
                        break modeSwitch;
                    case 112:
                        break;
                    case 113:
                        if(frameCount >= 3) {
                            if(getHp() <= 0) enterState(115);
                            else {
                                if(mode == 0) enterModeState(65536, 106);
                                setGraceTicks(4);
                            }
                        }
                        break modeSwitch;
                    case 110:
                        if(this.isOutsideBounds()){
                            clampPosition();
                            handleAiChoice(dist, aligned);
                        }
                        else if(dist > 0) handleAiChoice(dist, aligned);
                        break modeSwitch;
                    case 118:
                        if(frameCount == 5) {enterState(106);clearMotion();}
                        adjustPosition(true);
                        break modeSwitch;
                    case 120: {
                        if(this.hasFloor())
                            enterState((mode == 0) ? 1 : 106);

                        int[] path = buildLinePath(anchorX, anchorY, posX, posY);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int y = path[i] & 0xFFFF;
                            // A tile of kind 2 between the anchor and the current position ends
                            // the unit through state 115.
                            if (GameCanvas.tileAt(x, y) == 2) {
                                enterState(115);
                                return true;
                            }
                        }
                        break modeSwitch;
                    }
                    case 119: {
                        if(this.hasFloor())
                            enterState((mode == 0) ? 1 : 106);

                        int[] path = buildLinePath(anchorX, anchorY + bounds[1] - posY, posX, bounds[1]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int y = path[i] & 0xFFFF;
                            if (GameCanvas.tileAt(x, y) == 2) {
                                enterState(115);
                                return true;
                            }
                        }
                        break modeSwitch;
                    }
                    case 121:
                            if(rectsOverlap(bounds, target.bounds)){
                                target.handleMessage(1006, 60, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                                spawnEffect();
                                clearMotion();
                                despawn();
                            }
                        break modeSwitch;
                    default:
                        applyQueuedModeState();
                        break modeSwitch;
                    }

                    // Without shotFlag, a hit restarts the cooldown at half its limit. Otherwise
                    // the counter keeps rising by one each tick.
                    if(!shotFlag && actionState == 112) setCycleCount(cooldownLimit>>1);
                    else setCycleCount(getCycleCount()+1);

                    applyQueuedModeState();
                    break;
                default:
                    break;
                }
        }
        return true;
            }

    private void drawSprite(int style) {
        // World position minus camera gives screen position. style offsets the animation index.
        int screenX = this.posX - Animator.viewOffsetX(0);
        int screenY = this.posY - Animator.viewOffsetY(0);
        if (animator.palette() != -1) {
            // The path state is shared, so the palette is restored after drawing with the
            // animator's own.
            int savedPalette = getSprite().getPalette();
            getSprite().setPalette(animator.palette());
            getSprite().draw(GameEngine.graphics, animator.getAnimation() + style, animator.getFrameIndex(), screenX, screenY, animator.flip, 0, 0);
            getSprite().setPalette(savedPalette);
            return;
        }

        getSprite().draw(GameEngine.graphics, animator.getAnimation() + style, animator.getFrameIndex(), screenX, screenY, animator.flip, 0, 0);
    }

    private boolean handleEvent(int event)
    {
        switch (event)
        {
        case -1:
        case -2: // resolve linked units from their attribute ids
            if (attrs[10] > 0)      children[0] = findById(attrs[10]);
            // After this step children[0] is never null: without a linked id or match it falls
            // back to the main actor.
            if (children[0] == null) children[0] = GameCanvas.hero;
            if (attrs[11] > 0)     {children[1] = findById(attrs[11]); resetMove(2);}
            break;
        case 0:
            switch (actionState) {
            case 0:
                enterState(1);
                return true;
            case 1:
                if (hasFlag(8))
                {
                    Unit commander = children[0];
                    // Touching the commander counts, except when it is the player in state 5.
                    // showOverheadIcon records contact where the random roll failed.
                    if (rectsOverlap(bounds, commander.bounds) && (!(commander == player && player.actionState == 5)))
                    {   if (GameEngine.randomChance(6)) {
                            clearFlags(128);
                            enterState(2);
                            showOverheadIcon = false;
                        } else showOverheadIcon = true;
                    }  else                 showOverheadIcon = false;
                }
                return true;
            case 2:
                despawn();
                return true;
            }
            return true;
        case 6:
            clearFlags(128);
            break;
        }

        return true;
    }
    
    private boolean updateBlock(final int event) {
        switch (event) {
            case -1: {
                this.sortLayer = 50;
                this.enterState(0);
                this.updateBounds();
                return true;
            }
            case 0: {
                final boolean pushSelf = false;
                final Unit hero = GameCanvas.hero;
                // + binds tighter than >>, so this is the midpoint of the left and right edges.
                // For example, 100 and 140 give 120.
                final int selfCenter = this.bounds[0] + this.bounds[2] >> 1;
                final int heroCenter = hero.bounds[0] + hero.bounds[2] >> 1;
                // push the hero out of this block, or stop the block when the hero is against a wall
                if (this.bounds[0] != this.bounds[2] && rectsOverlap(this.bounds, hero.bounds)) {
                    if (heroCenter <= selfCenter && hero.velX > 0) {
                        // The hero moves right into the block from its left, so it is pushed back
                        // by the overlap. For example, hero right 110 and block left 100 push it
                        // 10.
                        hero.posX -= hero.bounds[2] - this.bounds[0];
                        // This is the tile column the hero's left edge reaches after the push, on
                        // a 20-wide grid. For example, a left edge of 95 and overlap of 10 give 85
                        // / 20 = 4.
                        final int tileX = (hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / GameCanvas.TILE;
                        final int tileY = hero.bounds[1] / GameCanvas.TILE;
                        // A tile value of 12 or more there, with the block moving left, sends the
                        // block back to anchorX and clears stats[42].
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.velX < 0) {
                            this.setPosX(this.anchorX);
                            this.stats[42] = 0;
                        }
                    }
                    else if (heroCenter >= selfCenter && hero.velX < 0) {
                        hero.posX += this.bounds[2] - hero.bounds[0];
                        final int tileX = (hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / GameCanvas.TILE;
                        final int tileY = hero.bounds[1] / GameCanvas.TILE;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.velX > 0) {
                            this.setPosX(this.anchorX);
                            this.stats[42] = 0;
                        }
                    }
                    else if (pushSelf) {
                        if (heroCenter <= selfCenter) {
                            this.posX += hero.bounds[2] - this.bounds[0];
                        }
                        else {
                            this.posX -= this.bounds[2] - hero.bounds[0];
                        }
                    }
                    else if (heroCenter <= selfCenter) {
                        final int tileX = (hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / GameCanvas.TILE;
                        final int tileY = hero.bounds[1] / GameCanvas.TILE;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.velX < 0) {
                            this.posX += hero.bounds[2] - this.bounds[0];
                        }
                        else {
                            hero.posX -= hero.bounds[2] - this.bounds[0];
                        }
                    }
                    else if (heroCenter >= selfCenter) {
                        final int tileX = (hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / GameCanvas.TILE;
                        final int tileY = hero.bounds[1] / GameCanvas.TILE;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.velX > 0) {
                            this.posX -= this.bounds[2] - hero.bounds[0];
                        }
                        else {
                            hero.posX += this.bounds[2] - hero.bounds[0];
                        }
                    }
                    // Both bounds are refreshed so later overlap tests this frame see the moved
                    // positions.
                    hero.updateBounds();
                    this.updateBounds();
                }
                switch (this.actionState) {
                    case 0: {
                        // blockWaitTime is static and shared by all units, so this reset also restarts any
                        // other unit's wait that uses it.
                        Unit.blockWaitTime = 0;
                        switch (this.attrs[11]) {
                            case 0:
                                this.playAnim(1);
                                break;
                            case 1:
                                this.playAnim(3);
                                break;
                            case 2:
                                this.playAnim(5);
                                break;
                            case 3:
                                this.playAnim(7);
                                break;
                            default:
                                break;
                        }
                        this.enterState(2);
                        return true;
                    }
                    case 1:
                        // The compound assignment adds this frame's time before comparing. The
                        // state advances on the first frame the total exceeds attrs[9].
                        if ((Unit.blockWaitTime += GameEngine.frameDelta) > this.attrs[9]) {
                            this.enterState(2);
                            this.playAnimThen(this.animator.getAnimation() + 1, 0);
                        }
                        return true;
                    case 2:
                        // fireCountdown is static, so one cooldown is shared by every block of
                        // this kind. It is decremented every frame, even without contact. After it
                        // is set to 5, the next hit lands on the sixth frame (4, 3, 2, 1, 0, -1).
                        if (--Unit.fireCountdown < 0 && rectsOverlap(this.bounds, Unit.player.bounds)) {
                            if (Unit.player.actionState == 24) {
                                Unit.player.enterState(0);
                            }
                            Unit.fireCountdown = 5;
                            Unit.player.handleMessage(1003, 125, 0, 0, this);
                            // Knockback of 20 against the player's facing direction.
                            Unit.player.posX += Unit.player.isMirrored() ? 20 : -20;
                        }
                        return true;
                    default:
                        return true;
                }
            }
            case 1:
                return true;
            case 2:
                switch (this.actionState) {
                    case 2:
                        // Setting -1 makes the next pre-decrement give -2, so the first contact
                        // after this message hits at once instead of waiting out the cooldown.
                        Unit.fireCountdown = -1;
                        break;
                    default:
                        break;
                }
                return true;
            default:
                break;
        }
        return true;
    }
    
    private int[] getPixelPos() {
        final int[] scratch = Unit.pairScratch;
        // Reads two consecutive stats starting at statSlot(type, 10). The returned array is
        // shared scratch space, overwritten by the next call.
        int statIndex = 0 + statSlot(this.type, 10);
        scratch[0] = this.stats[statIndex];
        ++statIndex;
        scratch[1] = this.stats[statIndex];
        return scratch;
    }
    
    private boolean updateCameraZone(final int event) {
        if (event != 0) {
            return true;
        }
        final Unit hero = GameCanvas.hero;
        switch (this.attrs[10]) {
            case 0: {
                if (this.hasFlag(256)) {
                    // fixedX/fixedY are 8-bit fixed point (>> 8 gives pixels). Subtracting the
                    // velocity gives the position one velocity step back.
                    final int prevX = hero.fixedX - hero.moveStepX;
                    final int prevY = hero.fixedY - hero.moveStepY;
                    if (pointInRect(prevX >> 8, prevY >> 8, this.bounds)) {
                        // The hero was inside the zone one step back but is outside now, so its x
                        // is pulled back to that earlier x.
                        if (!pointInRect(hero.posX, hero.posY, this.bounds)) {
                            hero.setPosX(hero.fixedX - hero.moveStepX >> 8);
                            hero.clearHiddenIfVisible();
                        }
                        // activeSprites is filled from index 0. The loop stops at the first null,
                        // so a gap hides every later entry.
                        for (int i = 0; i < Unit.activeSprites.length && Unit.activeSprites[i] != null; ++i) {
                            final Unit sprite = Unit.activeSprites[i];
                            if (sprite.inTypeGroup(14) || sprite.type == 71) {
                                final int spritePrevX = sprite.fixedX - sprite.moveStepX;
                                final int spritePrevY = sprite.fixedY - sprite.moveStepY;
                                // Only units that were inside the zone one step back and are now
                                // out of view are snapped to the zone edge they crossed.
                                if (pointInRect(spritePrevX >> 8, spritePrevY >> 8, this.bounds) && !rectInView(sprite.bounds)) {
                                    if (sprite.bounds[0] <= this.bounds[0]) {
                                        sprite.shiftPosX(this.bounds[0], sprite.bounds[0]);
                                    }
                                    else if (sprite.bounds[2] >= this.bounds[2]) {
                                        sprite.shiftPosX(this.bounds[2], sprite.bounds[2]);
                                    }
                                    sprite.clearHiddenIfVisible();
                                }
                            }
                        }
                    }
                }
                // while the hero is inside this zone, the camera is clamped to its edges
                if (pointInRect(hero.posX, hero.posY, this.bounds)) {
                    int camX = GameCanvas.bounds[0];
                    int camY = GameCanvas.bounds[GameCanvas.yIndex];
                    int lockMode = GameCanvas.bounds[GameCanvas.lockIndex];
                    int xLock = lockMode;
                    int yLock = lockMode;
                    // attrs[11] is a bit mask of clamped edges: 1 left, 4 right, 2 top, 8 bottom.
                    // For example, a zone left edge of 400 with the camera at 350 gives a camera x
                    // of 400.
                    if ((this.attrs[11] & 0x1) != 0x0) {
                        camX = Math.max(GameCanvas.bounds[0], this.bounds[0]);
                        if (GameCanvas.targetX < this.bounds[0]) {
                            xLock = 1;
                        }
                    }
                    if ((this.attrs[11] & 0x4) != 0x0) {
                        // Keeps the view's right edge inside the zone. For example, bounds[2] =
                        // 1000 and innerWidth = 320 allow a camera x of at most 680.
                        camX = Math.min(camX, this.bounds[2] - ScreenLayout.innerWidth);
                        if (GameCanvas.targetX > this.bounds[2] - ScreenLayout.innerWidth) {
                            xLock = 1;
                        }
                    }
                    if ((this.attrs[11] & 0x2) != 0x0) {
                        camY = Math.max(GameCanvas.bounds[GameCanvas.yIndex], this.bounds[1]);
                        if (GameCanvas.targetY < this.bounds[1]) {
                            yLock = 2;
                        }
                    }
                    if ((this.attrs[11] & 0x8) != 0x0) {
                        camY = Math.min(camY, this.bounds[3] - ScreenLayout.innerHeight);
                        if (GameCanvas.targetY > this.bounds[3] - ScreenLayout.innerHeight) {
                            yLock = 2;
                        }
                    }
                    // Lock modes combine: 1 comes from an x clamp, 2 from a y clamp, 3 from both.
                    // When the current mode is already 3, xLock starts at 3 and the mode is kept.
                    if (xLock != 3) {
                        if (xLock == 1 && yLock == 2) {
                            lockMode = 3;
                        }
                        else if (lockMode == 1 && yLock == 2) {
                            lockMode = 3;
                        }
                        else if (lockMode == 2 && xLock == 1) {
                            lockMode = 3;
                        }
                        else if (xLock == 1) {
                            lockMode = 1;
                        }
                        else if (yLock == 2) {
                            lockMode = 2;
                        }
                    }
                    GameCanvas.setCamera(camX, camY, GameCanvas.bounds[GameCanvas.extraIndex], lockMode, 1);
                    // A new zone takes over only when flag 1 is set, the camera is not locked and
                    // it differs from the current zone. The previous zone is left first.
                    if (this.hasFlag(1) && !GameCanvas.cameraLocked && GameCanvas.cameraZone != this) {
                        if (GameCanvas.cameraZone != null) {
                            resetSelection();
                        }
                        GameCanvas.cameraZone = this;
                        if (this.hasFlag(4)) {
                            spawnDefault(-6, 0, 0).mode = 0;
                        }
                        if (GameCanvas.cameraZone.hasFlag(64)) {
                            GameCanvas.useAltCamera();
                        }
                        else {
                            GameCanvas.useDefaultCamera();
                        }
                        // Members of list 1 whose spawn point (attrs[1], attrs[2]) lies in the new
                        // zone and that have both flagsExtra bits 16 and 4096 are reset. Event 9 is sent
                        // before setup reruns, then event -1 after it.
                        for (Unit member = Unit.listHeads[1]; member != null; member = member.nextInList) {
                            if (member.hasFlagExtra(16) && pointInRect(member.attrs[1], member.attrs[2], GameCanvas.cameraZone.bounds) && member.hasFlagExtra(4096)) {
                                member.handleEvent(9, 0, 0);
                                member.actionState = 0;
                                member.mode = 0;
                                member.initSprite(member.type, member.attrs, null);
                                member.handleEvent(-1, 0, 0);
                            }
                        }
                    }
                }
                break;
            }
            case 1: {
                if (pointInRect(hero.posX, hero.posY, this.bounds)) {
                    // Inside this zone, the camera follows the hero offset by attrs[12] and
                    // attrs[13].
                    GameCanvas.bounds[0] = hero.posX + this.attrs[12];
                    GameCanvas.bounds[GameCanvas.yIndex] = hero.posY + this.attrs[13];
                    break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }
    
    private void addChild(final int index, final Unit child) {
        int slot;
        // A negative slot from childSlot falls back to slot 0.
        if ((slot = 0 + childSlot(this.type, index + 6)) < 0) {
            slot = 0;
        }
        this.children[slot] = child;
    }
    
    private Unit spawnEffect() {
        final Unit effect = this.spawnPooled(-4, this.posX, this.posY, 2, 0, GameCanvas.spriteSets[23]);
        // The effect is recentred on the track bounds when there are any, otherwise on this
        // unit's bounds.
        effect.sortLayer = 401;
        int[] box;
        if ((box = this.computeTrackBounds()) == null) {
            box = this.bounds;
        }
        effect.setPosition(box[0] + box[2] >> 1, box[1] + box[3] >> 1);
        return effect;
    }
    
    private boolean updateTurret(final int event) {
        switch (event) {
            case -2:
            case -1: {
                this.enterState(0);
                this.setMaxHp(this.attrs[10]);
                this.setHp(this.attrs[10]);
                // When attrs[6..9] are all zero, the unit gets flag 134217728. In stage mode 2 its
                // speed becomes attrs[11] in 8-bit fixed point, so 3 gives 768.
                if (this.attrs[6] == 0 && this.attrs[7] == 0 && this.attrs[8] == 0 && this.attrs[9] == 0) {
                    this.addFlags(134217728);
                    if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                        this.velX = this.attrs[11] << 8;
                        return true;
                    }
                }
                return true;
            }
            case 0: {
                // These player checks are exclusive; only the first matching one applies this
                // frame.
                if (Unit.player.isMeleeAttacking() && rectsOverlap(this.bounds, Unit.player.placeBounds(Unit.clipBox, 0))) {
                    this.handleMessage(1002, 350, 0, 0, this);
                }
                else if (Unit.player.actionState == 38 && rectsOverlap(Unit.player.placeBounds(Unit.clipBox, 0), this.bounds)) {
                    this.despawn();
                    this.spawnEffect();
                    this.clearMotion();
                }
                else if (Unit.player.actionState == 24 && rectsOverlap(this.bounds, Unit.player.bounds)) {
                    if (this.type == 89) {
                        this.handleMessage(1002, 200, (this.centerX() > Unit.player.centerX()) ? -1536 : 1536, -3584, this);
                    }
                    else {
                        this.spawnEffect();
                        this.clearMotion();
                        this.despawn();
                    }
                }
                // While the player is frozen or enemiesActive is off, the unit halts and its action
                // state returns to 0.
                if (!Unit.player.isCommandState() && Unit.enemiesActive) {
                    switch (this.actionState) {
                        case 0: {
                            if (this.attrs[3] != 4) {
                                // The detection box is 650 wide, centred on the unit, and starts
                                // 325 above its top. For bounds x 100..140, (240 - 650) >> 1 =
                                // -205, so the box spans -205..445.
                                Unit.clipBox[0] = (this.bounds[0] + this.bounds[2] - 650 >> 1);
                                Unit.clipBox[1] = this.bounds[1] - 325;
                                Unit.clipBox[2] = Unit.clipBox[0] + 650;
                                Unit.clipBox[3] = Unit.clipBox[1] + 650;
                                if (this.hasFlag(134217728) && this.type != 89) {
                                    if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2 && rectsOverlap(Unit.clipBox, GameCanvas.hero.bounds)) {
                                        this.enterState(1);
                                    }
                                }
                                else if (rectsOverlap(Unit.clipBox, GameCanvas.hero.bounds)) {
                                    this.faceToward(GameCanvas.hero);
                                    this.enterState(1);
                                }
                                else if (this.attrs[3] == 5) {
                                    this.clearMotion();
                                }
                                else if (this.facesRight()) {
                                    // The unit patrols right up to attrs[1] + attrs[8], then
                                    // clamps there and stops. 1024 is 4 in the same << 8 units.
                                    if (this.posX >= this.attrs[1] + this.attrs[8]) {
                                        this.setPosX(this.attrs[1] + this.attrs[8]);
                                        this.addFlags(1);
                                        this.velX = 0;
                                        this.addFlagExtra(536870912);
                                    }
                                    else {
                                        this.velX = 1024;
                                    }
                                    this.addFlagExtra(Integer.MIN_VALUE);
                                    this.addFlags(1073741824);
                                }
                                else {
                                    // The unit patrols left down to attrs[1] + attrs[6], then
                                    // clamps and stops.
                                    if (this.posX <= this.attrs[1] + this.attrs[6]) {
                                        this.setPosX(this.attrs[1] + this.attrs[6]);
                                        this.clearFlags(1);
                                        this.velX = 0;
                                        this.addFlagExtra(536870912);
                                    }
                                    else {
                                        this.velX = -1024;
                                    }
                                    this.addFlagExtra(1073741824);
                                    this.addFlags(Integer.MIN_VALUE);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Returning here skips the contact-damage check at the end of this
                            // case. While stateTime is at or below the threshold (attrs[12] when
                            // attrs[3] is 5, otherwise 1000), touching the player deals no damage.
                            if (this.attrs[3] == 5 && this.stateTime <= this.attrs[12] || this.attrs[3] != 5 && this.stateTime <= 1000) {
                                return true;
                            }
                            if (this.type == 89) {
                                final Animation anim = this.animator.sprite;
                                final int pointCount = anim.partCount(anim.getFrameId(this.animator.getAnimation(), this.animator.getFrameIndex()));
                                for (int i = 0; i < pointCount; ++i) {
                                    final int[] box = this.placeBounds(Unit.clipBox, i);
                                    final int shotX = box[0] + box[2] >> 1;
                                    final int shotY = box[1] + box[3] >> 1;
                                    // The angle scales aimAngleStep by 3 minus the animation, so
                                    // animation 1 gives 2 × aimAngleStep and animation 3 gives 0. When
                                    // facing left, it is mirrored across the vertical: HALF_TURN -
                                    // a for a ≥ 0, otherwise -HALF_TURN - a.
                                    int shotAngle = Unit.aimAngleStep * (3 - this.animator.getAnimation());
                                    if (this.isMirrored()) {
                                        if (shotAngle >= 0) {
                                            shotAngle = GameEngine.HALF_TURN - shotAngle;
                                        }
                                        else {
                                            shotAngle = -GameEngine.HALF_TURN - shotAngle;
                                        }
                                    }
                                    // One projectile is spawned per attachment point of the
                                    // current frame.
                                    this.spawnShot(11, 2048, shotX, shotY, shotAngle);
                                }
                                this.enterState(0);
                                break;
                            }
                            else {
                                if (this.hasFlag(134217728) && GameCanvas.levelModes[GameCanvas.currentLevel] == 2 && this.attrs[11] != 0) {
                                    final int[] box = this.placeBounds(Unit.clipBox, 0);
                                    final int shotX = box[0] + box[2] >> 1;
                                    final int shotY = box[1] + box[3] >> 1;
                                    if (this.isMirrored()) {
                                        final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(135));
                                        shot.playAnim(14);
                                        shot.setMirrorFlag(false);
                                    }
                                    else {
                                        final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(45));
                                        shot.playAnim(14);
                                        shot.setMirrorFlag(true);
                                    }
                                }
                                else {
                                    final int[] box = this.placeBounds(Unit.clipBox, 0);
                                    final int shotX = box[0] + box[2] >> 1;
                                    final int shotY = box[1] + box[3] >> 1;
                                    // The animation picks the shot direction: 1 fires at 45°, 2 at
                                    // 90°, 3 at 135°, and 5 fires both 135° from point 0 and 45°
                                    // from point 1.
                                    switch (this.animator.getAnimation()) {
                                        case 1: {
                                            final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(45));
                                            shot.playAnim(14);
                                            shot.setMirrorFlag(true);
                                            break;
                                        }
                                        case 2: {
                                            final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(90));
                                            shot.playAnim(13);
                                            break;
                                        }
                                        case 3: {
                                            final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(135));
                                            shot.playAnim(14);
                                            shot.setMirrorFlag(false);
                                            break;
                                        }
                                        case 5: {
                                            final Unit shot = this.spawnShot(0, 2048, shotX, shotY, GameEngine.degToAngle(135));
                                            shot.playAnim(14);
                                            shot.setMirrorFlag(false);
                                            final int[] box2 = this.placeBounds(Unit.clipBox, 1);
                                            final Unit secondShot = this.spawnShot(0, 2048, box2[0] + box2[2] >> 1, box2[1] + box2[3] >> 1, GameEngine.degToAngle(45));
                                            secondShot.playAnim(14);
                                            secondShot.setMirrorFlag(true);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Flag 536870912 is set after each shot except when attrs[3] is 5.
                                if (this.attrs[3] != 5) {
                                    this.addFlags(536870912);
                                }
                                this.enterState(0);
                                break;
                            }
                        }
                        case 2: {
                            this.despawn();
                            this.spawnEffect();
                            break;
                        }
                        default:
                            break;
                    }
                    // Contact damage of 60 applies in every state but 2.
                    if (this.actionState != 2 && rectsOverlap(this.bounds, Unit.player.bounds)) {
                        Unit.player.handleMessage(1003, 60, 0, 0, this);
                    }
                    return true;
                }
                this.clearMotion();
                this.enterState(0);
                return true;
            }
            case 2: {
                break;
            }
            case 1002:
            case 1017:
            case 1027: {
                // Each damage message subtracts messageArg1. At zero or below the unit goes to
                // state 2; otherwise stats[2] is set to 9.
                this.addHp(-Unit.messageArg1);
                if (this.getHp() <= 0) {
                    this.enterState(2);
                    break;
                }
                this.stats[2] = 9;
                break;
            }
            default:
                return true;
        }
        // Only messages that break out of the first switch reach this switch: 2, 1002, 1017 and
        // 1027. Messages -2, -1 and 0 return earlier.
        switch (this.actionState) {
            case 0: {
                if (this.type == 89) {
                    this.playAnim(0);
                    break;
                }
                // Unlike the aiming box above, this box starts at the unit's top rather than 325
                // above it.
                Unit.clipBox[0] = (this.bounds[0] + this.bounds[2] - 650 >> 1);
                Unit.clipBox[1] = this.bounds[1];
                Unit.clipBox[2] = Unit.clipBox[0] + 650;
                Unit.clipBox[3] = Unit.clipBox[1] + 650;
                if (this.hasFlag(134217728)) {
                    if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                        this.velX = this.attrs[11] << 8;
                        break;
                    }
                    break;
                }
                else {
                    if (this.attrs[3] == 5) {
                        this.clearMotion();
                        break;
                    }
                    break;
                }
            }
            case 1: {
                if (this.type == 89) {
                    if (this.hasFlag(134217728) && GameCanvas.levelModes[GameCanvas.currentLevel] == 2 && this.attrs[11] != 0) {
                        break;
                    }
                    this.velX = 0;
                    this.playAnim(this.aimAnimFor(Unit.player.centerX() - this.centerX(), Unit.player.centerY() - this.centerY(), 3, Unit.aimAngleStep));
                    break;
                }
                else {
                    if (this.hasFlag(134217728) && GameCanvas.levelModes[GameCanvas.currentLevel] == 2 && this.attrs[11] != 0) {
                        break;
                    }
                    if (this.attrs[3] == 5) {
                        this.clearMotion();
                        break;
                    }
                    this.velX = 0;
                    this.clearFlags(1);
                    final Unit hero = GameCanvas.hero;
                    if (this.posX < hero.posX) {
                        // The move state is picked by comparing the horizontal distance with half
                        // the vertical one. For dx 100 and dy 150, 100 > 75 gives the side state.
                        // For dy 300, 100 ≤ 150 gives state 2.
                        if (hero.posX - this.posX > hero.posY - this.posY >> 1) {
                            this.playAnim(1);
                            break;
                        }
                        this.playAnim(2);
                        break;
                    }
                    else {
                        if (this.posX - hero.posX > hero.posY - this.posY >> 1) {
                            this.playAnim(3);
                            break;
                        }
                        this.playAnim(2);
                        break;
                    }
                }
            }
            default:
                break;
        }
        return true;
    }
    
    /**
     * Zero counts as either sign, so sameSign(0, -5) and sameSign(0, 5) are both true.
     */
    private static boolean sameSign(final int first, final int second) {
        return (first >= 0 && second >= 0) || (first <= 0 && second <= 0);
    }
    
    private boolean updateBonusDrop(final int event) {
        if (event != 0) {
            return true;
        }
        final Unit hero = GameCanvas.hero;
        // This is the hero's height in 8-bit fixed point. The distance is measured to the hero's
        // centre shifted by that full height in y.
        final int heroHeight = hero.bounds[3] - hero.bounds[1] << 8;
        final int distance = approxDistance(hero.fixedX - this.fixedX, hero.fixedY - this.fixedY - heroHeight);
        if (this.actionState < 3) {
            this.keepAlive();
        }
        switch (this.actionState) {
            case 0: {
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2 && this.animator.getAnimation() == 6) {
                    if (this.stateTime > 100) {
                        // In 8-bit fixed point, 17920 is 70 pixels and 15360 is 60.
                        if (distance < 17920) {
                            // -5120 is -20 in 8-bit fixed point.
                            this.velY = -5120;
                            this.enterState(1);
                            break;
                        }
                        this.enterState(2);
                        break;
                    }
                    break;
                }
                else if (this.stateTime < 500) {
                    // Below a stateTime of 500, the unit moves the fraction stateTime / 500 of stats[3]
                    // and stats[4]. For example, stateTime 250 and stats[3] = 40 move x by 20.
                    this.setPosX(this.posX + this.stateTime * this.stats[3] / 500);
                    this.setPosY(this.posY + this.stateTime * this.stats[4] / 500);
                    this.velX = 0;
                    this.velY = 0;
                    break;
                }
                else {
                    if (this.stateTime >= 550) {
                        if (this.hasFlag(2)) {
                            this.velY = -5120;
                            this.enterState(1);
                            break;
                        }
                        if (distance <= 15360) {
                            if (distance < 17920) {
                                this.velY = -5120;
                                this.enterState(1);
                                break;
                            }
                            this.enterState(2);
                            break;
                        }
                    }
                    break;
                }
            }
            case 1: {
                if (hero.fixedY - this.fixedY > 90) {
                    this.enterState(2);
                    break;
                }
                break;
            }
            case 2: {
                this.applyBonus();
                break;
            }
            case 3: {
                this.despawn();
                // The next game state is cleared once the action is processed.
                GameCanvas.nextState = -1;
                break;
            }
            case 4: {
                // Once stateTime reaches 3, motion stops and the bonus state runs next frame.
                if (this.stateTime >= 3) {
                    this.velX = 0;
                    this.velY = 0;
                    this.enterState(2);
                    break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }
    
    /**
     * Animation 9 adds shootDelay energy and flags the item display; animation 8 adds bonus to the
     * hero's stats[10]. A hero stats[3] of zero or below is raised to 2 afterwards.
     */
    private boolean applyBonus() {
        if (this.animator.getAnimation() == 9) {
            addEnergy(Unit.shootDelay);
            GameCanvas.itemChanged = true;
        }
        else if (this.animator.getAnimation() == 8) {
            final Unit hero = GameCanvas.hero;
            hero.stats[10] += Unit.bonus;
            GameCanvas.coinsChanged = true;
        }
        if (GameCanvas.hero.stats[3] <= 0) {
            GameCanvas.hero.stats[3] = 2;
        }
        this.enterState(3);
        final long now;
        // lastEventTime only moves forward when at least 1000 has passed since it was last set.
        if ((now = GameCanvas.currentTime()) - GameCanvas.lastEventTime >= 1000L) {
            GameCanvas.lastEventTime = now;
        }
        return true;
    }
    
    /**
     * Adds 5 energy and 5 to the hero's stats[10], then flags the coin display for refresh.
     */
    private void addCoins() {
        this.addEnergy(5);
        final Unit hero = GameCanvas.hero;
        hero.stats[10] += 5;
        GameCanvas.coinsChanged = true;
    }

	/*******************************************************************************
	 * spawnBonus()
	 * Rolls the bonus count and spawns a bonus unit in the middle of this
	 * unit's bounds.
	 * 		rollCount : number of rolls
	 *******************************************************************************/
	private void spawnBonus(int rollCount)							
	{
		int i;
		Unit drop;

		// The first call records the animation. Later calls while the scorecard is up only count
		// repeats, which updateBonusMessage turns into message 23.
		if( ! bonusMsgPending )
		{
			bonusMsgPending	= true;
			bonusMsgAnim	= this.animator.getAnimation();
		}
		else
			++ bonusMsgRepeats;

		// Type 70 skips the total and always yields exactly one bonus. Other types roll rollCount
		// times at 70% each, so rollCount of 0 or less yields none.
		if( type != 70 ) ++ GameCanvas.bonusTotal ;
		if( type == 70 )
			bonus = 1;
		else
		{
			bonus = 0;
			
			for( i = 0; i < rollCount; ++ i )
				if( GameEngine.randomRange(0, 100) < 70 )
					++ bonus;
		}
		if( animator.getAnimation() != 9 && GameCanvas.gameMode != 2 )
			drop = spawnPooled(32, posX, posY, 0, 0, GameCanvas.spriteSets[28]);
		else
			drop = spawnPooled(32, posX, posY, 10, 0, GameCanvas.spriteSets[28]);
		// True exactly when type is 70.
		goldDrop = ( ! (type != 70) ) ;

		drop.stats[0]	= 125;
		drop.stats[1] = 0x00012c00;
		drop.stats[2] = 100;
		drop.stats[3]	= GameEngine.randomRange(-10, 10);
		drop.stats[4]	= GameEngine.randomRange(-10, 10);
		
		/***************************************************************************
		 * Position set in the middle of this unit's bounds
		 ***************************************************************************/
		drop.posX = this.bounds[0] + this.bounds[2] >> 1;
		// Here too + binds tighter than >>, so both lines take the midpoint (bounds 40 and 100
		// give 70), not bounds[0] plus half of bounds[2].
		drop.posY = this.bounds[1] + this.bounds[3] >> 1;		
		drop.addFlags(2);
		applyBonus();
		
	}
	
	/**
	 * Runs each frame. The timer grows only while the scorecard is visible and fires once it
	 * passes 200.
	 */
	public static void updateBonusMessage()
	{	
		// Advance the scorecard timer
		if( bonusMsgPending ) 
			{ bonusMsgTimer += GameEngine.frameDelta; }
		
		// Scorecard shown long enough: show the matching message and reset
		if(  bonusMsgTimer > 200 )
		{
			// Repeats take priority over the recorded animation. Other animations show no message
			// but still reset the state.
			if( bonusMsgRepeats >= 1 )
				GameCanvas.showMessage(23);
			else if( bonusMsgAnim == 9 )
				GameCanvas.showMessage(22);
			else if( bonusMsgAnim == 8 )
				GameCanvas.showMessage(21);
						
			bonusMsgTimer = 0;
			bonusMsgPending = false;
			bonusMsgRepeats = 0;
			bonusMsgAnim = 0;
		}
	}
	
	/**
	 * Per-frame step called first in the event-0 handler of type 45 (advance(9)), type 63
	 * (advance(22)) and the -3 marker (advance(2)), each with its own constant. No caller reads a
	 * result or relies on a change made here; movement itself happens in move() before event 0,
	 * and the frame counters are advanced by handleEvent. So the step changes nothing.
	 */
	private void advance(int step)
	{
	}
	
	private boolean updateFlyer(int action, int arg)			
	{	
		int targetX, targetY, dx, dy, mSpeed;
		int[] rect;
		Unit hero;
		
		hero = GameCanvas.hero;
		
		switch( action )
		{
			case -1:
			case 4:				
				if( this.attrs[8] == 6 && action != -1 )
				{
					// lastBoostTime and shots are static, so every unit shares one boost clock and
					// one shot count.
					lastBoostTime = GameCanvas.currentTime();
					shots ++;
					playAnim(2);
					addFlags(32768);
					enterState(3);
					posX = GameCanvas.viewBounds[0] + 5;
					break;
				}
				
				// Without pattern 6, action 4 only resets the unit when arg is 32; action -1
				// always resets it.
				if( action != -1 && (action != 4 || arg != 32) )
					break;
					
				enterState(0);
				addFlags(32768);
				setMaxHp(this.attrs[6]);
				break;

			/**************************************************************************
			 * 0			: per-frame update and collision with the player
			 **************************************************************************/
				
			case 0:	
				
				advance(9);		
				
				if( hero.actionState == 38 )
				{
					rect = hero.placeBounds(clipBox, 0);
					if( rectsOverlap(rect, bounds) )
					{
						spawnEffect();
						clearMotion();
						despawn();
						shots = 0;	
						break;
					}	
				}
				
				else if( hero.actionState == 24 && rectsOverlap(this.bounds, hero.bounds) )
				{								
					spawnEffect();
					clearMotion();
					despawn();
					break;
				}
				
				if( ! hero.isCommandState() && enemiesActive )
				{
					switch(actionState)
					{
						case 0:			
							if( this.animator.getAnimation() == 4 )
							{
								// While animation 4 plays, contact hurts only on frames whose tag
								// is above zero.
								if( this.animator.sprite.partCount( this.animator.sprite.getFrameId( this.animator.getAnimation(), this.animator.getFrameIndex() ) ) > 0
										&& rectsOverlap(this.placeBounds(clipBox, 0), hero.bounds) )
								{
									hero.handleMessage(1003, 60, 0, 0, this);
									clearMotion();
									enterState(2);
								}
							}
							
							if( approxDistance(hero.posX - this.posX, hero.posY - this.posY) <= this.attrs[7] )
								enterState(1);
							
							break;	
							
						case 1:			
							
							if( rectsOverlap(this.bounds, hero.bounds) )
							{
								hero.handleMessage(1003, 60, 0, 0, this);
								clearMotion();
								enterState(2);
							}
							else
							{	
								switch( this.attrs[8] )
								{
									case 0:
									case 3:
									
										faceToward(hero);

										// 0x00000200 is 512 and 0xFFFFFE00 is -512 in two's
										// complement, the same steps written as decimals
										// elsewhere.
										if( this.posX < hero.bounds[0] )	mSpeed = 0x00000200;
										else if( this.posX > hero.bounds[2] )mSpeed = 0xFFFFFE00;
										else mSpeed = 0;
										velX = mSpeed;
										
										if( this.centerY() < hero.bounds[1] )	mSpeed = 512;
										else if( this.centerY() > hero.bounds[3] ) mSpeed= - 512;
										else mSpeed = 0;
										velY = mSpeed;
										
										// Pattern 3 adds a vertical push that decays by one per
										// frame toward zero. stats[1] of 15 adds 15 << 8 = 3840
										// this frame. It is seeded with 10 to 20 when the chase
										// starts.
										if( attrs[8] == 3 && stats[1] != 0 )
										{
											if( stats[1] > 0 )		
												stats[1] --;
											else if( stats[1] < 0 ) 
												stats[1] ++;
											setAccel(0, stats[1] << 8);
										}
										
										break;
									case 1:
										
										faceToward(hero);
										// Horizontal speed changes only once the unit is level
										// with the player; until then it keeps its last value.
										if( this.centerY() < hero.bounds[1] )	velY = 512;
										else if( this.centerY() > hero.bounds[3] ) velY = - 512;
										else
										{
											velY = 0;
											
											// Steer sideways only once level with the player
											if( posX < hero.bounds[0] )	mSpeed = 0x00000200;
											else if( posX > hero.bounds[2] )mSpeed = 0xFFFFFE00;
											else mSpeed = 0;
											velX = mSpeed;
										}
										
										break;
										
									case 2:
										// Below a stateTime of 1000 this pattern leaves the previous
										// velocities unchanged.
										if( this.stateTime >= 1000 )
										{
											faceToward(hero);
											
											if( this.posX < hero.bounds[0] )	velX = 512;
											else if( this.posX > hero.bounds[2] ) velX = -512;
											else velX = 0;
											
											if( this.centerY() < hero.bounds[1] )	velY = 512;
											else if( this.centerY() > hero.bounds[3] ) velY = -512;
											else velY = 0;
										}
										break;
										
									case 4:
										faceToward(hero);
										targetX	= hero.centerX();
										targetY	= hero.centerY();
										mSpeed 	= stats[2];
										if( mSpeed <= 0 )
											mSpeed = 1;
										
										// mSpeed is at least 1, so the division is safe. Integer
										// division truncates before the scale-up: |dx| 50 with
										// stats[2] 90 gives 12800/90 = 142, then 142*1024 >> 8 =
										// 568.
										dx = (GameEngine.absValue(posX - targetX) << 8) / mSpeed * 1024 >> 8;
										dy = (GameEngine.absValue(posY - targetY) << 8) / mSpeed * 1024 >> 8;
										
										// Move across the line to the target so the unit circles it
										if( posY <= targetY )	velX = dy;
										else					velX = -dy;
										if( posX <= targetX )	velY = -dx;
										else					velY = dx;
										
										// Too far away: head straight for the target
										if( approxDistance(hero.centerX() - this.posX, hero.centerY() - this.posY) > stats[2] )
										{
											if( this.posX < hero.centerX() )					velX =  512;
											else if( this.posX > hero.centerX() )				velX = -512;
											else								velX = 0;
											if( this.centerY() < hero.centerY() )		velY =  512;
											else if( this.centerY() > hero.centerY() )	velY = -512;
											else								velY = 0;	
										}
										
										// Move along with the player
										velX = velX + hero.velX;
										velY  = velY + hero.velY;
																			
										// Divides before multiplying, so the time counts in whole
										// thousands: 2500 gives 90 - 2*5 = 80. From 18000 ms
										// it drops to 0 or below and the mSpeed read clamps the divisor
										// to 1. It is written after use, so it takes effect next
										// frame.
										stats[2] = 90 - stateTime / 1000 * 5;
										
										break;
										
									case 5:
										// waypointCoords holds x,y pairs. stats[3] is the even index
										// of the current waypoint; it starts at 0 and
										// steps by 2 within 30 of the target.
										targetX = ScreenLayout.waypointCoords[this.stats[3]] + GameCanvas.cameraX;
										targetY = ScreenLayout.waypointCoords[this.stats[3] + 1] + GameCanvas.cameraY;
										
										if( this.posX < targetX )	velX = 512;
										else if(this.posX > targetX )velX= -512;
										else velX = 0;
										
										if( this.centerY() < targetY ) velY = 512;
										else if( this.centerY() > targetY ) velY = -512;
										else velY = 0;
										
										if( approxDistance(targetX - this.posX, targetY - this.posY) <= 30 )
										{
											if( stats[3] >= ScreenLayout.waypointCoords.length )
											{
												if( this.posX < hero.bounds[0] )	mSpeed = 0x00000200;
												else if( this.posX > hero.bounds[2] )mSpeed = 0xFFFFFE00;
												else mSpeed = 0;
												velX = mSpeed;
												
												if( this.centerY() < hero.bounds[1] ) velY = 512;
												else if( this.centerY() > hero.bounds[3] ) velY = -512;
												else velY = 0;
											}
											else 			
												stats[3] += 2;
										}
										
										break;
										
									default:	
										break;
										
								}	
							
								// Flag 4 is set by a surviving hit. It quarters the
								// velocity for one frame. The shift rounds toward negative
								// infinity, so -512 becomes -128.
								if( this.hasFlag(4) )
								{
									velX >>= 2;
									velY  >>= 2;
									clearFlags(4);
								}

							}
							break;
							
						case 4:
							
							// Inside 500 currentTime units of a boost, the unit holds at the left
							// view edge. After that, each remaining shot restarts it at the edge
							// and is used up.
							if( GameCanvas.currentTime() - lastBoostTime < 500 )
							{
								playAnim(3);
								this.posX = GameCanvas.viewBounds[0] + 10;
							}
							else
							{
								if( shots > 0 )
								{
									playAnim(2);
									this.posX = GameCanvas.viewBounds[0] + 5;
									shots --;
								}
								
								this.velX = 5 * 1024;
									
								rect = hero.placeBounds(clipBox, 0);
								if( rectsOverlap(this.bounds, rect) && hero.actionState != 38 )
								{
									hero.handleMessage(1003, 900, 0, 0, this);
									clearMotion();
									enterState(2);
								}
								
								// The unit leaves once its right edge passes the right edge of the
								// view.
								if( this.bounds[2] > GameCanvas.viewBounds[2] )
									this.remove();
							}
							
							break;
							
						default:
							break;
					}
					
					break;
				}
				
				// Reached when the player is immune or collisions are off: the unit stops and
				// falls back to idle.
				clearMotion();
				enterState(0);
			break;
			
			/**************************************************************************
			 * 2			: action complete
			 **************************************************************************/
			
			case 2:										
				switch(actionState)
				{
					case 0:
						clearMotion();
						playAnim(0);
						break;
					case 1:
		 				faceToward(hero);
		 				
		 				if( this.attrs[8] == 3 )
		 					this.stats[1] = GameEngine.randomRange(10, 20);
		 				else if( this.attrs[8] == 4 ) 
		 					this.stats[2] = 90;
		 				else if( this.attrs[8] == 5 )
		 					this.stats[3] = 0;
						break;
					case 2:
						spawnEffect();
						despawn();
						break;
					case 3:
						enterState(4);
						break;
					case 4:
						playAnim(2);
						break;
					default:
						break;
				}
			break;
			
			case 1002:
			case 1005:													
			case 1017:
			case 1027:
				
				addHp(-messageArg1);	
				
				// At zero or below, state 2 is set and its completion explodes and
				// destroys the unit.
				if( getHp() <= 0 )
					enterState(2);
				else
				{
					// Only the first surviving hit moves an idle unit into the chase; other states
					// keep theirs.
					if( actionState == 0 )
						enterState(1);
					setGraceTicks(4);
					addFlags(4);
				}
				
				break;
				
			default:
				break;
		}
		
		return true;
	}
	
	private boolean updateBoss(int action)			
	{
		int shotY, shotX;
		int[] rect;
		Unit linked;
		
		switch(action)
		{
			case -2:
			case -1:
				addFlags(32768);
				setMaxHp(40000);
				enterModeState(65536, 0);	
				stats[0] = 0;
				dropToFloor();
				break;
				
			case 0:		
			{
				
				// Contact hurts the player only once stats[0] plus the state time reaches 3000.
				if( rectsOverlap(this.bounds, player.bounds) && this.stats[0] + this.stateTime >= 3000 )
					player.handleMessage(1003, 37, 0, 0, this);
				
				switch(this.mode)
				{
					case 65536:
						
						/******************************************************************************
						 * Widen the screen box around child 3
						 ******************************************************************************/
						if( this.children[3] != null && ! this.children[3].hasFlag(4096) && this.children[3].type == -2 && this.children[3].stats[4] == 4 )
						{
							// The box grows 80 toward the side child 3 moves to. The parity of
							// stats[2] picks the vertical side: even grows upward, odd downward.
							screenBoxC[0] = this.children[3].bounds[0] - (this.children[3].velX > 0 ? 0 : 80);
							screenBoxC[1] = this.children[3].bounds[1] - (((this.stats[2] & 1) != 0)?0:80);
							screenBoxC[2] = this.children[3].bounds[2] + (this.children[3].velX < 0 ? 0 : 80);
							screenBoxC[3] = this.children[3].bounds[3] + (((this.stats[2] & 1) == 0)?0:80);	
						}
						
						switch(actionState)
						{
							case 0:				
	
								this.faceToward(player);
	
								// Two finished volleys take priority over the time threshold.
								if( this.stats[2] >= 2 )				this.enterState(1);		
								else if( this.stats[0] + this.stateTime >= 3000 )	this.enterState(3);
								
								else if( approxDistance(this.centerX() - player.centerX(), this.centerY() - player.centerY()) < 120 && this.stats[1] < 1 )
								{
									// stats[1] lets this proximity branch fire once until it is
									// reset.
									this.stats[0] += this.stateTime; 
									this.enterState(1);
									this.stats[1] ++;
								}
								
							break;
							
							case 1:
	
								// Same as: stats[2] < 2, or stateTime >= 1000.
								if( this.stats[2] >= 2 && this.stateTime >= 1000 ||  this.stats[2] < 2 )	
									this.applyQueuedModeState();
								
							break;
								
							case 2:		
							
								this.applyQueuedModeState();				
							
							break;
							
							case 3:			
	
								if( this.animator.sprite.partCount( this.animator.sprite.getFrameId( this.animator.getAnimation(), this.animator.getFrameIndex() ) ) > 1 )
								{
									rect = this.placeBounds(clipBox, 1);
									shotX = (rect[0] + rect[2]) >> 1;
									shotY = (rect[1] + rect[3]) >> 1;
									
									this.children[3] = this.spawnShot(4, 256+1536, shotX, shotY, this.isMirrored() ? 0 : GameEngine.HALF_TURN);
								}
								
								this.applyQueuedModeState();	
								
							break;
							
							default:
							break;
								
						}
									
					break;
					
					case 131072:		
						
						switch(actionState)
						{
							case 0:				
								
								this.faceToward(player);
								if( this.prevState() != 2 ) 		this.enterState(1);
								else if( this.stateTime >= 1500 ) 				this.enterState(3);
								
								break;
							case 1: 		
								if( this.stats[2] >= 2 && this.stateTime >= 3000 )  this.applyQueuedModeState();
								else if( this.stats[2] < 2 && this.stateTime >= 1000 ) 			this.applyQueuedModeState();
								break;
								
							case 2: 		
								this.applyQueuedModeState(); 		
								break;
								
							case 3:									
								if( this.animator.isFinished() )
								{
									rect = this.placeBounds(clipBox, 1);
									shotX = (rect[0] + rect[2]) >> 1;
									shotY = (rect[1] + rect[3]) >> 1;
									
									int aimAngle = angleBetween(shotX, shotY, player.centerX(), player.centerY());
									this.spawnShot(4, 256 + 3584, shotX, shotY, aimAngle);
									rect = this.placeBounds(clipBox, 0);
									shotX = (rect[0] + rect[2]) >> 1;
									shotY = (rect[1] + rect[3]) >> 1;
									// Spread around the aim angle: when flipped, the shots go to
									// aim, aim - degToAngle(35) and aim - degToAngle(35) + degToAngle(80).
									// When not flipped, the signs mirror.
									aimAngle = aimAngle - (this.isMirrored() ? GameEngine.degToAngle(35) : -GameEngine.degToAngle(35));
									this.spawnShot(4, 256 + 3584, shotX, shotY, aimAngle);
									rect = this.placeBounds(clipBox, 2);
									shotX = (rect[0] + rect[2]) >> 1;
									shotY = (rect[1] + rect[3]) >> 1;
									this.spawnShot(4, 256 + 3584, shotX, shotY, aimAngle + (this.isMirrored() ? GameEngine.degToAngle(80) : -GameEngine.degToAngle(80)));
									
									// Counts volleys. At 2, the unit returns to mode 65536 (line
									// 734).
									this.stats[2] ++;
								}
								
								this.applyQueuedModeState();
								break;
								
							// Unknown states fall back to idle here, unlike mode 65536.
							default: this.enterState(0); 
						}
						
					break;
					
					default:
					break;
				}
				break;
			}
			
			case 1:		
			{
				switch(this.mode)
				{
					case 65536:

						switch(actionState)
						{
							case 1: 		
								this.stats[0] += this.stateTime; 
								break;
								
							case 2: 		
								this.stats[0] += this.stateTime; 
								break;
								
							case 3: 	
								this.stats[0] = 0; 
								break;
								
							default:
								break;
						}
							
					break;
					
					default:
					break;
				}
							
				break;
			}
			
			case 2:		
			{
				switch(this.mode)
				{
					case 65536: 	
	
						switch(actionState)
						{
							case 0:		
								
								this.playAnim(0);       				
								    
								break;
								
							case 1:	
									
								this.playAnimThen(3, 2);	
								
								break;
							case 2: 	
								
								// After two rounds, the counters reset and the unit switches to
								// mode 131072.
								if( this.stats[2] >= 2 )
								{
									this.stats[0] = 0;
									this.setPosY( this.posY - 80 );
									if( this.posX > player.posX )
									{
										this.setPosX( player.posX - 90 );
										// If the new x lands within 45 of the arena edge, the unit
										// is pushed a further 40 inward, to edge + 85.
										if( this.posX < GameCanvas.cameraZone.bounds[0] + 45 ) this.setPosX( GameCanvas.cameraZone.bounds[0] + 45 + 40 );
									}
									else
									{
										this.setPosX( player.posX + 90 );
										if( this.posX > GameCanvas.cameraZone.bounds[2] - 45 ) this.setPosX( GameCanvas.cameraZone.bounds[2] - 45 - 40 );
									}
									this.stats[1] = 0;
									this.stats[2] = 0;
									this.setAction(4, 131072, 0);	break;
								}
								
								if( this.posX > player.posX )
								{
									this.setPosX( player.posX - 90 );
									if( this.posX < GameCanvas.cameraZone.bounds[0] + 45 ) this.setPosX( GameCanvas.cameraZone.bounds[0] + 45 + 40 );
								}
								else
								{
									this.setPosX( player.posX + 90 );
									if( this.posX > GameCanvas.cameraZone.bounds[2] - 45 ) this.setPosX( GameCanvas.cameraZone.bounds[2] - 45 - 40 );
								}
								
								this.playAnimThen(4, 0); 		
															
								break;	
								
							case 3: 	
							
								// Alternates animations 1 and 2 by the parity of stats[2] before
								// it is incremented.
								this.playAnimThen(1 + (this.stats[2] & 1), 1);
								
								++ this.stats[2];
								this.stats[1] = 0;
								
								break;
								
							default:
								break;
						}
						
					break;
					
					case 131072:
	
						switch(actionState)
						{
							case 0:		
								
								this.playAnim(5);       					
								    
								break;
								
							case 1:		
									
								this.playAnimThen(3, 2);		
								
								break;
								
							case 2:	
								
								if( this.stats[2] >= 2 )
								{
									this.dropToFloor();
									setPosX( ( GameCanvas.cameraZone.bounds[0] + GameCanvas.cameraZone.bounds[2] ) >> 1 );
									this.setAction(4, 65536, 0);
									
									this.stats[2] = 0;
									// A positive attrs[7] names a unit id. Only a found unit of
									// type 2 is notified, and it is passed as its own sender.
									if( this.attrs[7] > 0 )
									{
										linked = findById(this.attrs[7]);
										if( linked != null && linked.type == 2 )
										{
											linked.handleMessage(1004, 0, 0, 0, linked);
										}
									}
									break;
								}
								
								if( this.posX > player.posX )
								{
									this.setPosX( player.posX - 90 );
									if( this.posX < GameCanvas.cameraZone.bounds[0] + 45 ) this.setPosX( GameCanvas.cameraZone.bounds[0] + 45 + 40 );
								}
								else
								{
									this.setPosX( player.posX + 90 );
									if( this.posX > GameCanvas.cameraZone.bounds[2] - 45 ) this.setPosX( GameCanvas.cameraZone.bounds[2] - 45 - 40 );
								}
								
								this.playAnimThen(4, 0); 		
															
								break;
								
							case 3: 	
								this.playAnimThen(6, 0); 
								break;
								
							default:
								break;
						}				
					break;
					
					default:
					break;
				}
			break;
			}
			
			case 6:
				if( this.animator.getAnimation() == 4 )
					enterState(4);
			break;
			
			case 1001:														
			case 1002:
				// Hits are ignored while the state-1 animation is still running.
				if( actionState == 1 && !this.animator.isFinished() )
					break;
					
				this.addHp(-messageArg1);	
				this.setGraceTicks(4);
				// Strictly below zero: unlike updateFlyer, a stat of exactly 0 survives here.
				if( this.getHp() < 0 )
				{
					spawnEffect();
					despawn();
				}
				break;
			
			case 8:	
			case 7:
				// 196608 is 3 << 16, next to the modes 65536 (1 << 16) and 131072 (2 << 16).
				if( this.mode == 196608 )
					return false;
				else
					if( actionState == 1 && this.animator.isFinished() )
						return false;
			break;
			
			default:
			break;
		}		
			
		return true;
	}

    private boolean updateFighter(int action) {
        switch (action) {
            case -2, -1, 4 -> {
                for (int index = 0; index < 10; index++) {
                    // Copies attrs[11..20] into stats[0..9], so attrs needs at least 21 entries
                    // and stats at least 10. stats[9] later bounds the frame count of state 8.
                    this.stats[index] = this.attrs[index + 11];
                }
                enterState(1);
                setMaxHp(this.attrs[10]);
                this.animator.setPalette(this.attrs[9]);
            }
            case 0 -> {
                advance(22);

                if (player.isMeleeAttacking() && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                    GameCanvas.playSound(15);
                    handleMessage(1002, 350, 0x0, 0, this);
                } else if (player.actionState == 38) {
                    if (rectsOverlap(player.placeBounds(clipBox, 0), this.bounds)) {
                        spawnEffect();
                        clearMotion();
                        enterState(3);
                        break;
                    }
                } else if (player.actionState == 24) {
                    if (rectsOverlap(this.bounds, player.bounds)) {
                        handleMessage(1002, 200, 0, 0, this);
                        break;
                    }
                } else if (player.actionState == 43) {
                    // In player state 43 the damage applies with no overlap test.
                    addHp(-messageArg1);
                    enterModeState(65536, 113);
                    clearMotion();
                    break;
                }

                // A locked player, phase 3, or enemiesActive off drops the unit back to idle every tick.
                if (!player.isCommandState() && phase != 3 && enemiesActive) {
                    if (this.actionState != 3 && this.actionState != 4 && this.actionState != 9) {
                        // Leaving the band of 10 vertically and 100 horizontally, or touching
                        // bodies, means chasing (state 2). An idle unit (state 1) stays idle until
                        // its own wake check.
                        if (Math.abs(player.centerY() - centerY()) > 10 || Math.abs(player.centerX() - centerX()) > 100 || rectsOverlap(this.bounds, player.bounds)) {
                            if (this.actionState != 1) {
                                enterState(2);
                            }
                        } else if (this.actionState != 6 && this.actionState != 8 && this.actionState != 7) {
                            enterState(6);
                        }
                    }

                    switch (this.actionState) {
                        case 6 ->
                            enterState(7);
                        case 8 -> {
                            // State 8 waits stats[9] frames before attacking again.
                            if (this.frameCount >= this.stats[9]) {
                                enterState(7);
                            }
                        }
                        case 7 -> {
                            clearMotion();
                            // A positive length for the current animation frame is what sends
                            // message 1003 to the player. A frame of length 0 ends the attack
                            // without it.
                            if (this.animator.sprite.partCount(this.animator.sprite.getFrameId(this.animator.getAnimation(), this.animator.getFrameIndex())) > 0) {
                                player.handleMessage(1003, 50, 0, 0, this);
                            }
                            applyQueuedModeState();
                        }
                        case 9 ->
                            applyQueuedModeState();
                        case 1 -> {
                            // Wakes only within screenWidth - 40 by the approximate distance, not
                            // an exact one.
                            if (approxDistance(player.centerX() - centerX(), player.centerY() - centerY()) <= screenWidth - 40) {
                                enterState(2);
                            }
                        }
                        case 2 -> {
                            faceToward(player);
                            // X uses a 40-wide dead zone and Y a 5-wide one, so small offsets stop
                            // the unit instead of making it jitter. Overlap inside the X dead zone
                            // uses the larger 2048.
                            if (centerX() + 40 < player.centerX()) {
                                this.velX = 1024;
                            } else if (centerX() - 40 > player.centerX()) {
                                this.velX = -1024;
                            } else if (rectsOverlap(this.bounds, player.bounds)) {
                                this.velX = 2048;
                            } else {
                                this.velX = 0;
                            }

                            if (centerY() < player.centerY() - 5) {
                                this.velY = 1024;
                            } else if (centerY() > player.centerY() + 5) {
                                this.velY = -1024;
                            } else {
                                this.velY = 0;
                            }
                        }
                    }
                } else {
                    clearMotion();
                    enterState(1);
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 2 -> {
                        playAnim(84);
                        faceToward(player);
                    }
                    case 3 -> {
                        despawn();
                        spawnEffect();
                    }
                    case 4 -> playAnimThen(86, 3);
                    case 6 -> {
                        if (!hasFlagExtra(2)) {
                            playAnim(84);
                        }
                    }
                    case 7 -> {
                        if (!hasFlagExtra(2)) {
                            faceToward(player);
                            int moveArg = 5;
                            // Below the roll threshold moveArg stays 5 and skips aimAnimFor.
                            // Otherwise 29, or 174 under flag 4, is only the base handed to it.
                            if (GameEngine.randomRange(0, 10) > 3) {
                                moveArg = 29;
                                if (hasFlagExtra(4)) {
                                    moveArg = 174;
                                }
                                moveArg = aimAnimFor(player.centerX() - centerX(), player.centerY() - centerY(), moveArg, randomOffset);
                            }
                            playAnimThen(moveArg, 8);
                            GameCanvas.playSound(11);
                        }
                    }
                    case 8 -> {
                        if (!hasFlagExtra(2)) {
                            if (isCommandState()) {
                                enterState(1);
                            } else {
                                playAnim(84);
                            }
                        }
                    }
                    case 1 -> playAnim(157);
                    case 9 -> playAnimThen(87, 106);
                }
            }
            case 1002, 1005 -> {
                addHp(-messageArg1);
                // Reaching zero or below leads to state 3. Otherwise state 9 and the grace ticks reset to
                // 0.
                if (getHp() <= 0) {
                    enterState(3);
                } else {
                    enterState(9);
                    setGraceTicks(0);
                }
            }
            case 1017 -> {
                addHp(-messageArg1);
                enterModeState(65536, 113);
            }
        }
        return true;
    }

    private boolean updatePickup(int action) {
        switch (action) {
            case 0 -> {
                // Everything here is in units shifted left by 8. For a player 50 tall: 50 << 8 =
                // 12800, minus 10240 gives a vertical offset of 2560 subtracted from the Y gap.
                // The trigger radius 40 << 8 is 10240.
                int yOffset = ((player.bounds[3] - player.bounds[1]) << 8) - 2560 * 4;
                int dist = approxDistance(player.fixedX - this.fixedX, player.fixedY - this.fixedY - yOffset);
                if (player != null && dist <= 40 << 8) {
                    spawnBonus(1);
                    despawn();
                }
            }
        }
        return true;
    }

    private boolean updateChest(int action) {
        switch (action) {
            case -2, -1 -> {
                setMaxHp(500);
                enterState(0);
                // The same choice sets the path branch and later scales the reward, so it must not
                // change between setup and payout.
                this.choice = GameEngine.randomRange(0, 3);
                getSprite().setPalette(this.choice);
            }
            case 0 -> {
                switch (this.actionState) {
                    case 0 -> {
                        if (player.isMeleeAttacking() && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                            handleMessage(1002, 350, 0, 0, this);
                        } else if (player.actionState == 24) {
                            if (rectsOverlap(this.bounds, player.bounds)) {
                                enterState(2);
                            }
                        } else if (player.actionState == 38 && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                            enterState(2);
                        }
                    }
                    case 1 -> applyQueuedModeState();
                    case 2 -> applyQueuedModeState();
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 1 -> {
                        // After this, resultCode is only ever 2 or -1.
                        if ((GameCanvas.resultCode = getSprite().getPalette()) != 2) {
                            GameCanvas.resultCode = -1;
                        }
                        playAnimThen(1, 0);
                        GameCanvas.playSound(15);
                    }
                    case 2 -> {
                        GameCanvas.playSound(15);
                        if ((GameCanvas.resultCode = getSprite().getPalette()) == 2) {
                            addEnergy(25);
                        } else {
                            // The reward grows with the branch picked at setup. For example,
                            // choice 2 adds (2 + 1) * 5 = 15 to stats[10].
                            GameCanvas.focusUnit.stats[10] += (this.choice + 1) * 5;
                        }
                        spawnBonus(15);
                        GameCanvas.resultReady = true;
                        playAnimThen(2, 3);
                    }
                    case 3 -> playAnim(3);
                    case 0 -> playAnim(0);
                }
            }
            case 1002 -> {
                addHp(-messageArg1);
                if (getHp() <= 0) {
                    enterState(2);
                } else {
                    enterState(1);
                }
            }
        }
        return true;
    }

    private boolean updateGroundBoss(int action, int arg) {
        int anim;
        int[] rect;
        Unit focus = GameCanvas.focusUnit;
        switch (action) {
            case -2, -1, 4 -> {
                if (this.attrs[6] != 1) {
                    getSprite().setPalette(0);
                    this.animator.setPalette(1);
                }

                // && binds tighter than ||, so arg == 32 only matters for action 4. Actions -1 and
                // -2 always snap to the lane and reset state.
                if (action == -1 || action == -2 || action == 4 && arg == 32) {
                    dropToFloor();
                    enterState(1);
                    addFlags(32768);
                    setMaxHp(this.attrs[10]);
                }
                // stats[0] starts at -1 and is the counter behind every "% 3" test below. Java's
                // remainder keeps the sign of the dividend, so -1 % 3 is -1 and not 0. The first
                // state-3 check therefore fails until the counter reaches a multiple of 3.
                this.stats[0] = -1;
            }
            case 0 -> {
                if (rectsOverlap(this.bounds, focus.placeBounds(clipBox, 0))) {
                    handleMessage(1002, 350, 0x0, 0, this);
                } else {
                    adjustPosition(true);
                    int roll = findDistanceBand(cachedSlots);
                    // A vertical gap of 120 or more overrides the tile lookup with -1. In
                    // chooseNextAction that sends the unit back to state 106.
                    if (GameEngine.absValue(focus.posY - this.posY) >= 120) {
                        roll = -1;
                    }

                    int countdown = this.getGraceTicks();
                    // The countdown value before decrementing picks the frame, so it alternates.
                    // setGraceTicks(4) on a hit gives frames 0, 1, 0, 1 over four ticks, then frame 0
                    // stays.
                    if (this.canAct() && countdown > 0) {
                        this.setGraceTicks(countdown - 1);
                        if (countdown % 2 == 1) {
                            this.animator.setPalette(1);
                        } else {
                            this.animator.setPalette(0);
                        }
                    } else {
                        this.animator.setPalette(0);
                    }

                    switch (this.mode) {
                        case 0 -> {
                            switch (this.actionState) {
                                case 1 -> {
                                    if (isOnScreen()) {
                                        enterModeState(65536, 106);
                                    }
                                }
                            }
                        }
                        case 65536 -> {
                            switch (this.actionState) {
                                case 2 -> {
                                    if (this.isOutsideBounds()) {
                                        clampPosition();
                                        enterState(106);
                                    } else if (distanceToActor(focus) > 150) {
                                        playAnim(11);
                                        this.velX = this.posX < focus.posX ? 768 : -768;
                                    } else if (distanceToActor(focus) < 100) {
                                        playAnim(1);
                                        this.velX = this.posX < focus.posX ? 768 : -768;
                                    } else if (this.stateTime >= this.attrs[9]) {
                                        enterState(109);
                                    }
                                }
                                case 105 -> {
                                    if (this.animator.sprite.partCount(this.animator.sprite.getFrameId(this.animator.getAnimation(), this.animator.getFrameIndex())) > 0
                                            && (rect = placeBounds(clipBox, 0))[0] != rect[2] && rectsOverlap(rect, focus.bounds) && cooldown <= 0) {
                                        // Focus in mode 65536, state 6, is never hit by this
                                        // attack.
                                        if (focus.mode != 65536 || focus.actionState != 6) {
                                            // The X push of ±768 points away from this unit's side
                                            // of the focus, with -3584 on Y.
                                            focus.handleMessage(1036, 150, this.centerX() > focus.centerX() ? -768 : 768, -3584, this);
                                        }
                                    }
                                    applyQueuedModeState();
                                }
                                case 106 -> {
                                    faceToward(focus);
                                    if (this.animator.getAnimation() == 7) {
                                        applyQueuedModeState();
                                    } else {
                                        switch (this.attrs[6]) {
                                            case 1 -> {
                                                if (this.stateTime >= this.attrs[9]) {
                                                    // This reads the same as the attrs[6] == 0 branch:
                                                    // roll 3 always goes to chooseNextAction. Otherwise
                                                    // every third count enters state 3.
                                                    if (roll != 3 && this.stats[0] % 3 == 0) {
                                                        enterState(3);
                                                    } else {
                                                        chooseNextAction(roll);
                                                    }
                                                }
                                            }
                                            case 0 -> {
                                                if (this.stateTime >= this.attrs[9]) {
                                                    if (roll == 3) {
                                                        chooseNextAction(roll);
                                                    } else if (this.stats[0]
                                                            % 3 == 0) {
                                                        enterState(3);
                                                    } else {
                                                        chooseNextAction(roll);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                case 3, 114 -> applyQueuedModeState();
                                case 111 -> enterState(106);
                                case 109 -> {
                                    if ((anim = this.animator.getAnimation()) == 10 || anim == 4 || anim == 3 || anim == 9) {
                                        // State 109 is capped at 1700 ticks, after which the unit
                                        // returns to 106 whatever the frame.
                                        if (this.stateTime >= 1700) {
                                            playAnimThen(6, 106);
                                            clearMotion();
                                        } else if ((rect = placeBounds(clipBox, 0))[0] != rect[2] && rectsOverlap(rect, focus.bounds) && cooldown <= 0) {
                                            if (focus.mode != 65536 || focus.actionState != 6) {
                                                focus.handleMessage(1036, 150, 0, 0, this);
                                            }
                                        }
                                        if (downPressed) {
                                            focus.setVelocity(4608, 0);
                                        }
                                    } else {
                                        applyQueuedModeState();
                                    }
                                }
                            }
                        }
                    }

                    // When the current tile is neither 20 nor 23, step toward an adjacent one that is
                    int tileX = this.posX / GameCanvas.TILE;
                    // Tiles are 20 wide. The row tested is the one just below the bottom edge:
                    // bounds[3] = 95 gives (95 + 20) / 20 = 5, while the edge itself lies in row
                    // 4.
                    int tileY = (this.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE;
                    int tile;
                    if ((tile = GameCanvas.tileAt(tileX, tileY)) != 20 && tile != 23) {
                        clearAccelXAndVelX();
                        if (GameCanvas.tileAt(this.posX / GameCanvas.TILE + 1, (this.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE) == 20 || GameCanvas.tileAt(this.posX / GameCanvas.TILE + 1, (this.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE) == 23) {
                            setPosX(this.posX + 10);
                        } else if (GameCanvas.tileAt(this.posX / GameCanvas.TILE - 1, (this.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE) == 20 || GameCanvas.tileAt(this.posX / GameCanvas.TILE - 1, (this.bounds[3] + GameCanvas.TILE) / GameCanvas.TILE) == 23) {
                            setPosX(this.posX - 10);
                        }
                    }
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 2 -> playAnim(0);
                    case 3 -> {
                        clearMotion();
                        faceToward(focus);
                        playAnimThen(2, 106);
                    }
                    case 106 -> {
                        // Any bit set in the upper 16 bits of prevModeState counts here. Only then does
                        // the counter advance.
                        if ((this.prevModeState & 0xFFFF0000) != 0) {
                            this.stats[0]++;
                            playAnim(0);
                            clearMotion();
                        } else {
                            setAction(7, 65536, 106);
                        }
                    }
                    case 105 -> {
                        clearMotion();
                        if (this.stats[0] % 3 == 0) {
                            playAnimThen(9, 106);
                        } else {
                            playAnimThen(10, 106);
                        }
                        // Decrements after the parity test, so the 9/10 choice uses the value
                        // before this tick's change.
                        this.stats[0]--;
                    }
                    case 109 -> {
                        switch (this.attrs[6]) {
                            case 1 -> {
                                faceToward(focus);
                                // Integer division: attrs[10] = 90 gives a threshold of 30. Above
                                // it, and unless the counter is at 2 mod 3, the unit retreats to
                                // move 9.
                                if (this.getHp() > this.attrs[10] / 3 && this.stats[0] % 3 != 2) {
                                    playAnimThen(9, 106);
                                    this.velX = this.posX < focus.posX ? 768 : -768;
                                } else if (this.animator.getAnimation() != 10 && this.animator.getAnimation() != 3) {
                                    if (this.animator.getAnimation() == 2) {
                                        int pick;
                                        if ((pick = GameEngine.randomRange(0, 100)) < 30) {
                                            playAnim(3);
                                        } else if (pick < 60) {
                                            playAnim(4);
                                        } else {
                                            playAnim(10);
                                        }
                                        this.velX = this.posX < focus.posX ? 512 : -512;
                                    } else {
                                        playAnimThen(2, 109);
                                        this.velX = this.posX < focus.posX ? 768 : -768;
                                    }
                                } else {
                                    playAnimThen(6, 106);
                                    // The slot index comes from childSlot. The children array
                                    // itself must be non-null even when the slot is empty.
                                    int slot = childSlot(this.type, 6);
                                    if (this.children[slot] != null) {
                                        this.children[slot].despawn();
                                    }
                                    clearMotion();
                                }
                            }
                            case 0 -> {
                                faceToward(focus);
                                // Same retreat rule as the attrs[6] == 1 branch, but here only
                                // animation state 10 releases the child.
                                if (this.getHp() > this.attrs[10] / 3 && this.stats[0] % 3 != 2) {
                                    playAnimThen(9, 106);
                                    this.velX = this.posX < focus.posX ? 768 : -768;
                                } else if (this.animator.getAnimation() == 10) {
                                    playAnimThen(6, 106);
                                    int slot = childSlot(this.type, 6);
                                    if (this.children[slot] != null) {
                                        this.children[slot].despawn();
                                    }
                                    clearMotion();
                                } else if (this.animator.getAnimation() == 11) {
                                    playAnim(10);
                                    this.velX = this.posX < focus.posX ? 512 : -512;
                                } else {
                                    playAnimThen(11, 109);
                                    this.velX = this.posX < focus.posX ? 768 : -768;
                                }
                            }
                        }
                    }
                    case 115 -> despawn();
                    case 114 -> {
                        playAnimThen(12, 115);
                        clearMotion();
                    }
                }
            }
            case 7, 8 -> {
                // Only when every one of the first three children is absent or carries flag 4096
                // does visibility decide. Any live child makes this return false. children must
                // have at least three slots.
                if (this.children[0] == null || this.children[0].hasFlag(4096)) {
                    if (this.children[1] == null || this.children[1].hasFlag(4096)) {
                        if (this.children[2] == null || this.children[2].hasFlag(4096)) {
                            return rectInView(this.bounds);
                        }
                    }
                }
                return false;
            }
            case 1001, 1002, 1005 -> {
                // This path always takes 50, unlike the other handlers, which subtract
                // messageArg1.
                addHp(-50);
                if (getHp() <= 0) {
                    enterState(114);
                } else {
                    // In mode 0 a surviving hit wakes the unit into mode 65536, state 106. The
                    // flash countdown restarts at 4 either way.
                    if (this.mode == 0) {
                        enterModeState(65536, 106);
                    }
                    setGraceTicks(4);
                }
            }
            case 1027 -> {
                // This only ever lowers the stat: to half of attrs[10] if at or above half,
                // otherwise to a third if at or above a third. With attrs[10] = 90: 70 becomes 45,
                // 40 becomes 30, and 20 is left unchanged.
                if (getHp() >= this.attrs[10] >> 1) {
                    setHp(this.attrs[10] >> 1);
                } else if (getHp() >= this.attrs[10] / 3) {
                    setHp(this.attrs[10] / 3);
                }
                setGraceTicks(4);
            }
        }
        return true;
    }

    private void chooseNextAction(int option) {
        faceToward(GameCanvas.focusUnit);
        switch (option) {
            case 1 -> {
                enterState(109);
                // Options other than 1, -1 and 3 only turn toward the focus and keep the current
                // state.
                return;
            }
            case -1 -> {
                enterState(106);
                return;
            }
            case 3 -> {
                enterState(105);
                return;
            }
        }
    }

    private boolean processIdle(int action) {
        switch (action) {
            case 0 -> {
                switch (this.actionState) {
                    case 2 -> {
                        keepAlive();
                        // State 2 ends only when stateTime passes 2000. Action 2 does not
                        // advance it.
                        if (this.stateTime > 2000) {
                            enterState(3);
                        }
                    }
                    case 5 -> despawn();
                    // States without their own case finish the phase every tick.
                    default -> {
                        keepAlive();
                        applyQueuedModeState();
                    }
                }
            }
            // Chains states 0→1→2 and 3→4→5. State 5 is then handled each tick through
            // despawn.
            case 2 -> {
                switch (this.actionState) {
                    case 0 -> enterState(1);
                    case 1 -> enterState(2);
                    case 3 -> enterState(4);
                    case 4 -> enterState(5);
                }
            }
        }
        return true;
    }
}
