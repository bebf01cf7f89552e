final class Unit implements Actor, ScreenLayout, Drawable
{
    static Unit[] listHeads = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;
    private static Unit[] activeSprites = new Unit[25];
    static int[] bucketSizes = new int[25];
    static Unit[] allUnits = new Unit[100];
    private static boolean frozen;
    private static boolean gridVisible;
    private static boolean downHeld;
    private static boolean attacking2;
    private static boolean dialogOpen;
    private static boolean canMove;
    private static boolean adjustEnergy;
    private static boolean canRetreat;
    private static boolean fired;
    private static boolean attacking;
    private static boolean blocked;
    private static boolean decrementCounter;
    private int anchorX;
    private int velocityX;
    private int velocityY;
    Unit linkedSprite;
    Unit owner;
    int type;
    int posX;
    int posY;
    int timer;
    int speed;
    int velY;
    private int centerX2;
    private int centerY2;
    int flags;
    int flagsExtra;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    public int range;
    Animator animator;
    static Unit[][] byLayer = new Unit[16][];
    private static int[] scratchA = new int[4];
    private static int[] collisionGrid = null;
    private static byte[] spriteData;
    private static int[] clipBox = new int[4];
    static boolean cheat = false;
    public static int gameState = 0;
    public static boolean debugEnabled2 = false;
    private static int shootDelay = 30;
    private static Animator cameraView = null;
    public static boolean aiEnabled = true;
    private static int attackRange;
    public static byte[] pixels = new byte[64];
    private static boolean autoAim = true;
    private static int[] frameOffsets = { 3, 0, 30, 2, 30, 65, 1, 65, 170, 0, 80, 170 };
    /**
     * The multiply happens before the integer divide, so baseUnit 10 gives 18.
     */
    private static int[] cooldownTable = { ScreenLayout.baseUnit * 18 / 10, ScreenLayout.baseUnit * 18 / 10, ScreenLayout.baseUnit };
    private static int accum = 0;
    private static int fireCountdown = 0;
    private static int angle2;
    private static int bonus;
    
    private boolean update(final int offset) {
        switch (offset) {
            case -1: {
                this.timer = 50;
                this.setActionState(0);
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
                    if (heroCenter <= selfCenter && hero.speed > 0) {
                        // The hero moves right into the block from its left, so it is pushed back
                        // by the overlap. For example, hero right 110 and block left 100 push it
                        // 10.
                        hero.posX -= hero.bounds[2] - this.bounds[0];
                        // This is the tile column the hero's left edge reaches after the push, on
                        // a 20-wide grid. For example, a left edge of 95 and overlap of 10 give 85
                        // / 20 = 4.
                        final int tileX = (hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / 20;
                        final int tileY = hero.bounds[1] / 20;
                        // A tile value of 12 or more there, with the block moving left, sends the
                        // block back to anchorX and clears stats[42].
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.speed < 0) {
                            this.setPosX(this.anchorX);
                            this.stats[42] = 0;
                        }
                    }
                    else if (heroCenter >= selfCenter && hero.speed < 0) {
                        hero.posX += this.bounds[2] - hero.bounds[0];
                        final int tileX = (hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / 20;
                        final int tileY = hero.bounds[1] / 20;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.speed > 0) {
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
                        final int tileX = (hero.bounds[0] - (hero.bounds[2] - this.bounds[0])) / 20;
                        final int tileY = hero.bounds[1] / 20;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.speed < 0) {
                            this.posX += hero.bounds[2] - this.bounds[0];
                        }
                        else {
                            hero.posX -= hero.bounds[2] - this.bounds[0];
                        }
                    }
                    else if (heroCenter >= selfCenter) {
                        final int tileX = (hero.bounds[2] + (this.bounds[2] - hero.bounds[0])) / 20;
                        final int tileY = hero.bounds[1] / 20;
                        if (GameCanvas.tileAt(tileX, tileY) >= 12 && this.speed > 0) {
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
                        // accum is static and shared by all units, so this reset also restarts any
                        // other unit's wait that uses it.
                        Unit.accum = 0;
                        switch (this.attrs[11]) {
                            case 0:
                                this.setMoveState(1);
                                break;
                            case 1:
                                this.setMoveState(3);
                                break;
                            case 2:
                                this.setMoveState(5);
                                break;
                            case 3:
                                this.setMoveState(7);
                                break;
                            default:
                                break;
                        }
                        this.setActionState(2);
                        return true;
                    }
                    case 1:
                        // The compound assignment adds this frame's time before comparing. The
                        // state advances on the first frame the total exceeds attrs[9].
                        if ((Unit.accum += GameEngine.frameTime) > this.attrs[9]) {
                            this.setActionState(2);
                            this.setAnimation(this.animator.getAnimation() + 1, 0);
                        }
                        return true;
                    case 2:
                        // fireCountdown is static, so one cooldown is shared by every block of
                        // this kind. It is decremented every frame, even without contact. After it
                        // is set to 5, the next hit lands on the sixth frame (4, 3, 2, 1, 0, -1).
                        if (--Unit.fireCountdown < 0 && rectsOverlap(this.bounds, Unit.player.bounds)) {
                            if (Unit.player.actionState == 24) {
                                Unit.player.setActionState(0);
                            }
                            Unit.fireCountdown = 5;
                            Unit.player.handleMessage(1003, 125, 0, 0, this);
                            // Knockback of 20 against the player's facing direction.
                            Unit.player.posX += Unit.player.isFacingLeft() ? 20 : -20;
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
        final int[] scratch = Unit.scratchA;
        final int n = this.type;
        int n2 = 10;
        final int n3 = n;
        // Reads two consecutive stats starting at getReachLow(type, 10). The returned array is
        // shared scratch space, overwritten by the next call.
        int n4 = 0 + getReachLow(n, n2);
        scratch[0] = this.stats[n4];
        ++n4;
        scratch[1] = this.stats[n4];
        return scratch;
    }
    
    private boolean handleMap(final int n) {
        if (n != 0) {
            return true;
        }
        final Unit hero = GameCanvas.hero;
        switch (this.attrs[10]) {
            case 0: {
                if (this.hasFlag(256)) {
                    // centerX2/centerY2 are 8-bit fixed point (>> 8 gives pixels). Subtracting the
                    // velocity gives the position one velocity step back.
                    final int n2 = hero.centerX2 - hero.velocityX;
                    final int n3 = hero.centerY2 - hero.velocityY;
                    if (pointInRect(n2 >> 8, n3 >> 8, this.bounds)) {
                        // The hero was inside the zone one step back but is outside now, so its x
                        // is pulled back to that earlier x.
                        if (!pointInRect(hero.posX, hero.posY, this.bounds)) {
                            hero.setPosX(hero.centerX2 - hero.velocityX >> 8);
                            hero.updateFlag();
                        }
                        // activeSprites is filled from index 0. The loop stops at the first null,
                        // so a gap hides every later entry.
                        for (int n4 = 0; n4 < Unit.activeSprites.length && Unit.activeSprites[n4] != null; ++n4) {
                            final Unit unit = Unit.activeSprites[n4];
                            if (unit.hasReachFlag(14) || unit.type == 71) {
                                final int n5 = unit.centerX2 - unit.velocityX;
                                final int n6 = unit.centerY2 - unit.velocityY;
                                // Only units that were inside the zone one step back and are now
                                // out of view are snapped to the zone edge they crossed.
                                if (pointInRect(n5 >> 8, n6 >> 8, this.bounds) && !rectInView(unit.bounds)) {
                                    if (unit.bounds[0] <= this.bounds[0]) {
                                        unit.snapEdge(this.bounds[0], unit.bounds[0]);
                                    }
                                    else if (unit.bounds[2] >= this.bounds[2]) {
                                        unit.snapEdge(this.bounds[2], unit.bounds[2]);
                                    }
                                    unit.updateFlag();
                                }
                            }
                        }
                    }
                }
                // while the hero is inside this zone, the camera is clamped to its edges
                if (pointInRect(hero.posX, hero.posY, this.bounds)) {
                    int n7 = GameCanvas.bounds[0];
                    int n9 = GameCanvas.bounds[GameCanvas.yIndex];
                    int lockMode = GameCanvas.bounds[GameCanvas.lockIndex];
                    int n10 = lockMode;
                    int n11 = lockMode;
                    // attrs[11] is a bit mask of clamped edges: 1 left, 4 right, 2 top, 8 bottom.
                    // For example, a zone left edge of 400 with the camera at 350 gives a camera x
                    // of 400.
                    if ((this.attrs[11] & 0x1) != 0x0) {
                        n7 = Math.max(GameCanvas.bounds[0], this.bounds[0]);
                        if (GameCanvas.targetX < this.bounds[0]) {
                            n10 = 1;
                        }
                    }
                    if ((this.attrs[11] & 0x4) != 0x0) {
                        // Keeps the view's right edge inside the zone. For example, bounds[2] =
                        // 1000 and innerWidth = 240 allow a camera x of at most 760.
                        n7 = Math.min(n7, this.bounds[2] - ScreenLayout.innerWidth);
                        if (GameCanvas.targetX > this.bounds[2] - ScreenLayout.innerWidth) {
                            n10 = 1;
                        }
                    }
                    if ((this.attrs[11] & 0x2) != 0x0) {
                        n9 = Math.max(GameCanvas.bounds[GameCanvas.yIndex], this.bounds[1]);
                        if (GameCanvas.targetY < this.bounds[1]) {
                            n11 = 2;
                        }
                    }
                    if ((this.attrs[11] & 0x8) != 0x0) {
                        n9 = Math.min(n9, this.bounds[3] - ScreenLayout.innerHeight);
                        if (GameCanvas.targetY > this.bounds[3] - ScreenLayout.innerHeight) {
                            n11 = 2;
                        }
                    }
                    // Lock modes combine: 1 comes from an x clamp, 2 from a y clamp, 3 from both.
                    // When the current mode is already 3, n10 starts at 3 and the mode is kept.
                    if (n10 != 3) {
                        if (n10 == 1 && n11 == 2) {
                            lockMode = 3;
                        }
                        else if (lockMode == 1 && n11 == 2) {
                            lockMode = 3;
                        }
                        else if (lockMode == 2 && n10 == 1) {
                            lockMode = 3;
                        }
                        else if (n10 == 1) {
                            lockMode = 1;
                        }
                        else if (n11 == 2) {
                            lockMode = 2;
                        }
                    }
                    GameCanvas.setCamera(n7, n9, GameCanvas.bounds[GameCanvas.extraIndex], lockMode, 1);
                    // A new zone takes over only when flag 1 is set, the camera is not locked and
                    // it differs from the current zone. The previous zone is left first.
                    if (this.hasFlag(1) && !GameCanvas.cameraLocked && GameCanvas.cameraZone != this) {
                        if (GameCanvas.cameraZone != null) {
                            leaveCameraZone();
                        }
                        GameCanvas.cameraZone = this;
                        if (this.hasFlag(4)) {
                            spawnEffect(-6, 0, 0).mode = 0;
                        }
                        if (GameCanvas.cameraZone.hasFlag(64)) {
                            GameCanvas.useAltCamera();
                        }
                        else {
                            GameCanvas.useDefaultCamera();
                        }
                        // Members of list 1 whose spawn point (attrs[1], attrs[2]) lies in the new
                        // zone and that have both attr bits 16 and 4096 are reset. Event 9 is sent
                        // before setup reruns, then event -1 after it.
                        for (Unit nextGroupMember = Unit.listHeads[1]; nextGroupMember != null; nextGroupMember = nextGroupMember.linkedSprite) {
                            if (nextGroupMember.hasAttr(16) && pointInRect(nextGroupMember.attrs[1], nextGroupMember.attrs[2], GameCanvas.cameraZone.bounds) && nextGroupMember.hasAttr(4096)) {
                                nextGroupMember.handleEvent(9, 0, 0);
                                nextGroupMember.actionState = 0;
                                nextGroupMember.mode = 0;
                                nextGroupMember.setup(nextGroupMember.type, nextGroupMember.attrs, null);
                                nextGroupMember.handleEvent(-1, 0, 0);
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
    
    private void addChild(final int n, final Unit unit) {
        final int n2 = this.type;
        final int n3 = n + 6;
        final int n4 = n2;
        int n5;
        // A negative slot from getReachHigh falls back to slot 0.
        if ((n5 = 0 + getReachHigh(n2, n3)) < 0) {
            n5 = 0;
        }
        this.children[n5] = unit;
    }
    
    private Unit spawnAtSelf() {
        final int n = 2;
        final Unit self = this;
        final Unit spawnProjectile = this.spawnProjectile(-4, self.posX, self.posY, n, 0, GameCanvas.images[23]);
        // The projectile is recentred on the track bounds when there are any, otherwise on this
        // unit's bounds.
        spawnProjectile.timer = 401;
        int[] bounds;
        if ((bounds = self.computeTrackBounds()) == null) {
            bounds = self.bounds;
        }
        spawnProjectile.setPos(bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
        return spawnProjectile;
    }
    
    private boolean updateState(final int offset) {
        switch (offset) {
            case -2:
            case -1: {
                this.setActionState(0);
                this.setCurrentStat2(this.attrs[10]);
                this.setCurrentStat3(this.attrs[10]);
                // When attrs[6..9] are all zero, the unit gets flag 134217728. In stage mode 2 its
                // speed becomes attrs[11] in 8-bit fixed point, so 3 gives 768.
                if (this.attrs[6] == 0 && this.attrs[7] == 0 && this.attrs[8] == 0 && this.attrs[9] == 0) {
                    this.setFlag(134217728);
                    if (GameCanvas.stageModes[GameCanvas.stage] == 2) {
                        final int n = this.attrs[11];
                        final Unit self = this;
                        self.speed = n << 8;
                        return true;
                    }
                }
                return true;
            }
            case 0: {
                // These player checks are exclusive; only the first matching one applies this
                // frame.
                if (Unit.player.halt2() && rectsOverlap(this.bounds, Unit.player.placeBounds(Unit.clipBox, 0))) {
                    this.handleMessage(1002, 350, 0, 0, this);
                }
                else if (Unit.player.actionState == 38 && rectsOverlap(Unit.player.placeBounds(Unit.clipBox, 0), this.bounds)) {
                    this.processAction();
                    this.spawnAtSelf();
                    this.halt();
                }
                else if (Unit.player.actionState == 24 && rectsOverlap(this.bounds, Unit.player.bounds)) {
                    if (this.type == 89) {
                        this.handleMessage(1002, 200, (this.centerX() > Unit.player.centerX()) ? -1536 : 1536, -3584, this);
                    }
                    else {
                        this.spawnAtSelf();
                        this.halt();
                        this.processAction();
                    }
                }
                // While the player is frozen or autoAim is off, the unit halts and its action
                // state returns to 0.
                if (!Unit.player.isFrozenState() && Unit.autoAim) {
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
                                    if (GameCanvas.stageModes[GameCanvas.stage] == 2 && rectsOverlap(Unit.clipBox, GameCanvas.hero.bounds)) {
                                        this.setActionState(1);
                                    }
                                }
                                else if (rectsOverlap(Unit.clipBox, GameCanvas.hero.bounds)) {
                                    this.setOwner(GameCanvas.hero);
                                    this.setActionState(1);
                                }
                                else if (this.attrs[3] == 5) {
                                    this.halt();
                                }
                                else if (this.facingTarget()) {
                                    // The unit patrols right up to attrs[1] + attrs[8], then
                                    // clamps there and stops. 1024 is 4 in the same << 8 units.
                                    if (this.posX >= this.attrs[1] + this.attrs[8]) {
                                        this.setPosX(this.attrs[1] + this.attrs[8]);
                                        this.setStance(1);
                                        final int n2 = 0;
                                        final Unit self2 = this;
                                        self2.speed = n2;
                                        this.setFlagExtra(536870912);
                                    }
                                    else {
                                        final int n3 = 1024;
                                        final Unit self3 = this;
                                        self3.speed = n3;
                                    }
                                    this.setFlagExtra(Integer.MIN_VALUE);
                                    this.setFlag(1073741824);
                                }
                                else {
                                    // The unit patrols left down to attrs[1] + attrs[6], then
                                    // clamps and stops.
                                    if (this.posX <= this.attrs[1] + this.attrs[6]) {
                                        this.setPosX(this.attrs[1] + this.attrs[6]);
                                        this.setPhase(1);
                                        final int n4 = 0;
                                        final Unit self4 = this;
                                        self4.speed = n4;
                                        this.setFlagExtra(536870912);
                                    }
                                    else {
                                        final int n5 = -1024;
                                        final Unit self5 = this;
                                        self5.speed = n5;
                                    }
                                    this.setFlagExtra(1073741824);
                                    this.setFlag(Integer.MIN_VALUE);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Returning here skips the contact-damage check at the end of this
                            // case. While range is at or below the threshold (attrs[12] when
                            // attrs[3] is 5, otherwise 1000), touching the player deals no damage.
                            if (this.attrs[3] == 5 && this.range <= this.attrs[12] || this.attrs[3] != 5 && this.range <= 1000) {
                                return true;
                            }
                            if (this.type == 89) {
                                final AnimationData frames = this.animator.frames;
                                final int pointCount = frames.getPointCount(frames.getFrameId(this.animator.getAnimation(), this.animator.getFrame()));
                                for (int i = 0; i < pointCount; ++i) {
                                    final int[] placeBounds = this.placeBounds(Unit.clipBox, i);
                                    final int n6 = placeBounds[0] + placeBounds[2] >> 1;
                                    final int n7 = placeBounds[1] + placeBounds[3] >> 1;
                                    // The angle scales angle2 by 3 minus the animation, so
                                    // animation 1 gives 2 × angle2 and animation 3 gives 0. When
                                    // facing left, it is mirrored across the vertical: angleHalf -
                                    // a for a ≥ 0, otherwise -angleHalf - a.
                                    int n8 = Unit.angle2 * (3 - this.animator.getAnimation());
                                    if (this.isFacingLeft()) {
                                        if (n8 >= 0) {
                                            n8 = GameEngine.angleHalf - n8;
                                        }
                                        else {
                                            n8 = -GameEngine.angleHalf - n8;
                                        }
                                    }
                                    // One projectile is spawned per attachment point of the
                                    // current frame.
                                    this.spawnUnit(11, 2048, n6, n7, n8);
                                }
                                this.setActionState(0);
                                break;
                            }
                            else {
                                final Unit unit = this;
                                if (unit.hasFlag(134217728) && GameCanvas.stageModes[GameCanvas.stage] == 2 && unit.attrs[11] != 0) {
                                    final int[] placeBounds2 = unit.placeBounds(Unit.clipBox, 0);
                                    final int n9 = placeBounds2[0] + placeBounds2[2] >> 1;
                                    final int n10 = placeBounds2[1] + placeBounds2[3] >> 1;
                                    if (unit.isFacingLeft()) {
                                        final Unit spawnUnit = this.spawnUnit(0, 2048, n9, n10, GameEngine.toAngle(135));
                                        spawnUnit.setMoveState(14);
                                        spawnUnit.setFacingLeft(false);
                                    }
                                    else {
                                        final Unit spawnUnit2 = this.spawnUnit(0, 2048, n9, n10, GameEngine.toAngle(45));
                                        spawnUnit2.setMoveState(14);
                                        spawnUnit2.setFacingLeft(true);
                                    }
                                }
                                else {
                                    final int[] placeBounds3 = this.placeBounds(Unit.clipBox, 0);
                                    final int n11 = placeBounds3[0] + placeBounds3[2] >> 1;
                                    final int n12 = placeBounds3[1] + placeBounds3[3] >> 1;
                                    final Unit unit2 = this;
                                    // The animation picks the shot direction: 1 fires at 45°, 2 at
                                    // 90°, 3 at 135°, and 5 fires both 135° from point 0 and 45°
                                    // from point 1.
                                    switch (this.animator.getAnimation()) {
                                        case 1: {
                                            final Unit spawnUnit3 = this.spawnUnit(0, 2048, n11, n12, GameEngine.toAngle(45));
                                            spawnUnit3.setMoveState(14);
                                            spawnUnit3.setFacingLeft(true);
                                            break;
                                        }
                                        case 2: {
                                            final Unit spawnUnit4 = this.spawnUnit(0, 2048, n11, n12, GameEngine.toAngle(90));
                                            spawnUnit4.setMoveState(13);
                                            break;
                                        }
                                        case 3: {
                                            final Unit spawnUnit5 = this.spawnUnit(0, 2048, n11, n12, GameEngine.toAngle(135));
                                            spawnUnit5.setMoveState(14);
                                            spawnUnit5.setFacingLeft(false);
                                            break;
                                        }
                                        case 5: {
                                            final Unit spawnUnit6 = this.spawnUnit(0, 2048, n11, n12, GameEngine.toAngle(135));
                                            spawnUnit6.setMoveState(14);
                                            spawnUnit6.setFacingLeft(false);
                                            final int[] placeBounds4 = unit2.placeBounds(Unit.clipBox, 1);
                                            final Unit spawnUnit7 = this.spawnUnit(0, 2048, placeBounds4[0] + placeBounds4[2] >> 1, placeBounds4[1] + placeBounds4[3] >> 1, GameEngine.toAngle(45));
                                            spawnUnit7.setMoveState(14);
                                            spawnUnit7.setFacingLeft(true);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Flag 536870912 is set after each shot except when attrs[3] is 5.
                                if (this.attrs[3] != 5) {
                                    this.setFlag(536870912);
                                }
                                this.setActionState(0);
                                break;
                            }
                        }
                        case 2: {
                            this.processAction();
                            this.spawnAtSelf();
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
                this.halt();
                this.setActionState(0);
                return true;
            }
            case 2: {
                break;
            }
            case 1002:
            case 1017:
            case 1027: {
                // Each damage message subtracts attackRange. At zero or below the unit goes to
                // state 2; otherwise stats[2] is set to 9.
                this.addStatDelta(-Unit.attackRange);
                if (this.getCurrentStat() <= 0) {
                    this.setActionState(2);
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
                    this.setMoveState(0);
                    break;
                }
                // Unlike the aiming box above, this box starts at the unit's top rather than 325
                // above it.
                Unit.clipBox[0] = (this.bounds[0] + this.bounds[2] - 650 >> 1);
                Unit.clipBox[1] = this.bounds[1];
                Unit.clipBox[2] = Unit.clipBox[0] + 650;
                Unit.clipBox[3] = Unit.clipBox[1] + 650;
                if (this.hasFlag(134217728)) {
                    if (GameCanvas.stageModes[GameCanvas.stage] == 2) {
                        final int n13 = this.attrs[11];
                        final Unit self6 = this;
                        self6.speed = n13 << 8;
                        break;
                    }
                    break;
                }
                else {
                    if (this.attrs[3] == 5) {
                        this.halt();
                        break;
                    }
                    break;
                }
            }
            case 1: {
                if (this.type == 89) {
                    if (this.hasFlag(134217728) && GameCanvas.stageModes[GameCanvas.stage] == 2 && this.attrs[11] != 0) {
                        break;
                    }
                    final int n14 = 0;
                    final Unit self7 = this;
                    self7.speed = n14;
                    this.setMoveState(this.shootBurstAim(Unit.player.centerX() - this.centerX(), Unit.player.centerY() - this.centerY(), 3, Unit.angle2));
                    break;
                }
                else {
                    if (this.hasFlag(134217728) && GameCanvas.stageModes[GameCanvas.stage] == 2 && this.attrs[11] != 0) {
                        break;
                    }
                    if (this.attrs[3] == 5) {
                        this.halt();
                        break;
                    }
                    final int n15 = 0;
                    final Unit self8 = this;
                    self8.speed = n15;
                    this.setPhase(1);
                    final Unit hero = GameCanvas.hero;
                    if (this.posX < hero.posX) {
                        // The move state is picked by comparing the horizontal distance with half
                        // the vertical one. For dx 100 and dy 150, 100 > 75 gives the side state.
                        // For dy 300, 100 ≤ 150 gives state 2.
                        if (hero.posX - this.posX > hero.posY - this.posY >> 1) {
                            this.setMoveState(1);
                            break;
                        }
                        this.setMoveState(2);
                        break;
                    }
                    else {
                        if (this.posX - hero.posX > hero.posY - this.posY >> 1) {
                            this.setMoveState(3);
                            break;
                        }
                        this.setMoveState(2);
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
    private static boolean sameSign(final int n, final int n2) {
        return (n >= 0 && n2 >= 0) || (n <= 0 && n2 <= 0);
    }
    
    private boolean updateMovement(final int n) {
        if (n != 0) {
            return true;
        }
        final Unit hero = GameCanvas.hero;
        // This is the hero's height in 8-bit fixed point. The distance is measured to the hero's
        // centre shifted by that full height in y.
        final int n2 = hero.bounds[3] - hero.bounds[1] << 8;
        final int approxDistance = approxDistance(hero.centerX2 - this.centerX2, hero.centerY2 - this.centerY2 - n2);
        if (this.actionState < 3) {
            this.updateFlag2();
        }
        switch (this.actionState) {
            case 0: {
                if (GameCanvas.stageModes[GameCanvas.stage] == 2 && this.animator.getAnimation() == 6) {
                    if (this.range > 100) {
                        // In 8-bit fixed point, 17920 is 70 pixels and 15360 is 60.
                        if (approxDistance < 17920) {
                            // -5120 is -20 in 8-bit fixed point.
                            final int velY = -5120;
                            final Unit self = this;
                            self.velY = velY;
                            this.setActionState(1);
                            break;
                        }
                        this.setActionState(2);
                        break;
                    }
                    break;
                }
                else if (this.range < 500) {
                    // Below a range of 500, the unit moves the fraction range / 500 of stats[3]
                    // and stats[4]. For example, range 250 and stats[3] = 40 move x by 20.
                    this.setPosX(this.posX + this.range * this.stats[3] / 500);
                    this.setPosY(this.posY + this.range * this.stats[4] / 500);
                    final int n3 = 0;
                    final Unit self2 = this;
                    self2.speed = n3;
                    final int n4 = 0;
                    final Unit self3 = this;
                    self3.velY = n4;
                    break;
                }
                else {
                    if (this.range >= 550) {
                        if (this.hasFlag(2)) {
                            final int velY2 = -5120;
                            final Unit self4 = this;
                            self4.velY = velY2;
                            this.setActionState(1);
                            break;
                        }
                        if (approxDistance <= 15360) {
                            if (approxDistance < 17920) {
                                final int velY3 = -5120;
                                final Unit self5 = this;
                                self5.velY = velY3;
                                this.setActionState(1);
                                break;
                            }
                            this.setActionState(2);
                            break;
                        }
                    }
                    break;
                }
            }
            case 1: {
                if (hero.centerY2 - this.centerY2 > 90) {
                    this.setActionState(2);
                    break;
                }
                break;
            }
            case 2: {
                this.applyBonus();
                break;
            }
            case 3: {
                this.processAction();
                // The next game state is cleared once the action is processed.
                GameCanvas.nextState = -1;
                break;
            }
            case 4: {
                // Once range reaches 3, motion stops and the bonus state runs next frame.
                if (this.range >= 3) {
                    final int n5 = 0;
                    final Unit self6 = this;
                    self6.speed = n5;
                    final int n6 = 0;
                    final Unit self7 = this;
                    self7.velY = n6;
                    this.setActionState(2);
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
     * Animation 9 fires a burst and flags the item display; animation 8 adds bonus to the hero's
     * stats[10]. A hero stats[3] of zero or below is raised to 2 afterwards.
     */
    private boolean applyBonus() {
        if (this.animator.getAnimation() == 9) {
            shootBurst(Unit.shootDelay);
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
        this.setActionState(3);
        final long now;
        // lastEventTime only moves forward when at least 1000 has passed since it was last set.
        if ((now = GameCanvas.currentTime()) - GameCanvas.lastEventTime >= 1000L) {
            GameCanvas.lastEventTime = now;
        }
        return true;
    }
    
    /**
     * Adds 5 to this unit's amount and 5 to the hero's stats[10], then flags the coin display for
     * refresh.
     */
    private void addCoins() {
        this.addCoinsAmount(5);
        final Unit hero = GameCanvas.hero;
        hero.stats[10] += 5;
        GameCanvas.coinsChanged = true;
    }
}
