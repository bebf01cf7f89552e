/**
 * One class for every object; handleEvent dispatches on type, and the static arrays are shared
 * pools and lists.
 */
final class Unit implements Actor, ScreenLayout, Drawable {
   static Unit[] stack = new Unit[4];
   private static Unit[] freeList = new Unit[4];
   static Unit player;
   private static int[] pathBuffer = new int[4];
   private static Unit[] activeSprites = new Unit[25];
   static Unit[] activeList = new Unit[25];
   public static boolean autoFire = true;
   static int[] bucketSizes = new int[25];
   static Unit[] allUnits = new Unit[100];
   private static Unit cachedTarget;
   private static boolean paused = false;
   private static boolean frozen;
   private static boolean gridVisible;
   private static boolean upPressed;
   private static boolean downPressed;
   private static boolean armed;
   private static boolean rightPressed;
   private static boolean keyHeld;
   private static boolean bankOpen;
   private static boolean alerted;
   private static boolean canBuild;
   private static boolean flagW;
   private static boolean frozen2;
   private static boolean upLeftPressed;
   private static boolean upRightPressed;
   private static boolean downLeftPressed;
   private static boolean downRightPressed;
   private static boolean canRetreat;
   private static boolean fired;
   private static boolean actionPressed;
   private static boolean attackPressed;
   private static boolean attackHeld;
   private static boolean specialPressed;
   private int velocityY;
   private static int lastAction = -1;
   Unit linkedSprite;
   Unit owner;
   int type;
   int posX;
   int posY;
   int animFrame;
   int dy;
   int speed;
   int velY;
   private int centerY2;
   int flags;
   int flagsExtra;
   int[] stats;
   int[] attrs = null;
   private Unit[] children = null;
   int[] bounds;
   int mode;
   int actionState;
   public int frameCount;
   public int elapsed;
   Animator animator;
   static Unit[][] byLayer = new Unit[16][];
   private static int[] collideStack = null;
   private static int[] clipBox = new int[4];
   private static int[] hitRect = new int[4];
   private static int[] screenBoxC = new int[4];
   private static int lastRow;
   private static int lastCol;
   private static int lastAhead;
   private static int lastBehind;
   static boolean cheat = false;
   public static boolean debugEnabled = false;
   public static boolean allowDrop = false;
   public static boolean debugEnabled2 = false;
   private static int maxSpeed = 5120;
   public static int phase = 0;
   static int globalCounter = 0;
   private static boolean moved = false;
   private static boolean hasLanded = false;
   private static boolean spawned = false;
   private static boolean holdAnimation = false;
   private static int cooldown = 0;
   private static boolean hitThisFrame = false;
   private static Animator cameraView = null;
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
   private static int cooldownTicks = 0;
   private int hitCount = 0;
   public static boolean aiEnabled = true;
   private static boolean canFire = true;
   private static Unit firstEntry = null;
   private static Unit currentTarget = null;
   private static Unit fallbackTarget = null;
   private static Unit[] candidates = new Unit[15];
   private static int angle = 0;
   private static int currentAngle = 0;
   private static int airborneTicks = -1;
   private static int lastAnim = -1;
   private static int attackDuration = 1000;
   public static boolean enabled = false;
   private static boolean autoAim = true;
   private static int[] frameOffsets = {3, 0, 30, 2, 30, 65, 1, 65, 170, 0, 80, 170};
   /**
    * Integer division after the multiply keeps the fraction: a frameRate of 15 gives 15 * 18 / 10
    * = 27.
    */
   private static int[] cooldownTable = {ScreenLayout.frameRate * 18 / 10, ScreenLayout.frameRate * 18 / 10, ScreenLayout.frameRate};
   private static int[] cachedAnimFrames;

