final class Unit implements Actor, ScreenLayout, Drawable {
    private static boolean initialized = false;
    private static int nextId = 0;
    static Unit[] consumeFlags = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;
    private static int[] viewRect = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static Unit[] activeList = new Unit[25];
    public static boolean autoFire = true;
    static int[] bucketSizes = new int[25];
    static Unit[] allUnits = new Unit[100];
    private static Unit cachedTarget;
    private static boolean paused = false;
    private static int code7 = 7;
    private static int code13 = 13;
    private static int code15 = 15;
    private static int code9 = 9;
    private static int code1 = 1;
    private static int code2 = 2;
    private static int code6 = 6;
    private static boolean frozen;
    private static boolean gridVisible;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean armed;
    private static boolean dialogOpen;
    private static boolean canMove;
    private static boolean bankOpen;
    private static boolean blocked;
    private static boolean canBuild;
    private static boolean frozen2;
    private static boolean alerted;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean adjustEnergy;
    private static boolean aimUp;
    private static boolean canRetreat;
    private static boolean altFired;
    private static boolean fired;
    private static boolean flagF;
    private static boolean attacking;
    private static boolean decrementCounter;
    private int anchorX;
    private int anchorY;
    private int velocityX;
    private int velocityY;
    private static int pendingCode = -1;
    int sentinel = -86065491;
    Unit linkedSprite;
    Unit owner;
    private Unit leader;
    private Unit prevInDraw;
    int type;
    int actionLimit;
    int posX;
    int posY;
    int timer;
    int animFrame;
    int dy;
    int velX;
    int velY;
    // Position in fixed point with 8 fractional bits.
    private int centerX2;
    /**
     * This uses the same fixed point as centerX2.
     */
    private int centerY2;
    int flags;
    int flagsExtra;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    private int flags2;
    public int frameCount;
    public int drawOrder;
    Animator animator;
    private static int spawnCount = 0;
    private static int tickCounter = 0;
    static Unit[][] byLayer = new Unit[16][];
    private static int[] scratchA = new int[4];
    private static int[] pathBuffer2 = new int[150];
    private static int[] collisionGrid = null;
    private static byte[] bitmapData;
    private static byte[] spriteData;
    private static int[] clipBox = new int[4];
    private static int[] hitRect = new int[4];
    private static int[] screenBoxC = new int[4];
    private static int lastRow;
    private static int lastCol;
    private static int lastAhead;
    private static int lastBehind;
    private static int tileLeft;
    private static int tileRight;
    private static boolean sceneLoaded;
    static boolean cheat = false;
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
    private static int volumeLevel = 256;
    private static int maxTransfer = 10;
    private static int shootDelay = 30;
    private static boolean overlayOpen = false;
    private static Animator cameraView = null;
    private static int savedX = 0;
    private static int savedY = 0;
    private static int holdThreshold = 1500;
    private static int scrollSpeed = 768;
    private static int lastInput;
    private static boolean fastForward = false;
    private static int stuckTicks = 0;
    private static int optionFlags = 0;
    private static int optionMask = 0;
    private static int idleTicks = 0;
    private static int idleLimit = 8000;
    private static int pendingAnim = -1;
    private static int threat = 0;
    private static int cooldownTicks = 0;
    private int hitCount = 0;
    public static boolean aiEnabled = true;
    private static boolean soundEnabled = true;
    private static Unit firstEntry = null;
    private static Unit currentTarget = null;
    private static Unit fallbackTarget = null;
    private static Unit[] candidates = new Unit[15];
    private static int angle = 0;
    private static int currentAngle = 0;
    private static int lastInput2 = -1;
    private static int airborneTicks = -1;
    private static int lastAnim = -1;
    private static int attackDuration = 1000;
    private static Unit lastActor = null;
    private static int attackRange;
    private static int offsetX;
    private static int offsetY;
    public static byte[] pixels = new byte[64];
    public static boolean pendingRedraw = false;
    public static boolean enabled = false;
    private static int animTimer = 0;
    private static int cooldownLeft = 3000;
    private static boolean autoAim = true;
    private static int randomOffset = GameEngine.randomInt(15);
    private static int[] frameOffsets = {3, 0, 30, 2, 30, 65, 1, 65, 170, 0, 80, 170};
    private static boolean shotFlag;
    /**
     * This is 1.8 times baseSize in integer math, so a baseSize of 10 gives 18.
     */
    private static int cooldownLimit = ScreenLayout.baseSize * 18 / 10;
    private static int[] cooldownTable = {ScreenLayout.baseSize * 18 / 10, ScreenLayout.baseSize * 18 / 10, ScreenLayout.baseSize};
    private boolean pendingFlag = false;
    public static int frameCounter = 0;
    private static int accum = 0;
    private static int fireCountdown = 0;
    private static int angle2;
    private static int bonus;
    private static boolean goldDrop;
    private static int phaseTimer;
    private static boolean phaseStarted;
    private static int hitCount2;
    private static int lastEvent;
    private static long lastTime;
    private static int shots;
    private int choice = 0;
    private static int[] cachedSlots;

