final class Unit implements Actor, ScreenLayout, Drawable {

    private static boolean initialized = false;

    static Unit[] consumeFlags = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;
    private static int[] pathBuffer = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static int[] bucketSizes = new int[25];

    private static boolean frozen;
    private static boolean gridVisible;
    private static boolean downHeld;
    private static boolean attacking2;
    private static boolean dialogOpen;
    private static boolean canMove;
    private static boolean bankOpen;
    private static boolean canBuild;
    private static boolean aimRight;
    private static boolean adjustEnergy;
    private static boolean canRetreat;
    private static boolean fired;
    private static boolean attacking;
    private static boolean flagF;
    private static boolean blocked;
    private Unit leader;

    int type;
    int posX;
    int posY;
    int speed;
    int velY;

    private int centerX2;
    private int centerY2;

    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    private int flags2;
    public int frameCount;
    public int actionTicks;

    Animator animator;

    private static byte[] spriteData;

    private static int[] clipBox = new int[4];

    public static int gameState = 0;

    public static boolean autoScroll = true;

    public static boolean debugEnabled2 = false;

    public static int phase = 0;

    private static int cooldown = 0;

    private static Animator cameraView = null;

    public static boolean aiEnabled = true;

    private static Unit currentTarget = null;

    private static int attackRange;

    private static boolean autoAim = true;

    /**
     * Rolled once when the class loads and shared by every unit.
     */
    private static int randomOffset = GameEngine.rollOffset(15);

    private int choice = 0;

    private static int[] cachedSlots;

