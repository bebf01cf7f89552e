import javax.microedition.lcdui.Graphics;

/**
* An actor in the game world. The class handles movement, animation,
* collision checks and AI state, and draws its own graphics.
*/
final class Unit implements Actor, ScreenLayout, Drawable {
    private static boolean initialized = false;
    private static int lastActionTime = 0;
    static Unit[] recent = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;
    private static Unit[] activeSprites = new Unit[25];
    static Unit[] activeList = new Unit[25];
    static int[] bucketSizes = new int[25];
    static Unit[] allUnits = new Unit[100];
    private static Unit cachedTarget;
    private static boolean fired;
    private static boolean attacking;
    private static boolean blocked;
    private static boolean frozen;
    private static boolean downHeld;
    private static boolean canMove;
    private static boolean bankOpen;
    private static boolean alerted;
    private static boolean flagW;
    private static boolean canBuild;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static boolean flagE;
    private static boolean flagF;
    private static boolean flagG;
    private int anchorX; private int anchorY;
    Unit owner; private Unit leader;
    int type;
    int posX;
    int posY;
    int timer;
    int speed;
    int velY;
    int flags;
    int auxFlags;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    public int frameCount;
    Animator animator;
    static Unit[][] byLayer = new Unit[16][];
    private static int[] pathBuffer2 = new int[150];
    private static int[] collisionGrid = null;
    private static byte[] spriteData;
    private static int[] clipBox = new int[4];
    public static boolean autoScroll = true;
    public static long seed = -86065491L;
    public static boolean debugEnabled2 = false;
    static int globalCounter = 0;
    private static Animator cameraView = null;
    private static int scrollSpeed = 768;
    public static boolean drawEnabled = true;
    private static Unit firstEntry = null;
    private static Unit currentTarget = null;
    private static int attackRange; private static int offsetX; private static int offsetY;
    public static byte[] pixels = new byte[64];
    public static boolean pendingRedraw = false;
    private static boolean autoAim = true;
    private static int randomOffset = GameEngine.degToAngle(15);
    // triples of (result, minimum distance, maximum distance)
    private static int[] frameOffsets = {3, 0, 30, 2, 30, 65, 1, 65, 170, 0, 80, 170};
    private static boolean shotFlag;
    private static int cooldownLimit = ScreenLayout.FRAME_RATE * 18 / 10;
    /**
     * Cooldowns in frames: 1.8 × FRAME_RATE for the first two levels and FRAME_RATE for the third.
     */
    private static int[] cooldownTable = {ScreenLayout.FRAME_RATE * 18 / 10, ScreenLayout.FRAME_RATE * 18 / 10, ScreenLayout.FRAME_RATE};
    private boolean pendingFlag = false;
    private static int[] workBuffer;

    private void updateDirection() {
        int dX = speed;
        int dY = velY;
        int angle = GameEngine.angleToDeg(computeAngle(dX, dY));
        // Headings past 180° are mirrored and flagged, so only 0 to 180 needs move states (6 to
        // 18).
        if (angle > 180) {
            setFlag(2);
            angle = 360 - angle;
        }
        else
            setFacing(2);

        // Rounds to the nearest 15° step, giving 0 to 12. For example, 52° gives 3 and 53° gives
        // 4.
        int dAngle = angle/15;
        if (angle%15 > 7) dAngle++;

        setMoveState(6+dAngle);

        // trail ring buffer: stats[12] is the write index, stats[13] its length, entries start at 14
        int ptr = (stats[12] - 14 - 2 + stats[13]) % stats[13] + 14;
        // -1 in an x slot marks an empty pair. Once there is an earlier point, a midpoint pair
        // goes in before the current one. For example, x 100 after x 60 stores 80 first.
        if (stats[ptr] != -1)
        {
            stats[stats[12]++] = (bounds[0] + stats[ptr]) >> 1;
            stats[stats[12]++] = (bounds[1] + stats[ptr + 1]) >> 1;
            // Wrap after each pair, not each value. This is only correct because the length is
            // even.
            stats[12] = (stats[12] - 14) % stats[13] + 14;
        }
        stats[stats[12]++] = bounds[0];
        stats[stats[12]++] = bounds[1];
        stats[12] = (stats[12] - 14) % stats[13] + 14;

        updateFlag();

        if (frameCount == 7) {
            clearTarget();
        }
        if (frameCount >= 7) {
            int xx = stats[10];
            int yy = stats[11];
            int trimK = 25;
            // The threshold is 25 << 8 = 6400.
            if (tryMoveTo(xx, yy, trimK << 8)) {
                autoAim = true;

                for (int i = 0; i < activeList.length; i++) {
                    Unit unit = Unit.activeList[i];
                    if (unit != null && unit.isTargetable()) {
                        if (unit != null && unit.canBeTargeted()) {
                            unit.handleMessage(1002, unit.getCurrentStat(), 0, 0, this);
                        } else {
                            spawnAtSelf();
                        }
                    }
                }
                processAction();
            }
        }

    }

