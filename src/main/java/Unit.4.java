final class Unit implements Constants, ScreenConstants, UnitData {

    // ============================================================
    // STATIC FIELDS
    // ============================================================

    private static boolean initialized = false;

    static Unit[] slots = new Unit[4];
    private static Unit[] freeList = new Unit[4];
    static Unit player;

    private static int[] pathBuffer = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static int[] bucketSizes = new int[25];
    static Unit[] allUnits = new Unit[100];
    private static Unit cachedTarget; // set when a unit of type 17 gains focus in setFocus
    private static boolean paused = false;
    private static boolean frozen;
    private static boolean gridVisible;
    private static boolean downHeld;
    private static boolean attacking2;
    private static boolean dialogOpen;
    private static boolean canMove;
    private static boolean bankOpen;
    private static boolean alerted;
    private static boolean canBuild;
    private static boolean applyPending;
    private static boolean aimLeft;
    private static boolean canRetreat;
    private static boolean fired;
    private static boolean attacking;
    private static boolean rebuildPending;

    private int anchorX;
    private int anchorY;
    int pendingCode = -86065491; // -86065491 = none pending

    // ---- Identity & bookkeeping ----
    Unit owner;
    int type;
    int actionLimit;
    // ---- Movement ----
    int posX;
    int posY;

    int speed;
    int speedY;

    private int centerX2;
    private int centerY2;
    int[] stats;
    int[] attrs = null;
    int[] bounds;
    int mode;
    Animator animator;

    // ---- Scratch buffers (allocated once, reused each call) ----
    private static int[] scratchA = new int[4]; // rotateVector() reusable return buffer {dx, dy}
    private static int[] pathBuffer2 = new int[150]; // buildLinePath() reusable path buffer

    /** Per type: bit set for each of the 16 type groups that contains the type. */
    private static int[] collisionGrid = null;
    /** Per type and group: first offset table, built by buildReachTables. */
    private static byte[] bitmapData;
    /** Per type and group: second offset table, built by buildReachTables. */
    private static byte[] spriteData;
    /** Screen rectangle used by rectInView. */
    private static int[] clipBox = new int[4];

    // ---- Debug ----
    public static boolean debugEnabled = false;
    public static boolean debugEnabled2 = false;

    // ---- Spawn / AI ----
    static int globalCounter = 0;
    private static int[] levelSpeeds = { 100, 150, 200 }; // damage scale (/256) taken by the player

    private static Animator cameraView = null;
    private static int scrollSpeed = 768;
    public static boolean aiEnabled = true;

    private static Unit firstEntry = null;
    private static Unit currentTarget = null;
    private static Unit lastActor = null;

    public static byte[] pixels = new byte[64];
    public static boolean pendingRedraw = false;

    public static int frameCounter = 0;

    private static long lastTime;

    /**
     * Negative id: releases the world object -id; positive id: triggers it.
     * If no world object has that id, the unit with that id toggles its focus.
     */
    private static void interactWith(int id) {
        int flip = 0;
        // -1 is ignored rather than treated as a release of id 1.
        if (id == -1) {
            return;
        }
        if (id < 0) {
            flip = 1;
            id = -id;
        }
        int spriteIndex;
        if ((spriteIndex = Game.findObjectIndex(id)) >= 0) {
            if (flip != 0) {
                Game.releaseObject(spriteIndex, false, false, true);
                // Only a release clears interactionPending; a trigger leaves it as it is.
                Game.interactionPending = false;
                return;
            }
            Game.triggerObject(spriteIndex);
        } else {
            Unit target;
            if ((target = findById(id)) != null) {
                // Flag 32 marks a focused unit, so this toggles focus.
                if (target.isFlagSet(32)) {
                    target.setFocus();
                } else {
                    target.resetFlags();
                }
            }
        }
    }

    private void processAction() {
        // frameCounter is shared by all units and wraps to 0 when it reaches this unit's
        // actionLimit.
        if (frameCounter == actionLimit)
            frameCounter = 0;
        clearFlags(4096);
        clearFlags(1024);

        switch (type) {
            case 11:
                if (hasFlag(8)) {
                    spawnEffect(70, 0);
                }
                applyEffect(11);
                finishAction();
                Game.addPoints(10);
                return;

            case 29:
                finishAction();
                return;

            // Type 45 finishes unless its animator is in state 4 or 2, but it scores 10 points
            // either way.
            case 45: {
                if (this.animator.getState() != 4) {
                    if (this.animator.getState() != 2) {
                        finishAction();
                    }
                }
                Game.addPoints(10);
                return;
            }

            case 54:
                if (attrs[3] == 1) {
                    finishAction();
                    return;
                }
                break;

            case 59:
                finishAction();
                return;

            case 63:
                if (hasFlag(8)) {
                    spawnEffect(70, 0);
                }
                applyEffect(21);
                finishAction();
                Game.addPoints(10);
                return;

            case 71:
                applyEffect(11);
                spawnGroup(45);
                Game.baseUnit.stats[10] += 10;
                spawnAtSelf();
                Game.addPoints(10);
                // Type 71 does not call finishAction.
                break;

            case 89:
                if (hasFlag(8)) {
                    spawnEffect(70, 0);
                }
                applyEffect(13);
                finishAction();
                Game.addPoints(10);
                return;

            case 90:
                finishAction();
                Game.addPoints(10);
                return;

            default:
                break;
        }
    }

    public final void setFocus() {
        setFlags(32);
        setFlags(128);
        switch (type) {
            case 17:
                // cachedTarget is set before collectVisible runs.
                cachedTarget = this;
                collectVisible();
                break;
        }
    }

    public final void resetFlags() {
        clearFlags(32);
        clearFlags(128);
    }

    /** Clears flag 16384 unless flag 4096 is set. */
    private void updateFlag() {
        if (isFlagSet(4096))
            return;

        clearFlags(16384);
    }

    /** Returns true if the approximate distance of (x, y) is at least 12. */
    private static boolean isWithinRange(int x, int y) {
        return 12 <= approxDistanceTable(x, y);
    }

    private boolean isOutOfBounds() {
        // The sign of scrollSpeed picks the edge to test: one row below bounds[3] or one row above
        // bounds[1].
        return scrollSpeed >= 0 ? isWithinRange(this.posX, this.bounds[3] + 1)
                : isWithinRange(this.posX, this.bounds[1] - 1);
    }

    /**
     * Builds collisionGrid: for every type id (negative ids are stored after the
     * positive ones), one bit per type group that lists the id.
     */
    public static boolean buildReachLookup() {
        // The array is allocated only once. Bits are only ever ORed in, so calling this again
        // gives the same table.
        if (collisionGrid == null)
            collisionGrid = new int[UnitData.TYPE_COUNT + 15];

        for (int row = -15; row < UnitData.TYPE_COUNT; row++) {
            final int r = row;

            // Negative type ids are stored after the positive ones, so -1 maps to TYPE_COUNT and
            // -15 to TYPE_COUNT + 14, the last of the TYPE_COUNT + 15 rows.
            int idx = r >= 0 ? r : -r + UnitData.TYPE_COUNT - 1;

            for (int b = 0; b < 16; b++) {
                for (int k = 0; k < UnitData.TYPE_GROUPS[b].length; k++) {
                    if (UnitData.TYPE_GROUPS[b][k] == r) {
                        collisionGrid[idx] |= 1 << b;
                    }
                }
            }
        }

        return false;
    }

    public final boolean hasReachFlag(int bit) {

        int idx = this.type;

        if (idx < 0)
            idx = -idx + UnitData.TYPE_COUNT - 1;

        // A type below -15 maps past the last row and is reported as having no group bit. For
        // example, -20 maps to TYPE_COUNT + 19.
        return idx < UnitData.TYPE_COUNT + 15 && (collisionGrid[idx] & (1 << bit)) != 0;
    }

    /**
     * Builds bitmapData and spriteData. For every type id and group, the entry is
     * the type's base offset plus the sizes of the earlier groups that list the
     * type, or -1 if the group does not list it; the last entry of each row holds
     * the base offset plus the sizes of all groups that list the type.
     * bitmapData uses the first offset column and the even sizes,
     * spriteData the second offset column and the odd sizes.
     */
    public static void buildReachTables() {
        // The tables are built only once; later calls keep the first result.
        if (bitmapData != null && spriteData != null) {
            return;
        }
        // One column per group, plus a final column for the total. GROUP_SIZES holds two sizes per
        // group, so 30 sizes give 15 groups and a width of 16.
        int width = (UnitData.GROUP_SIZES.length + 1) / 2 + 1;
        bitmapData = new byte[(UnitData.TYPE_COUNT + 15) * width];
        spriteData = new byte[(UnitData.TYPE_COUNT + 15) * width];

        for (int row = -15; row < UnitData.TYPE_COUNT; row++) {
            final int r = row;
            int idx = r >= 0 ? r : -r + UnitData.TYPE_COUNT - 1;
            int base = 0;

            int total = 0;
            // TYPE_OFFSETS holds triples {type, first offset, second offset}. A type with no
            // triple starts from 0.
            for (int b0 = 0; b0 < UnitData.TYPE_OFFSETS.length; b0 += 3) {
                if (r == UnitData.TYPE_OFFSETS[b0]) {
                    total = UnitData.TYPE_OFFSETS[b0 + 1];
                    break;
                }
            }

            int count = (UnitData.GROUP_SIZES.length + 1) / 2;
            for (int e = 0; e < count; e++) {
                int w = e + 1;
                if (16 > w) {
                    for (int k = 0; k < UnitData.TYPE_GROUPS[w].length; k++) {
                        if (UnitData.TYPE_GROUPS[w][k] == r) {
                            // Even entries of GROUP_SIZES feed bitmapData; the odd entries after
                            // them feed spriteData.
                            total += UnitData.GROUP_SIZES[e << 1];
                            break;
                        }
                    }
                }
            }

            for (int b0 = 0; b0 < UnitData.TYPE_OFFSETS.length; b0 += 3) {
                if (r == UnitData.TYPE_OFFSETS[b0]) {
                    base = UnitData.TYPE_OFFSETS[b0 + 1];
                    break;
                }
            }

            int running = 0;
            for (int e = 0; e < count; e++) {
                int w = e + 1;

                // Bytes are read back sign-extended, so 0xFF reads as -1, meaning the group does
                // not list the type. Offsets and totals must stay below 128 or they read back
                // negative.
                bitmapData[idx * width + w - 1] = (byte) 0xFF;

                for (int k = 0; k < UnitData.TYPE_GROUPS[w].length; k++) {
                    if (UnitData.TYPE_GROUPS[w][k] == r) {
                        bitmapData[idx * width + w - 1] = (byte) (base + running);
                        running += UnitData.GROUP_SIZES[e << 1];
                        break;
                    }
                }
            }

            bitmapData[idx * width + width - 1] = (byte) total;
        }

        for (int row = -15; row < UnitData.TYPE_COUNT; row++) {
            final int r = row;
            int idx = r >= 0 ? r : -r + UnitData.TYPE_COUNT - 1;
            int base = 0;

            int total = 0;
            for (int b0 = 0; b0 < UnitData.TYPE_OFFSETS.length; b0 += 3) {
                if (r == UnitData.TYPE_OFFSETS[b0]) {
                    total = UnitData.TYPE_OFFSETS[b0 + 2];
                    break;
                }
            }

            int count = (UnitData.GROUP_SIZES.length + 1) / 2;
            for (int e = 0; e < count; e++) {
                int w = e + 1;
                if (16 > w) {
                    for (int k = 0; k < UnitData.TYPE_GROUPS[w].length; k++) {
                        if (UnitData.TYPE_GROUPS[w][k] == r) {
                            total += UnitData.GROUP_SIZES[(e << 1) + 1];
                            break;
                        }
                    }
                }
            }

            for (int b0 = 0; b0 < UnitData.TYPE_OFFSETS.length; b0 += 3) {
                if (r == UnitData.TYPE_OFFSETS[b0]) {
                    base = UnitData.TYPE_OFFSETS[b0 + 2];
                    break;
                }
            }

            int running = 0;
            for (int e = 0; e < count; e++) {
                int w = e + 1;

                spriteData[idx * width + w - 1] = (byte) 0xFF;

                for (int k = 0; k < UnitData.TYPE_GROUPS[w].length; k++) {
                    if (UnitData.TYPE_GROUPS[w][k] == r) {
                        spriteData[idx * width + w - 1] = (byte) (base + running);
                        running += UnitData.GROUP_SIZES[(e << 1) + 1];
                        break;
                    }
                }
            }

            spriteData[idx * width + width - 1] = (byte) total;
        }

    }

    private static int getReachHigh(int row, int col) {
        final int r = row;

        int idx = r >= 0 ? r : -r + UnitData.TYPE_COUNT - 1;

        int stride = (UnitData.GROUP_SIZES.length + 1) / 2 + 1;

        return idx < UnitData.TYPE_COUNT + 15 ? spriteData[idx * stride + col - 1] : 0;
    }

    public static int getReachLow(int row, int col) {
        final int r = row;

        int idx = r >= 0 ? r : -r + UnitData.TYPE_COUNT - 1;

        int stride = (UnitData.GROUP_SIZES.length + 1) / 2 + 1;

        // col is the 1-based group number, and col == stride reads the total column. A row beyond
        // the table, such as a type below -15, gives 0 instead of an index error.
        return idx < UnitData.TYPE_COUNT + 15 ? bitmapData[idx * stride + col - 1] : 0;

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
                (Math.abs(dist) >> 3) + 1, true, true, this.centerX2, this.centerY2);
    }

    /**
     * Steps toward (x, y) on both axes with the fixed speed 7680 and arrival
     * range 3840; the other arguments are not used.
     *
     * @return true if the target was reached
     */
    private boolean stepToward(int x, int y, int dist, int range, boolean zx, boolean zy) {
        return stepTowardFrom(x, y, 7680, 3840, true, true, this.centerX2, this.centerY2);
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
        // Flag 524288 is set on every arrival and cleared on every step that does not arrive. As a
        // result, the passed-target test below only applies on the step right after an arrival.
        boolean arrived = dist <= range;
        if (!arrived) {
            if (isFlagSet(524288)) {
                // The shifts drop the 8 fractional bits of the fixed-point coordinates.
                int stepX = useX ? (fromX >> 8) - (x >> 8) : 0;
                int stepY = useY ? (fromY >> 8) - (y >> 8) : 0;
                // the target now lies behind the direction of the last step
                if (FixedMath.dot(stepX, stepY, anchorX - (this.centerX2 >> 8), anchorY - (this.centerY2 >> 8)) < 0) {
                    arrived = true;
                }
            }
            clearFlags(524288);
        }
        if (arrived) {
            setFlags(524288);
        }
        if (arrived) {
            switch (type) {
                case 6:
                    if (useX) {
                        // Type 6 is not snapped into place; its speed becomes the remaining
                        // distance on each enabled axis.
                        speed = dx;
                    }
                    if (useY) {
                        speedY = dy;
                    }
                    break;
                default:
                    stopMotion();
                    if (useX) {
                        // This keeps the offset between the center and (fromX, fromY), so the
                        // point (fromX, fromY) lands exactly on the target.
                        setPosition(x + this.centerX2 - fromX, this.centerY2);
                    }
                    if (useY) {
                        setPosition(this.centerX2, y + this.centerY2 - fromY);
                    }
                    break;
            }
            return true;
        }
        if (dx != 0 && useX) {
            // The speed is scaled so the step vector has length moveSpeed. dist exceeds range
            // here, so it is nonzero for any range that is not negative.
            speed = FixedMath.div(FixedMath.mul(moveSpeed, dx), dist);
        }
        if (dy != 0 && useY) {
            speedY = FixedMath.div(FixedMath.mul(moveSpeed, dy), dist);
        }
        return false;
    }

    /** Horizontal gap between the facing edges of this unit's and other's bounds. */
    private int distanceToActor(Unit other) {
        if (other == null)
            return 0;

        int a;

        // The gap is between the facing edges. Overlapping bounds give the size of the overlap.
        a = other.centerX() > this.centerX() ? other.bounds[0] - this.bounds[2]
                : this.bounds[0] - other.bounds[2];

        return Math.abs(a);
    }

    /**
     * Returns the Chebyshev distance between the centers of this unit and other.
     */
    private int chebyshevDistance(Unit other) {
        if (other == null) {
            return 0;
        }
        Unit a = other;
        return FixedMath.max(FixedMath.abs(centerX() - a.centerX()),
                FixedMath.abs(centerY() - a.centerY()));
    }

    /**
     * Moves posX back into [attrs[7] + attrs[1], attrs[8] + attrs[1]] if it is outside.
     */
    private void clampPosition() {
        if (this.posX < this.attrs[7] + this.attrs[1])
            moveToX(this.attrs[7] + this.attrs[1]);
        else if (this.posX > this.attrs[8] + this.attrs[1])
            moveToX(this.attrs[8] + this.attrs[1]);
    }

    /** Returns true if x is outside [attrs[7] + attrs[1], attrs[8] + attrs[1]]. */
    private boolean isOutsideRange(int x) {
        return x < this.attrs[7] + this.attrs[1] || x > this.attrs[8] + this.attrs[1];
    }

    /** Returns true if posX is outside [attrs[7] + attrs[1], attrs[8] + attrs[1]]. */
    private boolean isOutsideBounds() {
        return this.posX < this.attrs[7] + this.attrs[1] || this.posX > this.attrs[8] + this.attrs[1];
    }

    /** Returns stats[getReachLow(type, 9)]. */
    public final int getCurrentStat() {

        int i3 = this.type;
        int idx = 9;
        // The type must be listed in group 9. Otherwise getReachLow gives -1 and the index falls
        // outside stats.
        return stats[getReachLow(i3, idx) + 0];

    }

    /** Sets stats[getReachLow(type, 9)] = v and marks the HUD as dirty. */
    private void setCurrentStat(int v) {
        int i4 = this.type;
        int idx = 9;
        stats[getReachLow(i4, idx) + 0] = v;
        Game.hudDirty = true;
    }

    /**
     * Adds n to stats[getReachLow(type, 9)]. Losses of the player are scaled by
     * levelSpeeds and marks the HUD as dirty.
     */
    private void addStatDelta(int n) {

        // Only type 0 is protected, and while it is, gains are ignored as well as losses.
        if (Game.invulnerable && (this.type == 0))
            return;

        int t = this.type;
        int slot = 9;
        int idx = getReachLow(t, slot);

        if (this == player) {

            if (n < 0) {
                // Every loss taken by the player records the current hit marker in stats[34].
                stats[34] = Game.hitMarker;
                final int osd = n;
                // The loss is scaled by levelSpeeds[globalCounter] / 256, so globalCounter must be
                // 0, 1 or 2. The arithmetic shift rounds toward negative infinity: a loss of -100
                // at a scale of 100 gives -10000 >> 8 = -40.
                n = (n * levelSpeeds[globalCounter]) >> 8;
                // a loss that only the scaling pushed to -640 or below is limited
                if (n <= -640 && osd > (-640))
                    n = -FixedMath.max(-osd, 560);
            }

            stats[0 + idx] += n;
            Game.hudDirty = true;
            return;
        }

        stats[0 + idx] += n;
    }

    /** Returns stats[getReachLow(type, 9) + 1]. */
    private int getNextStat() {

        int i3 = this.type;
        int idx = 9;
        return stats[getReachLow(i3, idx) + 1];

    }

    /** Sets stats[getReachLow(type, 9) + 1] = v, then also calls setCurrentStat(v). */
    private void setNextStat(int v) {
        int i4 = this.type;
        int idx = 9;
        stats[getReachLow(i4, idx) + 1] = v;
        // The current value is set to v as well, which also marks the HUD as dirty.
        setCurrentStat(v);
    }

    private int getStatB() {

        int i3 = this.type;
        int idx = 11;
        return stats[getReachLow(i3, idx) + 0];

    }

    private void setStatB(int v) {
        int i4 = this.type;
        int idx = 11;
        stats[getReachLow(i4, idx) + 0] = v;
    }

    private int getStatC() {
        int i3 = this.type;
        int idx = 12;
        return stats[getReachLow(i3, idx) + 0];

    }

    private void setStatC(int v) {
        int i4 = this.type;
        int idx = 12;
        stats[getReachLow(i4, idx) + 0] = v;
    }

    /**
     * If attrs[hi] != -1, looks up that unit and calls
     * faceTowards(posX, posY) on it.
     */
    private void faceActor(int hi) {

        // 0xffffffff is -1 as an int, meaning no linked unit.
        if (hi >= this.attrs.length || this.attrs[hi] == 0xffffffff)
            return;

        final Unit target = findById(this.attrs[hi]);
        if (target == null)
            return;

        target.faceTowards(this.posX, this.posY);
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
     * Returns true if point (hk, py) lies inside or on the edge
     * of rect {x1, y1, x2, y2} (inclusive on all sides).
     */
    private static boolean pointInRect(int hk, int py, int[] s) {
        if (s == null)
            return false;
        if (hk < s[0])
            return false;
        if (hk > s[2])
            return false;
        if (py < s[1])
            return false;
        if (py > s[3])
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
        clipBox[0] = Game.cameraX;
        clipBox[1] = Game.cameraY;
        clipBox[2] = clipBox[0] + ScreenConstants.VIEW_WIDTH;
        clipBox[3] = clipBox[1] + ScreenConstants.VIEW_HEIGHT;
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
            final int[] dda = pathBuffer2;
            dda[0] = 0;
            int i = 1;
            // Steep lines swap axes so that x is always the major axis. Each 20px column step then
            // adds one or two cells.
            boolean z = Math.abs(y2 - y1) > Math.abs(x2 - x1);
            if (z) {
                final int tmp = x1;
                x1 = y1;
                y1 = tmp;
                final int tmp2 = x2;
                x2 = y2;
                y2 = tmp2;
            }
            boolean z2 = x1 > x2;
            if (z2) {
                final int tmp3 = x1;
                x1 = x2;
                x2 = tmp3;
                final int tmp4 = y1;
                y1 = y2;
                y2 = tmp4;
            }
            final int deltaX = x2 - x1;
            final int deltaY = Math.abs(y2 - y1);
            final int startX = x1;
            final int startY = y1;
            int cell;
            if (z) {
                // The key keeps screen orientation after the swap: column in the high 16 bits and
                // row in the low bits. For example, (45, 10) gives (2 << 16) + 0.
                cell = ((startY / 20) << 16) + startX / 20;
            } else {
                cell = ((startX / 20) << 16) + startY / 20;
            }
            i++;
            dda[1] = cell;
            dda[0] = 1;
            // With deltaX == 0 the two points coincide, since deltaY never exceeds deltaX here, so
            // the path is the single start cell.
            if (deltaX == 0)
                return dda;

            // step to the next column boundary, then one column at a time
            final int firstStep = 20 - startX % 20;
            int x = startX + firstStep;
            final int error = deltaX / 2 - deltaY * firstStep;
            int offset = Math.abs(error / deltaX);
            if (error % deltaX != 0 && deltaY != 0) {
                offset++;
            }
            int y = startY + (y1 < y2 ? offset : -offset);
            int remainder = error % deltaX;
            int lastRow = y / 20;
            final int baseY = y;
            for (; x <= x2; x += 20) {
                if (z) {
                    cell = ((y / 20) << 16) + x / 20;
                } else {
                    cell = ((x / 20) << 16) + y / 20;
                }
                dda[i++] = cell;
                dda[0] = i - 1;
                // remainder drops by deltaY * 20 per column. The row of the line at that column is
                // derived from it.
                int step = Math.abs(((remainder -= deltaY * 20) - (deltaX - 1)) / deltaX);
                y = baseY + (y1 < y2 ? step : -step);
                if (y / 20 != lastRow && y >= Math.min(y1, y2) && y <= Math.max(y1, y2)) {
                    // the line also enters the next row within this column
                    if ((y1 < y2) ? (y % 20 != 0) : (Math.abs(y % 20) != 19)) {
                        if (z) {
                            cell = ((y / 20) << 16) + x / 20;
                        } else {
                            cell = ((x / 20) << 16) + y / 20;
                        }
                        dda[i++] = cell;
                        dda[0] = i - 1;
                    }
                    lastRow = y / 20;
                }
            }

            // The path is reversed so it always runs from the caller's first point to its second.
            if (z2) {
                final int n = dda[0];
                final int n2 = dda[0];
                for (int i40 = 1; i40 < 1 + n2 / 2; ++i40) {
                    final int tmp5 = dda[i40];
                    dda[i40] = dda[n + 1 - i40];
                    dda[n + 1 - i40] = tmp5;
                }
            }

            return dda;
        }
        pathBuffer2[0] = 0;
        return pathBuffer2;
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
     * Straight down (+Y) is FixedMath.QUARTER_TURN, straight up (-Y) is
     * FixedMath.THREE_QUARTER_TURN.
     * Uses a binary search over the tangent table FixedMath.tan.
     */
    private static int computeAngle(int dx, int dy) {
        if (dx == 0)
            return dy >= 0 ? FixedMath.QUARTER_TURN : FixedMath.THREE_QUARTER_TURN;

        boolean xNeg = dx < 0;
        dx = xNeg ? -dx : dx;
        boolean yNeg = dy < 0;
        dy = yNeg ? -dy : dy;

        // dy / dx with 8 fractional bits. dy must stay below 2^23 or the shift overflows.
        int ratio = (dy << 8) / dx;
        int lo = 0, hi = FixedMath.QUARTER_TURN;
        // Binary search within [0, QUARTER_TURN]; it ends with tan(lo) < ratio <= tan(hi).
        while (lo + 1 < hi) {
            int mid = (lo + hi) >> 1;
            if (ratio > FixedMath.tan(mid))
                lo = mid;
            else
                hi = mid;
        }

        int found = (ratio >= FixedMath.tan(hi)) ? hi : lo;
        int idx = found;

        // mirror into the other quadrants; inexact matches are moved down by one
        if (xNeg) {
            // The left half mirrors the angle across HALF_TURN.
            idx = FixedMath.HALF_TURN - found;
            if (ratio != FixedMath.tan(found))
                --idx;
        }
        if (yNeg) {
            idx = -idx;
            if (ratio != FixedMath.tan(found))
                --idx;
            // Adding FULL_TURN brings the negated angle back into range.
            idx += FixedMath.FULL_TURN;
        }

        return idx;
    }

    /**
     * Computes {dx, dy} = {len*cos(angle), len*sin(angle)} in fixed point.
     * Result stored in shared scratchA buffer — reused each call.
     *
     * @param len   length
     * @param angle game angle
     * @return shared {dx, dy} buffer
     */
    private static int[] rotateVector(int len, int angle) {
        // The returned array is the shared buffer, so both values must be read before the next
        // call.
        int[] out = scratchA;
        out[0] = (len * FixedMath.cos(angle)) >> 8;
        out[1] = (len * FixedMath.sin(angle)) >> 8;

        return out;
    }

    // ============================================================
    // ANIMATION
    // ============================================================

    /**
     * Returns the current animation of the animator.
     */
    final int getMoveState() {
        return animator.getState();
    }

    /**
     * Sets animation i without a pending code.
     */
    final void setMoveState(int i) {
        // -86065491 means no pending code, so setAction leaves pendingCode unchanged.
        setAction(i, -86065491, -86065491);
    }

    /**
     * Resets the animator, sets animation i, then sends command (6, 0, 0).
     */
    final void resetMove(int i) {
        animator.setAnimation(-1, -1);
        setMoveState(i);
        sendCommand(6, 0, 0);
    }

    /**
     * If i2 is set, calls setAction(i, mode, i2);
     * otherwise calls setMoveState(i).
     */
    private void setMoveTarget(int i, int i2) {
        if (i2 != -86065491)
            setAction(i, mode, i2);
        else
            setMoveState(i);
    }

    /**
     * Sets animation animationId. If arg1 and arg2 are both set (not -86065491),
     * the animator is reset, pendingCode becomes arg1 | (arg2 & 0xffff) and flag
     * 4194304 is set; otherwise flag 4194304 is cleared, and a repeated animation
     * is restarted unless that flag was set. A changed animation gets the default
     * frame delay and notifies the change.
     */
    public final void setAction(int animationId, int arg1,
            int arg2) {
        final int oldAnim = animator.getState();
        boolean newAnimation = false;

        if (arg1 != -86065491 && arg2 != -86065491) {
            animator.setAnimation(-1, -1);
            // Only the low 16 bits of arg2 are kept. For example, arg1 = 0x30000 and arg2 = 5 give
            // 0x30005.
            pendingCode = (arg1) | ((arg2 & 0xffff));
            newAnimation = true;
        }

        // Resetting here makes a request for the current animation restart it.
        if (oldAnim == animationId && !isFlagSet(4194304) && !newAnimation)
            animator.setAnimation(-1, -1);

        if (!newAnimation) {
            clearFlags(4194304);
        } else {
            setFlags(4194304);
        }
        animator.setAnimation(animationId, newAnimation ? 1 : -1);
        // The default frame delay and the change notice apply only to a real switch to an
        // animation other than -1.
        if (oldAnim != animationId && animationId != -1)
            animator.setFrameDelay(ScreenConstants.FRAME_DELAY);
        if (oldAnim != animationId && animationId != -1)
            notifyChanged();
    }

    /**
     * Clears pendingCode, then
     * calls setMoveState(-1) and setMoveState(animId) to reinitialise.
     */
    private void clearAndSetMove(int animId) {
        pendingCode = -86065491;
        // Passing through -1 first means animId differs from the previous request, so setAction
        // treats it as a switch rather than a repeat.
        setMoveState(-1);
        setMoveState(animId);
    }

    /**
     * Clears pendingCode, calls setMoveState(-1), then setMoveTarget(animId, arg).
     */
    private void clearAndSetTarget(int animId, int arg) {
        pendingCode = -86065491;
        setMoveState(-1);
        setMoveTarget(animId, arg);
    }

    /**
     * Returns the path state of the animator,
     * or null if animator is null.
     */
    private PathState getPathState() {
        return animator != null ? animator.pathState : null;
    }
}