    private boolean processPhaseOne(int action) {
        switch (action) {
            case -2, -1, 4 -> {
                for (int index = 0; index < 10; index++) {
                    // Copies attrs[11..20] into stats[0..9], so attrs needs at least 21 entries
                    // and stats at least 10. stats[9] later bounds the frame count of state 8.
                    this.stats[index] = this.attrs[index + 11];
                }
                setActionState(1);
                setNextStat(this.attrs[10]);
                this.animator.setFrame(this.attrs[9]);
            }
            case 0 -> {
                updateMotion(22);
                int[] rect;
                int hits;

                if (player.isEngaged() && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                    GameCanvas.playSound(15);
                    handleMessage(1002, 350, 0x0, 0, this);
                } else if (player.actionState == 38) {
                    if (rectsOverlap(rect = player.placeBounds(clipBox, 0), this.bounds)) {
                        spawnAtSelf();
                        endAction();
                        setActionState(3);
                        break;
                    }
                } else if (player.actionState == 24) {
                    if (rectsOverlap(this.bounds, player.bounds)) {
                        handleMessage(1002, 200, 0, 0, this);
                        break;
                    }
                } else if (player.actionState == 43) {
                    // In player state 43 the damage applies with no overlap test.
                    addStatDelta(-attackRange);
                    tryAction(65536, 113);
                    endAction();
                    break;
                }

                // A locked player, phase 3, or autoAim off drops the unit back to idle every tick.
                if (!player.isLocked() && phase != 3 && autoAim) {
                    if (this.actionState != 3 && this.actionState != 4 && this.actionState != 9) {
                        // Leaving the band of 10 vertically and 100 horizontally, or touching
                        // bodies, means chasing (state 2). An idle unit (state 1) stays idle until
                        // its own wake check.
                        if (Math.abs(player.centerY() - centerY()) > 10 || Math.abs(player.centerX() - centerX()) > 100 || rectsOverlap(this.bounds, player.bounds)) {
                            if (this.actionState != 1) {
                                setActionState(2);
                            }
                        } else if (this.actionState != 6 && this.actionState != 8 && this.actionState != 7) {
                            setActionState(6);
                        }
                    }

                    switch (this.actionState) {
                        case 6 ->
                            setActionState(7);
                        case 8 -> {
                            // State 8 waits stats[9] frames before attacking again.
                            if (this.frameCount >= this.stats[9]) {
                                setActionState(7);
                            }
                        }
                        case 7 -> {
                            endAction();
                            // A positive length for the current animation frame is what sends
                            // message 1003 to the player. A frame of length 0 ends the attack
                            // without it.
                            if ((hits = this.animator.sequence.lengthOf(this.animator.sequence.findFrame(this.animator.currentState(), this.animator.getFrameIndex()))) > 0) {
                                player.handleMessage(1003, 50, 0, 0, this);
                            }
                            finishPhase();
                        }
                        case 9 ->
                            finishPhase();
                        case 1 -> {
                            // Wakes only within screenWidth - 40 by the approximate distance, not
                            // an exact one.
                            if (approxDistance(player.centerX() - centerX(), player.centerY() - centerY()) <= screenWidth - 40) {
                                setActionState(2);
                            }
                        }
                        case 2 -> {
                            turnToward(player);
                            // X uses a 40-wide dead zone and Y a 5-wide one, so small offsets stop
                            // the unit instead of making it jitter. Overlap inside the X dead zone
                            // uses the larger 2048.
                            if (centerX() + 40 < player.centerX()) {
                                this.speed = 1024;
                            } else if (centerX() - 40 > player.centerX()) {
                                this.speed = -1024;
                            } else if (rectsOverlap(this.bounds, player.bounds)) {
                                this.speed = 2048;
                            } else {
                                this.speed = 0;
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
                    endAction();
                    setActionState(1);
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 2 -> {
                        setMoveState(84);
                        turnToward(player);
                    }
                    case 3 -> {
                        processAction();
                        spawnAtSelf();
                    }
                    case 4 -> setMoveTarget(86, 3);
                    case 6 -> {
                        if (!checkFlag(2)) {
                            setMoveState(84);
                        }
                    }
                    case 7 -> {
                        if (!checkFlag(2)) {
                            turnToward(player);
                            int moveArg = 5;
                            // Below the roll threshold moveArg stays 5 and skips chooseAttackMove.
                            // Otherwise 29, or 174 under flag 4, is only the base handed to it.
                            if (GameEngine.randomRange(0, 10) > 3) {
                                moveArg = 29;
                                if (checkFlag(4)) {
                                    moveArg = 174;
                                }
                                moveArg = chooseAttackMove(player.centerX() - centerX(), player.centerY() - centerY(), moveArg, randomOffset);
                            }
                            setMoveTarget(moveArg, 8);
                            GameCanvas.playSound(11);
                        }
                    }
                    case 8 -> {
                        if (!checkFlag(2)) {
                            if (isLocked()) {
                                setActionState(1);
                            } else {
                                setMoveState(84);
                            }
                        }
                    }
                    case 1 -> setMoveState(157);
                    case 9 -> setMoveTarget(87, 106);
                }
            }
            case 1002, 1005 -> {
                addStatDelta(-attackRange);
                // Reaching zero or below leads to state 3. Otherwise state 9 and statB resets to
                // 0.
                if (getCurrentStat() <= 0) {
                    setActionState(3);
                } else {
                    setActionState(9);
                    setStatB(0);
                }
            }
            case 1017 -> {
                addStatDelta(-attackRange);
                tryAction(65536, 113);
            }
        }
        return true;
    }

    private boolean processApproach(int action) {
        switch (action) {
            case 0 -> {
                int top;
                // Everything here is in units shifted left by 8. For a player 50 tall: 50 << 8 =
                // 12800, minus 10240 gives a vertical offset of 2560 subtracted from the Y gap.
                // The trigger radius 40 << 8 is 10240.
                int target = (top = (player.bounds[3] - player.bounds[1]) << 8) - 2560 * 4;
                int dist = approxDistance(player.centerX2 - this.centerX2, player.centerY2 - this.centerY2 - target);
                if (player != null && dist <= 40 << 8) {
                    setTimer(1);
                    processAction();
                }
            }
        }
        return true;
    }

    private boolean processPhaseThree(int action) {
        switch (action) {
            case -2, -1 -> {
                setNextStat(500);
                setActionState(0);
                // The same choice sets the path branch and later scales the reward, so it must not
                // change between setup and payout.
                this.choice = GameEngine.randomRange(0, 3);
                getPathState().setBranch(this.choice);
            }
            case 0 -> {
                switch (this.actionState) {
                    case 0 -> {
                        if (player.isEngaged() && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                            handleMessage(1002, 350, 0, 0, this);
                        } else if (player.actionState == 24) {
                            if (rectsOverlap(this.bounds, player.bounds)) {
                                setActionState(2);
                            }
                        } else if (player.actionState == 38 && rectsOverlap(this.bounds, player.placeBounds(clipBox, 0))) {
                            setActionState(2);
                        }
                    }
                    case 1 -> finishPhase();
                    case 2 -> finishPhase();
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 1 -> {
                        // After this, resultCode is only ever 2 or -1.
                        if ((GameCanvas.resultCode = getPathState().getResult()) != 2) {
                            GameCanvas.resultCode = -1;
                        }
                        setMoveTarget(1, 0);
                        GameCanvas.playSound(15);
                    }
                    case 2 -> {
                        GameCanvas.playSound(15);
                        if ((GameCanvas.resultCode = getPathState().getResult()) == 2) {
                            spawnBurst(25);
                        } else {
                            // The reward grows with the branch picked at setup. For example,
                            // choice 2 adds (2 + 1) * 5 = 15 to stats[10].
                            GameCanvas.focusUnit.stats[10] += (this.choice + 1) * 5;
                        }
                        setTimer(15);
                        GameCanvas.resultReady = true;
                        setMoveTarget(2, 3);
                    }
                    case 3 -> setMoveState(3);
                    case 0 -> setMoveState(0);
                }
            }
            case 1002 -> {
                addStatDelta(-attackRange);
                if (getCurrentStat() <= 0) {
                    setActionState(2);
                } else {
                    setActionState(1);
                }
            }
        }
        return true;
    }

    private boolean processAiTurn(int action, int arg) {
        int frameId;
        int[] rect;
        Unit unit;
        Unit unit1;
        Unit unit2;
        Unit focus = GameCanvas.focusUnit;
        switch (action) {
            case -2, -1, 4 -> {
                if (this.attrs[6] != 1) {
                    getPathState().setMode(0);
                    this.animator.setFrame(1);
                }

                // && binds tighter than ||, so arg == 32 only matters for action 4. Actions -1 and
                // -2 always snap to the lane and reset state.
                if (action == -1 || action == -2 || action == 4 && arg == 32) {
                    snapToLane();
                    setActionState(1);
                    applyFlag(32768);
                    setNextStat(this.attrs[10]);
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
                    int roll = findTileIndex(cachedSlots);
                    // A vertical gap of 120 or more overrides the tile lookup with -1. In
                    // chooseNextAction that sends the unit back to state 106.
                    if (GameEngine.absValue(focus.posY - this.posY) >= 120) {
                        roll = -1;
                    }

                    int stepA = 1;
                    int stepB = 0;
                    int countdown = this.getStatB();
                    // The countdown value before decrementing picks the frame, so it alternates.
                    // setStatB(4) on a hit gives frames 0, 1, 0, 1 over four ticks, then frame 0
                    // stays.
                    if (this.canAct() && countdown > 0) {
                        this.setStatB(countdown - 1);
                        if (countdown % 2 == 1) {
                            this.animator.setFrame(1);
                        } else {
                            this.animator.setFrame(0);
                        }
                    } else {
                        this.animator.setFrame(0);
                    }

                    switch (this.mode) {
                        case 0 -> {
                            switch (this.actionState) {
                                case 1 -> {
                                    if (isEngagedNearby()) {
                                        tryAction(65536, 106);
                                    }
                                }
                            }
                        }
                        case 65536 -> {
                            switch (this.actionState) {
                                case 2 -> {
                                    if (this.isOutsideBounds()) {
                                        clampPosition();
                                        setActionState(106);
                                    } else if (distanceToActor(focus) > 150) {
                                        setMoveState(11);
                                        this.speed = this.posX < focus.posX ? 768 : -768;
                                    } else if (distanceToActor(focus) < 100) {
                                        setMoveState(1);
                                        this.speed = this.posX < focus.posX ? 768 : -768;
                                    } else if (this.actionTicks >= this.attrs[9]) {
                                        setActionState(109);
                                    }
                                }
                                case 105 -> {
                                    int hits;
                                    if ((hits = this.animator.sequence.lengthOf(this.animator.sequence.findFrame(this.animator.currentState(), this.animator.getFrameIndex()))) > 0
                                            && (rect = placeBounds(clipBox, 0))[0] != rect[2] && rectsOverlap(rect, focus.bounds) && cooldown <= 0) {
                                        // Focus in mode 65536, state 6, is never hit by this
                                        // attack.
                                        if (focus.mode != 65536 || focus.actionState != 6) {
                                            // The X push of ±768 points away from this unit's side
                                            // of the focus, with -3584 on Y.
                                            focus.handleMessage(1036, 150, this.centerX() > focus.centerX() ? -768 : 768, -3584, this);
                                        }
                                    }
                                    finishPhase();
                                }
                                case 106 -> {
                                    turnToward(focus);
                                    if (this.animator.currentState() == 7) {
                                        finishPhase();
                                    } else {
                                        switch (this.attrs[6]) {
                                            case 1 -> {
                                                if (this.actionTicks >= this.attrs[9]) {
                                                    // This reads the same as the attrs[6] == 0 branch:
                                                    // roll 3 always goes to chooseNextAction. Otherwise
                                                    // every third count enters state 3.
                                                    if (roll != 3 && this.stats[0] % 3 == 0) {
                                                        setActionState(3);
                                                    } else {
                                                        chooseNextAction(roll);
                                                    }
                                                }
                                            }
                                            case 0 -> {
                                                if (this.actionTicks >= this.attrs[9]) {
                                                    if (roll == 3) {
                                                        chooseNextAction(roll);
                                                    } else if (this.stats[0]
                                                            % 3 == 0) {
                                                        setActionState(3);
                                                    } else {
                                                        chooseNextAction(roll);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                case 3, 114 -> finishPhase();
                                case 111 -> setActionState(106);
                                case 109 -> {
                                    if ((frameId = this.animator.currentState()) == 10 || frameId == 4 || frameId == 3 || frameId == 9) {
                                        // State 109 is capped at 1700 ticks, after which the unit
                                        // returns to 106 whatever the frame.
                                        if (this.actionTicks >= 1700) {
                                            setMoveTarget(6, 106);
                                            endAction();
                                        } else if ((rect = placeBounds(clipBox, 0))[0] != rect[2] && rectsOverlap(rect, focus.bounds) && cooldown <= 0) {
                                            if (focus.mode != 65536 || focus.actionState != 6) {
                                                focus.handleMessage(1036, 150, 0, 0, this);
                                            }
                                        }
                                        if (gridVisible) {
                                            focus.applyForce(4608, 0);
                                        }
                                    } else {
                                        finishPhase();
                                    }
                                }
                            }
                        }
                    }

                    // When the current tile is neither 20 nor 23, step toward an adjacent one that is
                    int tileX = this.posX / 20;
                    // Tiles are 20 wide. The row tested is the one just below the bottom edge:
                    // bounds[3] = 95 gives (95 + 20) / 20 = 5, while the edge itself lies in row
                    // 4.
                    int tileY = (this.bounds[3] + 20) / 20;
                    int tile;
                    if ((tile = GameCanvas.tileAt(tileX, tileY)) != 20 && tile != 23) {
                        refreshAim();
                        if (GameCanvas.tileAt(this.posX / 20 + 1, (this.bounds[3] + 20) / 20) == 20 || GameCanvas.tileAt(this.posX / 20 + 1, (this.bounds[3] + 20) / 20) == 23) {
                            moveToX(this.posX + 10);
                        } else if (GameCanvas.tileAt(this.posX / 20 - 1, (this.bounds[3] + 20) / 20) == 20 || GameCanvas.tileAt(this.posX / 20 - 1, (this.bounds[3] + 20) / 20) == 23) {
                            moveToX(this.posX - 10);
                        }
                    }
                }
            }
            case 2 -> {
                switch (this.actionState) {
                    case 2 -> setMoveState(0);
                    case 3 -> {
                        endAction();
                        turnToward(focus);
                        setMoveTarget(2, 106);
                    }
                    case 106 -> {
                        // Any bit set in the upper 16 bits of flags2 counts here. Only then does
                        // the counter advance.
                        if ((this.flags2 & 0xFFFF0000) != 0) {
                            this.stats[0]++;
                            setMoveState(0);
                            endAction();
                        } else {
                            setAction(7, 65536, 106);
                        }
                    }
                    case 105 -> {
                        endAction();
                        if (this.stats[0] % 3 == 0) {
                            setMoveTarget(9, 106);
                        } else {
                            setMoveTarget(10, 106);
                        }
                        // Decrements after the parity test, so the 9/10 choice uses the value
                        // before this tick's change.
                        this.stats[0]--;
                    }
                    case 109 -> {
                        switch (this.attrs[6]) {
                            case 1 -> {
                                turnToward(focus);
                                // Integer division: attrs[10] = 90 gives a threshold of 30. Above
                                // it, and unless the counter is at 2 mod 3, the unit retreats to
                                // move 9.
                                if (this.getCurrentStat() > this.attrs[10] / 3 && this.stats[0] % 3 != 2) {
                                    setMoveTarget(9, 106);
                                    this.speed = this.posX < focus.posX ? 768 : -768;
                                } else if (this.animator.currentState() != 10 && this.animator.currentState() != 3) {
                                    if (this.animator.currentState() == 2) {
                                        int pick;
                                        if ((pick = GameEngine.randomRange(0, 100)) < 30) {
                                            setMoveState(3);
                                        } else if (pick < 60) {
                                            setMoveState(4);
                                        } else {
                                            setMoveState(10);
                                        }
                                        this.speed = this.posX < focus.posX ? 512 : -512;
                                    } else {
                                        setMoveTarget(2, 109);
                                        this.speed = this.posX < focus.posX ? 768 : -768;
                                    }
                                } else {
                                    setMoveTarget(6, 106);
                                    // The slot index comes from getReachHigh. The children array
                                    // itself must be non-null even when the slot is empty.
                                    int slot = getReachHigh(this.type, 6);
                                    if (this.children[slot] != null) {
                                        this.children[slot].processAction();
                                    }
                                    endAction();
                                }
                            }
                            case 0 -> {
                                turnToward(focus);
                                // Same retreat rule as the attrs[6] == 1 branch, but here only
                                // animation state 10 releases the child.
                                if (this.getCurrentStat() > this.attrs[10] / 3 && this.stats[0] % 3 != 2) {
                                    setMoveTarget(9, 106);
                                    this.speed = this.posX < focus.posX ? 768 : -768;
                                } else if (this.animator.currentState() == 10) {
                                    setMoveTarget(6, 106);
                                    int slot = getReachHigh(this.type, 6);
                                    if (this.children[slot] != null) {
                                        this.children[slot].processAction();
                                    }
                                    endAction();
                                } else if (this.animator.currentState() == 11) {
                                    setMoveState(10);
                                    this.speed = this.posX < focus.posX ? 512 : -512;
                                } else {
                                    setMoveTarget(11, 109);
                                    this.speed = this.posX < focus.posX ? 768 : -768;
                                }
                            }
                        }
                    }
                    case 115 -> processAction();
                    case 114 -> {
                        setMoveTarget(12, 115);
                        endAction();
                    }
                }
            }
            case 7, 8 -> {
                // Only when every one of the first three children is absent or carries flag 4096
                // does visibility decide. Any live child makes this return false. children must
                // have at least three slots.
                if (this.children[0] == null || (unit = this.children[0]).hasFlag(4096)) {
                    if (this.children[1] == null || (unit1 = this.children[1]).hasFlag(4096)) {
                        if (this.children[2] == null || (unit2 = this.children[2]).hasFlag(4096)) {
                            return rectInView(this.bounds);
                        }
                    }
                }
                return false;
            }
            case 1001, 1002, 1005 -> {
                // This path always takes 50, unlike the other handlers, which subtract
                // attackRange.
                addStatDelta(-50);
                if (getCurrentStat() <= 0) {
                    setActionState(114);
                } else {
                    // In mode 0 a surviving hit wakes the unit into mode 65536, state 106. The
                    // flash countdown restarts at 4 either way.
                    if (this.mode == 0) {
                        tryAction(65536, 106);
                    }
                    setStatB(4);
                }
            }
            case 1027 -> {
                // This only ever lowers the stat: to half of attrs[10] if at or above half,
                // otherwise to a third if at or above a third. With attrs[10] = 90: 70 becomes 45,
                // 40 becomes 30, and 20 is left unchanged.
                if (getCurrentStat() >= this.attrs[10] >> 1) {
                    setCurrentStat(this.attrs[10] >> 1);
                } else if (getCurrentStat() >= this.attrs[10] / 3) {
                    setCurrentStat(this.attrs[10] / 3);
                }
                setStatB(4);
            }
        }
        return true;
    }

    private void chooseNextAction(int option) {
        turnToward(GameCanvas.focusUnit);
        switch (option) {
            case 1 -> {
                setActionState(109);
                // Options other than 1, -1 and 3 only turn toward the focus and keep the current
                // state.
                return;
            }
            case -1 -> {
                setActionState(106);
                return;
            }
            case 3 -> {
                setActionState(105);
                return;
            }
        }
    }

    private boolean processIdle(int action) {
        switch (action) {
            case 0 -> {
                switch (this.actionState) {
                    case 2 -> {
                        updateFlag();
                        // State 2 ends only when actionTicks passes 2000. Action 2 does not
                        // advance it.
                        if (this.actionTicks > 2000) {
                            setActionState(3);
                        }
                    }
                    case 5 -> processAction();
                    // States without their own case finish the phase every tick.
                    default -> {
                        updateFlag();
                        finishPhase();
                    }
                }
            }
            // Chains states 0→1→2 and 3→4→5. State 5 is then handled each tick through
            // processAction.
            case 2 -> {
                switch (this.actionState) {
                    case 0 -> setActionState(1);
                    case 1 -> setActionState(2);
                    case 3 -> setActionState(4);
                    case 4 -> setActionState(5);
                }
            }
        }
        return true;
    }

}