    /**
     * Hits the first targetable, active, on-view sprite that overlaps this unit. The timer is kept
     * one tick ahead of the player's.
     */
    private void attackNearby() {
        timer = player.timer + 1;
        int collided = 0;
        Unit target = null;
        for (int i = 0; i < activeSprites.length; i++) {
            Unit n = activeSprites[i];
            // activeSprites is packed from the front, so the first null ends the scan.
            if (n == null) break;
            if (!n.canBeTargeted() || !n.canAct())
                continue;
            // Flag 1024 is sticky. A sprite once seen off view or already flagged is skipped on
            // every later pass.
            if(n.hasFlag(1024)|| !n.overlapsView()){
                n.setFlag(1024);
                continue;
            }

            // Type -8 counts as touching any candidate whether or not the boxes overlap.
            if (rectsOverlap(bounds, n.bounds) || type == -8)
                collided = 1;
            if (collided == 0) continue;

            // When a current target is set, only that unit can be hit.
            if (currentTarget != null && currentTarget != n) continue;
            target = n;
            break;
        }

        if (collided != 0 && target != null) {
            target.handleMessage(1002, stats[5], 0, 0, this);

            clearTarget();
            // 4096 is the same bit as 0x1000 in sendAttackRequest. It records a delivered hit, so
            // neither path hits again while it stays set.
            setFlag(4096);
            return;
        }

        if(checkEnemyProximity()) return;
        if(!hasFlag(1024)) updateFlag();
    }

    private void showStatusText(int statik, int p) {
        addEffect(-7, posX, bounds[1], 0, 0, GameCanvas.effects[70]);
    }

