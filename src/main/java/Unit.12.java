final class Unit implements Actor, ScreenLayout, Drawable 
{
	static Unit[] activeGroup = new Unit[4];
	private static Unit[] reserveGroup = new Unit[4];
	static Unit mainBird;
	private static int[] groupValues = new int[4];
	private static Unit[] pool = new Unit[25];
	static int[] poolValues = new int[25];
	static Unit[] registry = new Unit[100];
	private static boolean locked;
	private static boolean touchEnabled;
	private static boolean invincible;
	private static boolean specialEventTriggered;
	private static boolean helpEnabled;
	private static boolean specialEventBlocked;
	private static boolean multiplierActive;
	private static boolean enlarged;
	private static boolean hitRegistered;
	private static boolean achievementsAllowed;
	private static boolean achievementsShown;
	int type;
	int posX;
	int posY;
	int speed;
	int velY;
	int[] stats;
	int[] attrs = null;
	private Unit[] children = null;
	int[] bounds;
	int mode;
	int actionState;
	public int points;
	Animator animator;
	private static byte[] resourceData;
	private static int[] rectBuffer = new int[4];
	private static int[] screenBoxC = new int[4];
	public static int stage = 0;
	public static boolean paused = false;
	public static int scale = 1024;
	public static boolean visible = true;
	private static int damage;
	private static boolean collisionEnabled = true;
	private static int bonusCount;
	private static boolean rageMode;
	private static int scorecardTimer;
	private static boolean scorecardVisible;
	private static int repeatCount;
	private static int lastAnimation;
	private static long lastBoostTime;
	private static int shots;

	/*******************************************************************************
	 * spawnBonus()
	 * Rolls the bonus count and spawns a bonus unit in the middle of this
	 * unit's bounds.
	 * 		maxSize : number of rolls
	 *******************************************************************************/
	private void spawnBonus(int maxSize)							
	{
		int i;
		Unit eL;

		// The first call records the animation. Later calls while the scorecard is up only count
		// repeats, which updatePhase turns into message 23.
		if( ! scorecardVisible )
		{
			scorecardVisible	= true;
			lastAnimation	= this.animator.getAnimation();
		}
		else
			++ repeatCount;

		// Type 70 skips the total and always yields exactly one bonus. Other types roll maxSize
		// times at 70% each, so maxSize of 0 or less yields none.
		if( type != 70 ) ++ GameCanvas.bonusTotal ;
		if( type == 70 )
			bonusCount = 1;
		else
		{
			bonusCount = 0;
			
			for( i = 0; i < maxSize; ++ i )
				if( GameEngine.randomRange(0, 100) < 70 )
					++ bonusCount;
		}
		if( animator.getAnimation() != 9 && GameCanvas.gameMode != 2 )
			eL = createSprite(32, posX, posY, 0, 0, GameCanvas.resources[28]);
		else
			eL = createSprite(32, posX, posY, 10, 0, GameCanvas.resources[28]);
		// True exactly when type is 70.
		rageMode = ( ! (type != 70) ) ;

		eL.stats[0]	= 125;
		eL.stats[1] = 0x00012c00;
		eL.stats[2] = 100;
		eL.stats[3]	= GameEngine.randomRange(-10, 10);
		eL.stats[4]	= GameEngine.randomRange(-10, 10);
		
		/***************************************************************************
		 * Position set in the middle of this unit's bounds
		 ***************************************************************************/
		eL.posX = this.bounds[0] + this.bounds[2] >> 1;
		// Here too + binds tighter than >>, so both lines take the midpoint (bounds 40 and 100
		// give 70), not bounds[0] plus half of bounds[2].
		eL.posY = this.bounds[1] + this.bounds[3] >> 1;		
		eL.setFlag(2);
		applyBonus();
		
	}
	
	/**
	 * Runs each frame. The timer grows only while the scorecard is visible and fires once it
	 * passes 200.
	 */
	public static void updatePhase()
	{	
		// Advance the scorecard timer
		if( scorecardVisible ) 
			{ scorecardTimer += GameEngine.frameTime; }
		
		// Scorecard shown long enough: show the matching message and reset
		if(  scorecardTimer > 200 )
		{
			// Repeats take priority over the recorded animation. Other animations show no message
			// but still reset the state.
			if( repeatCount >= 1 )
				GameCanvas.showMessage(23);
			else if( lastAnimation == 9 )
				GameCanvas.showMessage(22);
			else if( lastAnimation == 8 )
				GameCanvas.showMessage(21);
						
			scorecardTimer = 0;
			scorecardVisible = false;
			repeatCount = 0;
			lastAnimation = 0;
		}
	}
	
	private boolean onCommand(int action, int param1)			
	{	
		int targetX, targetY, dx, dy, mSpeed;
		int[] rect;
		Unit eL;
		
		eL = GameCanvas.player;
		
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
					setAnimation(2);
					addFlag(32768);
					setState(3);
					posX = GameCanvas.viewBounds[0] + 5;
					break;
				}
				
				// Without pattern 6, action 4 only resets the unit when param1 is 32; action -1
				// always resets it.
				if( action != -1 && (action != 4 || param1 != 32) )
					break;
					
				setState(0);
				addFlag(32768);
				setNextStat(this.attrs[6]);
				break;

			/**************************************************************************
			 * 0			: per-frame update and collision with the player
			 **************************************************************************/
				
			case 0:	
				
				advance(9);		
				
				if( eL.actionState == 38 )
				{
					rect = eL.placeBounds(rectBuffer, 0);
					if( rectsOverlap(rect, bounds) )
					{
						spawnExplosion();
						stop();
						destroy();
						shots = 0;	
						break;
					}	
				}
				
				else if( eL.actionState == 24 && rectsOverlap(this.bounds, eL.bounds) )
				{								
					spawnExplosion();
					stop();
					destroy();
					break;
				}
				
				if( ! eL.isImmune() && collisionEnabled )
				{
					switch(actionState)
					{
						case 0:			
							if( this.animator.getAnimation() == 4 )
							{
								// While animation 4 plays, contact hurts only on frames whose tag
								// is above zero.
								if( this.animator.sheet.frameTag( this.animator.sheet.frameIndex( this.animator.getAnimation(), this.animator.getFrame() ) ) > 0
										&& rectsOverlap(this.placeBounds(rectBuffer, 0), eL.bounds) )
								{
									eL.handleMessage(1003, 60, 0, 0, this);
									stop();
									setState(2);
								}
							}
							
							if( approxDistance(eL.posX - this.posX, eL.posY - this.posY) <= this.attrs[7] )
								setState(1);
							
							break;	
							
						case 1:			
							
							if( rectsOverlap(this.bounds, eL.bounds) )
							{
								eL.handleMessage(1003, 60, 0, 0, this);
								stop();
								setState(2);
							}
							else
							{	
								switch( this.attrs[8] )
								{
									case 0:
									case 3:
									
										faceTowards(eL);

										// 0x00000200 is 512 and 0xFFFFFE00 is -512 in two's
										// complement, the same steps written as decimals
										// elsewhere.
										if( this.posX < eL.bounds[0] )	mSpeed = 0x00000200;
										else if( this.posX > eL.bounds[2] )mSpeed = 0xFFFFFE00;
										else mSpeed = 0;
										speed = (int) mSpeed;
										
										if( this.centerY() < eL.bounds[1] )	mSpeed = 512;
										else if( this.centerY() > eL.bounds[3] ) mSpeed= - 512;
										else mSpeed = 0;
										velY = (int) mSpeed;
										
										// Pattern 3 adds a vertical push that decays by one per
										// frame toward zero. stats[1] of 15 adds 15 << 8 = 3840
										// this frame. It is seeded with 10 to 20 when the chase
										// starts (line 419).
										if( attrs[8] == 3 && stats[1] != 0 )
										{
											if( stats[1] > 0 )		
												stats[1] --;
											else if( stats[1] < 0 ) 
												stats[1] ++;
											addVelocity(0, stats[1] << 8);
										}
										
										break;
									case 1:
										
										faceTowards(eL);
										// Horizontal speed changes only once the unit is level
										// with the player; until then it keeps its last value.
										if( this.centerY() < eL.bounds[1] )	velY = 512;
										else if( this.centerY() > eL.bounds[3] ) velY = - 512;
										else
										{
											velY = 0;
											
											// Steer sideways only once level with the player
											if( posX < eL.bounds[0] )	mSpeed = 0x00000200;
											else if( posX > eL.bounds[2] )mSpeed = 0xFFFFFE00;
											else mSpeed = 0;
											speed = (int) mSpeed;
										}
										
										break;
										
									case 2:
										// Below 1000 points this pattern leaves the previous
										// velocities unchanged.
										if( this.points >= 1000 )
										{
											faceTowards(eL);
											
											if( this.posX < eL.bounds[0] )	speed = 512;
											else if( this.posX > eL.bounds[2] ) speed = -512;
											else speed = 0;
											
											if( this.centerY() < eL.bounds[1] )	velY = 512;
											else if( this.centerY() > eL.bounds[3] ) velY = -512;
											else velY = 0;
										}
										break;
										
									case 4:
										faceTowards(eL);
										targetX	= eL.centerX();
										targetY	= eL.centerY();
										mSpeed 	= stats[2];
										if( mSpeed <= 0 )
											mSpeed = 1;
										
										// mSpeed is at least 1, so the division is safe. Integer
										// division truncates before the scale-up: |dx| 50 with
										// stats[2] 90 gives 12800/90 = 142, then 142*1024 >> 8 =
										// 568.
										dx = (GameEngine.abs(posX - targetX) << 8) / mSpeed * 1024 >> 8;
										dy = (GameEngine.abs(posY - targetY) << 8) / mSpeed * 1024 >> 8;
										
										// Move across the line to the target so the unit circles it
										if( posY <= targetY )	speed = dy;
										else					speed = -dy;
										if( posX <= targetX )	velY = -dx;
										else					velY = dx;
										
										// Too far away: head straight for the target
										if( approxDistance(eL.centerX() - this.posX, eL.centerY() - this.posY) > stats[2] )
										{
											if( this.posX < eL.centerX() )					speed =  512;
											else if( this.posX > eL.centerX() )				speed = -512;
											else								speed = 0;
											if( this.centerY() < eL.centerY() )		velY =  512;
											else if( this.centerY() > eL.centerY() )	velY = -512;
											else								velY = 0;	
										}
										
										// Move along with the player
										speed = (int) (speed + eL.speed);
										velY  = (int) (velY + eL.velY);
																			
										// Divides before multiplying, so points rise in whole
										// thousands: 2500 gives 90 - 2*5 = 80. From 18000 points
										// it drops to 0 or below and line 284 clamps the divisor
										// to 1. It is written after use, so it takes effect next
										// frame.
										stats[2] = 90 - points / 1000 * 5;
										
										break;
										
									case 5:
										// buttonCoords holds x,y pairs. stats[3] is the even index
										// of the current waypoint; it starts at 0 (line 423) and
										// steps by 2 within 30 of the target.
										targetX = ScreenLayout.buttonCoords[this.stats[3]] + GameCanvas.offsetX;
										targetY = ScreenLayout.buttonCoords[this.stats[3] + 1] + GameCanvas.offsetY;
										
										if( this.posX < targetX )	speed = (int) 512;
										else if(this.posX > targetX )speed= (int) -512;
										else speed = (int) 0;
										
										if( this.centerY() < targetY ) velY = (int) 512;
										else if( this.centerY() > targetY ) velY = (int) -512;
										else velY = (int) 0;
										
										if( approxDistance(targetX - this.posX, targetY - this.posY) <= 30 )
										{
											if( stats[3] >= ScreenLayout.buttonCoords.length )
											{
												if( this.posX < eL.bounds[0] )	mSpeed = 0x00000200;
												else if( this.posX > eL.bounds[2] )mSpeed = 0xFFFFFE00;
												else mSpeed = 0;
												speed = (int) mSpeed;
												
												if( this.centerY() < eL.bounds[1] ) velY = 512;
												else if( this.centerY() > eL.bounds[3] ) velY = -512;
												else velY = 0;
											}
											else 			
												stats[3] += 2;
										}
										
										break;
										
									default:	
										break;
										
								}	
							
								// Flag 4 is set by a surviving hit (line 454). It quarters the
								// velocity for one frame. The shift rounds toward negative
								// infinity, so -512 becomes -128.
								if( this.hasFlag(4) )
								{
									speed >>= 2;
									velY  >>= 2;
									clearFlag(4);
								}

							}
							break;
							
						case 4:
							
							// Inside 500 currentTime units of a boost, the unit holds at the left
							// view edge. After that, each remaining shot restarts it at the edge
							// and is used up.
							if( GameCanvas.currentTime() - lastBoostTime < 500 )
							{
								setAnimation(3);
								this.posX = GameCanvas.viewBounds[0] + 10;
							}
							else
							{
								if( shots > 0 )
								{
									setAnimation(2);
									this.posX = GameCanvas.viewBounds[0] + 5;
									shots --;
								}
								
								this.speed = (int) (5 * 1024);
									
								rect = eL.placeBounds(rectBuffer, 0);
								if( rectsOverlap(this.bounds, rect) && eL.actionState != 38 )
								{
									eL.handleMessage(1003, 900, 0, 0, this);
									stop();
									setState(2);
								}
								
								// The unit leaves once its right edge passes the right edge of the
								// view.
								if( this.bounds[2] > GameCanvas.viewBounds[2] )
									this.despawn();
							}
							
							break;
							
						default:
							break;
					}
					
					break;
				}
				
				// Reached when the player is immune or collisions are off: the unit stops and
				// falls back to idle.
				stop();
				setState(0);
			break;
			
			/**************************************************************************
			 * 2			: action complete
			 **************************************************************************/
			
			case 2:										
				switch(actionState)
				{
					case 0:
						stop();
						setAnimation(0);
						break;
					case 1:
		 				faceTowards(eL);
		 				
		 				if( this.attrs[8] == 3 )
		 					this.stats[1] = GameEngine.randomRange(10, 20);
		 				else if( this.attrs[8] == 4 ) 
		 					this.stats[2] = 90;
		 				else if( this.attrs[8] == 5 )
		 					this.stats[3] = 0;
						break;
					case 2:
						spawnExplosion();
						destroy();
						break;
					case 3:
						setState(4);
						break;
					case 4:
						setAnimation(2);
						break;
					default:
						break;
				}
			break;
			
			case 1002:
			case 1005:													
			case 1017:
			case 1027:
				
				addStatDelta(-damage);	
				
				// At zero or below, state 2 is set and its completion (line 426) explodes and
				// destroys the unit.
				if( getCurrentStat() <= 0 )
					setState(2);
				else
				{
					// Only the first surviving hit moves an idle unit into the chase; other states
					// keep theirs.
					if( actionState == 0 )
						setState(1);
					setStatB(4);
					setFlag(4);
				}
				
				break;
				
			default:
				break;
		}
		
		return true;
	}
	
	private boolean onSignal(int action)			
	{
		int j, temp;
		int[] rect;
		Unit eM;
		
		switch(action)
		{
			case -2:
			case -1:
				addFlag(32768);
				setNextStat(40000);
				setMode(65536, 0);	
				stats[0] = 0;
				snapToLane();
				break;
				
			case 0:		
			{
				
				// Contact hurts mainBird only once stats[0] plus points reaches 3000.
				if( rectsOverlap(this.bounds, mainBird.bounds) && this.stats[0] + this.points >= 3000 )
					mainBird.handleMessage(1003, 37, 0, 0, this);
				
				switch(this.mode)
				{
					case 65536:
						
						/******************************************************************************
						 * Widen the screen box around child 3
						 ******************************************************************************/
						if( this.children[3] != null && ! this.children[3].testFlag(4096) && this.children[3].type == -2 && this.children[3].stats[4] == 4 )
						{
							// The box grows 80 toward the side child 3 moves to. The parity of
							// stats[2] picks the vertical side: even grows upward, odd downward.
							screenBoxC[0] = this.children[3].bounds[0] - (this.children[3].speed > 0 ? 0 : 80);
							screenBoxC[1] = this.children[3].bounds[1] - (((this.stats[2] & 1) != 0)?0:80);
							screenBoxC[2] = this.children[3].bounds[2] + (this.children[3].speed < 0 ? 0 : 80);
							screenBoxC[3] = this.children[3].bounds[3] + (((this.stats[2] & 1) == 0)?0:80);	
						}
						
						switch(actionState)
						{
							case 0:				
	
								this.faceTowards(mainBird);
	
								// Two finished volleys take priority over the score threshold.
								if( this.stats[2] >= 2 )				this.setState(1);		
								else if( this.stats[0] + this.points >= 3000 )	this.setState(3);
								
								else if( approxDistance(this.centerX() - mainBird.centerX(), this.centerY() - mainBird.centerY()) < 120 && this.stats[1] < 1 )
								{
									// stats[1] lets this proximity branch fire once until it is
									// reset (line 681).
									this.stats[0] += this.points; 
									this.setState(1);
									this.stats[1] ++;
								}
								
							break;
							
							case 1:
	
								// Same as: stats[2] < 2, or points >= 1000.
								if( this.stats[2] >= 2 && this.points >= 1000 ||  this.stats[2] < 2 )	
									this.nextState();
								
							break;
								
							case 2:		
							
								this.nextState();				
							
							break;
							
							case 3:			
	
								if( this.animator.sheet.frameTag( this.animator.sheet.frameIndex( this.animator.getAnimation(), this.animator.getFrame() ) ) > 1 )
								{
									rect = this.placeBounds(rectBuffer, 1);
									temp = (rect[0] + rect[2]) >> 1;
									j = (rect[1] + rect[3]) >> 1;
									
									this.children[3] = this.spawnUnit(4, 256+1536, temp, j, this.isFlipped() ? 0 : GameEngine.halfTurn);
								}
								
								this.nextState();	
								
							break;
							
							default:
							break;
								
						}
									
					break;
					
					case 131072:		
						
						switch(actionState)
						{
							case 0:				
								
								this.faceTowards(mainBird);
								if( this.getPhase() != 2 ) 		this.setState(1);
								else if( this.points >= 1500 ) 				this.setState(3);
								
								break;
							case 1: 		
								if( this.stats[2] >= 2 && this.points >= 3000 )  this.nextState();
								else if( this.stats[2] < 2 && this.points >= 1000 ) 			this.nextState();
								break;
								
							case 2: 		
								this.nextState(); 		
								break;
								
							case 3:									
								if( this.animator.isFinished() )
								{
									rect = this.placeBounds(rectBuffer, 1);
									temp = (rect[0] + rect[2]) >> 1;
									j = (rect[1] + rect[3]) >> 1;
									
									int angle = angleBetween(temp, j, mainBird.centerX(), mainBird.centerY());
									this.spawnUnit(4, 256 + 3584, temp, j, angle);
									rect = this.placeBounds(rectBuffer, 0);
									temp = (rect[0] + rect[2]) >> 1;
									j = (rect[1] + rect[3]) >> 1;
									// Spread around the aim angle: when flipped, the shots go to
									// aim, aim - toAngle(35) and aim - toAngle(35) + toAngle(80).
									// When not flipped, the signs mirror.
									angle = angle - (this.isFlipped() ? GameEngine.toAngle(35) : -GameEngine.toAngle(35));
									this.spawnUnit(4, 256 + 3584, temp, j, angle);
									rect = this.placeBounds(rectBuffer, 2);
									temp = (rect[0] + rect[2]) >> 1;
									j = (rect[1] + rect[3]) >> 1;
									this.spawnUnit(4, 256 + 3584, temp, j, angle + (this.isFlipped() ? GameEngine.toAngle(80) : -GameEngine.toAngle(80)));
									
									// Counts volleys. At 2, the unit returns to mode 65536 (line
									// 734).
									this.stats[2] ++;
								}
								
								this.nextState();
								break;
								
							// Unknown states fall back to idle here, unlike mode 65536.
							default: this.setState(0); 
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
								this.stats[0] += this.points; 
								break;
								
							case 2: 		
								this.stats[0] += this.points; 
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
								
								this.setAnimation(0);       				
								    
								break;
								
							case 1:	
									
								this.playAnimation(3, 2);	
								
								break;
							case 2: 	
								
								// After two rounds, the counters reset and the unit switches to
								// mode 131072.
								if( this.stats[2] >= 2 )
								{
									this.stats[0] = 0;
									this.moveToY( this.posY - 80 );
									if( this.posX > mainBird.posX )
									{
										this.moveToX( mainBird.posX - 90 );
										// If the new x lands within 45 of the arena edge, the unit
										// is pushed a further 40 inward, to edge + 85.
										if( this.posX < GameCanvas.arena.bounds[0] + 45 ) this.moveToX( GameCanvas.arena.bounds[0] + 45 + 40 );
									}
									else
									{
										this.moveToX( mainBird.posX + 90 );
										if( this.posX > GameCanvas.arena.bounds[2] - 45 ) this.moveToX( GameCanvas.arena.bounds[2] - 45 - 40 );
									}
									this.stats[1] = 0;
									this.stats[2] = 0;
									this.setAction(4, 131072, 0);	break;
								}
								
								if( this.posX > mainBird.posX )
								{
									this.moveToX( mainBird.posX - 90 );
									if( this.posX < GameCanvas.arena.bounds[0] + 45 ) this.moveToX( GameCanvas.arena.bounds[0] + 45 + 40 );
								}
								else
								{
									this.moveToX( mainBird.posX + 90 );
									if( this.posX > GameCanvas.arena.bounds[2] - 45 ) this.moveToX( GameCanvas.arena.bounds[2] - 45 - 40 );
								}
								
								this.playAnimation(4, 0); 		
															
								break;	
								
							case 3: 	
							
								// Alternates animations 1 and 2 by the parity of stats[2] before
								// it is incremented.
								this.playAnimation(1 + (this.stats[2] & 1), 1);
								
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
								
								this.setAnimation(5);       					
								    
								break;
								
							case 1:		
									
								this.playAnimation(3, 2);		
								
								break;
								
							case 2:	
								
								if( this.stats[2] >= 2 )
								{
									this.snapToLane();
									moveToX( ( GameCanvas.arena.bounds[0] + GameCanvas.arena.bounds[2] ) >> 1 );
									this.setAction(4, 65536, 0);
									
									this.stats[2] = 0;
									// A positive attrs[7] names a unit id. Only a found unit of
									// type 2 is notified, and it is passed as its own sender.
									if( this.attrs[7] > 0 )
									{
										eM = findById(this.attrs[7]);
										if( eM != null && eM.type == 2 )
										{
											eM.handleMessage(1004, 0, 0, 0, eM);
										}
									}
									break;
								}
								
								if( this.posX > mainBird.posX )
								{
									this.moveToX( mainBird.posX - 90 );
									if( this.posX < GameCanvas.arena.bounds[0] + 45 ) this.moveToX( GameCanvas.arena.bounds[0] + 45 + 40 );
								}
								else
								{
									this.moveToX( mainBird.posX + 90 );
									if( this.posX > GameCanvas.arena.bounds[2] - 45 ) this.moveToX( GameCanvas.arena.bounds[2] - 45 - 40 );
								}
								
								this.playAnimation(4, 0); 		
															
								break;
								
							case 3: 	
								this.playAnimation(6, 0); 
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
					setState(4);
			break;
			
			case 1001:														
			case 1002:
				// Hits are ignored while the state-1 animation is still running.
				if( actionState == 1 && !this.animator.isFinished() )
					break;
					
				this.addStatDelta(-damage);	
				this.setStatB(4);
				// Strictly below zero: unlike onCommand, a stat of exactly 0 survives here.
				if( this.getCurrentStat() < 0 )
				{
					spawnExplosion();
					destroy();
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
	
}
