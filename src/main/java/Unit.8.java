final class Unit implements Actor, ScreenLayout, Drawable {
    static Unit[] consumeFlags = new Unit[4];
    private static Unit[] freeList = new Unit[4];

    static Unit player;

    private static int[] pathBuffer = new int[4];
    private static Unit[] activeSprites = new Unit[25];
    static Unit[] activeList = new Unit[25];
    static Unit[] allUnits = new Unit[100];

    // Static state flags
    private static boolean paused = false;
    private static boolean frozen;
    private static boolean gridVisible;
    private static boolean downHeld;
    private static boolean attacking2;
    private static boolean armed;
    private static boolean dialogOpen;
    private static boolean alerted;
    private static boolean canBuild;
    private static boolean flagW;
    private static boolean frozen2;
    private static boolean aimLeft;
    private static boolean aimRight;
    private static boolean adjustEnergy;
    private static boolean aimUp;
    private static boolean canRetreat;
    private static boolean fired;
    private static boolean attacking;
    private static boolean flagF;
    private static boolean blocked;
    private static boolean counterFlag;
    private static int lastAction = -1;

    int type;
    int actionLimit;
    int posX;
    int posY;
    int timer;
    int animFrame;
    int dy;
    int speed;
    int velY;
    int[] stats;
    int[] attrs = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int actionState;
    public int frameCount;
    Animator animator;

    static Unit[][] byLayer = new Unit[16][];
    private static int[] collisionGrid = null;

    private static byte[] spriteData;
    private static int[] clipBox = new int[4];
    private static int[] hitRect = new int[4];
    private static int[] screenBoxC = new int[4];
    private static int lastRow;
    private static int lastCol;
    private static int lastAhead;
    private static int lastBehind;
    public static boolean globalToggle = false;
    static int globalCounter = 0;
    private static int maxTransfer = 10;
    private static Animator sharedAnimator = null;
    private static int scrollSpeed = 768;
    private static boolean fastForward = false;
    private static int cooldownTicks = 0;
    public static boolean globalOption = true;
    private static Unit lockedTarget = null;
    private static Unit currentTarget = null;
    private static Unit fallbackTarget = null;
    private static Unit[] candidates = new Unit[15];
    private static int lastInput2 = -1;
    private static int airborneTicks = -1;
    private static int lastAnim = -1;
    private static long timestamp;

    private void fireAt(int minParts, int aim, int anim, int frame, int projectileType) {
        // Under fast-forward, odd ticks fire nothing unless flagF is set.
        if (fastForward && (GameCanvas.tick & 1) == 1 && !flagF) {
            return;
        }
        // Animations 37 to 42 all aim as if at 43.
        if (anim >= 37 && anim <= 42) {
            aim = 43;
        }
        int level;
        // Fires only when the current frame has more than minParts parts.
        if ((level = this.animator.sprite.partCount(this.animator.sprite.frameIndex(anim, frame))) > minParts) {
            int[] rect;
            int centerX = (rect = player.placeBoundsAt(clipBox, anim, frame, minParts))[0] + rect[2] >> 1;
            int centerY = rect[1] + rect[3] >> 1;
            // Each animation step away from aim adds 15 degrees, e.g. aim 43 and anim 40 give 3 *
            // toAngle(15). The angle flips when scrolling runs negative and mirrors about 180 when
            // the shot point lies left of this unit's centre.
            int angle = (aim - anim) * GameEngine.toAngle(15);
            if (scrollSpeed < 0) {
                angle = -angle;
            }
            int leftSide;
            if ((leftSide = centerX >= this.centerX() ? 1 : 0) == 0) {
                angle = GameEngine.angle180 - angle;
            }
            // The spawn point is pulled back 30 units along the firing angle from the centre of
            // the player's placed bounds.
            int[] offset = this.rotateVector(30, angle);
            Unit projectile = this.spawnProjectile(centerX - offset[0], centerY - offset[1], angle, projectileType);
            // stats[37] records the tick of the last shot.
            this.stats[37] = GameCanvas.tick;
            switch (this.stats[35]) {
                case 1:
                    Unit.decrementCounter();
                    break;

                // Mode 3 puts the projectile in state 5 and returns before launch, so it gets no
                // velocity and no sound.
                case 3:
                    projectile.setState(5);
                    Unit.decrementCounter();
                    return;

                default:
                    break;
            }
            projectile.launch(6, angle, GameEngine.toAngle(15));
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
        this.fireAt(0, aim, this.animator.getAnimation(), this.animator.getFrame(), 0);
    }

    private void acquireTarget() {
        // The whole search is skipped while a locked target exists and is flagged 4096 or can no
        // longer act, unless the player is in mode 524288 or flagF is set. Then currentTarget and
        // fallbackTarget keep their values.
        if (player.mode != 524288 && !flagF && lockedTarget != null
                && (lockedTarget.hasFlag(4096) || !lockedTarget.canAct())) {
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
                if (sameSide = this.canMoveLeft()
                        ? player.centerX() <= this.centerX() : player.centerX() >= this.centerX()) {
                    boolean ok;
                    boolean inRange = candidate.handleEvent(7, -1, -1);
                    int dx = candidate.centerX() - this.centerX();
                    int dyDist = candidate.centerY() - this.centerY();
                    int dist2 = dx * dx + dyDist * dyDist;
                    int needClear = 1;
                    if (inRange) {
                        if (player.mode == 524288) {
                            int[] rect;
                            boolean flag;
                            if ((rect = candidate.bounds) == null) {
                                flag = false;
                            } else {
                                clipBox[0] = GameCanvas.cameraX;
                                clipBox[1] = GameCanvas.cameraY;
                                clipBox[2] = clipBox[0] + ScreenLayout.screenWidth;
                                clipBox[3] = clipBox[1] + ScreenLayout.screenHeight;
                                flag = rectsOverlap(clipBox, rect);
                            }
                            ok = flag;
                        } else {
                            ok = this.rectInView(candidate.bounds);
                        }
                    } else {
                        ok = !inRange && candidate.handleEvent(8, dist2, -1);
                    }
                    // Bit 2 of lastAction makes this candidate's distance -100, so it beats any
                    // earlier pick. Bit 4 lets tiles inside the candidate's own bounds stop
                    // counting as blockers.
                    if (lastAction != -1) {
                        if ((lastAction & 2) != 0) {
                            dist2 = -100;
                        }
                        if ((lastAction & 4) != 0) {
                            needClear = 0;
                        }
                    }
                    if (!ok) {
                        // A candidate that fails the view or range test loses its marker in the
                        // per-type slot.
                        int slot = this.getReachHigh(candidate.type, 2);
                        if (candidate.children[slot] != null) {
                            candidate.children[slot] = null;
                        }
                    } else if (candidate.canAct()) {
                        boolean blocked = false;
                        int[] path = this.buildLinePath(this.centerX(), eyeY(this), this.targetX(candidate),
                                this.targetY(candidate));
                        // path[0] holds the step count and each entry packs tileX << 16 | tileY.
                        // Tiles below 20 let the line through, except tile 1 while the player is
                        // in mode 524288.
                        for (int p = 1; p <= path[0]; ++p) {
                            int tileX = path[p] >> 16;
                            int tileY = path[p] & 0xFFFF;
                            if (GameCanvas.tileAt(tileX, tileY) < 20) {
                                if (player.mode != 524288) {
                                    continue;
                                }
                                if (GameCanvas.tileAt(tileX, tileY) != 1) {
                                    continue;
                                }
                            }
                            // Tiles are 20 pixels wide, so the test point is the tile centre, e.g.
                            // tile (3, 4) gives (70, 90).
                            if (needClear != 0 || !pointInRect(tileX * 20 + 10, tileY * 20 + 10, candidate.bounds)) {
                                blocked = true;
                                break;
                            }
                        }
                        if (blocked) {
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
            int slot = this.getReachHigh(currentTarget.type, 2);
            if (fallbackTarget == null) {
                currentTarget.children[slot] = null;
            } else {
                currentTarget.children[slot] = fallbackTarget;
            }
            if (currentTarget.children[slot] == null) {
                Unit created = this.createUnit(-3, this.targetX(currentTarget), this.targetY(currentTarget), 21, 0,
                        GameCanvas.spriteSets[8]);
                created.setState(21);
                created.children[0] = currentTarget;
                if (this.canMoveRight()) {
                    Unit unit = created;
                    unit.moveLeft(1);
                }
                created.applyStatus(2);
                created.updateFlag();
                currentTarget.children[this.getReachHigh(currentTarget.type, 2)] = created;
                created.timer = 400;
            } else {
                currentTarget.children[slot].applyStatus(2);
                currentTarget.children[slot].updateFlag();
            }
            slot = this.getReachHigh(currentTarget.type, 2);
            // Remember the marker now on the chosen target so the next call can move it instead of
            // creating another.
            fallbackTarget = best.children[slot];
        } else {
            fallbackTarget = null;
        }
    }

    private void updateActor() {
        this.advance(2);
        Unit first;
        // Without a watched unit, or once it is flagged 4096, the action advances before steering.
        if ((first = this.children[0]) != null) {
            if (first.hasFlag(4096)) {
                this.processAction();
            }
        } else {
            this.processAction();
        }
        switch (this.actionState) {
            case 0:
                // Targets are converted to 8.8 fixed point pixels. The limits 7680 and 3840 are 30
                // and 15 pixels in the same units.
                this.moveToPixel(this.targetX(first) << 8, this.targetY(first) << 8, 7680, 3840, true, true);
                this.move();
                this.finishMove();
                break;
            case 1:
                this.moveToPixel(this.targetX(first) << 8, this.targetY(first) << 8, 7680, 3840, true, true);
                this.move();
                this.finishMove();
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
        for (int i = Math.max(23, currentRange - 1); i <= Math.min(28, bestRange + 1); i++) {
            int[] rect;
            int angleToTarget = this.angleBetween((rect = player.placeBoundsAt(clipBox, i + 16 - 29, 0, 0))[0]
                    + rect[2] >> 1, rect[1] + rect[3] >> 1, this.targetX(currentTarget), this.targetY(currentTarget));
            int targetAngle = (29 - i) * GameEngine.toAngle(15);
            // When facing right the wanted angle is mirrored. Angles toward the target that fall
            // in the unused half are pinned to the nearest horizontal so they still compare.
            if (this.canMoveRight()) {
                targetAngle = GameEngine.angle180 - targetAngle;
                if (angleToTarget > GameEngine.angle270) {
                    angleToTarget = GameEngine.angle180;
                }
            } else if (angleToTarget > GameEngine.angle180) {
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
    private static int computeLaneOffset(int laneOffset, int angle, int baseOffset, int blockSize) {
        int
                rawOffset;
        int intervals
                = 0;
        int negated = -angle;
        rawOffset = 0;
        if (scrollSpeed < 0) {
            negated = -negated;
        }
        // rawOffset remembers the sign so the folded magnitude can be rounded and the sign
        // restored at the end.
        if (negated < 0) {
            negated = -negated;
            rawOffset = 1;
        }
        // A zero lane offset means straight up or down, a quarter or three-quarter turn.
        if (laneOffset == 0) {
            negated = negated >= 0 ? GameEngine.angle90 : GameEngine.angle270;
        } else if (negated > 0) {
            negated = computeAngle(laneOffset, negated);
        }
        if (negated >= GameEngine.angle90 + blockSize) {
            negated = GameEngine.angle180 - negated;
        }
        // Rounds to the nearest block: with blockSize 10, 26 gives (26 + 5) / 10 = 3. A result one
        // past a full quarter turn of blocks is pulled back to the quarter-turn count.
        if ((intervals = (negated = negated + (negated > 0 ? blockSize >> 1 : -blockSize >> 1)) / blockSize)
                == GameEngine.angle90
                / blockSize
                + 1) {
            intervals = GameEngine.angle90 / blockSize;
        }
        if (rawOffset != 0) {
            intervals = -intervals;
        }
        return baseOffset + intervals;
    }

    // Folds the angle into a quarter turn and rounds it to whole steps of blockSize.
    private static int wrapOffset(int offset, int originX, int blockSize) {
        // Negative angles are first wrapped into 0..360. The lower half of the circle is mirrored
        // and gives a negative step count.
        if (offset < 0) {
            offset += GameEngine.angle360;
        }
        boolean flag;
        if (flag = offset > GameEngine.angle180) {
            offset = GameEngine.angle360 - offset;
        }
        if (offset > GameEngine.angle90) {
            offset = GameEngine.angle180 - offset;
        }
        // Rounds to the nearest step, e.g. offset 26 with blockSize 10 gives 3.
        int steps = (offset + (offset > 0 ? blockSize >> 1 : -blockSize >> 1)) / blockSize;
        if (flag) {
            steps = -steps;
        }
        return originX + steps;
    }

    /**
     * n may be negative. The result is always clamped to 0..stats[44], and the HUD is marked for
     * redraw.
     */
    private static void addEnergy(int n) {
        player.stats[43] += n;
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
                && player.getCurrentStat() != player.getNextStat()) {
            int amount = player.stats[43] > limit ? limit : player.stats[43];
            // addEnergy clamps at zero, so taking the full limit cannot leave energy negative.
            addEnergy(-limit);
            if (globalCounter == 0) {
                player.addStatDelta(amount * player.getNextStat() / 100);
            } else {
                player.addStatDelta(amount * player.getNextStat() / 200);
            }
            // The gain may overshoot, so the current stat is capped at the next stat.
            if (player.getCurrentStat() >= player.getNextStat()) {
                player.setCurrentStat(player.getNextStat());
            }
            return true;
        }
        // Returns false with nothing spent when energy is empty or the stat is already at its next
        // value.
        return false;
    }

    private boolean isFinished() {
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
        if (GameCanvas.stage == 0) {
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
            this.chooseAction(30);
        }
    }

    /**
     * Returns true when the same key as last time comes again while airborneTicks is under 500.
     * The counter is reset on every key, and -1 means no key.
     */
    private static boolean detectRepeat() {
        int input;
        if ((input = GameEngine.lastKey()) == -1) {
            return false;
        }
        if (lastInput2 == input && airborneTicks < 500) {
            airborneTicks = 0;
            return true;
        }
        lastInput2 = input;
        airborneTicks = 0;
        return false;
    }

    /**
     * Tiles are 20 pixels and tile 20 blocks. Up moves check the tile above the top edge, down
     * moves the tile below the bottom edge, and each also checks the tile beside it. A blocked
     * tile returns before the player enters mode 524288.
     */
    private static void planLane() {
        if (!downHeld && !aimLeft && !aimRight) {
            if (!attacking2 && !adjustEnergy && !aimUp) {
                if (dialogOpen) {
                    final int col = (player.bounds[2] + 20) / 20;
                    final int row = player.centerY() / 20;
                    if ((lastBehind = GameCanvas.tileAt(col, row)) == 20) {
                        return;
                    }
                    lastAnim = 160;
                    if (player.canMoveRight()) {
                        Unit unit;
                        (unit = player).moveRight(1);
                    }
                } else if (armed) {
                    final int col = (player.bounds[0] - 20) / 20;
                    final int row = player.centerY() / 20;
                    if ((lastAhead = GameCanvas.tileAt(col, row)) == 20) {
                        return;
                    }
                    lastAnim = 160;
                    if (player.canMoveLeft()) {
                        Unit unit2;
                        (unit2 = player).moveLeft(1);
                    }
                }
            } else {
                final int col = player.centerX() / 20;
                final int row = (player.bounds[3] + 20) / 20;
                lastCol = GameCanvas.tileAt(col, row);
                final int col2 = (player.bounds[0] - 20) / 20;
                final int row2 = player.centerY() / 20;
                lastAhead = GameCanvas.tileAt(col2, row2);
                final int col3 = (player.bounds[2] + 20) / 20;
                final int row3 = player.centerY() / 20;
                lastBehind = GameCanvas.tileAt(col3, row3);
                if (lastCol == 20) {
                    return;
                }
                if (adjustEnergy) {
                    if (lastAhead == 20) {
                        return;
                    }
                    lastAnim = 161;
                    if (player.canMoveLeft()) {
                        Unit unit3;
                        (unit3 = player).moveLeft(1);
                    }
                } else if (aimUp) {
                    if (lastBehind == 20) {
                        return;
                    }
                    lastAnim = 161;
                    if (player.canMoveRight()) {
                        Unit unit4;
                        (unit4 = player).moveRight(1);
                    }
                } else {
                    lastAnim = 162;
                }
            }
        } else {
            final int col = player.centerX() / 20;
            final int row = (player.bounds[1] - 20) / 20;
            lastRow = GameCanvas.tileAt(col, row);
            final int col2 = (player.bounds[0] - 20) / 20;
            final int row2 = player.centerY() / 20;
            lastAhead = GameCanvas.tileAt(col2, row2);
            final int col3 = (player.bounds[2] + 20) / 20;
            final int row3 = player.centerY() / 20;
            lastBehind = GameCanvas.tileAt(col3, row3);
            if (lastRow == 20) {
                return;
            }
            if (aimLeft) {
                if (lastAhead == 20) {
                    return;
                }
                lastAnim = 159;
                if (player.canMoveLeft()) {
                    Unit unit5;
                    (unit5 = player).moveLeft(1);
                }
            } else if (aimRight) {
                if (lastBehind == 20) {
                    return;
                }
                lastAnim = 159;
                if (player.canMoveRight()) {
                    Unit unit6;
                    (unit6 = player).moveRight(1);
                }
            } else {
                lastAnim = 158;
            }
        }
        // Also reached when no direction flag is set, leaving lastAnim unchanged.
        player.enterMode(524288, 41);
    }

    /**
     * Each mask bit selects one flag. The result is true if any selected flag is set, and clear
     * resets the selected flags. Bits 0x200 and 0x400 read keys and are never cleared.
     */
    private static boolean takeFlags(int mask, boolean clear) {
        boolean value = false;
        if ((mask & 1) != 0) {
            value |= flagW;
            flagW &= !clear;
        }
        if ((mask & 2) != 0) {
            value |= frozen;
            frozen &= !clear;
        }
        if ((mask & 4) != 0) {
            value |= frozen2;
            frozen2 &= !clear;
        }
        if ((mask & 8) != 0) {
            value |= alerted;
            alerted &= !clear;
        }
        if ((mask & 0x10) != 0) {
            value |= flagF;
            flagF &= !clear;
        }
        if ((mask & 0x20) != 0) {
            value |= canBuild;
            canBuild &= !clear;
        }
        if ((mask & 0x40) != 0) {
            value |= canRetreat;
            canRetreat &= !clear;
        }
        if ((mask & 0x80) != 0) {
            value |= gridVisible;
            gridVisible &= !clear;
        }
        if ((mask & 0x100) != 0) {
            value |= fired;
            fired &= !clear;
        }
        if ((mask & 0x400) != 0) {
            value |= GameEngine.checkKey(16);
        }
        if ((mask & 0x200) != 0) {
            value |= GameEngine.checkKey(6);
        }
        if ((mask & 0x200) != 0) {
            value |= GameEngine.checkKey(6);
        }
        return value;
    }

    /**
     * Event -1 sets up the trigger, event 0 polls it each tick, and event 1004 fires it. Any other
     * event is ignored.
     */
    private boolean handleTrigger(int event) {
        if (event == 1004) {
            final boolean z3 = this.hasInput(2);
            boolean z;
            if (z = this.hasInput(1)) {
                GameCanvas.clearDialog();
            }
            final boolean z2 = this.hasInput(4);
            final boolean b = !this.hasInput(8);
            // Input bits: 1 clears the open dialog first, 2 and 4 pass straight through, and 8 is
            // passed inverted.
            GameCanvas.showMessage(GameCanvas.getText(this.attrs[9]), z3, z2, b);
            final boolean z4 = this.hasInput(16);
            // Bit 16 parks the trigger in action 2 until the unit leaves it. Otherwise
            // processAction moves on.
            if (z4) {
                this.chooseAction(2);
            } else {
                this.processAction();
            }
        } else if (event == -1) {
            if (this.children[0] == null) {
                if (this.attrs[8] > 0) {
                    this.children[0] = this.findById(this.attrs[8]);
                } else {
                    this.children[0] = GameCanvas.defaultTarget;
                }
            }
            if (this.attrs[3] == 1) {
                this.moveLeft(32768);
            }
        } else {
            if (event != 0) {
                return true;
            }
            // With bit 64, a player action on the previous tick ends the trigger early.
            if (this.hasInput(64) && player.stats[34] == GameCanvas.tick - 1) {
                this.processAction();
                return true;
            }
            final Unit unit = this.children[0];
            switch (this.actionState) {
                case 0: {
                    boolean b2 = false;
                    // attrs[3] selects the trigger kind. 0 fires on overlap with the watched unit
                    // and 1 polls shouldWait every 5 frames. 2 needs overlap plus the flags in
                    // attrs[10], which are consumed. 5 fires on entering the goal area.
                    switch (this.attrs[3]) {
                        case 0: {
                            if (rectsOverlap(unit.bounds, this.bounds)) {
                                b2 = true;
                            }
                            break;
                        }
                        case 1: {
                            if (this.frameCount >= 5) {
                                if (unit == null) {
                                    b2 = true;
                                } else {
                                    b2 = shouldWait(unit);
                                }
                                this.frameCount = 0;
                            }
                            break;
                        }
                        case 2: {
                            if (rectsOverlap(unit.bounds, this.bounds)
                                    && takeFlags(this.attrs[10], true)) {
                                b2 = true;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                b2 = true;
                                break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (b2) {
                        final boolean hasInput2;
                        // With bit 32 and a player that is not ready, the trigger waits in action
                        // 1 and fires once the player is ready.
                        if ((hasInput2 = (this.hasInput(32) && !player.isReady())) == false) {
                            this.handleMessage(1004, 0, 0, 0, this);
                        } else {
                            this.chooseAction(1);
                        }
                        break;
                    }
                    break;
                }
                case 1: {
                    if (player.isReady()) {
                        this.handleMessage(1004, 0, 0, 0, this);
                    }
                    break;
                }
                case 2: {
                    if (!rectsOverlap(unit.bounds, this.bounds)) {
                        this.chooseAction(0);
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
    private static boolean shouldWait(final Unit unit) {
        boolean z;
        if (unit.type == 17) {
            unit.updateBounds();
            int count = 0;
            // The scan stops at the first null, so allUnits must stay packed.
            for (int i = 0; i < allUnits.length && allUnits[i] != null; ++i) {
                Unit unit2;
                if ((unit2 = allUnits[i]).isBusyAction() && !unit2.hasFlag(4096)
                        && !unit2.hasFlag(32) && unit2.canAct()
                        && pointInRect(unit2.posX, unit2.posY, unit.bounds)) {
                    ++count;
                }
            }
            z = count == 0;
        } else {
            z = (unit.hasFlag(4096) || (unit.isBusyAction() && !unit.canAct()) || unit.hasFlag(32));
        }
        return z;
    }

    private boolean handleCommand(int command, int direction) {
        switch (command) {
            case -2:
            case -1: {
                if (this.children[0] == null) {
                    if (this.attrs[8] > 0) {
                        this.children[0] = this.findById(this.attrs[8]);
                    } else {
                        this.children[0] = GameCanvas.defaultTarget;
                    }
                }
                if (this.attrs[3] == 1) {
                    this.moveLeft(32768);
                }
                final int id = this.attrs[10];
                // These attrs[10] ids also get status 1 and the same move as kind 1. Id 41
                // switches to kind 4, which fires when the watched unit's position lies inside
                // these bounds.
                if (id == 15 || id == 41 || id == 42 || id == 46 || id == 57 || id == 70) {
                    this.applyStatus(1);
                    this.moveLeft(32768);
                }
                if (id == 41) {
                    this.attrs[3] = 4;
                    break;
                }
                break;
            }
            case 0: {
                if (this.hasInput(64) && player.stats[34] == GameCanvas.tick - 1) {
                    this.processAction();
                    return true;
                }
                switch (this.actionState) {
                    case 0: {
                        final Unit unit = this.children[0];
                        boolean b2 = false;
                        switch (this.attrs[3]) {
                            case 0: {
                                // On stage type 2 with no watched unit, the goal area takes its
                                // place.
                                if (GameCanvas.stageTypes[GameCanvas.stage] != 2 || unit != null) {
                                    if (unit == null) {
                                        break;
                                    }
                                    if (rectsOverlap(unit.bounds, this.bounds)) {
                                        b2 = true;
                                        break;
                                    }
                                    break;
                                }
                                else {
                                    if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                        b2 = true;
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 1: {
                                if (this.frameCount >= 5) {
                                    b2 = shouldWait(unit);
                                    this.frameCount = 0;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                b2 = pointInRect(unit.posX, unit.posY, this.bounds);
                                break;
                            }
                            case 5: {
                                if (rectsOverlap(GameCanvas.goalArea, this.bounds)) {
                                    b2 = true;
                                    break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        if (b2) {
                            final boolean hasInput2;
                            if ((hasInput2 = (this.hasInput(32) && !player.isReady())) == false) {
                                this.handleMessage(1004, 0, 0, 0, this);
                            } else {
                                this.chooseAction(1);
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (player.isReady()) {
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
                    // n3 is 2 when the sign of attrs[11] matches the command (positive with 3,
                    // negative with 4), else 0. Matching type 5 sprites already showing that
                    // animation are left alone.
                    final boolean z = ((offset = this.attrs[11]) > 0 && command == 3) || (offset < 0 && command == 4);
                    final int n3 = z ? 2 : 0;
                    if (this.attrs[10] == 41) {
                        Unit sprite;
                        for (int j = 0; j < activeSprites.length && (sprite = activeSprites[j]) != null; ++j) {
                            if (sprite.type == 5
                                    && GameCanvas.focusUnit != null
                                    && rectsOverlap(sprite.bounds, GameCanvas.focusUnit.bounds)
                                    && sprite.animator.getAnimation() >= 0
                                    && sprite.animator.getAnimation() <= 3
                                    && sprite.attrs[8] == this.actionLimit
                                    && sprite.animator.getAnimation() != n3
                                    && sprite.actionState != 1) {
                                sprite.chooseAction(3);
                            }
                        }
                    }
                    break;
                } else {
                    break;
                }
            }
            case 1004: {
                Unit unit2 = null;
                // Receiver: id 99 looks attrs[9] up among active units, a non-positive attrs[9]
                // means the player, and otherwise any unit with that id. If none is found, the
                // watched unit is used.
                if (this.attrs[10] == 99) {
                    unit2 = this.findActiveById(this.attrs[9]);
                } else if (this.attrs[9] <= 0) {
                    unit2 = player;
                } else {
                    unit2 = this.findById(this.attrs[9]);
                }
                if (unit2 == null) {
                    unit2 = this.children[0];
                }
                unit2.handleMessage(this.attrs[10], this.attrs[11], this.attrs[12],
                        this.attrs[13], this);
                final boolean z;
                // Bit 1 re-arms the trigger in state 0. Otherwise processAction moves on.
                if (z = this.hasInput(1)) {
                    this.chooseAction(0);
                } else {
                    this.processAction();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }
}