    static {
        int[] pattern = {3, 0, 0, 1, 0, 80};
        int[] offsets = {0, 0, 150};
        int[] sequence = {1, 0, 0, 5, 4, 0, 110, 33, 0, 112, 24, 0, 114, 25, 0};
        angle2 = GameEngine.randomInt(45);
        bonus = 0;
        goldDrop = false;
        phaseTimer = 0;
        phaseStarted = false;
        hitCount2 = 0;
        lastEvent = 0;
        lastTime = 0L;
        shots = 0;
        cachedSlots = new int[]{3, 0, 30, 1, 0, 176};
    }

    static void updateSprites() {
        // After requestReset, one frame clears all input state instead of reading it.
        if (paused) {
            paused = false;
            resetFlags2();
        } else {
            code7 = 7;
            code13 = 13;
            code15 = 15;
            code9 = 9;
            code1 = 1;
            code2 = 2;
            frozen = GameEngine.isHeld(code1) || GameEngine.isPressed(8);
            gridVisible = GameEngine.isHeld(code2) || GameEngine.isPressed(14);
            leftPressed = GameEngine.isHeld(code1) || GameEngine.isReleased(8);
            rightPressed = GameEngine.isHeld(code2) || GameEngine.isReleased(14);
            canMove = GameEngine.isReleased(code6);
            bankOpen = GameEngine.isPressed(code6);
            frozen2 = GameEngine.isPressed(code7);
            alerted = GameEngine.isPressed(code9);
            aimLeft = GameEngine.isReleased(code7)
                    || GameEngine.isReleased(3) && GameEngine.isReleased(1);
            aimRight = GameEngine.isReleased(code9)
                    || GameEngine.isReleased(4) && GameEngine.isReleased(1);
            armed = GameEngine.isHeld(3) || GameEngine.isReleased(10);
            dialogOpen = GameEngine.isHeld(4) || GameEngine.isReleased(12);
            blocked = GameEngine.isHeld(3) || GameEngine.isPressed(10);
            canBuild = GameEngine.isHeld(4) || GameEngine.isPressed(12);
            fired = GameEngine.isHeld(5) || GameEngine.isHeld(11);
            flagF = GameEngine.isPressed(5) || GameEngine.isPressed(11);
            attacking = GameEngine.isReleased(5) || GameEngine.isReleased(11);
            adjustEnergy = GameEngine.isReleased(code13)
                    || GameEngine.isReleased(3) && GameEngine.isReleased(2);
            aimUp = GameEngine.isReleased(code15)
                    || GameEngine.isReleased(4) && GameEngine.isReleased(2);
            canRetreat = GameEngine.isPressed(code13);
            altFired = GameEngine.isPressed(code15);
            decrementCounter = GameEngine.isReleased(16) || GameEngine.isPressed(16);
        }
        int count = 0;
        // allUnits ends at its first null. Types 0, 500 and 501, and type 3 with attrs[10] 41 or
        // 42, stay active even off screen. activeList has 25 slots including the terminator, so at
        // most 24 units may qualify.
        for (int j = 0; j < allUnits.length && allUnits[j] != null; j++) {
            Unit f = allUnits[j];
            if (f.isOnScreen() || f.type == 0 || f.type == 501 || f.type == 500
                    || f.type == 3 && (f.attrs[10] == 41 || f.attrs[10] == 42)) {
                activeList[count++] = f;
            }
            if (autoFire) {
                if (!f.canBeTargeted()) {
                    if (f.type != 12) {
                        continue;
                    }
                    if (f.animator.getState() != 7) {
                        continue;
                    }
                }
                if (!f.hasFlag(32) && !f.hasFlag(4096) && !GameCanvas.isInputLocked()
                        && (frameCounter == 0 || frameCounter == f.actionLimit)) {
                    int fcx = f.centerX();
                    int fcy = f.centerY();
                    int pcx = player.centerX();
                    int pcy = player.centerY();
                    if (!f.isOnScreen()) {
                        int[] vr = hitRect;
                        vr[0] = GameCanvas.viewX;
                        vr[1] = GameCanvas.viewY;
                        vr[2] = GameCanvas.viewX + ScreenLayout.screenWidth;
                        vr[3] = GameCanvas.viewY + ScreenLayout.screenHeight;
                        int[] cb = clipBox;
                        cb[0] = fcx;
                        cb[1] = fcy;
                        cb[2] = pcx;
                        cb[3] = pcy;
                        // The line from the unit to the player crosses one of the screen edges.
                        boolean isct = GameEngine.linesIntersect(cb[0], cb[1],
                                cb[2], cb[3], vr[0], vr[1], vr[0], vr[3]) == 1;
                        boolean vct = false;
                        if (isct) {
                            vct = true;
                        } else {
                            boolean isct2 = GameEngine.linesIntersect(cb[0],
                                    cb[1], cb[2], cb[3], vr[2], vr[1],
                                    vr[2], vr[3]) == 1;
                            if (isct2) {
                                vct = true;
                            } else {
                                boolean isct3 = GameEngine.linesIntersect(cb[0],
                                        cb[1], cb[2], cb[3], vr[0], vr[1],
                                        vr[2], vr[1]) == 1;
                                if (isct3) {
                                    vct = true;
                                } else {
                                    boolean isct4 = GameEngine.linesIntersect(cb[0],
                                            cb[1], cb[2], cb[3], vr[0], vr[3],
                                            vr[2], vr[3]) == 1;
                                    if (isct4) {
                                        vct = true;
                                    }
                                }
                            }
                        }
                        if (vct) {
                            // The spawn point is 30 pixels from the camera origin on each axis.
                            // The sign depends on which side of the player the unit lies.
                            int fx = GameEngine.cameraX
                                    + (fcx < pcx ? 30 : -30);
                            int fy = GameEngine.cameraY
                                    + (fcy < pcy ? 30 : -30);
                            Unit pf = spawnSprite(-5, fx, fy, 0, 0,
                                    GameCanvas.frames[8]);
                            f.addChild(0, pf);
                            pf.timer = 400;
                            frameCounter = f.actionLimit;
                            int deltaX = fcx - pcx;
                            int deltaY = fcy - pcy;
                            int heading;
                            // The move state uses the angle before it is brought into the
                            // non-negative range. Only the flag test below uses the wrapped value.
                            pf.setMoveState(wrapOffset(heading = computeAngle(deltaX, deltaY), 15,
                                    GameEngine.randomInt(45)));
                            if (heading < 0) {
                                heading += GameEngine.angleWrap;
                            }
                            if (heading > GameEngine.rangeMin && heading < GameEngine.rangeMax) {
                                pf.addFlag(1);
                            }
                            pf.clearHiddenIfVisible();
                        }
                    } else {
                        // On screen, child slot 0 is cleared and the firing lock is released.
                        f.addChild(0, (Unit) null);
                        frameCounter = 0;
                    }
                }
            }
        }
        activeList[count] = null;
        int k = 0;
        // activeSprites keeps units without flags 32, 4096 and 8192, whose type is below 201 and
        // not 8.
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit f = activeList[i];
            if (!f.hasFlag(32) && !f.hasFlag(4096) && !f.hasFlag(8192)
                    && (f.type < 201 && f.type != 8)) {
                activeSprites[k++] = f;
            }
        }
        activeSprites[k] = null;
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit f = activeList[i];
            if (f.hasFlag(4096)) {
                f.addFlag(1024);
                if (f.hasFlag(2097152)) {
                    continue;
                }
            } else {
                // idle is true only for types 500 and 501 that have neither flag 256 nor flag
                // 32768.
                boolean idle = !f.hasFlag(256)
                        && !f.hasFlag(32768)
                        && !f.hasFlag(32768)
                        && (f.hasFlag(32768) && GameCanvas.selectedSprite != null
                                || f.type == 501
                                || f.type == 500);
                if (!idle) {
                    if (!f.hasFlag(32)) {
                        // Flag 2048 deactivates the unit and sends event 11 in place of the normal
                        // step.
                        if (f.hasFlag(2048)) {
                            f.setActive(false);
                            f.handleEvent(11, -1, -1);
                        } else {
                            f.refresh();
                        }
                    }
                } else if (!f.hasFlag(512)) {
                    f.addFlag(1024);
                }
            }
            // Flag 16384 is a one-frame keep-alive. A unit with flag 8192 must have it set again
            // every frame or it is removed from list 1. Type -7 is exempt.
            if (f.hasFlag(8192) && f.type != -7) {
                if (f.hasFlag(16384)) {
                    f.clearFlag(16384);
                } else {
                    f.addFlag(4096);
                    f.unlink(1);
                }
            }
        }
        // resetSelection reads selectedSprite, so it must run before the field is cleared.
        if (GameCanvas.selectedSprite != null
                && !pointInRect(GameCanvas.playerSprite.posX,
                        GameCanvas.playerSprite.posY,
                        GameCanvas.selectedSprite.bounds)) {
            resetSelection();
            GameCanvas.selectedSprite = null;
        }
        overlayOpen = false;
        GameCanvas.statusPanel.clearState(16);
        Unit i = consumeFlags[3];
        while (i != null) {
            // The next link is read first because unlink clears it.
            Unit nx = i.linkedSprite;
            if (i.isOnScreen()) {
                i.refresh();
            }
            // Types -13 and -7 stay in list 3 until flagged 4096. All other types follow the same
            // one-frame keep-alive.
            if (i.type != -13 && i.type != -7) {
                if (i.hasFlag(16384)) {
                    i.clearFlag(16384);
                } else {
                    i.addFlag(4096);
                    i.unlink(3);
                }
            } else if (i.hasFlag(4096)) {
                i.unlink(3);
            }
            i = nx;
        }
    }

    private void clearHiddenIfVisible() {
        if (hasFlag(1024) && isOnScreen()) {
            clearFlag(1024);
        }
    }

    private static void resetSelection() {
        if (GameCanvas.selectedSprite.hasAttribute(4)) {
            Unit marker;
            (marker = createSprite(-6, 0, 0)).mode = 0;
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
            Unit f = activeList[i];
            if (f.hasFlag(4096)) {
                f.addFlag(1024);
            } else if (!f.hasFlag(512) && !f.isOnScreen()) {
                f.addFlag(1024);
            }
        }
    }

    /** Reports whether this unit's bounds overlap the visible screen area. */
    private boolean isOnScreen() {
        // viewRect is shared scratch that is rewritten on each call. A unit with null bounds
        // counts as off screen.
        int[] vr = viewRect;
        vr[0] = GameCanvas.viewX;
        vr[1] = GameCanvas.viewY;
        vr[2] = GameCanvas.viewX + ScreenLayout.screenWidth;
        vr[3] = GameCanvas.viewY + ScreenLayout.screenHeight;
        int[] box;
        if ((box = this.bounds) == null) {
            return false;
        }
        return rectsOverlap(vr, box);
    }

    static void updateAll() {
        // The draw list is rebuilt from scratch every frame.
        freeList[1] = null;
        for (int i = 0; i < activeList.length && activeList[i] != null; i++) {
            Unit f = activeList[i];
            // Flag 1024 skips drawing for exactly one frame and is consumed here. Flag 128 keeps a
            // unit out of the draw list entirely.
            if (f.hasFlag(1024)) {
                f.clearFlag(1024);
            } else if (!f.hasFlag(128)) {
                f.prevInDraw = null;
                f.leader = null;
                // Insert into the draw list ordered by sort key.
                Unit nx = null;
                Unit nd;
                // The scan stops at the first node whose key is not smaller. A unit is therefore
                // placed before equal keys, and among equal keys the one later in activeList draws
                // first.
                for (nd = freeList[1]; nd != null && f.sortKey() > nd.sortKey(); nd = nd.leader) {
                    nx = nd;
                }
                f.prevInDraw = nx;
                f.leader = nd;
                if (nx == null) {
                    freeList[1] = f;
                } else {
                    nx.leader = f;
                }
                if (nd != null) {
                    nd.prevInDraw = f;
                }
            }
        }
        // Keys ascend, so units with higher keys are drawn later, on top.
        for (Unit i = freeList[1]; i != null; i = i.leader) {
            i.drawSelf();
        }
        if (GameCanvas.debugVisible) {
            Unit pl = player;
            GameEngine.graphics.setColor(-16777216);
            GameEngine.graphics.fillRect(0, 0, 80, 40);
            GameEngine.graphics.setColor(-65536);
            GameEngine.graphics.drawString(new StringBuffer().append(pl.posX).append(",")
                    .append(pl.posY).toString(), 0, 0, 0);
        }
        // List 3 is drawn after the sorted list, in its own order, so it lies above every sorted
        // unit.
        Unit q = consumeFlags[3];
        while (q != null) {
            if (q.hasFlag(1024)) {
                q.clearFlag(1024);
            } else {
                q.drawSelf();
            }
            q = q.linkedSprite;
        }
    }

    /**
     * The player takes the pending volumeLevel once, after which it returns to 256.
     */
    static void resetVolume(Unit f) {
        if (f == player) {
            setVolume(f, volumeLevel);
            volumeLevel = 256;
            return;
        }
        setVolume(f, 256);
    }

    /**
     * t is a speed factor in 256ths. 256 keeps tickDelay exact, and 128 halves it, so a tickDelay
     * of 40 gives 20. Fast-forward forces 128, and a unit without an animator is left alone.
     */
    private static void setVolume(Unit f, int t) {
        if (fastForward) {
            t = 128;
        }
        if (f.animator != null) {
            int speed = t == 256 ? ScreenLayout.tickDelay : ScreenLayout.tickDelay * t >> 8;
            f.animator.setSpeed(speed);
        }
    }

    static void clearLists() {
        for (int l = 0; l < 4; l++) {
            int k = l;
            // Each unlink moves the head forward, so these loops end when the list is empty. Every
            // unit still receives event 9.
            while (consumeFlags[k] != null) {
                consumeFlags[k].unlink(k);
            }
            while (freeList[k] != null) {
                freeList[k].unlink(k);
            }
        }
    }

    /**
     * Searches list 1 by actionLimit. Negative ids always return null.
     */
    public static Unit findById(int id) {
        if (id >= 0) {
            for (Unit f = consumeFlags[1]; f != null; f = f.linkedSprite) {
                if (f.actionLimit == id) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the list sorted by approxDistance, smallest first, with owner linking back and
     * linkedSprite forward. A new unit goes before others at the same distance.
     */
    private static void insertIntoList(Unit f, int listId) {
        Unit nx = null;
        Unit p;
        for (p = consumeFlags[listId]; p != null && f.approxDistance() > p.approxDistance(); p = p.linkedSprite) {
            nx = p;
        }
        f.owner = nx;
        f.linkedSprite = p;
        if (nx == null) {
            consumeFlags[listId] = f;
        } else {
            nx.linkedSprite = f;
        }
        if (p != null) {
            p.owner = f;
        }
    }

    final void remove() {
        unlink(1);
    }

    /**
     * Removes the unit from both consumeFlags[p] and the draw list freeList[p]. A unit with no
     * owner is taken to be the head of list p, so p must be the list the unit is in.
     */
    private void unlink(int p) {
        // Event 9 is sent while the links are still intact.
        handleEvent(9, 0, 0);
        if (hasFlag(8192) && actionLimit < -1000) {
            spawnCount--;
        }
        // 0x1000 is flag 4096, which the update, draw and tick loops treat as removed.
        flags |= 0x1000;
        if (owner != null) {
            owner.linkedSprite = linkedSprite;
        } else {
            consumeFlags[p] = linkedSprite;
        }
        if (linkedSprite != null) {
            linkedSprite.owner = owner;
        }
        linkedSprite = null;
        owner = null;
        if (prevInDraw != null) {
            prevInDraw.leader = leader;
        } else {
            freeList[p] = leader;
        }
        if (leader != null) {
            leader.prevInDraw = prevInDraw;
        }
        leader = null;
        prevInDraw = null;
    }

    static void findTarget() {
        // bucketSizes holds ids ended by -1. The first unit whose bounds contain the player
        // position wins. cachedTarget is left unchanged when none does.
        for (int key = 0; key < bucketSizes.length && bucketSizes[key] != -1; key++) {
            Unit t;
            if ((t = findById(bucketSizes[key])) != null
                    && pointInRect(GameCanvas.playerSprite.posX, GameCanvas.playerSprite.posY, t.bounds)) {
                cachedTarget = t;
                return;
            }
        }
    }

    /**
     * This is the same search for an arbitrary point. A match also becomes the selected sprite.
     */
    static void findTargetAt(int x, int y) {
        for (int key = 0; key < bucketSizes.length && bucketSizes[key] != -1; key++) {
            Unit t;
            if ((t = findById(bucketSizes[key])) != null && pointInRect(x, y, t.bounds)) {
                cachedTarget = t;
                GameCanvas.selectedSprite = t;
                return;
            }
        }
    }

    /**
     * Requires cachedTarget to be set and to have bounds. It refreshes the bounds of every unit in
     * list 1. Types 0, 500 and 501 are always collected. allUnits holds 100 entries including the
     * null terminator.
     */
    static void collectVisible() {
        int key = 0;
        for (Unit f = consumeFlags[1]; f != null; f = f.linkedSprite) {
            if (rectsOverlap(cachedTarget.bounds, f.updateBounds()) || f.type == 501
                    || f.type == 500
                    || f.type == 0) {
                allUnits[key] = f;
                key++;
            }
        }
        allUnits[key] = null;
    }

    private void initSprite(int type, int[] attrs, Animation frames) {
        initSpriteFull(type, attrs, frames, true);
    }

    /**
     * attrs layout as read here: [0] is the id kept in actionLimit, [1] and [2] the position, [3]
     * the initial move state, [4] flags and [5] flagsExtra. attrs is kept by reference. With
     * createAnimator false the existing animator is reused, so one must already exist.
     */
    private void initSpriteFull(int type, int[] attrs, Animation frames,
            boolean createAnimator) {
        this.type = type;
        actionLimit = attrs[0];
        anchorX = posX = attrs[1];
        anchorY = posY = attrs[2];
        // The position becomes fixed point with 8 fractional bits, so 120 becomes 30720.
        centerX2 = posX << 8;
        centerY2 = posY << 8;
        resetAi();
        flags = attrs[4];
        flagsExtra = attrs[5];
        timer = 200;
        this.attrs = attrs;
        if (createAnimator) {
            // The sizes of children and stats depend on the type. A size of 0 leaves the array
            // null.
            int mc = getReachHigh(this.type, 16);
            int md = getReachLow(this.type, 16);
            if (mc > 0) {
                children = new Unit[mc];
            }
            if (md > 0) {
                stats = new int[md];
            }
        }
        Animation anim = frames;
        short fi;
        // Types 0 to 499 fall back to the shared frame table through spriteIds when no animation
        // is given. -1 there means none.
        if (frames == null && this.type > -1 && this.type < 500
                && (fi = Drawable.spriteIds[this.type]) != -1) {
            anim = GameCanvas.frames[fi];
        }
        if (anim != null) {
            if (createAnimator) {
                animator = new Animator(anim, posX, posY);
            } else {
                animator.setAnimation(anim);
            }
            if (animator != null) {
                setMoveState(attrs[3]);
            }
        }
        updateBounds();
        if (this.type > -1 && this.type < 500) {
            placeAt(0, 0);
        }
        switch (this.type) {
            case -11, -8, -2 -> {
                addFlag(32768);
                timer = 202;
            }
            case -6 -> {
                addFlag(768);
                timer = 1000;
            }
            // This type requires an animator, so it needs an animation.
            case -4 -> {
                addFlag(512);
                setAnimState(animator.getState(), -1);
            }
            // Type 0 becomes the player. Its stats must hold at least 45 entries.
            case 0 -> {
                GameCanvas.playerSprite = this;
                player = this;
                stats[43] = 100;
                stats[44] = 100;
                timer = 201;
                flags |= 0x100;
                cameraView = new Animator(anim, posX, posY);
                if (GameCanvas.modes[GameCanvas.modeIndex] == 2) {
                    placeAt(524288, 0);
                } else {
                    placeAt(65536, 0);
                    if (GameCanvas.skipIntro && GameCanvas.modeIndex == 0) {
                        posX = 120;
                        posY = 245;
                    }
                    snapToLane();
                }
            }
            case 1 -> {
                timer = 30;
            }
            case 12 -> {
                animator.setAnimation(GameCanvas.frames[8]);
                setMoveState(attrs[3]);
                timer = this.attrs[12];
            }
            case 44 -> {
                timer = 1000;
            }
            case 48 -> {
                timer = 50;
            }
            case 60 -> {
                timer = 11;
            }
            case 76 -> {
                timer = 31;
                addFlag(32768);
            }
            case 500 -> {
                timer = 0;
            }
            case 501 -> {
                timer = 20;
                Animator.startEffect(0, posX, posY);
            }
            case 503 -> {
                timer = 31;
                Animator.startEffect(1, posX, posY);
            }
            default -> {
            }
        }
    }

    /**
     * The clearing is deferred to the next updateSprites call.
     */
    public static void requestReset() {
        paused = true;
    }

    /**
     * This also resets the engine's input state.
     */
    private static void resetFlags2() {
        frozen = false;
        gridVisible = false;
        leftPressed = false;
        rightPressed = false;
        canMove = false;
        bankOpen = false;
        frozen2 = false;
        alerted = false;
        aimLeft = false;
        aimRight = false;
        armed = false;
        dialogOpen = false;
        blocked = false;
        canBuild = false;
        flagF = false;
        fired = false;
        attacking = false;
        adjustEnergy = false;
        aimUp = false;
        canRetreat = false;
        altFired = false;
        decrementCounter = false;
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
        // step, and keeps the 8 fractional bits. Example: centerX2 0x1280 (18.5) with posX set to
        // 20 becomes 0x1480 (20.5).
        centerX2 += posX - (centerX2 >> 8) << 8;
        centerY2 += posY - (centerY2 >> 8) << 8;
        // The offset counts toward velocity for this one step and is taken back out below. The
        // flag is then cleared, so it applies once.
        if (hasFlag(1048576)) {
            int[] pa = getPixelPos();
            velX += pa[0];
            velY += pa[1];
        }
        if (velX == 0 && velY == 0 && animFrame == 0 && dy == 0) {
            velocityY = 0;
            velocityX = 0;
            return;
        }
        // Slope following applies only while moving horizontally, and only to the player in mode
        // 65536 and to types 11 and 59.
        boolean r = velX != 0 && (type == 0 && mode == 65536 || type == 11 || type == 59);
        // This is the average of the speed before and after adding animFrame, which acts as
        // acceleration and is added at the end of the step. Example: velX 256 with animFrame 64
        // moves 288, about 1.125 pixels. The right shift rounds toward negative infinity.
        velocityX = (velX << 1) + animFrame >> 1;
        velocityY = (velY << 1) + dy >> 1;
        // Fast-forward halves only this step's displacement. velX and velY still accumulate at the
        // full rate.
        if (fastForward) {
            velocityX >>= 1;
            velocityY >>= 1;
        }
        if (r) {
            // Follow the slope of the ground tile below the unit.
            int t;
            // Probes one pixel below the bottom edge. When that tile is 0 it probes 20 pixels
            // lower, so a unit just above a slope still follows it.
            if ((t = tileAt(posX, bounds[3] + 1)) == 0) {
                t = tileAt(posX, bounds[3] + 20 + 1);
            }
            switch (t) {
                case 12 -> {
                    // Tiles 12 and 13 give a one-to-one rise, with opposite signs.
                    velocityY = velocityX;
                }
                case 13 -> {
                    velocityY = -velocityX;
                }
                case 14, 15 -> {
                    // 128 + 16 + 4 is 148, so this is velocityX * 148 / 256, about 0.58 of the
                    // horizontal speed. A speed of 256 gives 148.
                    velocityY = (velocityX << 7) + (velocityX << 4) + (velocityX << 2) >> 8;
                }
                case 16, 17 -> {
                    velocityY = -((velocityX << 7) + (velocityX << 4) + (velocityX << 2) >> 8);
                }
                default -> {
                }
            }
        }
        centerX2 += velocityX;
        centerY2 += velocityY;
        velX += animFrame;
        velY += dy;
        posX = centerX2 >> 8;
        posY = centerY2 >> 8;
        if (hasFlag(1048576)) {
            int[] pb = getPixelPos();
            velX -= pb[0];
            velY -= pb[1];
            clearFlag(1048576);
        }
    }

    public static boolean tickAll(int value) {
        Unit f = consumeFlags[1];
        while (f != null) {
            Unit child = f;
            // The next link is taken before handleEvent, which may unlink the unit.
            f = f.linkedSprite;
            if (!child.hasFlag(4096)) {
                child.handleEvent(-1, 0, 0);
            }
        }
        return true;
    }
}
