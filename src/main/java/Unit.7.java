final class Unit implements Actor, ScreenLayout, Drawable {

	static Unit[] slots = new Unit[4];

	private static Unit[] freeList = new Unit[4];

	static Unit player;

	private static int[] stateCodes = new int[4];

	private static Unit[] activeSprites = new Unit[25];

	public static boolean autoFire = true;

	static int[] bucketSizes = new int[25];

	static Unit[] allUnits = new Unit[100];

	private static boolean paused = false;

	private static boolean frozen;

	private static boolean downHeld;

	private static boolean attacking2;

	private static boolean armed;

	private static boolean dialogOpen;

	private static boolean alerted;

	private static boolean aimLeft;

	private static boolean aimRight;

	private static boolean adjustEnergy;

	private static boolean aimUp;

	private static boolean flagF;

	private int prevX;

	private int prevY;

	int type;

	int posX;

	int posY;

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

	AnimationController animator;

	static Unit[][] unitGroups = new Unit[16][];

	private static int[] workBuffer = new int[150];

	private static int[] cachedSlots = null;

	private static byte[] mapBytes;

	private static byte[] layerBytes;

	private static int[] clipBox = new int[4];

	private static int[] subSlots = new int[4];

	public static boolean demoMode = false;

	private static int cooldown = 0;

	private static boolean hitThisFrame = false;

	private static int volumeLevel = 256;

	private static AnimationController cameraView = null;

	private static int savedX = 0;

	private static int savedY = 0;

	private static int scrollSpeed = 768;

	private static boolean fastForward = false;

	private static int optionFlags = 0;

	private static int optionMask = 0;

	private static int pendingAnim = -1;

	private static int threat = 0;

	public static boolean renderEnabled = true;

	private static boolean canFire = true;

	private static Unit firstEntry = null;

	private static Unit currentTarget = null;

	private static int angle = 0;

	private static int currentAngle = 0;

	private static int lastAnim = -1;

	private static Unit lastActor = null;

	private static int attackRange;

	private static int offsetX;

	private static int offsetY;

	private static int[] pathPoints;

	private void updateState(int event, int data) {
		// Per-call aim state starts cleared, so a target from an earlier call never leaks into
		// this one.
		hitThisFrame = false;
		firstEntry = null;
		switch (event) {
			case 131072: {
				// The speed is halved while the option bit is set; for example, 768 becomes 384.
				int a3 = Unit.hasOptionBit(4) ? 1 : 0;

				this.setSpeed(this.animFrame, a3 != 0 ? scrollSpeed >> 1
						: scrollSpeed);
				this.setStatC(0);

			}
			break;
		}

		switch (this.mode) {
			case 131072:
				switch (this.actionState) {
					case 202:
					case 204:
						this.setMoveTarget(7, 203);
						break;
					case 203:
						this.setMoveState(7);
						break;
					case 205:
						if (this.actionState != 24) {
							this.setSpeed(0, this.dy);
							if (this.actionState != 37) {
								this.clearAndSetTarget(2, 202);
							}
							this.shiftBy(Unit.offsetX, Unit.offsetY);
							Unit.cooldown = 5;
							this.addStatDelta(-Unit.attackRange);
							// Any damage that drops the stat to zero or below switches to death
							// state 701 in mode 458752; the same check follows every damage site.
							if (this.getCurrentStat() <= 0) this.tryState(458752, 701);
							Unit.createUnit(-6, 0, 0).mode = 6;
							GameCanvas.playSound(15);
						}
						break;
				}
				break;
			case 524288:
				stats[42] = 0;
				switch (this.actionState) {
					case 0:
						this.stopMovement();
						this.setMoveState(157);
						break;
					case 1:
						if (!downHeld && !aimLeft && !aimRight) {
							if (!attacking2 && !adjustEnergy && !aimUp) {
								if (dialogOpen) {
									if (this.canMove()) {
										this.beginActionA(1);
									}
								} else if (armed && this.facesRight()) {
									this.beginActionB(1);
								}
							} else if (adjustEnergy) {
								if (this.facesRight()) {
									this.beginActionB(1);
								}
							} else if (aimUp && this.canMove()) {
								this.beginActionA(1);
							}
						} else if (aimLeft) {
							if (this.facesRight()) {
								this.beginActionB(1);
							}
						} else if (aimRight && this.canMove()) {
							this.beginActionA(1);
						}
						break;
					case 3: {
						int i051 = this.centerX();
						int i11 = Unit.anchorY(this);
						int i062 = this.facesRight() ? i051 + 150 : i051 - 150;
						int i071 = i11;

						if (this == Unit.player) this.resetAnim();

						if (currentTarget != null) {
							firstEntry = currentTarget;
							i062 = Unit.targetX(currentTarget);
							i071 = Unit.targetY(currentTarget);
						}
						int i120;
						if (currentTarget != null) {
							this.lockOn(currentTarget);
							i120 = this.computeSteer(i062 - i051, i071 - i11, 29, GameEngine.speedFactor(15));

							// A steer more than 6 steps away from the straight-ahead pose 29 is
							// dropped, and the shot fires straight ahead.
							if (GameEngine.abs(i120 - 29) > 6) i120 = 29;
						} else {
							i120 = 29;
						}
						this.setMoveTarget(i120, 0);
						if (this == Unit.player) this.resetAnim();
						Animator markers = this.animator.source;
						Animator frames = this.animator.source;

						// Fire only on frames that carry a muzzle marker
						if (markers.markerCount(frames.frameIndex(this.animator.currentAnim(),
								this.animator.currentFrame())) > 0) {
							int[] a0 = this.placeBounds(Unit.clipBox, 0);
							// "+" binds tighter than ">>", so this is the midpoint (a0[0] + a0[2])
							// / 2.
							int midX = a0[0] + a0[2] >> 1;
							int midY = a0[1] + a0[3] >> 1;
							// The angle grows with how far the current pose is from 29. It flips
							// sign when scrolling backward and is zero with no target.
							int shotAngle = (29 - this.animator.currentAnim()) * GameEngine.speedFactor(15);
							if (scrollSpeed < 0) {
								shotAngle = -shotAngle;
							}
							if (currentTarget == null) {
								shotAngle = 0;
							}
							// Java's % keeps the dividend's sign, so a negative angle stays
							// negative but within one full turn.
							int i0640 = shotAngle % GameEngine.fullTurn;
							int[] offset = Unit.rotateVector(30, i0640);
							// The shot spawns 30 units back along the rotated vector from the mid
							// point of the bounds.
							Unit projectile = this.spawnProjectile(midX - offset[0],
									midY - offset[1], i0640, 0);
							projectile.buildLinePathChk(6, i0640, GameEngine.speedFactor(15));
							GameCanvas.playSound(13);
							projectile.checkEnemyProximity();
						}
						GameCanvas.playSound(13);
						// This state ends once frameCount exceeds 8.
						if (this.frameCount > 8) this.endState(0);
						break;
					}
					case 6:
						this.clearAndSetTarget(87, 0);
						this.stopMovement();
						Unit.cooldown = 10;
						this.addStatDelta(-Unit.attackRange);
						if (this.getCurrentStat() <= 0) this.tryState(458752, 701);
						GameCanvas.playSound(15);
						Unit.createUnit(-6, 0, 0).mode = 6;
						break;
					case 14:
						this.setMoveTarget(157, 0);
						break;
					case 23: {
						this.setSpeed(0, 0);
						int i080 = this.animator.currentAnim();
						int i081;
						// Each aim pose 158-162 leads to its transition only if the unit moved
						// since the previous position; otherwise the unit returns to pose 157.
						if (i080 == 158 && this.prevY != this.posY) {
							i081 = 145;
						} else if (i080 == 159 && this.prevY != this.posY) {
							i081 = 147;
						} else if (i080 == 160 && this.prevX != this.posX) {
							i081 = 149;
						} else if (i080 == 161 && this.prevY != this.posY) {
							i081 = 151;
						} else {
							if (i080 != 162 || this.prevY == this.posY) {
								this.setMoveTarget(157, 0);
								break;
							}
							i081 = 153;
						}
						this.setMoveTarget(i081, 24);
						break;
					}
					case 24: {
						canFire = true;
						int i090 = this.animator.currentAnim();
						int i091;
						// Each pair of poses maps to one firing angle in degrees. Facing left
						// mirrors it about 90/270, so 315 becomes 225 and 0 becomes 180.
						if (i090 == 145 || i090 == 146) {
							angle = 270;
							i091 = 69;
						} else if (i090 == 147 || i090 == 148) {
							if (this.facesRight()) {
								angle = 315;
							} else {
								angle = 225;
							}
							i091 = 72;
						} else if (i090 == 149 || i090 == 150) {
							if (this.facesRight()) {
								angle = 0;
							} else {
								angle = 180;
							}
							i091 = 75;
						} else if (i090 == 151 || i090 == 152) {
							if (this.facesRight()) {
								angle = 45;
							} else {
								angle = 135;
							}
							i091 = 78;
						} else if (i090 == 153 || i090 == 154) {
							angle = 90;
							i091 = 81;
						} else {
							this.setMoveTarget(157, 0);
							break;
						}
						currentAngle = angle;
						this.setMoveState(i091);
						this.updateBounds();
						break;
					}
					case 25:
						this.lockOn(currentTarget);
						this.stopMovement();
						Unit.pendingAnim = 96;
						this.setMoveTarget(Unit.pendingAnim, 0);
						break;
					case 26:
						this.stopMovement();
						this.setMoveTarget(149, 27);
						break;
					case 27:
						this.setMoveState(119);
						break;
					case 28:
						this.setMoveTarget(83, 0);
						break;
					case 29:
						this.setMoveTarget(158, 0);
						break;
					case 30:
						this.setMoveTarget(113, 31);
						break;
					case 31:
						this.animator.playAnim(115, -1);
						break;
					case 32:
						this.setMoveTarget(116, 0);
						break;
					case 33:
						this.setMoveState(117);
						break;
					case 34:
						this.animator.playAnim(165, -1);
						GameCanvas.playSound(17);
						break;
					case 35:
						this.setMoveTarget(163, 0);
						break;
					case 37:
						this.setMoveState(165);
						GameCanvas.playSound(17);
						break;
					case 38:
						this.setMoveTarget(167, 0);
						GameCanvas.playSound(16);
						break;
					case 40:
						this.setMoveState(121);
						break;
					case 41: {
						this.setSpeed(0, 0);
						int i0100 = lastAnim;
						int i010i1;
						if (i0100 == 158) {
							i010i1 = 146;
							cameraView.playAnim(186, 1);
							// 4608 is 18.0 in the same 8-bit fixed point as scrollSpeed (4608 >> 8
							// = 18). The signs pick the launch direction.
							this.velY = -4608;
						} else if (i0100 == 159) {
							i010i1 = 148;
							this.speed = this.canMove() ? -4608 : 4608;
							this.velY = -4608;
							cameraView.playAnim(this.canMove() ? 185 : 184, 1);
						} else if (i0100 == 160) {
							i010i1 = 150;
							this.speed = this.canMove() ? -4608 : 4608;
							cameraView.playAnim(this.canMove() ? 185 : 184, 1);
						} else if (i0100 == 161) {
							i010i1 = 152;
							cameraView.playAnim(this.canMove() ? 185 : 184, 1);
							this.speed = this.canMove() ? -4608 : 4608;
							this.velY = 4608;
						} else {
							if (i0100 != 162) {
								this.setMoveTarget(157, 0);
								break;
							}
							i010i1 = 154;
							cameraView.playAnim(187, 1);
							this.velY = 4608;
						}
						this.setMoveTarget(i010i1, 24);
						// The launch position is recorded for later use.
						savedX = this.posX;
						savedY = this.posY;
						break;
					}
					case 42:
						if (currentTarget != null) {
							this.lockOn(currentTarget);
							this.stopMovement();
							this.animator.startAnim(95);
							break;
						}
						this.endState(0);
						break;
					case 43:
						this.stopMovement();
						this.animator.playAnim(123, 1);
						break;
					case 44:
						if (this.actionState != 24) {
							this.clearAndSetTarget(83, 0);
							this.speed = this.canMove() ? 2048 : -2048;
							this.addStatDelta(-Unit.attackRange);
							if (this.getCurrentStat() <= 0) this.tryState(458752, 701);
							GameCanvas.playSound(15);
						}
						break;
				}
				break;
			default:
				switch (this.actionState) {
					case 0:
						this.stopMovement();
						this.setMoveState(0);
						break;
					case 1: {
						if (Unit.dialogOpen) this.beginActionA(1);
						else if (Unit.armed) this.beginActionB(1);

						int i037 = Unit.hasOptionBit(4) ? 1024 : 2048;
						this.setSpeed(0, 0);
						this.setMoveState(126);
						this.playState(i037, 0);
						break;
					}
					case 2:
						this.setMoveTarget(0, 0);
						break;
					case 3: {
						this.stopMovement();
						int i013 = this.centerX();
						int i015 = Unit.anchorY(this);
						int i016 = this.facesRight() ? i013 + 150 : i013 - 150;
						int i017 = i015;
						if (currentTarget != null) {
							firstEntry = currentTarget;
							i016 = Unit.targetX(currentTarget);
							i017 = Unit.targetY(currentTarget);
						}
						aim: {
							if ((this.mode == 65536 || this.mode == 393216) && !flagF) {
								if (this.animator.currentAnim() >= 23 && this.animator.currentAnim() <= 35) {
									int i011 = this.animator.currentAnim();
									if (i011 >= 23 && i011 <= 28) {
										i011 = this.findBestRange(i011);
									}
									// Poses 23-35 map down by 13, onto 10-22.
									this.setMoveTarget(i011 + 16 - 29, 0);
									break aim;
								}
								if (this.animator.currentAnim() >= 10 && this.animator.currentAnim() <= 17) {
									this.setMoveTarget(this.animator.currentAnim(), 0);
									break aim;
								}
							}
							int steer = this.computeSteer(i016 - i013, i017 - i015, 16, GameEngine.speedFactor(15));
							// The steer is computed around pose 16 and shifted to the pose-29
							// range for findBestRange. For example, steer 12 becomes 25 and the
							// result is shifted back by 13.
							int shifted = steer + 29 - 16;
							if (shifted >= 23 && shifted <= 28) {
								steer = this.findBestRange(shifted) - 29 + 16;
							}
							// Same 20-pixel row as the target: use the level variant
							if (steer < 16 && currentTarget != null
									&& (currentTarget.bounds[3] + 1) / 20 * 20 == (this.bounds[3] + 1) / 20 * 20) {
								// Below 16, adding 23 moves into the level variants. Rows compare
								// by (bottom + 1) / 20 * 20, so bottoms 39 and 58 both fall in row
								// 40.
								steer += 23;
							}
							this.setMoveTarget(steer, 0);
						}
						// Unlike the mode 524288 branch, this branch advances frameCount itself.
						this.scheduleAction(0, 16);
						stats[40] = 0;
						frameCount++;
						if (frameCount > 8) {
							this.endState(0);
						}
						GameCanvas.playSound(13);
						break;
					}
					case 4:
						if (this.animator.currentAnim() == 81) {
							GameCanvas.playSound(15);
						}
						this.stopMovement();
						this.setMoveTarget(8, 0);
						break;
					case 6:
						if (this.actionState != 24) {
							this.clearAndSetTarget(2, 0);
							this.stopMovement();
							this.addStatDelta(-Unit.attackRange);
							if (this.getCurrentStat() <= 0) this.tryState(458752, 701);
							GameCanvas.playSound(15);
						}
						break;
					case 7:
						this.setMoveState(126);
						break;
					case 8:
						break;
					case 11:
						this.stopMovement();
						break;
					case 14:
						this.stopMovement();
						this.setMoveState(0);
						break;
					case 25:
						this.lockOn(currentTarget);
						this.stopMovement();
						Unit.pendingAnim = 91;
						this.setMoveTarget(Unit.pendingAnim, 0);
						break;
					case 34:
						this.animator.playAnim(165, -1);
						GameCanvas.playSound(17);
						break;
					case 35:
						this.setMoveTarget(163, 0);
						break;
					case 37:
						this.setMoveState(164);
						GameCanvas.playSound(17);
						break;
					case 38:
						this.setMoveTarget(166, 0);
						GameCanvas.playSound(16);
						break;
					case 39:
						this.setMoveTarget(94, 0);
						break;
					case 44:
						if (this.actionState != 24) {
							this.clearAndSetTarget(83, 0);
							this.speed = this.canMove() ? 2048 : -2048;
							this.addStatDelta(-Unit.attackRange);
							if (this.getCurrentStat() <= 0) this.tryState(458752, 701);
							GameCanvas.playSound(15);
						}
						break;
					case 701:
						Unit.cooldown = 0;
						// On death the unit is removed first, then plays pose 3 and goes to 702,
						// which posts event 27.
						this.remove();
						this.stopMovement();
						this.setMoveTarget(3, 702);
						break;
					case 702:
						this.setMoveState(4);
						GameCanvas.postEvent(27);
						break;
					case 703:
						Unit.cooldown = 0;
						this.setMoveState(112);
						// A non-zero vertical speed is kept; only a resting unit gets the default
						// 768.
						if (this.velY == 0) {
							this.velY = 768;
						}
						this.setSpeed(0, 768);
						break;
					case 706:
						this.spawnAtSelf();
						break;
				}
				break;
		}
	}

	private void handleEvent2(int event) {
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
						this.addStatDelta(-Unit.attackRange);
						if (this.getCurrentStat() <= 0) {
							this.tryState(458752, 701);
							return;
						}
						break;
					}
					// The stagger state follows the player's current mode rather than this unit's
					// mode.
					if (Unit.player.mode == 524288) {
						this.tryState(524288, 6);
						return;
					}
					this.tryState(65536, 6);
					return;
				}
				if (this.actionState != 24) {
					this.addStatDelta(-Unit.attackRange);
					if (this.getCurrentStat() <= 0) {
						this.tryState(458752, 701);
					}
					GameCanvas.playSound(15);
					return;
				}
				break;
			case 1006:
				if (this.actionState == 37) {
					this.addStatDelta(-Unit.attackRange);
					if (this.getCurrentStat() <= 0) {
						this.tryState(458752, 701);
						return;
					}
					break;
				}
				if (Unit.player.mode == 524288) {
					this.tryState(524288, 6);
					return;
				}
				this.tryState(131072, 205);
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
					this.addStatDelta(-Unit.attackRange);
					GameCanvas.playSound(15);
					if (this.getCurrentStat() <= 0) {
						this.tryState(458752, 701);
						return;
					}
					Unit.player.setMoveTarget(2, Unit.player.actionState);
					return;
				}
				break;
			case 1033:
				stats[36] = Unit.offsetX;
				// stats[38] keeps the previous value of stats[35] before it is overwritten.
				stats[38] = stats[35];
				stats[35] = Unit.attackRange;
				return;
			case 1034:
				stats[38] = stats[35];
				stats[35] = 0;
				return;
			case 1035:
				stats[45] += Unit.offsetX;
				GameCanvas.hudDirty = true;
				break;
			case 1036:
				this.endState(44);
				return;
		}
	}

	public final void setAim(int subanim, int angle) {
		stats[47] = angle;
		stats[46] = subanim;
	}

	private static boolean hasOptionBit(int i) {
		if ((Unit.optionFlags & 4) != 0) {
			return true;
		}
		return false;
	}

	private static void applyOptions(int i) {
		// The option bit is always recorded in optionFlags. Its effects run only when the bit is
		// not in optionMask.
		Unit.optionFlags |= i;
		if ((i & Unit.optionMask) == 0) {
			Unit unit001 = Unit.player;

			if ((i & 0x80) != 0) Unit.fastForward = true;

			if ((i & 2) != 0) {
				// A negative range flips the player once, then updates status and bounds;
				// hasActionFlag(2) keeps the flip from repeating.
				if (Unit.attackRange < 0) {
					if (!unit001.hasActionFlag(2)) {
						unit001.setStatus(unit001.bounds[1] - 1);
						unit001.beginActionB(2);
						unit001.updateBounds();
					}
				} else if (unit001.hasActionFlag(2)) {
					unit001.setStatus(unit001.bounds[3] + 1);
					unit001.beginActionA(2);
					unit001.updateBounds();
				}
				// Convert to 8-bit fixed point; magnitudes above 32 are taken as hundredths
				int i3 = Math.abs(Unit.attackRange) <= 32 ? Unit.attackRange << 8
						: (Unit.attackRange << 8) / 100;
				// With the conversion above, range 3 gives 768 (3.0) and range 150 gives 38400 /
				// 100 = 384 (1.5). The sign sets the scroll direction.
				Unit.scrollSpeed = i3;
				if (i3 < 0) GameCanvas.scrollBackward();
				else GameCanvas.scrollForward();
				// In mode 0x20000 the new speed applies at once; a unit in state 3 ends that state
				// instead.
				if (unit001.mode == 0x20000) {
					unit001.setSpeed(0, Unit.scrollSpeed);
				} else if (unit001.actionState == 3) {
					unit001.endState(0);
				}
			}
		}
		// Bit 8 returns before any volume change.
		if ((i & 8) != 0) return;
		if ((i & 4) != 0) {
			// In mode 0x50000, or action states 0 and 1, the volume is halved to 128; otherwise it
			// is restored to 256.
			if (Unit.player.mode == 0x50000 || Unit.player.actionState == 1 || Unit.player.actionState == 0) {
				Unit.volumeLevel = 128;
				return;
			}
			Unit.volumeLevel = 256;
		}
	}

	private boolean isTargetable() {
		if (this.isActive() && (type == 63 || type == 45 || type == 89 || type == 11)) {
			return true;
		}
		return false;
	}

	private static boolean rollAttack() {
		// This passes only when the draw is 70 or more and the target is type 11, 63 or 89 within
		// threat 100. Threat is whatever checkThreat last stored.
		if (Unit.currentTarget != null && GameEngine.random(0, 100) >= 70) {
			boolean b = Unit.currentTarget.type == 11 || Unit.currentTarget.type == 63
					|| Unit.currentTarget.type == 89;
			if (b && Unit.threat <= 100) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean checkThreat() {
		// With no target, threat is 0 and the result is true.
		Unit.threat = 0;
		if (Unit.currentTarget == null) return true;
		int i2 = Unit.currentTarget.type;
		boolean b = i2 == 11 || i2 == 63 || i2 == 30 || i2 == 89 || i2 == 45 || i2 == 71;
		// Threat is the Chebyshev distance to the target, so a target counts as close within 30 on
		// both axes.
		Unit.threat = currentTarget.chebyshevDistance(this);
		if (b && Unit.threat <= 30) return true;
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
				int row = isWithinRange(unit.posX, unit.bounds[3]) ? unit.bounds[3] : unit.bounds[3] + 20;
				// Snap to the 20-pixel row, then keep the player's own aim height
				return row / 20 * 20 + (anchorY(player) - player.bounds[3]);
			}
			default:
				if (Unit.player.mode == 524288) {
					return unit.centerY();
				}
				// The target point sits 11 pixels inside the top edge when scrolling forward, and
				// inside the bottom edge when scrolling backward.
				if (Unit.scrollSpeed >= 0) {
					return unit.bounds[1] + 11;
				}
				return unit.bounds[3] - 11;
		}
	}

	private static int anchorX(Unit a1) {
		return a1.centerX();
	}

	private static int anchorY(Unit unit) {
		// This uses the same edge rule as targetY, with an 8-pixel inset.
		if (Unit.scrollSpeed >= 0) {
			return unit.bounds[1] + 8;
		}
		return unit.bounds[3] - 8;
	}
}