   /**
    * Event 0 is the per-frame update and the only one that advances frameCount and elapsed. Most
    * types answer true to anything they do not handle.
    */
   public final boolean handleEvent(int eventCode, int arg1, int arg2) {
      // Reset on every event, whatever the type.
      lastAction = -1;
      if (eventCode == 0) {
         // in fast-forward only every second frame is counted
         if (!fastForward) {
            frameCount++;
            elapsed += GameEngine.frameDelta;
         } else if (GameCanvas.frameCounter % 2 == 0) {
            frameCount++;
            elapsed += GameEngine.frameDelta;
         }
      }
      switch (type) {
         case -15:
            if (eventCode != 0) {
               return true;
            }
            updateShard();
            break;
         case -13:
            return handlePickup(eventCode);
         case -8:
            if (eventCode != 0) {
               return true;
            }
            updateEffect();
            break;
         case -7:
            return updateOverlay();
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
            if (!animator.isRunning()) {
               despawn();
            }
            break;
         case -3:
            if (eventCode != 0) {
               return true;
            }
            updateDecoration();
            break;
         case -2: {
            if (eventCode != 0) {
               return true;
            }
            boolean offScreen = isOffScreen();
            // Units with stats[4] of 4 keep updating off screen; all others pause there.
            if (stats[4] != 4 && offScreen) {
               break;
            }
            // Without flag 1024 the unit is despawned, yet the player overlap check below still
            // runs this frame.
            if (!hasFlag(1024)) {
               despawn();
            }
            boolean touching = false;
            if (rectsOverlap(bounds, player.bounds)) {
               touching = true;
            }
            if (touching) {
               player.sendMessage(1003, stats[5], 0, 0, this);
               stopMoving();
               setAttr(4096);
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
                  // The level-dependent action state is set both before and after
                  // setDirectionBits. The later call is the one in force when stats[37] is cleared
                  // and the shared setup runs.
                  mode = 0;
                  actionState = 0;
                  if (GameCanvas.levelModes[GameCanvas.levelIndex] == 2) {
                     setActionState(524288, 0);
                  } else {
                     setActionState(65536, 0);
                  }
                  updateBounds();
                  setDirectionBits(Integer.MIN_VALUE);
                  if (GameCanvas.levelModes[GameCanvas.levelIndex] == 2) {
                     setActionState(524288, 0);
                  } else {
                     setActionState(65536, 0);
                  }
                  updateBounds();
                  stats[37] = 0;
                  // falls through to the shared setup
               case -1:
                  // Shared setup for both init events: camera follow, ranges of 640, stats[43] and
                  // stats[44] at 100, and no option bits pending.
                  GameCanvas.camera.follow(this, 3);
                  setOuterRange(640);
                  setInnerRange(640);
                  stats[44] = 100;
                  stats[43] = 100;
                  optionFlags = 0;
                  setSequence(2);
                  break;
               case 0:
                  hitThisFrame |= attackPressed;
                  // Labeled so that phases 2 and 3 can skip the whole per-frame logic until
                  // attackPressed or bankOpen is seen. Breaking out still runs the code after the
                  // block: movement, flag resets, the cooldown, option release and camera
                  // tracking. Phase 1 does not skip anything; any of the listed inputs just drops
                  // it to phase 0.
                  frameUpdate: {
                     if (phase == 1) {
                        if (frozen || gridVisible || alerted || canBuild || canRetreat || fired || flagW || frozen2) {
                           phase = 0;
                        }
                     } else if (phase == 2) {
                        if (!attackPressed) {
                           break frameUpdate;
                        }
                        phase = 0;
                     } else if (phase == 3) {
                        if (!bankOpen) {
                           break frameUpdate;
                        }
                        phase = 0;
                     }
                     // holdAnimation is read here before it is cleared at 245. Action 5 sets it
                     // during the mode logic, so it suppresses adjustPosition on the following
                     // frame, and on every frame while action 5 persists.
                     if (!holdAnimation && mode != 327680 && mode != 458752) {
                        adjustPosition(true);
                     }
                     // exit animations once the stage goal is reached
                     if (isGoalReached(2)) {
                        // Goal 2 is checked first, so 701 wins when both goals are met. Both calls
                        // act on player, not this.
                        player.setActionState(458752, 701);
                     } else if (isGoalReached(3)) {
                        player.setActionState(458752, 703);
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
                        // frameDelta 50, the 161st frame reaches 8050 > 8000, and 10 coins are
                        // added.
                        if (globalCounter == 0 && (idleTicks += GameEngine.frameDelta) > idleLimit) {
                           idleTicks = 0;
                           addCoinsDelta(10);
                        }
                        modeSwitch: switch (mode) {
                           case 65536: {
                              updateAnim();
                              switch (actionState) {
                                 case 0:
                                 case 4:
                                 case 14:
                                    stopMoving();
                                    if (cooldownTicks > 0) {
                                       cooldownTicks--;
                                    }
                                    if (hasPathEnd()) {
                                       setMoveState(0);
                                    }
                                    // Charge start: a held attack with energy of at least 25
                                    // accumulates frameDelta. At 300 it enters action 37. break
                                    // modeSwitch skips this frame's edge clamps.
                                    if (attackHeld && getEnergy() >= 25) {
                                       hitCount += GameEngine.frameDelta;
                                       if (hitCount >= 300) {
                                          changeAction(37);
                                          hitCount = 0;
                                          break modeSwitch;
                                       }
                                    } else {
                                       hitCount = 0;
                                    }
                                    if (attackPressed) {
                                       if (checkThreat()) {
                                          changeAction(25);
                                       } else if (rollAttack()) {
                                          setActionState(524288, 42);
                                       } else {
                                          setActionState(65536, 3);
                                       }
                                    } else if (!frozen && !flagW && !frozen2) {
                                       // Reads as (no gridVisible, canRetreat or fired) OR lastCol
                                       // != 23. The drop into mode 524288 below only happens when
                                       // one of those three flags is set and lastCol is exactly
                                       // 23.
                                       if (!gridVisible && !canRetreat && !fired || lastCol != 23) {
                                          if (rightPressed) {
                                             setActionState(65536, 1);
                                          } else if (armed) {
                                             setActionState(65536, 1);
                                          }
                                       } else {
                                          posY += 20;
                                          setActionState(524288, 0);
                                       }
                                    } else if (aiEnabled) {
                                       setActionState(524288, 0);
                                    }
                                    // A held bank input ends the idle handling. The dash itself
                                    // needs energy of at least 50.
                                    if (bankOpen) {
                                       if (getEnergy() >= 50) {
                                          startDash();
                                       }
                                       break;
                                    }
                                    // The special only starts while keyHeld is off.
                                    if (!keyHeld && specialPressed) {
                                       stopMoving();
                                       if (canLaunch()) {
                                          changeAction(34);
                                       }
                                    }
                                    break;
                                 case 1:
                                    if (!frozen && !flagW && !frozen2) {
                                       if (!attackPressed && !attackHeld) {
                                          // No direction returns to action 14. A direction held
                                          // with aiEnabled accumulates towards holdThreshold. With
                                          // frameDelta 50 that is 30 frames (1500); then the unit
                                          // is lifted 20 and put into mode 524288.
                                          if (!rightPressed && !armed) {
                                             hitCount = 0;
                                             setActionState(65536, 14);
                                          } else if (aiEnabled) {
                                             hitCount += GameEngine.frameDelta;
                                             if (hitCount >= holdThreshold) {
                                                posY -= 20;
                                                setActionState(524288, 0);
                                                hitCount = 0;
                                             }
                                          }
                                       } else {
                                          if (checkThreat()) {
                                             changeAction(25);
                                          } else if ((!rightPressed || !canStepLeft())
                                                && (!armed || !canStepRight())) {
                                             if (stats[35] != 0
                                                   && GameCanvas.frameCounter - stats[37] <= scaleForType(0)) {
                                                setActionState(65536, 0);
                                             } else {
                                                setActionState(65536, 3);
                                             }
                                          }
                                          hitCount = 0;
                                       }
                                       if (!isOutOfBounds()) {
                                          // Snaps to the tile grid before the mode change. With
                                          // non-negative scrollSpeed the bottom edge is used; with
                                          // negative scrollSpeed, which flips the view at 1165,
                                          // the top edge is used, offset by 20.
                                          if (isBlockingTile(lastInput)) {
                                             if (scrollSpeed >= 0) {
                                                setPosition(floorToTile(bounds[3] + 20 - 1));
                                             } else {
                                                setPosition(floorToTile(bounds[1] - 20 + 1) + 20);
                                             }
                                          }
                                          // isOutOfBounds is checked again after the snap. The
                                          // switch to mode 524288 only happens if the snapped
                                          // position is still in bounds.
                                          if (!isOutOfBounds()) {
                                             setActionState(524288, 0);
                                          }
                                       }
                                       break;
                                    }
                                    hitCount = 0;
                                    if (aiEnabled) {
                                       setActionState(524288, 0);
                                    }
                                    break;
                                 case 3: {
                                    if (currentTarget != null) {
                                       trackTarget(currentTarget);
                                       if (firstEntry != currentTarget && currentTarget.isTargetable()) {
                                          int steer;
                                          // aimAngle gives an index. Below 16, when the target's
                                          // bottom edge falls in the same tile as ours, it is
                                          // shifted by 23 so that a different range of animations
                                          // is used.
                                          if ((steer = aimAngle(targetX(currentTarget) - anchorX(this),
                                                targetY(currentTarget) - anchorY(player), 16, GameEngine.toAngle(15))) < 16
                                                && currentTarget != null
                                                && floorToTile(currentTarget.bounds[3] + 1) == floorToTile(bounds[3] + 1)) {
                                             steer += 23;
                                          }
                                          playAnimation(steer, -86065491);
                                       }
                                    }
                                    fireAt(0, 16, getMoveState(), animator.currentFrame(), 12);
                                    // frameCount also advances once per update event at 116, so in
                                    // this state it climbs by two per normal frame.
                                    frameCount++;
                                    if (frameCount > 8) {
                                       changeAction(0);
                                    }
                                    break;
                                 }
                                 case 5:
                                    holdAnimation = true;
                                    break;
                                 case 7:
                                    if (elapsed > 250) {
                                       setActionState(65536, 0);
                                    }
                                    break;
                                 case 25:
                                    // a repeated press queues the next combo step
                                    if (attackPressed && pendingAnim != 93 && pendingAnim == getMoveState()) {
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
                                    if (hasPathEnd()) {
                                       if (pendingAnim != -1 && pendingAnim != getMoveState()) {
                                          playAnimation(pendingAnim, 0);
                                          break;
                                       }
                                       pendingAnim = -1;
                                       if (rollAttack()) {
                                          setActionState(524288, 42);
                                          break;
                                       }
                                       changeAction(0);
                                    }
                                    break;
                                 case 30:
                                    setActionState(524288, 30);
                                    break;
                                 case 34:
                                    // The special persists only while held and launchable;
                                    // otherwise it ends in action 35. The GameCanvas flags are set
                                    // on every frame spent in it.
                                    if (specialPressed) {
                                       stopMoving();
                                       if (!canLaunch()) {
                                          changeAction(35);
                                       }
                                    } else {
                                       changeAction(35);
                                    }
                                    GameCanvas.specialTriggered = true;
                                    GameCanvas.specialDrawn = true;
                                    break;
                                 case 37:
                                    // Charge release: holding keeps accumulating. On release, 700
                                    // or more fires action 38 and costs 25 coins; less returns to
                                    // action 0. The count restarts from 0 on entry, so a full
                                    // charge is 300 in the idle state plus 700 here.
                                    if (attackHeld) {
                                       hitCount += GameEngine.frameDelta;
                                       break;
                                    }
                                    if (hitCount >= 700) {
                                       changeAction(38);
                                       addCoinsDelta(-25);
                                    } else {
                                       changeAction(0);
                                    }
                                    hitCount = 0;
                                    break;
                                 case 702:
                                    setMoveState(4);
                                    GameCanvas.setScreen(27);
                                    break;
                                 default:
                                    break;
                              }
                              // keep the unit inside the horizontal screen edges
                              if (bounds[0] - GameCanvas.cameraX - 18 <= getPixelPos()[0] >> 8 && speed < 0) {
                                 setPosX(posX + (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                 } else {
                                    setVerticalSpeed(0);
                                 }
                              }
                              // Looks ahead by the current horizontal step (fromFixed(speed)), so
                              // the clamp triggers before the right edge would pass screenWidth
                              // less the margin, not after.
                              if (bounds[2] - fromFixed(speed) - GameCanvas.cameraX + 18
                                    >= ScreenLayout.screenWidth - (getPixelPos()[0] >> 8) && speed > 0) {
                                 setPosX(posX - (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                    break;
                                 }
                                 setVerticalSpeed(0);
                              }
                              break;
                           }
                           case 131072: {
                              switch (actionState) {
                                 case 202:
                                 case 203:
                                 case 204:
                                 case 205:
                                    if (canExtendPath()) {
                                       // Changing the action state can resize bounds. The contact
                                       // edge is recorded before the change and restored after it.
                                       // That edge is the bottom when scrollSpeed is non-negative,
                                       // and the top when scrollSpeed is negative. If the bottom
                                       // is 200 before and 190 after, posY moves by +10, so the
                                       // unit does not sink into or float off the surface it
                                       // landed on.
                                       int edgeBefore = scrollSpeed >= 0 ? bounds[3] : bounds[1];
                                       // The landing state depends on the private velocityY. Below
                                       // 4032, a held direction gives walk (1) and none gives
                                       // action 4. From 4032 to 6143 only a held direction gives
                                       // walk. At 6144 or more the landing is always action 4,
                                       // even with a direction held.
                                       if (velocityY < 4032) {
                                          if (!armed && !rightPressed) {
                                             setActionState(65536, 4);
                                          } else {
                                             setActionState(65536, 1);
                                          }
                                       } else if (velocityY < 6144 && (armed || rightPressed)) {
                                          setActionState(65536, 1);
                                       } else {
                                          setActionState(65536, 4);
                                       }
                                       int edgeAfter = scrollSpeed >= 0 ? bounds[3] : bounds[1];
                                       setPosition(posY - edgeAfter + edgeBefore);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // Rechecked because the landing above may already have left mode
                              // 131072.
                              if (mode == 131072) {
                                 if (!upRightPressed && !rightPressed) {
                                    if (upLeftPressed || armed) {
                                       if (canStepLeft()) {
                                          setSpeedX(0);
                                       }
                                       stepLeft();
                                    }
                                 } else {
                                    if (canStepRight()) {
                                       setSpeedX(0);
                                    }
                                    stepRight();
                                 }
                                 // While held, assignTarget runs when the counter is 0. The
                                 // counter wraps at scaleForType(3), so if that returns 4, shots
                                 // go out on frames 1, 5 and 9. Releasing resets it, so the next
                                 // press fires at once.
                                 if (attackHeld) {
                                    if (getStatC() == 0) {
                                       assignTarget(0, getMoveState());
                                    }
                                    setStatC(getStatC() + 1);
                                    if (getStatC() >= scaleForType(3)) {
                                       setStatC(0);
                                    }
                                 } else {
                                    setStatC(0);
                                 }
                                 // Caps falling speed at 6144.
                                 if (velY > 6144) {
                                    setVerticalSpeed(6144);
                                 }
                              }
                              break;
                           }
                           case 458752:
                              switch (actionState) {
                                 case 703:
                                    if (!isAnimating()) {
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
                           case 524288: {
                              updateAnim();
                              // Speeds within toFixed(1) of zero snap to zero, so drift does not
                              // keep the unit out of idle.
                              if (GameEngine.abs(speed) <= toFixed(1)) {
                                 setSpeedX(0);
                              }
                              if (GameEngine.abs(velY) <= toFixed(1)) {
                                 setVerticalSpeed(0);
                              }
                              switch (actionState) {
                                 case 0:
                                 case 14: {
                                    lastAnim = -1;
                                    if (attackHeld && getEnergy() >= 25) {
                                       hitCount += GameEngine.frameDelta;
                                       if (hitCount >= 300) {
                                          changeAction(37);
                                          hitCount = 0;
                                          break modeSwitch;
                                       }
                                    } else {
                                       hitCount = 0;
                                    }
                                    if (actionPressed) {
                                       setAcceleration(0, 0);
                                       if (checkThreat()) {
                                          changeAction(25);
                                          break;
                                       }
                                       if (rollAttack()) {
                                          changeAction(42);
                                          break;
                                       }
                                       setActionState(524288, 3);
                                       break;
                                    }
                                    if (bankOpen) {
                                       if (getEnergy() >= 50) {
                                          startDash();
                                       }
                                       break;
                                    }
                                    if (specialPressed) {
                                       stopMoving();
                                       if (canLaunch()) {
                                          changeAction(34);
                                       }
                                       break;
                                    }
                                    // With no direction key, movement stops unless keyHeld.
                                    if (!upPressed && !upLeftPressed && !upRightPressed && !downPressed
                                          && !downLeftPressed && !downRightPressed && !rightPressed && !armed) {
                                       if (!keyHeld) {
                                          setSpeedX(0);
                                          setVerticalSpeed(0);
                                       }
                                       break;
                                    }
                                    if (tileAt(posX, posY) == 0) {
                                       canFire = true;
                                    } else {
                                       canFire = false;
                                    }
                                    if (hasQueuedMove()) {
                                       followQueuedMove();
                                       break;
                                    }
                                    setActionState(524288, 1);
                                    break;
                                 }
                                 case 1: {
                                    // stats[42] times action 1. At attackDuration (1000) it forces
                                    // action 23, which takes 20 frames at frameDelta 50. The edge
                                    // clamps reset it to 0.
                                    stats[42] += GameEngine.frameDelta;
                                    if (stats[42] >= attackDuration) {
                                       changeAction(23);
                                       stats[42] = 0;
                                       break modeSwitch;
                                    }
                                    setBaseAnimation(157);
                                    int anim = getMoveState();
                                    // Reads as (no direction key) OR (no queued move). The manual
                                    // handling runs unless a direction is held and a move is
                                    // queued; in that case followQueuedMove at 728 takes over.
                                    if (!upPressed && !upLeftPressed && !upRightPressed && !downPressed
                                          && !downLeftPressed && !downRightPressed && !rightPressed && !armed
                                          || !hasQueuedMove()) {
                                       if (attackPressed) {
                                          if (checkThreat()) {
                                             changeAction(25);
                                          } else {
                                             setActionState(524288, 3);
                                          }
                                       } else if (bankOpen) {
                                          if (getEnergy() >= 50) {
                                             startDash();
                                          }
                                       } else if (specialPressed) {
                                          stopMoving();
                                          if (canLaunch()) {
                                             changeAction(34);
                                          }
                                       } else if (!upPressed && !upLeftPressed && !upRightPressed) {
                                          if (!downPressed && !downLeftPressed && !downRightPressed) {
                                             if (rightPressed) {
                                                // Moving opposite to the pressed key leaves this
                                                // frame without touching speed or animation. The
                                                // same holds for every direction branch below, which
                                                // all skip playAnimation at 725.
                                                if (speed < 0) {
                                                   break;
                                                }
                                                anim = 160;
                                                if (canStepRight()) {
                                                   stepRight();
                                                }
                                                setSpeedX(2048);
                                             } else {
                                                // armed acts as the leftward counterpart of
                                                // rightPressed throughout this method: it walks at
                                                // 294, steps left at 498, and gives -2048 here and
                                                // at 1010.
                                                if (!armed) {
                                                   setSpeedX(0);
                                                   setVerticalSpeed(0);
                                                   setAcceleration(0, 0);
                                                   setActionState(524288, 14);
                                                   break;
                                                }
                                                if (speed > 0) {
                                                   break;
                                                }
                                                anim = 160;
                                                if (canStepLeft()) {
                                                   stepLeft();
                                                }
                                                setSpeedX(-2048);
                                             }
                                          } else {
                                             if (velY < 0) {
                                                break;
                                             }
                                             // canFire was set at 599 from the tile under posX,
                                             // posY. A downward press only lands into action 4
                                             // when that tile is 0 and canExtendPath holds.
                                             if (canExtendPath() && canFire) {
                                                setActionState(65536, 4);
                                             }
                                             anim = 162;
                                             if (downLeftPressed) {
                                                if (speed > 0) {
                                                   break;
                                                }
                                                anim = 161;
                                                if (canStepLeft()) {
                                                   stepLeft();
                                                }
                                                setSpeedX(-2048);
                                             } else if (downRightPressed) {
                                                if (speed < 0) {
                                                   break;
                                                }
                                                anim = 161;
                                                if (canStepRight()) {
                                                   stepRight();
                                                }
                                                setSpeedX(2048);
                                             }
                                             setVerticalSpeed(2048);
                                          }
                                       } else {
                                          if (velY > 0) {
                                             break;
                                          }
                                          // A diagonal up is refused, and the unit stopped, when
                                          // the side it heads to has lastBehind or lastAhead at
                                          // 20.
                                          if (upRightPressed && lastBehind == 20 || upLeftPressed && lastAhead == 20) {
                                             stopMoving();
                                             break;
                                          }
                                          anim = 158;
                                          if (upLeftPressed) {
                                             if (speed > 0) {
                                                break;
                                             }
                                             anim = 159;
                                             if (canStepLeft()) {
                                                stepLeft();
                                             }
                                             setSpeedX(-2048);
                                          } else if (upRightPressed) {
                                             if (speed < 0) {
                                                break;
                                             }
                                             anim = 159;
                                             if (canStepRight()) {
                                                stepRight();
                                             }
                                             setSpeedX(2048);
                                          }
                                          setVerticalSpeed(-2048);
                                       }
                                       playAnimation(anim, 1);
                                       break;
                                    }
                                    followQueuedMove();
                                    break;
                                 }
                                 case 8:
                                    if (hasPathEnd() && keyHeld) {
                                       playAnimation(getMoveState(), 0);
                                    }
                                    break;
                                 case 11:
                                    if (hasPathEnd()) {
                                       setActionState(524288, 0);
                                    }
                                    break;
                                 case 23: {
                                    int anim = getMoveState();
                                    // Leaves flight without the side check when the move state is
                                    // 145 or 153. Otherwise the unit returns to action 0 and is
                                    // nudged 20 towards the side canStepRight selects.
                                    if (lastAhead != 20 && lastBehind != 20 || anim == 145 || anim == 153) {
                                       if (canExtendPath()) {
                                          setActionState(65536, 4);
                                       }
                                       break;
                                    }
                                    changeAction(0);
                                    setPosX(posX + (canStepRight() ? 20 : -20));
                                    break;
                                 }
                                 case 24: {
                                    int anim = getMoveState();
                                    // Move states 69 and 81 (straight up and straight down) keep
                                    // flying regardless of lastAhead and lastBehind. Level flight
                                    // (75) with lastCol 20, or straight up with lastRow 20, ends
                                    // the flight at 899. Move state 72 never lands through
                                    // canExtendPath.
                                    if ((lastAhead != 20 && lastBehind != 20 || anim == 69 || anim == 81)
                                          && (anim != 75 || lastCol != 20)
                                          && (anim != 69 || lastRow != 20)) {
                                       if (canExtendPath() && anim != 72) {
                                          setActionState(65536, 4);
                                          lastAnim = -1;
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
                                          // Once the heading is reached, a queued move plus a
                                          // direction whose vertical or horizontal speed does not
                                          // oppose it hands over to action 41. This acts on player
                                          // rather than this, and it stops steering for this
                                          // frame.
                                          if (hasQueuedMove()) {
                                             int nextAnim = -1;
                                             if (upLeftPressed) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 159;
                                                   if (player.canStepLeft()) {
                                                      player.stepLeft();
                                                   }
                                                }
                                             } else if (downLeftPressed) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 161;
                                                   if (player.canStepLeft()) {
                                                      player.stepLeft();
                                                   }
                                                }
                                             } else if (upRightPressed) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 159;
                                                   if (player.canStepRight()) {
                                                      player.stepRight();
                                                   }
                                                }
                                             } else if (downRightPressed) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 161;
                                                   if (player.canStepRight()) {
                                                      player.stepRight();
                                                   }
                                                }
                                             } else if (upPressed) {
                                                if (player.velY >= 0) {
                                                   nextAnim = 158;
                                                }
                                             } else if (downPressed) {
                                                if (player.velY <= 0) {
                                                   nextAnim = 162;
                                                }
                                             } else if (armed) {
                                                if (player.speed >= 0) {
                                                   nextAnim = 160;
                                                   if (player.canStepLeft()) {
                                                      player.stepLeft();
                                                   }
                                                }
                                             } else if (rightPressed && player.speed <= 0) {
                                                nextAnim = 160;
                                                if (player.canStepRight()) {
                                                   player.stepRight();
                                                }
                                             }
                                             if (nextAnim != -1) {
                                                lastAnim = nextAnim;
                                                player.changeAction(41);
                                                keepSteering = false;
                                             } else {
                                                keepSteering = true;
                                             }
                                          } else {
                                             // Direction keys only set a new angle after
                                             // airborneTicks reaches 100. Right is 0, down is 90,
                                             // left is 180 and up is 270, with diagonals between.
                                             if (airborneTicks >= 100) {
                                                if (upLeftPressed) {
                                                   angle = 225;
                                                } else if (downLeftPressed) {
                                                   angle = 135;
                                                } else if (upRightPressed) {
                                                   angle = 315;
                                                } else if (downRightPressed) {
                                                   angle = 45;
                                                } else if (upPressed) {
                                                   angle = 270;
                                                } else if (downPressed) {
                                                   angle = 90;
                                                } else if (armed) {
                                                   angle = 180;
                                                } else if (rightPressed) {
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
                                          int vx = 3328 * GameEngine.cos(GameEngine.toAngle(currentAngle)) >> 8;
                                          int vy = 3328 * GameEngine.sin(GameEngine.toAngle(currentAngle)) >> 8;
                                          if (vx > 0) {
                                             stepRight();
                                          } else if (vx < 0) {
                                             stepLeft();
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
                                          setMoveState(tilt / 15 + 75);
                                       }
                                       if (actionPressed) {
                                          changeAction(0);
                                       }
                                       setAcceleration(0, 0);
                                       // Steering that ends with both speeds at 0 drops to action
                                       // 14.
                                       if (steering && speed == 0 && velY == 0) {
                                          setActionState(524288, 14);
                                       }
                                       break;
                                    }
                                    changeAction(0);
                                    setPosX(posX + (canStepRight() ? 20 : -20));
                                    GameCanvas.playSound(15);
                                    break;
                                 }
                                 case 25:
                                    // Same combo queue as mode 65536, with the cap at 98 instead
                                    // of 93.
                                    if (attackPressed && pendingAnim != 98 && pendingAnim == getMoveState()) {
                                       pendingAnim = ++pendingAnim % 99;
                                    }
                                    if (hasPathEnd()) {
                                       if (pendingAnim != -1 && pendingAnim != getMoveState()) {
                                          playAnimation(pendingAnim, 0);
                                          break;
                                       }
                                       pendingAnim = -1;
                                       if (rollAttack()) {
                                          setActionState(524288, 42);
                                          break;
                                       }
                                       changeAction(0);
                                    }
                                    break;
                                 case 26:
                                    setSpeedX(2560);
                                    break;
                                 case 27:
                                    setSpeedX(2560);
                                    if (downPressed) {
                                       setVerticalSpeed(2048);
                                       break;
                                    }
                                    if (upPressed) {
                                       setVerticalSpeed(-2048);
                                       break;
                                    }
                                    setVerticalSpeed(0);
                                    break;
                                 case 31: {
                                    // launch a fan of shards at every enemy in reach
                                    int launched = 0;
                                    // Every active enemy gets six shards. Each shard's stats[10]
                                    // and stats[11] hold a random point inside that enemy's
                                    // bounds, in fixed point.
                                    for (int slot = 0; slot < activeSprites.length; slot++) {
                                       Unit enemy;
                                       if ((enemy = activeSprites[slot]) != null && enemy.isEnemy()) {
                                          int aimed = 1;
                                          int originX;
                                          int originY;
                                          int spread;
                                          if (canStepLeft()) {
                                             originX = bounds[0];
                                             originY = bounds[3];
                                             // The fan starts at a random angle near 108 (left) or
                                             // 288 (right) and adds 25 per shot, modulo 360. A
                                             // start of 108 gives 108, 133, 158, 183, 208 and 233.
                                             // After the third shot the origin moves to the
                                             // opposite vertical edge.
                                             spread = GameEngine.randomRange(106, 110);
                                             // aimed is cleared when the enemy lies on the side
                                             // being faced. That selects the slower spin, with the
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
                                          // autoAim stays off through action 31 and is restored
                                          // only when action 32 runs.
                                          autoAim = false;
                                          for (int shot = 0; shot < 6; shot++) {
                                             Unit shard;
                                             (shard = spawn(-15, originX, originY, 0, 0, GameCanvas.spriteData[69])).stats[13] = 20;
                                             for (int j = 0; j < shard.stats[13]; j++) {
                                                // stats[14] to stats[13] + 13 are initialised to -1;
                                                // stats[13] is 20, so that covers 20 slots.
                                                shard.stats[j + 14] = -1;
                                             }
                                             shard.stats[12] = 14;
                                             int[] velocity = rotateVector(toFixed(15), GameEngine.toAngle(spread));
                                             shard.setVelocity(velocity[0], velocity[1]);
                                             if (aimed != 0) {
                                                shard.setSpin(-velocity[0] / 5);
                                             } else {
                                                shard.setSpin(velocity[0] / 25);
                                             }
                                             shard.stats[10] = toFixed(GameEngine.randomRange(enemy.bounds[0], enemy.bounds[2]));
                                             shard.stats[11] = toFixed(GameEngine.randomRange(enemy.bounds[1], enemy.bounds[3]));
                                             shard.setAttr(256);
                                             shard.stats[4] = 4;
                                             spread += 25;
                                             spread %= 360;
                                             if (shot == 2) {
                                                if (canStepLeft()) {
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
                                    // The 50 coins are charged once per activation, no matter how
                                    // many enemies were targeted. Nothing is charged when there
                                    // were none.
                                    if (launched == 1) {
                                       addCoinsDelta(-50);
                                    }
                                    changeAction(32);
                                    break;
                                 }
                                 case 32:
                                    autoAim = true;
                                    break;
                                 case 33:
                                    setVerticalSpeed(-2560);
                                    if (rightPressed) {
                                       setSpeedX(2048);
                                       break;
                                    }
                                    if (armed) {
                                       setSpeedX(-2048);
                                       break;
                                    }
                                    setSpeedX(0);
                                    break;
                                 case 34:
                                    if (specialPressed) {
                                       stopMoving();
                                       if (!canLaunch()) {
                                          changeAction(35);
                                       }
                                    } else {
                                       changeAction(35);
                                    }
                                    GameCanvas.specialTriggered = true;
                                    GameCanvas.specialDrawn = true;
                                    break;
                                 case 37:
                                    // Same charge release as in mode 65536.
                                    if (attackHeld) {
                                       hitCount += GameEngine.frameDelta;
                                       break;
                                    }
                                    if (hitCount >= 700) {
                                       changeAction(38);
                                       addCoinsDelta(-25);
                                    } else {
                                       changeAction(0);
                                    }
                                    hitCount = 0;
                                    break;
                                 case 38:
                                    // The sound plays on every update that the current frame
                                    // carries tag 175, so it repeats while that frame is held.
                                    if (getSprite().frameTag(animator.currentSequence(), animator.currentFrame()) == 175) {
                                       GameCanvas.playSound(16);
                                    }
                                    break;
                                 case 40:
                                    setVerticalSpeed(2560);
                                    if (rightPressed) {
                                       setSpeedX(2048);
                                       break;
                                    }
                                    if (armed) {
                                       setSpeedX(-2048);
                                       break;
                                    }
                                    setSpeedX(0);
                                    break;
                                 case 41: {
                                    int anim = getMoveState();
                                    // Same exit as action 23, with move states 146 and 154.
                                    if (lastAhead != 20 && lastBehind != 20 || anim == 146 || anim == 154) {
                                       if (canExtendPath()) {
                                          setActionState(65536, 4);
                                       }
                                       break;
                                    }
                                    changeAction(0);
                                    setPosX(posX + (canStepRight() ? 20 : -20));
                                    break;
                                 }
                                 case 42:
                                    // Approaches the target's near side: its left edge less 20
                                    // when we are left of it, otherwise its right edge plus 20, at
                                    // its centerY2, with speed up to maxSpeed. Arrival enters
                                    // action 43.
                                    if (currentTarget != null && moveToward(posX < currentTarget.posX
                                          ? toFixed(currentTarget.bounds[0] - 20) : toFixed(currentTarget.bounds[2] + 20),
                                          currentTarget.centerY2, maxSpeed)) {
                                       changeAction(43);
                                    }
                                    break;
                                 case 43:
                                    if (currentTarget != null) {
                                       // The message is sent on every frame spent in action 43,
                                       // not just once.
                                       currentTarget.sendMessage(1002, 350, 0, 0, this);
                                    }
                                    if (hasPathEnd()) {
                                       // On leaving, the unit is thrown 30 to one side and 25 up.
                                       posX += canStepLeft() ? 30 : -30;
                                       posY -= 25;
                                       changeAction(0);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              // keep the unit inside the visible area
                              if (bounds[1] - GameCanvas.cameraY - 42 <= (getPixelPos()[1] >> 8) + 8 && velY < 0) {
                                 setPosition(GameCanvas.cameraY + (bounds[3] - bounds[1]) + 42);
                                 if (actionState != 26 && actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                 } else {
                                    setVerticalSpeed(0);
                                 }
                              }
                              // cameraY is subtracted on both sides and cancels, so this compares
                              // the bottom edge with levelBounds[3] minus the next vertical step.
                              // The unit is stopped one step before it would cross the level
                              // floor.
                              if (bounds[3] - GameCanvas.cameraY >= GameCanvas.levelBounds[3] - fromFixed(velY) - GameCanvas.cameraY
                                    && velY > 0) {
                                 setPosition(GameCanvas.levelBounds[3] - fromFixed(velY));
                                 if (actionState != 26 && actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                 } else {
                                    setVerticalSpeed(0);
                                 }
                              }
                              if (bounds[0] - GameCanvas.cameraX - 18 <= getPixelPos()[0] >> 8 && speed < 0) {
                                 setPosX(posX + (getPixelPos()[0] >> 8));
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                 } else {
                                    setVerticalSpeed(0);
                                 }
                              }
                              if (bounds[2] - fromFixed(speed) - GameCanvas.cameraX + 18
                                    >= ScreenLayout.screenWidth - (getPixelPos()[0] >> 8) && speed > 0) {
                                 setPosX(posX - (getPixelPos()[0] >> 8));
                                 // In action 41 the current horizontal step is also backed out and
                                 // the speed zeroed, so the next movement step cannot carry the
                                 // unit past the edge again.
                                 if (actionState == 41) {
                                    setPosX(posX - (speed >> 8));
                                    setSpeedX(0);
                                 }
                                 stats[42] = 0;
                                 if (actionState != 27 && actionState != 33 && actionState != 40) {
                                    changeAction(0);
                                    stopMoving();
                                    break;
                                 }
                                 setVerticalSpeed(0);
                              }
                              break;
                           }
                           default:
                              break;
                        }
                     }
                  }
                  // Captured before applyMovement. On the next frame, isBlockingTile(lastInput) in
                  // walk state sees the column from this frame, not the one applyMovement
                  // produces.
                  lastInput = lastCol;
                  applyMovement();
                  // moved, hasLanded and spawned last one frame. hasLanded is read at 246, so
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
                     Unit target = player;
                     // Bits 4 and 0x80 both end fast-forward.
                     if ((released & 4) != 0) {
                        fastForward = false;
                     }
                     if ((released & 0x80) != 0) {
                        fastForward = false;
                     }
                     if ((released & 8) != 0 && target.mode != 327680) {
                        stuckTicks = 0;
                     }
                     if ((released & 2) != 0) {
                        setScrollSpeed(768);
                        if (scrollSpeed < 0) {
                           GameCanvas.flipView();
                        } else {
                           GameCanvas.resetView();
                        }
                        // Back at scroll speed 768 with flag 2 set, the player is re-placed at its
                        // bottom edge and its bounds are rebuilt. A falling player then takes
                        // scrollSpeed as vertical acceleration, while a firing player is returned
                        // to action 0.
                        if (scrollSpeed == 768 && target.hasFlag(2)) {
                           target.setPosition(target.bounds[3]);
                           target.setSequence(2);
                           target.updateBounds();
                        }
                        if (target.mode == 131072) {
                           target.setAcceleration(0, scrollSpeed);
                        } else if (target.actionState == 3) {
                           target.changeAction(0);
                        }
                     }
                  }
                  // This has to run after the released-bit handling above, and optionFlags must be
                  // zeroed after the copy. Otherwise one frame's bits would be compared with
                  // themselves and no release would ever be seen.
                  optionMask = optionFlags;
                  optionFlags = 0;
                  // The camera stops tracking once mode 458752 is entered.
                  if (mode != 458752) {
                     GameCanvas.camera.track(this);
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
                              && (GameCanvas.frameCounter - stats[32] >= ScreenLayout.frameRate << 1 || stats[32] == 0)
                              && mode != 327680) {
                           setDirectionBits(Integer.MIN_VALUE);
                           break;
                        }
                        return false;
                     case 7:
                        if (mode != 65536 && mode != 131072 && mode != 196608) {
                           return false;
                        }
                        return true;
                     case 8:
                        if (isInState(1) && currentTarget != null) {
                           return true;
                        }
                        return false;
                     default:
                        break;
                  }
                  switch (currentMode) {
                     case 458752:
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
                              placeAt(box[0] + box[2] >> 1, posY);
                              break;
                           }
                           default:
                              break;
                        }
                        return true;
                  }
               }
               case 2:
                  onContact(arg1, arg2);
                  break;
               default:
                  handleSignal(eventCode);
                  break;
            }
            return true;
         case 2:
            return handleMessage(eventCode);
         case 3:
            return handleCommand(eventCode, arg1);
         case 4:
            return saveGameState(eventCode);
         case 5:
            return onTick(eventCode, arg2);
         case 8:
            return onStep(eventCode, arg1);
         case 10:
            return runAiState(eventCode);
         case 11:
            return handleAction(eventCode, arg1, arg2);
         case 12:
            return processEvent(eventCode);
         case 14:
            return update(eventCode);
         case 15:
            return true;
         case 17:
            return handleMap(eventCode);
         case 32:
            return updateMovement(eventCode);
         case 33:
            return true;
         case 45:
            return onCommand(eventCode, arg1);
         case 56:
            return onSignal(eventCode);
         case 57:
            return onOrder(eventCode);
         case 63:
            return processPhaseOne(eventCode);
         case 70:
            return processApproach(eventCode);
         case 71:
            return processAiTurn(eventCode, arg1);
         case 88:
            switch (eventCode) {
               case 0: {
                  // only go once all linked units are gone
                  boolean ready = true;
                  // With attrs[3] of 1, slots 8 to 10 hold ids, with -1 meaning empty. Any linked
                  // unit still present and not isLinked keeps this one waiting; ids that no longer
                  // resolve do not block. Any other attrs[3] value leaves on the first frame.
                  switch (attrs[3]) {
                     case 1: {
                        int slot = 8;
                        while (true) {
                           if (slot >= 11) {
                              break;
                           }
                           Unit linked;
                           if (attrs[slot] != -1 && (linked = findById(attrs[slot])) != null && !linked.isLinked()) {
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
                     scheduleUpdate(12);
                  }
                  break;
               }
               case 3:
               case 4:
                  if (attrs[3] == 1) {
                     setAttr(32768);
                     for (int slot = 8; slot < 11; slot++) {
                        Unit linked;
                        // Only linked units with flag 32 and without flag 4096 are focused.
                        if (attrs[slot] != -1 && (linked = findById(attrs[slot])) != null && !linked.hasFlag(4096)
                              && linked.hasFlag(32)) {
                           linked.setFocus();
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            return true;
         case 89:
            return updateState(eventCode);
         case 90:
            return processPhaseThree(eventCode);
         default:
            switch (type) {
               case 500:
                  if (eventCode != 0) {
                     return true;
                  }
                  if (isInState(2)) {
                     // State 2 is checked before 4. endStage runs on every frame event even when
                     // neither state holds.
                     GameCanvas.stageResults[GameCanvas.stageIndex] = 5;
                  } else if (isInState(4)) {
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
                        animator.moveTo(screenX, screenY);
                     }
                  }
                  return true;
            }
      }
      // Reached only by the negative types that break out of the switch after their frame update,
      // so they answer false to eventCode 0 and true to everything else.
      return false;
   }
}
