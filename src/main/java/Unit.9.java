final class Unit implements Actor, ScreenLayout, Drawable {
    private static boolean initialized = false;
    static Unit[] listHeads = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;
    private static int[] slotCounts = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static Unit[] activeList = new Unit[25];
    static int[] bucketSizes = new int[25];
    static Unit[] allUnits = new Unit[100];
    private static boolean paused = false;
    private static boolean stageFlag;
    private static boolean sceneFlag;
    private static boolean inputFlag;
    private static boolean soundFlag;
    private static boolean triggerFlag;
    private static boolean lockFlag;
    private static boolean hintFlag;
    private static boolean bonusFlag;
    private static boolean menuFlag;
    Unit linkedSprite;
    private Unit parentLink;
    int type;
    int actionLimit;
    int posX;
    int posY;
    int timer;
    int speed;
    int velY;
    int flags;
    int flagsExtra;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int subState;
    int actionState;
    public int elapsed;
    Animator animator;
    static Unit[][] byLayer = new Unit[16][];
    private static byte[] spriteData;
    static boolean cheat = false;
    public static int gameState = 0;
    public static boolean autoScroll = true;
    public static boolean debugEnabled = false;
    public static boolean allowDrop = false;
    public static int clickMode = -86065491;
    public static long seed = -86065491L;
    public static boolean altDebugEnabled = false;
    public static int scale = 1024;
    private static int[] tierValues = {100, 150, 200};
    private static Animator sharedAnimator = null;
    private static int optionFlags = 0;
    private static int optionMask = 0;
    public static boolean aiEnabled = true;
    private static Unit firstEntry = null;
    private static Unit lastActor = null;
    private static int attackRange;
    private static int offsetX;
    private static int offsetY;
    public static byte[] pixels = new byte[64];
    public static boolean pendingRedraw = false;
    public static boolean enabled = false;
    private boolean pendingFlag = false;
    public static int frameCounter = 0;
    private static int[] scratchValues;

    private boolean runAiState(int event) {
        if (event != -1 && event != -2) {
            if (event == 2) {
                return true;
            }
            if (event != 0) {
                return true;
            }
            Unit ld1 = GameCanvas.hero;
            // case 0 reads children[0] without a null check, so it relies on the -1/-2 setup
            // above.
            Unit ld = children[0];
            Unit ld2 = children[1];
            switch (actionState) {
                case 0:
                    if (rectsOverlap(GameCanvas.hero.bounds, bounds)) {
                        if (GameEngine.isKeyPressed(6)) {
                            pendingFlag = false;
                            frameCounter = 0;
                            boolean bl;
                            int xOffset;
                            if (bl = ld.isReady()) {
                                // Snaps to the 20-unit grid: facing one way takes the next cell
                                // past the right edge (105 gives 120), otherwise the cell at the
                                // left edge (105 gives 100).
                                xOffset = (ld.bounds[2] / 20 + 1) * 20;
                            } else {
                                xOffset = ld.bounds[0] / 20 * 20;
                            }
                            // Bottom edge snapped down to the grid, less one: 245 gives 239.
                            int yOffset = ld.bounds[3] / 20 * 20 - 1;
                            // With flag 64 the hero is placed directly; otherwise it walks in with
                            // camera pan and sound.
                            if (hasFlag(64)) {
                                ld1.setPosition(xOffset, yOffset);
                                updateCamera(ld1, 0);
                            } else {
                                ld1.applyAction(524288, 0);
                                ld1.resetTarget();
                                if (bl) {
                                    ld1.clearFlag(1);
                                } else {
                                    ld1.setFlag(1);
                                }
                                ld1.setPosition(xOffset, yOffset);
                                // The sign follows the facing chosen just above: flag 1 cleared
                                // pairs with +2048.
                                int moveSpeed = bl ? 2048 : -2048;
                                ld1.speed = moveSpeed;
                                // Target point placed half a screen from the left and one and a
                                // half half-heights from the top; with halfHeight 160 the camera y
                                // is yOffset - 240.
                                GameCanvas.moveCamera(xOffset - ScreenLayout.halfWidth, yOffset - ScreenLayout.halfHeight - (ScreenLayout.halfHeight >> 1), -1, 3, 2);
                                GameCanvas.playSound(28);
                            }
                            ld.changeAction(1);
                            if (ld2 != null) {
                                ld2.changeAction(5);
                            }
                            if (ld.children[1] != null) {
                                ld.children[1].changeAction(4);
                            }
                            findTarget();
                            collectVisible();
                        } else {
                            pendingFlag = true;
                        }
                    } else {
                        pendingFlag = false;
                    }
                    break;
                case 1:
                    // Waits until the hero leaves action 7, then re-arms and moves the partner to
                    // 5 unless it is already in 6.
                    if (ld1.actionState != 7) {
                        changeAction(0);
                        if (children[1] != null && children[1].actionState != 6) {
                            children[1].changeAction(5);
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

    private boolean onCommand(int arg) {
        Unit ld;
        switch (arg) {
            default: {
                break;
            }
            case 1004: {
                if (attrs[9] > 0) {
                    if ((ld = findActive(attrs[9])) != null) {
                        ld.deliverMessage(this);
                    } else {
                        boolean e1 = hasFlag(2);
                        if (hasFlag(1)) {
                            GameCanvas.clearText();
                        }
                        boolean e3 = hasFlag(4);
                        boolean e4 = hasFlag(8);
                        GameCanvas.showText(GameCanvas.getText(attrs[9]), e1, e3, e4);
                    }
                }
                // Flag 16 sends the unit to state 2 instead of running processAction.
                boolean bl = hasFlag(16);
                if (bl) {
                    changeAction(2);
                } else {
                    processAction();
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
                        if (!hasFlag(64) && !hasFlag(128) || !hasFlag(64)) break;
                        resetFlags();
                        break;
                    }
                }
                break;
            }
            case 0: {
                ld = children[0];
                switch (actionState) {
                    case 0: {
                        boolean bl = false;
                        if (rectsOverlap(ld.bounds, bounds)) {
                            bl = true;
                        }
                        if (!bl) break;
                        changeAction(1);
                        break;
                    }
                    case 1: {
                        // Both conditions are always evaluated before being combined
                        int bl = 1 & (hasFlag(32) && !ld.isTriggered() ? 0 : 1);
                        // Goes on to message 1004 only when flag 32 is clear or the target is
                        // triggered, and when attrs[10] is 0 or isNearby(attrs[10]) holds.
                        if ((bl & (attrs[10] != 0 && !isNearby(attrs[10], false) ? 0 : 1)) != 0) {
                            handleMessage(1004, 0, 0, 0, this);
                            break;
                        }
                        if (!hasFlag(64) && !hasFlag(128)) break;
                        if (hasFlag(64)) {
                            resetFlags();
                        }
                        int index = 0 + getReachHigh(this.type, 6);
                        Unit ld3 = this.children[index];
                        if (ld3 == null) break;
                        // Places the linked unit 30 units above the top edge of children[0].
                        ld3.setPosition(children[0].posX, children[0].bounds[1] - 30);
                        ld3.updateFlag();
                        break;
                    }
                    case 2: {
                        // This reduces to hasFlag(256) || no overlap: with flag 256 set, the
                        // trigger re-arms on the next tick even while the target still overlaps.
                        if (!hasFlag(256) && !rectsOverlap(ld.bounds, bounds) || hasFlag(256)) {
                            changeAction(0);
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
        attackRange = arg1;
        offsetX = arg2;
        offsetY = arg3;
        lastActor = sender;
        switch (event) {
            case 1: {
                activate();
                return;
            }
            case 2: {
                clearFlag(32);
                return;
            }
            case 3: {
                setFlag(32);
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
                Unit ld = listHeads[1];
                // The next link is read before the call, so the walk follows the list as it was
                // before each handler ran.
                while (ld != null) {
                    Unit ld2 = ld.linkedSprite;
                    if (ld.checkFlag(32) || ld.checkFlag(4096) || ld.type != 1 || ld.actionState != 6) {
                        ld = ld2;
                        continue;
                    }
                    ld.handleMessage(4, arg1, arg2, arg3, sender);
                    ld = ld2;
                }
                break;
            }
            case 8: {
                // arg2 clears the text first; bits 0 and 1 of arg3 become the two display options.
                boolean bl = arg2 != 0;
                boolean bl2 = (arg3 & 1) != 0;
                if (bl) {
                    GameCanvas.clearText();
                }
                boolean bl3 = (arg3 & 2) != 0;
                GameCanvas.showText(GameCanvas.getText(attrs[9]), bl2, bl3, true);
                GameCanvas.showText(GameCanvas.getText(arg1), bl2, bl3, true);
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
                    GameCanvas.focusUnit.applyMode(flagsExtra);
                    resetTarget();
                    applyMode(flagsExtra);
                    if (this.type == 74) {
                        changeAction(2);
                        return;
                    }
                    break;
                }
                if (arg1 == 0) {
                    GameCanvas.scrollStep = -3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = -arg2;
                    }
                    setFacing(4);
                } else if (arg1 == 3) {
                    GameCanvas.scrollStep = 3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = arg2;
                    }
                    setFacing(2);
                } else if (arg1 == 6) {
                    GameCanvas.scrollStep = 3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = arg2;
                    }
                    setFacing(4);
                } else if (arg1 == 9) {
                    GameCanvas.scrollStep = -3;
                    if (arg2 != 0) {
                        GameCanvas.scrollStep = -arg2;
                    }
                    setFacing(2);
                }
                // arg3 of 1 sets facing 8 and skips mode 8.
                if (arg3 == 1) {
                    setFacing(8);
                    return;
                }
                applyMode(8);
                return;
            }
            case 15: {
                player.handleEvent(1012, 0, 0);
                return;
            }
            case 20: {
                player.setFacing(32);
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
                    Unit ld = activeSprites[i];
                    if (ld == null) break;
                    if (ld.type != 11 && ld.type != 37 && ld.type != 36 && ld.type != 77) continue;
                    ld.timer = 100;
                    ld.applyAction(65536, 114);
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
                    scale = GameEngine.abs(scale);
                }
                if (arg2 == 0) {
                    scale = -GameEngine.abs(scale);
                    return;
                }
                break;
            }
            case 52: {
                altDebugEnabled = !altDebugEnabled;
                return;
            }
            case 58: {
                Unit ld = spawnProjectile(-13, 0, 0, 0, 0, GameCanvas.templates[8]);
                ld.stats[0] = arg1;
                ld.stats[1] = 0;
                GameCanvas.templates[75].load(GameCanvas.resourceName(1 + GameCanvas.currentLevel, arg1));
                ld.stats[2] = Animation.currentTime() + 10;
                ld.stats[3] = arg2;
                // 768 is flags 256 and 512 together.
                ld.setFlag(768);
                ld.changeAction(1);
                ld.timer = 1001;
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
                applyAction(65536, 114);
                return;
            }
            case 69: {
                if (arg1 == 1) {
                    player.applyAction(65536, 0);
                    return;
                }
                if (arg1 == 0) {
                    player.applyAction(524288, 0);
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
                    changeAction(arg1);
                    return;
                }
                applyAction(arg1 << 16, arg2);
                if (arg1 == 8 && arg2 == 26 && GameCanvas.hero.isFlipped()) {
                    GameCanvas.hero.clearFlag(1);
                    return;
                }
                break;
            }
            case 101: {
                // Stores whether arg1 is 1; turning it off also puts the player into action 65536.
                if (!(aiEnabled = arg1 == 1)) {
                    player.applyAction(65536, 0);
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

    /**
     * Target is the unit with id attrs[2], or the sender when that is -1 or not found. Bit 0 of
     * attrs[1] makes it one-shot through flag 4096, but the chained attrs[7] event is dispatched
     * on every call.
     */
    private void deliverMessage(Unit sender) {
        if (!checkFlag(4096)) {
            int n = this.attrs[2];
            Unit ld = n == -1 ? null : findById(n);
            ld = ld == null ? sender : ld;
            ld.handleMessage(this.attrs[3], this.attrs[4], this.attrs[5], this.attrs[6], sender);
            if ((this.attrs[1] & 1) != 0) {
                setFlag(4096);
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
            setFlag(32768);
        } else if (event == 4 && (arg & 0x20) != 0 && attrs[10] != 0) {
            changeAction(1);
        }
        if (event == 0) {
            switch (actionState) {
                case 1: {
                    if (elapsed < attrs[10]) break;
                    changeAction(0);
                    break;
                }
                case 4: {
                    changeAction(0);
                    break;
                }
                case 2: {
                    if (elapsed < attrs[7]) break;
                    changeAction(4);
                    break;
                }
            }
        }
        return true;
    }

    private boolean onTick(int event, int arg) {
        // Read before the switch; states 1 and 3 read it again after setStatB.
        int n = animator.getFrame();
        switch (event) {
            case -1: {
                if (children[0] == null) {
                    children[0] = findById(attrs[6]);
                }
                setFlag(32768);
                break;
            }
            case 2: {
                switch (actionState) {
                    case 2: {
                        setMoveState(n - 1);
                        break;
                    }
                    case 1:
                    case 3: {
                        setStatB(ScreenLayout.frameRate);
                        int n2 = animator.getFrame();
                        if (actionState == 1) {
                            if (n2 == attrs[3]) {
                                dispatchEvent(this, attrs[8]);
                            } else {
                                dispatchEvent(this, attrs[9]);
                            }
                        }
                        // Frames come in groups of four; step back one frame within the group
                        setMoveTarget((n2 / 4 << 2) + (n2 % 4 + 3) % 4, n2 == attrs[3] ? 2 : 0);
                        break;
                    }
                    case 0: {
                        setMoveState(n - 1);
                    }
                }
                break;
            }
            case 1: {
                // While statB is above zero, events 1 and 3 report false.
                if (arg != 1 && arg != 3) break;
                if (getStatB() > 0) {
                    return false;
                }
                break;
            }
            case 1002: {
                changeAction(1);
                break;
            }
            case 0: {
                // Counts statB down by one per tick and stops at zero.
                if (getStatB() > 0) {
                    setStatB(getStatB() - 1);
                }
                switch (actionState) {
                    case 1:
                    case 3: {
                        prepareAttack();
                        break;
                    }
                    case 2: {
                        // Leaves state 2 after attrs[7] * 1000 elapsed, but never while the frame
                        // equals attrs[3] and never when attrs[7] is negative.
                        if (n == attrs[3] || attrs[7] < 0 || this.elapsed < attrs[7] * 1000) break;
                        changeAction(1);
                    }
                }
            }
        }
        return true;
    }

    private Unit spawnUnit(int kind, int magnitude, int x, int y, int angle) {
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
        Unit ld = spawnProjectile(-2, posX, posY, 0, 0, GameCanvas.templates[spriteIndex]);
        ld.speed = xVel;
        ld.velY = yVel;
        ld.stats[4] = kind;
        ld.stats[5] = 50;
        ld.stats[0] = -3;
        ld.stats[1] = -3;
        ld.stats[2] = 3;
        ld.stats[3] = 3;
        switch (kind) {
            default: {
                break;
            }
            case 11: {
                ld.moveTowards(6, angle, GameEngine.randomInt(15));
                break;
            }
            case 0: {
                ld.animator.setAnimation(1);
                ld.moveTowards(6, angle, GameEngine.randomInt(15));
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {}
                break;
            }
            case 4: {
                ld.setMoveState(1);
                ld.animator.setAnimation(0);
                // Kind 4 widens the default ±3 stats to ±11.
                ld.stats[0] = -11;
                ld.stats[1] = -11;
                ld.stats[2] = 11;
                ld.stats[3] = 11;
            }
        }
        // Position is set last, after all other setup.
        ld.setPosition(x, y);
        return ld;
    }

    private void moveTowards(int arg1, int angle, int spread) {
        setMoveState(wrapOffset(angle, 6, spread));
        // Normalised only after wrapOffset has used the raw angle; a single addition covers angles
        // down to -fullTurn.
        if (angle < 0) {
            angle += GameEngine.fullTurn;
        }
        // Angles pointing left face the unit the other way
        if (angle > GameEngine.quarterTurn && angle < GameEngine.threeQuarterTurn) {
            // Only sets flag 1; a right-pointing angle leaves an earlier flip in place.
            setFlag(1);
        }
    }

    private boolean checkEnemyProximity() {
        boolean near = false;
        int cx = centerX();
        int cy = centerY();
        // With hero stats[35] at 0 both corner points are tested, otherwise only the centre; tile
        // values of 20 or more count.
        if (GameCanvas.hero.stats[35] == 0) {
            if (tileAt(bounds[0], bounds[1]) >= 20 || tileAt(bounds[2], bounds[3]) >= 20) {
                near = true;
            }
        } else if (tileAt(cx, cy) >= 20) {
            near = true;
        }
        if (near) {
            clearFlag(16384);
        }
        return near;
    }

    private int scaleForType(int speed) {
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
        Unit ld = spawnProjectile(-8, x, y, 0, 0, GameCanvas.templates[13]);
        ld.stats[4] = -8;
        ld.stats[5] = 200;
        // stats[5] is 200 only for bullets spawned by the player.
        if (this != player) {
            ld.stats[5] = 0;
        }
        ld.stats[7] = bulletType;
        // Mirrors on the player's facing and copies the player's timer, even when another unit
        // fires.
        if (player.isFlipped()) {
            ld.speed = -vx;
            ld.velY = vy;
        } else {
            ld.speed = vx;
            ld.velY = vy;
        }
        ld.timer = player.timer - 1;
        return ld;
    }

    /**
     * Ids of 0 or below are ignored. An active unit gets the message; otherwise a type 2 unit gets
     * 1004, a type 3 unit with flag 1 toggles between flag 32 and resetState, and any other unit
     * shows the text for the id. An id with no unit does nothing.
     */
    private static void dispatchEvent(Unit sender, int arg) {
        if (arg <= 0) {
            return;
        }
        Unit ld = Unit.findActive(arg);
        if (ld != null) {
            ld.deliverMessage(sender);
        } else {
            ld = Unit.findById(arg);
            if (ld != null) {
                if (ld.type == 2) {
                    ld.handleMessage(1004, 0, 0, 0, sender);
                } else if (ld.type == 3 && ld.hasFlag(1)) {
                    if (ld.checkFlag(32)) {
                        ld.resetState();
                    } else {
                        ld.setFlag(32);
                    }
                } else {
                    GameCanvas.showNotice(GameCanvas.getText(arg));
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
                if (checkFlag(4096)) {
                    return true;
                }
                if (event != 0) {
                    return true;
                }
                if (GameCanvas.currentLevel == 1) {
                    if (checkFlag(32)) {
                        return true;
                    }
                } else if (!rectsOverlap(bounds, GameCanvas.hero.bounds)) {
                    return true;
                }
                pendingRedraw = true;
                enabled = true;
                // Layout of the 64-byte buffer: shorts at 0..10, plus shorts at odd offsets 27..43
                // in level mode 2, ending at byte 45. Each value keeps only its low 16 bits.
                GameEngine.writeShort(pixels, 0, (short) actionLimit);
                GameEngine.writeShort(pixels, 2, (short) GameCanvas.hero.posX);
                GameEngine.writeShort(pixels, 4, (short) GameCanvas.hero.posY);
                GameEngine.writeShort(pixels, 6, (short) GameCanvas.hero.timer);
                GameEngine.writeShort(pixels, 8, (short) attrs[7]);
                GameEngine.writeShort(pixels, 10, (short) (GameCanvas.hero.checkFlag(1) ? 1 : 0));
                if (GameCanvas.levelModes[GameCanvas.currentLevel] == 2) {
                    GameEngine.writeShort(pixels, 27, (short) (cheat ? 1 : 0));
                    GameEngine.writeShort(pixels, 29, (short) gameState);
                    GameEngine.writeShort(pixels, 31, (short) (autoScroll ? 1 : 0));
                    GameEngine.writeShort(pixels, 33, (short) (debugEnabled ? 1 : 0));
                    GameEngine.writeShort(pixels, 35, (short) (allowDrop ? 1 : 0));
                    GameEngine.writeShort(pixels, 37, (short) clickMode);
                    // Long to int to short keeps only the low 16 bits of seed.
                    GameEngine.writeShort(pixels, 39, (short) (int) seed);
                    GameEngine.writeShort(pixels, 41, (short) (altDebugEnabled ? 1 : 0));
                    GameEngine.writeShort(pixels, 43, (short) scale);
                }
                // Runs before the unit lists are written, so anything processAction changes is in
                // the save.
                processAction();
                Unit ld2 = listHeads[1];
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
                while (ld2 != null) {
                    // && binds tighter than ||: the focus unit is always saved, other units only
                    // when actionLimit > 0 and they are not the hero.
                    if (ld2.actionLimit > 0 && ld2 != GameCanvas.hero || ld2 == GameCanvas.focusUnit) {
                        GameCanvas.saveUnit(ld2);
                    }
                    ld2 = ld2.linkedSprite;
                }
                Unit ld3 = listHeads[2];
                GameCanvas.beginObjectSave();
                if (ld3 != null) {
                    while (ld3 != null) {
                        if (ld3.actionLimit > 0 && ld3 != GameCanvas.hero || ld3 == GameCanvas.focusUnit) {
                            GameCanvas.saveObject(ld3);
                        }
                        ld3 = ld3.linkedSprite;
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
}