    private boolean sendAttackRequest() {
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
            if (animator.animation() == 4) return false;
        }
        if (type == 63) return true;
        return hasReachFlag(2);
    }

    public final int getSlotValue() {
        return stats[1 + getReachLow(type, 14)];
    }

    public final void setSlotValue(int v) {
        stats[1 + getReachLow(type, 14)] = v;
    }

    private void handleAiChoice(int dist, boolean aligned) {
        clearTarget();
        if(!aligned) {
            if(dist < 0) queueAction(0, 1);
            else lockOn(player);
            return;
        }
        // Outside attrs[6] == 1, the middle band behaves like the far band. attrs[6] == 2 always
        // charges (121).
        if(attrs[6] != 1 && (dist == 2 || dist == 110)) dist = 1;
        if(attrs[6] == 2){
            queueAction(65536, 121);
            return;
        }
        if (dist == 3) {
            // Shares the static throttle with the per-tick path: at most one close attack per 10
            // ticks across all units.
            if (GameCanvas.tick - Unit.lastActionTime > 10)
                tryAction(105);
        } else if (dist == 2) {
            // For the middle band, the step behind the facing is tested and the unit falls back to
            // 109 when it is blocked. For band 0, the step ahead is tested (241).
            if (isOutsideRange(this.facingLeft() ? (posX + 1) : (posX - 1))) {
                tryAction(109);
            } else {
                tryAction(107);
                int box[] = placeBounds(clipBox, 0);
                // The shot starts from the centre of the placed box. It is aimed at HALF_TURN when
                // facing left and at 0 otherwise.
                spawnUnit(0, 2048, ((box[0] + box[2]) >> 1), ((box[1] + box[3]) >> 1), facingLeft() ? GameEngine.HALF_TURN : 0);
            }
        }
        else if (dist == 1) {
            int m = getAction();
            if (m == 110 || m == 107) tryAction(106);
            else tryAction(109);
        } else if (dist == 0) {
            if (isOutsideRange(this.facingLeft() ? (posX - 1) : (posX + 1))) {
                tryAction(109);
            } else {
                tryAction(110);
            }
        }
    }

    private int findTileIndex(int[] map) {
        int pos = distanceToActor(GameCanvas.mainActor);
        for (int i = 0; i < map.length / 3; i++) {
            if (pos >= map[i * 3 + 1] && pos < map[i * 3 + 2]) {
                return map[i * 3 + 0];
            }
        }
        return -1;
    }

    private boolean handleAction(int action, int param, int msg) {
        switch(action) {
        case -1: initState(); tryAction(1); setFlag(32768); setNextStat(attrs[10]);
        // These are statics, so the last unit initialised sets them for every unit. globalCounter
        // must be 0 to 2 to index cooldownTable.
        shotFlag = (globalCounter != 0);
        cooldownLimit = cooldownTable[globalCounter];
        return true;
        case 0:
            if(Unit.player.canAfford() && rectsOverlap(bounds, Unit.player.placeBounds(clipBox, 0))) {
                GameCanvas.playSound(15);
                handleMessage(1002, 350, 0, 0, this);
                return true;
            }
            break;
        case 1:
            if(msg == 112) {
                // Hit message 112 is refused while the grace counter from getStatB is above zero.
                // That counter is set to 5 on entering 112 and to 4 after 113.
                if((!canAct()) || actionState == 112 ||
                    getStatB() > 0)
                    return false;
                else if(actionState == 109 && getCurrentStat() - attackRange > 0) return false;
            }
            else if(actionState == 113) {
                // In state 113, only a switch to 115 is accepted.
                if(msg == 115) return true;
                return false;
            }
            return true;
        case 1001:
        case 1002: queueAction(65536, 112); break;
        case 1017: addStatDelta(-attackRange); queueAction(65536, 113); break;
        default: break;
        }

        // Only the per-tick call (0) and the state-entry call (2) go on to the targeting logic.
        // Every other action returns here.
        if (action != 0 && action != 2)
            return true;
        Unit target = GameCanvas.mainActor;
        int dist = findTileIndex(frameOffsets);
        boolean aligned;

        // clear line to the target: no tile of kind 20 or above on the way
        if (aligned = !hasAttr(2) && dist >= 0) {
            int code = dist;
            Unit a = this;
            Unit b = GameCanvas.mainActor;
            int fromHigh;
            int fromLow;
            fromHigh = a.centerX();
            fromLow = (scrollSpeed > 0) ? a.bounds[1] + 5 : a.bounds[3] - 5;

            int toHigh = b.centerX();
            int toLow = b.centerY();
            aligned = false;
            // In the nearest band, the line test also needs this unit's bottom edge at or below
            // the target's centre. Otherwise the unit is never aligned.
            if (code != 3 || a.bounds[3] >= toLow) {
                aligned = true;
                int[] ref = a.buildLinePath(fromHigh, fromLow,toHigh,toLow);
                for (int i = 1; i <= ref[0]; i++) {
                    // Each path entry packs x in the high 16 bits and y in the low 16. ref[0]
                    // holds the entry count.
                    int x = ref[i] >> 16;
                    int y = ref[i] & 0xFFFF;
                    if (GameCanvas.tileAt(x, y) >= 20) {
                        aligned = false;
                        break;
                    }
                }
            }
        }
        if (!isClearTo(target)) {
            aligned = false;
        }
        switch(action) {
        case 2:
            switch (param) {
            case 65536:
                switch (msg) {
                case 112:
                    // Filling the cooldown means the next state-106 tick picks a new move at once.
                    if (shotFlag) setStatC(cooldownLimit);
                    break;
                case 113:
                    applyImpulse(-offsetX, offsetY);
                    break;
                default:
                    lockOn(target);
                    break;
                }
                break;
            default:
                break;
            }
            switch (msg) {
            case 1: {
                lockOn(target);
                clearTarget();
                int anim = 0;
                if (hasAttr(4)) anim = 181;
                if (attrs[6] == 1) {
                    tryAction(2);
                    break;
                }
                startAnimation(anim, mode, 1);
                break;
            }
            case 2:
                lockOn(target);
                if (hasAttr(4)) setMoveState(182);
                else setMoveState(126);
                applyImpulse(1024, 0);
                break;
            case 3:
                clearTarget();
                if (hasAttr(4)) {
                    animateThen(182, 4);
                    break;
                }
                animateThen(126, 4);
                break;
            case 4: {
                stopMotion();
                int anim = 0;
                if (hasAttr(4)) anim = 181;
                setMoveState(anim);
                break;
            }
            case 5: {
                clearTarget();
                int anim = 0;
                if (hasAttr(4)) anim = 181;
                startAnimation(anim, 65536, 106);
                break;
            }
            case 105:
                playAction(92, 118);
                break;
            case 106: {
                lockOn(target);
                int anim = 0;
                if (hasAttr(4)) anim = 181;
                if ((dist == 1 || getAction() == 109) && GameEngine.randomInt(0, 10) > 5) {
                    int base = 29;
                    if (hasAttr(4)) base = 174;
                    anim = aimFrame(target.centerX() - centerX(), target.centerY() - centerY(), base, randomOffset);
                }
                setMoveState(anim);
                break;
            }
            case 109: {
                int base = 29;
                if (hasAttr(4)) base = 174;
                animateThen(aimFrame(target.centerX() - centerX(), target.centerY() - centerY(), base, GameEngine.degToAngle(15)), 106);
                break;
            }
            case 110:
                if (hasAttr(4)) setPose(182);
                else setPose(126);
                applyImpulse(1024, 0);
                break;
            case 111:
                setMoveState(0);
                clearTarget();
                break;
            case 112: {
                addStatDelta(-attackRange);
                clearTarget();
                // When the stat reaches zero, a unit out of bounds plays the death sequence.
                // Otherwise it goes straight to processAction.
                if (getCurrentStat() <= 0) {
                    if (isOutOfBounds()) {
                        tryAction(114);
                        break;
                    }
                    processAction();
                    break;
                }
                int anim = 2;
                if (hasAttr(4)) anim = 183;
                playAction(anim, 106);
                lockOn(target);
                setStatB(5);
                break;
            }
            case 114:
                animateThen(3, 115);
                if (target.animator.animation() == 75) processAction();
                break;
            case 115:
                animateThen(4, 116);
                spawnAtSelf();
                break;
            case 116:
                processAction();
                break;
            case 118:
                if (hasAttr(4)) setMoveState(183);
                else setMoveState(2);
                if (target.posX < posX) {
                    // The unit backs away from the target: moving right when the target is to the
                    // left.
                    speed = 2048;
                    break;
                }
                speed = -2048;
                break;
            case 119:
                alignTo(bounds[1]);
                setFlag(2);
                if (hasAttr(4)) {
                    setPose(181);
                    break;
                }
                setPose(0);
                break;
            case 120:
                alignTo(bounds[3]);
                setFacing(2);
                if (hasAttr(4)) {
                    setPose(181);
                    break;
                }
                setPose(0);
                break;
            case 121:
                if (hasAttr(4)) setPose(182);
                else setPose(126);
                applyImpulse(1024, 0);
                break;
            default:
                break;
            }
            return true;
        case 0:
            // The grace counter only counts down outside the hurt state.
            if(actionState != 112 &&
            getStatB() > 0) setStatB(getStatB()-1);

            Unit p = this;
            if(!p.isOutOfBounds()){
                p.clearMoveFlags();
                p.snapToAnchor(p.anchorX);
                p.tryAction(106);
            }

                if(target.actionState == 38) {
                    int box[] = target.placeBounds(clipBox, 0);
                    if(rectsOverlap(box, bounds)) {
                        spawnAtSelf();
                        clearTarget();
                        processAction();
                        return true;
                    }
                }else if(target.actionState == 24 && rectsOverlap(bounds, target.bounds)) {
                    // Knockback pushes away from the target horizontally (±1536) with a -3584
                    // vertical impulse.
                    handleMessage(1002, 200, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                    clearTarget();
                }
                if (target.isDead()) {
                    clearTarget();
                    tryAction(1);
                    return true;
                }

                modeSwitch: switch(mode) {
                case 0:
                    switch (actionState) {
                        case 2:
                            if (this.isOutsideBounds()) {
                                snapToLane();
                                tryAction(3);
                            }
                            break;
                        case 4:
                            tryAction(2);
                            break;
                        case 120:
                            if(this.isOutOfBounds())
                                tryAction((mode == 0) ? 1 : 106);
                            break;
                        case 119: {
                        if(this.isOutOfBounds())
                            tryAction((mode == 0) ? 1 : 106);

                        int[] ref = buildLinePath(anchorX, anchorY + bounds[1] - posY, posX, bounds[1]);
                        for (int i = 1; i <= ref[0]; i++) {
                            int x = ref[i] >> 16;
                            int y = ref[i] & 0xFFFF;
                            if (GameCanvas.tileAt(x, y) == 2) {
                                tryAction(115);
                                return true;
                            }
                        }
                        break;
                        }
                        default:
                            idle();
                    }
                    if(aligned && mode == 0 && actionState != 5) tryAction(5);
                    break;
                case 65536:
                    if(dist == 3 && aligned && actionState != 118 && attrs[6] != 2) {
                        // initialized and lastActionTime are static, so every unit shares this
                        // throttle. The first aligned close tick arms it, and 105 fires only after
                        // more than 10 ticks. Being unable to act, or already being in 105,
                        // disarms it.
                        if(!canAct() || actionState == 105) initialized = false;
                        else if(!initialized) {
                            lastActionTime = GameCanvas.tick;
                            initialized = true;
                        }
                        else if(GameCanvas.tick - Unit.lastActionTime > 10) {
                            if(tryAction(105)){break;}
                        }
                    }
                    switch (actionState) {
                    case 105: {
                        int[] frame;
                        // A box whose left and right edges are equal counts as empty and cannot
                        // hit.
                        if((frame = placeBounds(clipBox, 0))[0] != frame[2] && rectsOverlap(frame, target.bounds)) {
                            target.handleMessage(1003, 60, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                        }
                        idle();
                        break modeSwitch;
                    }
                    case 106:
                        frameCount++;
                        // After more than 5 frames here, control is handed back to state 1 in mode
                        // 0.
                        if(frameCount > 5) queueAction(0, 1);
                        // A new choice is made once the cooldown is full, or at once when the
                        // queued action is 5.
                        if(getStatC() >= cooldownLimit || (getAction() == 5 && getStatC() < cooldownLimit))
                        {
                            handleAiChoice(dist, aligned);
                            setStatC(0);
                        }
                        break;
                    case 107: {
                        int dist2 = distanceToActor(target);
                        if(this.isOutsideBounds()) {
                            snapToLane();
                            handleAiChoice(dist, aligned);
                        }
                        else if(dist2 >= 100)
                            handleAiChoice(dist, aligned);
                        break modeSwitch;
                    }
                    case 109: {
                        // The shot fires on animation frames whose frame event is positive.
                        int shot = animator.sprites.frameEvent(animator.sprites.frameId(animator.animation(), animator.frame()));
                        if(hasAttr(4)) {
                            if(shot > 0) {
                                int box[] = placeBounds(clipBox, 0);
                                int stat0 = (box[0] + box[2]) >> 1;
                                int stat1 = (box[1] + box[3]) >> 1;

                                // Aim frames step by randomOffset (15°) from the base frame. For
                                // example, animation base-2 gives 30°.
                                int randAngA = 0 + (randomOffset*((hasAttr(4) ? 174 : 29)-animator.animation()));
                                if(facingLeft()) {
                                    // Facing left mirrors the angle about the vertical, keeping it
                                    // within ±HALF_TURN.
                                    if(randAngA >= 0) randAngA = (GameEngine.HALF_TURN-randAngA);
                                    else randAngA = -GameEngine.HALF_TURN-randAngA;
                                }
                                int kind = 0;
                                if(hasAttr(64)) kind = 11;

                                spawnUnit(kind, 2048, stat0, stat1, randAngA);

                                GameCanvas.playSound(11);
                            }
                        }
                        else {
                            if(shot > 0)
                                target.handleMessage(1003, 50, 0, 0, this);
                        }
                        if(animator.isFinished())
                            tryAction(106);
                        idle();
                        break modeSwitch;
                    }
                    case 111:
                        handleAiChoice(dist, aligned);
                        break modeSwitch;
                    case 112:
                        break;
                    case 113:
                        if(frameCount >= 3) {
                            if(getCurrentStat() <= 0) tryAction(115);
                            else {
                                if(mode == 0) queueAction(65536, 106);
                                setStatB(4);
                            }
                        }
                        break modeSwitch;
                    case 110:
                        if(this.isOutsideBounds()){
                            snapToLane();
                            handleAiChoice(dist, aligned);
                        }
                        else if(dist > 0) handleAiChoice(dist, aligned);
                        break modeSwitch;
                    case 118:
                        if(frameCount == 5) {tryAction(106);clearTarget();}
                        lockOnFlag(true);
                        break modeSwitch;
                    case 120: {
                        if(this.isOutOfBounds())
                            tryAction((mode == 0) ? 1 : 106);

                        int[] ref = buildLinePath(anchorX, anchorY, posX, posY);
                        for (int i = 1; i <= ref[0]; i++) {
                            int x = ref[i] >> 16;
                            int y = ref[i] & 0xFFFF;
                            // A tile of kind 2 between the anchor and the current position ends
                            // the unit through state 115.
                            if (GameCanvas.tileAt(x, y) == 2) {
                                tryAction(115);
                                return true;
                            }
                        }
                        break modeSwitch;
                    }
                    case 119: {
                        if(this.isOutOfBounds())
                            tryAction((mode == 0) ? 1 : 106);

                        int[] path = buildLinePath(anchorX, anchorY + bounds[1] - posY, posX, bounds[1]);
                        for (int i = 1; i <= path[0]; i++) {
                            int x = path[i] >> 16;
                            int y = path[i] & 0xFFFF;
                            if (GameCanvas.tileAt(x, y) == 2) {
                                tryAction(115);
                                return true;
                            }
                        }
                        break modeSwitch;
                    }
                    case 121:
                            if(rectsOverlap(bounds, target.bounds)){
                                target.handleMessage(1006, 60, centerX() > target.centerX() ? -1536 : 1536, -3584, this);
                                spawnAtSelf();
                                clearTarget();
                                processAction();
                            }
                        break modeSwitch;
                    default:
                        idle();
                        break modeSwitch;
                    }

                    // Without shotFlag, a hit restarts the cooldown at half its limit. Otherwise
                    // the counter keeps rising by one each tick.
                    if(!shotFlag && actionState == 112) setStatC(cooldownLimit>>1);
                    else setStatC(getStatC()+1);

                    idle();
                    break;
                default:
                    break;
                }
        }
        return true;
            }

    private void drawSprite(int style) {
        // World position minus camera gives screen position. style offsets the animation index.
        int screenX = this.posX - Animator.cameraX(0);
        int screenY = this.posY - Animator.cameraY(0);
        if (animator.palette() != -1) {
            // The path state is shared, so the palette is restored after drawing with the
            // animator's own.
            int savedPalette = getPathState().getPalette();
            getPathState().setPalette(animator.palette());
            getPathState().draw(GameEngine.graphics, animator.animation() + style, animator.frame(), screenX, screenY, animator.flip, 0, 0);
            getPathState().setPalette(savedPalette);
            return;
        }

        getPathState().draw(GameEngine.graphics, animator.animation() + style, animator.frame(), screenX, screenY, animator.flip, 0, 0);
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
            if (children[0] == null) children[0] = GameCanvas.mainActor;
            if (attrs[11] > 0)     {children[1] = findById(attrs[11]); showStatus(2);}
            break;
        case 0:
            switch (actionState) {
            case 0:
                tryAction(1);
                return true;
            case 1:
                if (hasFlag(8))
                {
                    Unit commander = children[0];
                    // Touching the commander counts, except when it is the player in state 5.
                    // pendingFlag records contact where the random roll failed.
                    if (rectsOverlap(bounds, commander.bounds) && (!(commander == player && player.actionState == 5)))
                    {   if (GameEngine.randomChance(6)) {
                            setFacing(128);
                            tryAction(2);
                            pendingFlag = false;
                        } else pendingFlag = true;
                    }  else                 pendingFlag = false;
                }
                return true;
            case 2:
                processAction();
                return true;
            }
            return true;
        case 6:
            setFacing(128);
            break;
        }

        return true;
    }
}
