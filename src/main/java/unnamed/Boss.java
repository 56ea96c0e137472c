package unnamed;

import game.CGame;
import game.ImageLoader;

public final class Boss extends Actor
{

	public static boolean paused;

	private static int[][] stateFrames;
	public static short idleTicks;
	private static int resetCount;
	private static int counterSlotA;
	private static int counterSlotB;
	private static int bounceSlot;
	private short sightRange;
	private short thresholdA;
	private short thresholdB;
	private short thresholdC;
	private short dashRange;
	private short jumpRange;
	private short fleeRange;
	private short chaseRange;
	private short guardRange;
	private short retreatChance;
	private short rageChance;
	private short chargeTime;
	private short recoverTime;
	private short reloadTime;
	private short patrolTime;
	private short attackIndex;
	private short activeRange;
	private short rangeOne;
	private short rangeTwo;
	private short rangeThree;
	private short alertRange;
	private short attackChance;
	private boolean firstRoll;


	private static boolean atMost(int value, int limit)
	{
		return value <= limit;
	}

	private void decideAction()
	{
		int roll = ImageLoader.randomInt(0, 100);
		int action;
		// Thresholds are tested in this order against one roll, so each band covers the rolls
		// above the previous limit. They must ascend or later bands never fire. With thresholdA 20
		// and thresholdB 35, a roll of 30 picks attack slot 1.
		if (atMost(roll, thresholdA))
		{
			attackIndex = 0;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, thresholdB))
		{
			attackIndex = 1;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, thresholdC))
		{
			attackIndex = 2;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, dashRange))
		{
			action = 1;
		}
		else if (atMost(roll, jumpRange))
		{
			action = 2;
		}
		else if (atMost(roll, fleeRange))
		{
			action = 9;
		}
		else if (atMost(roll, chaseRange))
		{
			action = 0;
		}
		else if (atMost(roll, guardRange))
		{
			action = 6;
		}
		else
		{
			// A roll above guardRange gives -1, which the default case ignores, so the current
			// action keeps running.
			action = -1;
		}
		switch (action)
		{
			case 0:
				if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
				{
					followPlayer();
				}
				startAction(0, true);
				return;

			case 1:
				if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
				{
					followPlayer();
				}
				if (checkRange(sightRange, false))
				{
					// Within sightRange, action 9 is started instead of 1.
					startAction(9, true);
				}
				else
				{
					startAction(1, true);
				}
				return;

			case 2:
				if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
				{
					followPlayer();
				}
				if (checkRange(sightRange, false))
				{
					startAction(9, true);
				}
				else if (checkRange(alertRange, false))
				{
					startAction(2, true);
				}
				else if (rollChance(attackChance))
				{
					followPlayer();
					startAction(1, true);
				}
				else
				{
					// Falls back to a fresh decision by recursion, and each call draws a new roll.
					decideAction();
				}
				return;

			case 3:
				if (checkRange(activeRange, true))
				{
					startAction(3, true);
				}
				else
				{
					decideAction();
				}
				return;

			case 4:
			case 5:
			case 7:
			case 8:
			default:
				return;

			case 6:
				startAction(6, true);
				return;

			case 9:
				if (checkRange(alertRange, false))
				{
					startAction(9, true);
				}
				else if (rollChance(attackChance))
				{
					followPlayer();
					startAction(1, true);
				}
				else
				{
					decideAction();
				}
				return;
		}
	}

	private boolean isBlockedAhead()
	{
		// tile under the boss, from fixed-point pixels to 16-pixel tiles
		int tile = MiniMap.tileMap.getAttribute((posX >> 8) / 16, (super.posY >> 8) / 16);
		return onGround || (!noFloor && !isSolid(tile));
	}

	private static boolean rollChance(int chance)
	{
		return ImageLoader.randomInt(0, 100) <= chance;
	}

	private void randomizeOffsets()
	{
		// params[2] lands near 50 to 90 and params[3] near 90 to 130. Case 101 uses them as
		// the hover offsets from the player.
		params[2] = ImageLoader.randomInt(-20, 20) + 70;
		params[3] = ImageLoader.randomInt(-20, 20) + 110;
	}

	private void selectAttackSlot(int slot)
	{
		// A slot outside 0 to 2 leaves activeRange unchanged.
		if (slot == 0)
		{
			activeRange = rangeOne;
		}
		else if (slot == 1)
		{
			activeRange = rangeTwo;
		}
		else if (slot == 2)
		{
			activeRange = rangeThree;
		}
	}

	@Override
	public final void spawn()
	{
		if (testFlag(8))
		{
			resetStats();
			initAi();
			flags |= 0x1000001;
		}
		for (int i = 0; i < stats.length; i++)
		{
			stats[i] = 0;
		}
		super.spawn();
	}

	@Override
	public final boolean think()
	{
		boolean handled;
		if (!super.think())
		{
			handled = false;
		}
		else if (Boss.paused)
		{
			handled = false;
		}
		else
		{

			// There is one handler per GameData.actorClasses value. break behavior jumps to the shared
			// tail, so stateDirty is still cleared and true is returned.
			behavior:
			switch (GameData.actorClasses[super.typeIndex])
			{
				case 4:
					if (checkFlag(1074266112))
					{
						clearFlag(1074266112);
						break;
					}
					if (super.state == 4)
					{
						if (sprite.hasFlag(4))
						{
							finish(false);
						}
						break;
					}
					if (params[0] == 0)
					{
						moveStep();
						if (canTarget(CGame.player))
						{
							if (CGame.player.onHurt(stats[4]))
							{
								CGame.player.changeState(0);
							}
							finish(false);
						}
						if (onGround)
						{
							finish(false);
						}
					}
					else
					{
						for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
						{
							Actor other = CGame.actors[idx];
							if (GameData.actorClasses[other.typeIndex] == 9 && other.state == 0 && canTarget(other))
							{
								other.setFlag(1074790400);
							}
							if ((GameData.typeFlags[other.typeIndex] & 1) != 0 && other.stats[0] > 0 && other.flashTimer <= 0 && other.checkFlag(-2147483640) && canTarget(other))
							{
								if (other.onHurt(stats[4]))
								{
									if (super.state < 5 && !isOn(other, 0) && !other.locks[0])
									{
										other.changeState(0);
									}
									if (super.state == 9 || super.state == 10 || super.state >= 5 && super.state <= 8)
									{
										other.clearVar(0);
										other.changeState(0);
									}
								}
								if (super.state < 5 || super.state == 9 || super.state == 10)
								{
									changeState(4);
									// This break leaves only the actor loop; the state checks
									// below still run on this update.
									break;
								}
							}
						}
					}
					if (super.state == 8)
					{
						if (sprite.hasFlag(4))
						{
							finish(false);
						}
					}
					else if (super.state == 5 || super.state == 6 || super.state == 7)
					{
						if (sprite.hasFlag(4))
						{
							changeState(super.state + 1);
						}
					}
					else if (super.state == 9 || super.state == 10)
					{
						moveStep();
						if (onGround || wallHit)
						{
							changeState(4);
							break;
						}
					}
					else
					{
						super.velX += super.accelX;
						super.velY += super.accelY;
						posX += super.velX;
						super.posY += super.velY;
					}
					if (timeUp(10, 20))
					{
						finish(false);
						break;
					}
					break;

				case 100:
					// This block clears the flag that triggers it, so it runs once each time the
					// flag is set.
					if (checkFlag(1074266112))
					{
						clearFlag(1074266112);
						resetCounters();
						short spawnId = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(spawnId);
						thresholdA = readParam(16412);
						thresholdB = readParam(16413);
						thresholdC = readParam(16414);
						dashRange = readParam(16415);
						jumpRange = readParam(16416);
						fleeRange = readParam(16417);
						chaseRange = readParam(16418);
						guardRange = readParam(16419);
						rollMax = readParam(16420);
						rageChance = readParam(16421);
						retreatChance = readParam(16422);
						attackChance = readParam(16424);
						chargeTime = readParam(16426);
						recoverTime = readParam(16427);
						reloadTime = readParam(16428);
						patrolTime = readParam(16429);
						alertRange = readParam(16430);
						rangeOne = readParam(16431);
						rangeTwo = readParam(16432);
						rangeThree = readParam(16433);
						sightRange = readParam(16434);
						extra[0] = readParam(16436);
						// Actor.spawnFlags is static, so this sets it for every actor.
						Actor.spawnFlags = readParam(16435);
						// decideAction runs after every threshold and range above has been loaded,
						// because it reads them.
						decideAction();
						if (super.spriteIndex == 6 || super.spriteIndex == 32 || super.spriteIndex == 37)
						{
							ScreenEffects.setBarWidth(stats[1]);
						}
						break;
					}
					if (checkFlag(1074790400))
					{
						if (stats[0] <= 0)
						{
							startAction(4, true);
							// While param 16437 is above zero, Settings.eventLock stays set from
							// the start of action 4 until the action 4 state change below releases
							// it.
							if (readParam(16437) > 0)
							{
								Settings.eventLock = true;
							}
						}
						else if (super.pendingHit)
						{
							super.pendingHit = false;
							startAction(7, true);
						}
						else
						{
							setAction(5);
						}
						clearFlag(1074790400);
						sprite.clearFlag(4);
						sprite.setFlag(8);
						if (!hasLineOfSight(CGame.player))
						{
							followPlayer();
						}
					}
					if (super.spriteIndex == 6 || super.spriteIndex == 32 || super.spriteIndex == 37)
					{
						ScreenEffects.setBarProgress(stats[0]);
					}
					setSlot(0);
					switch (super.action)
					{
						case 0:
							super.timer += speedScale();
							if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
							{
								followPlayer();
							}
							// timer grows by speedScale() per update and the limit is scaled the
							// same way, so at a steady scale the wait is patrolTime updates. With
							// patrolTime 30 and scale 4, timer reaches 120 after 30 updates.
							if (super.timer >= patrolTime * speedScale())
							{
								decideAction();
							}
							break;

						case 1:
							super.timer += speedScale();
							if (isBlockedAhead())
							{
								followPlayer();
							}
							if (super.timer >= chargeTime * speedScale())
							{
								decideAction();
							}
							break;

						case 2:
							super.timer += speedScale();
							if (isBlockedAhead())
							{
								followPlayer();
							}
							if (super.timer >= reloadTime * speedScale())
							{
								decideAction();
							}
							break;

						case 3:
							if (sprite.hasFlag(4))
							{
								decideAction();
							}
							// A negative param 16438 selects the melee attack instead of spawning.
							if (readParam(16438) >= 0)
							{
								if (canAct())
								{
									getRect(2, Actor.bounds);
									Actor spawned = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, getDirection() == -1);
									if (spawned != null)
									{
										// Each child gets a copy of the parent's stats with entries
										// 0 and 6 zeroed.
										System.arraycopy(stats, 0, spawned.stats, 0, stats.length);
										short[] childVars = spawned.stats;
										spawned.stats[6] = 0;
										childVars[0] = 0;
									}
								}
							}
							else
							{
								meleeAttack();
							}
							break;

						case 4:
							if (deathState == -1)
							{
								finish(false);
							}
							else
							{
								if (super.spriteIndex == 6 || super.spriteIndex == 32 || super.spriteIndex == 37)
								{
									ScreenEffects.setEffectValue(0, 14);
								}
								if (!checkFlag(1075838976))
								{
									if (sprite.hasFlag(4))
									{
										if (super.state == stateFrames[4][0])
										{
											changeState(stateFrames[4][1]);
											setFlag(1075838976);
											deathState = -1;
											if (readParam(16437) > 0)
											{
												Settings.eventLock = false;
											}
										}
										else
										{
											finish(false);
										}
									}
								}
								else
								{
									finish(false);
								}
							}
							break;

						case 5:
							if (super.state == stateFrames[5][0] || super.state == stateFrames[5][1])
							{
								int ok;
								// The rage roll happens at most once per hurt sequence. firstRoll
								// is set again when sprite flag 4 is seen.
								if (firstRoll)
								{
									firstRoll = false;
									if (ImageLoader.randomInt(0, 100) <= rageChance)
									{
										super.flashTimer = 10;
										ok = 1;
									}
									else
									{
										ok = 0;
									}
								}
								else
								{
									ok = 0;
								}
								if (ok != 0)
								{
									// After a winning rage roll, the attack uses whatever
									// attackIndex the last decideAction chose.
									startAction(3, true);
									break;
								}
							}
							if (sprite.hasFlag(4))
							{
								firstRoll = true;
								if (super.state == stateFrames[5][0] || super.state == stateFrames[5][1])
								{
									startAction(0, true);
									sprite.clearFlag(8);
								}
								else if (super.state == stateFrames[5][2])
								{
									changeState(stateFrames[5][4]);
								}
								else if (super.state == stateFrames[5][4])
								{
									changeState(stateFrames[5][3]);
								}
								else if (super.state == stateFrames[5][3])
								{
									if (rollChance(retreatChance))
									{
										startAction(8, true);
									}
									else
									{
										startAction(0, true);
									}
								}
							}
							break;

						case 7:
							if (sprite.hasFlag(4))
							{
								decideAction();
							}
							break;

						case 8:
							super.timer++;
							// A negative timer delays the next decision by that many updates.
							if (super.timer >= 0)
							{
								decideAction();
							}
							break;

						case 9:
							super.timer += speedScale();
							boolean settled = frozen || !stuck;
							if (super.timer >= recoverTime * speedScale() || settled)
							{
								decideAction();
							}
							break;

						case 11:
							if (!ImageLoader.intersects(Camera.viewArea, Actor.fillBounds(actorId, Actor.bounds)))
							{
								finish(false);
							}
							break;

						case 6:
						case 10:
						default:
							break;
					}
					if (!checkFlag(-2147483520))
					{
						moveStep();
					}
					if (Camera.active && !checkFlag(-2147483520))
					{
						finish(Camera.flag);
					}
					break;

				case 101:
				{
					if (super.state == 6)
					{
						if (checkFlag(1074266112))
						{
							clearFlag(1074266112);
							break;
						}
						super.velX += super.accelX;
						super.velY += super.accelY;
						posX += super.velX;
						super.posY += super.velY;
						if (canTarget(CGame.player))
						{
							if (CGame.player.onHurt(stats[4]))
							{
								CGame.player.changeState(0);
							}
							finish(false);
						}
						if (timeUp(10, 10))
						{
							finish(false);
						}
						break;
					}
					if (checkFlag(1074266112))
					{
						short spawnId = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(spawnId);
						clearFlag(1074266112);
						setAction(0);
						randomizeOffsets();
						stats[1] = stats[0] = 10;
						break;
					}
					if (checkFlag(1074790400))
					{
						if (super.stats[0] <= 0)
						{
							setAction(4);
							changeState(5);
						}
						else
						{
							setAction(5);
						}
						clearFlag(1074790400);
					}
					Actor player = CGame.player;
					player.getRect(1, Actor.bounds);
					int midX = (Actor.bounds[0] + Actor.bounds[2]) / 2 << 8;
					int midY = (Actor.bounds[1] + Actor.bounds[3]) / 2 << 8;
					int bottom = Actor.bounds[3] << 8;
					// The hover point is the centre of the player's box, shifted params[2]
					// pixels toward the boss's side and params[3] pixels above the box bottom,
					// in 8-bit fixed point. If the box spans x 100..120, the boss is to the left
					// and params[2] is 70, then targetX is 40 << 8.
					int targetX = midX + ((posX <= midX ? -params[2] : params[2]) << 8);
					int targetY = bottom - (params[3] << 8);
					setFlag(-2147483392);
					if (super.stats[0] > 0)
					{
						faceTarget(player);
					}
					super.timer++;
					if (!timeUp(80, 80))
					{
						switch (super.action)
						{
							case 0:
								// Steering runs only while the target is farther than one update
								// of travel plus 256 (one pixel). Inside that distance it stops
								// steering and may start the windup.
								if (ImageLoader.distance(targetX - posX, targetY - super.posY) > ImageLoader.distance(super.velX, super.velY) + 256)
								{
									if (player.posY > super.posY && player.velY < 0)
									{
										super.accelX = super.velX = super.accelY = super.velY = 0;
										break;
									}
									int angle = ImageLoader.angleTo(targetX - posX, targetY - super.posY);
									super.velX = ImageLoader.polarX(4, angle) << 8;
									super.velY = ImageLoader.polarY(4, angle) << 8;
								}
								else if (player.stats[0] > 0 && super.timer >= 20)
								{
									setAction(9);
									super.accelY = super.velY = super.accelX = super.velX = 0;
								}
								break;

							case 9:
								// Action 9 lasts until timer reaches 15, and then the attack
								// (action 3, state 4) begins.
								if (super.timer >= 15)
								{
									setAction(3);
									changeState(4);
								}
								break;

							case 3:
								getRect(2, Actor.bounds);
								// Spawning is skipped when the box has zero width or height.
								if (Actor.bounds[0] != Actor.bounds[2] && Actor.bounds[1] != Actor.bounds[3])
								{
									int angle = ImageLoader.angleTo(midX - (Actor.bounds[0] << 8), midY - (Actor.bounds[1] << 8));
									Actor spawned = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, getDirection() == -1);
									if (spawned != null)
									{
										// The x and y radii differ (17 and 27), so the shot's
										// velocity is not a uniform scaling of the angle.
										spawned.velX = ImageLoader.polarX(17, angle) << 8;
										spawned.velY = ImageLoader.polarY(27, angle) << 8;
										spawned.depth = 100;
										System.arraycopy(stats, 0, spawned.stats, 0, stats.length);
										short[] childVars = spawned.stats;
										spawned.stats[6] = 0;
										childVars[0] = 0;
									}
								}
								if (sprite.hasFlag(4))
								{
									setAction(0);
									changeState(3);
									randomizeOffsets();
								}
								break;

							case 4:
								// these branches also skip the movement step below
								if (checkFlag(1075838976))
								{
									finish(false);
									break behavior;
								}
								if (sprite.hasFlag(4))
								{
									setFlag(1075838976);
									break behavior;
								}
								if (timeUp(10, 10))
								{
									finish(false);
									break behavior;
								}
								break;

							case 5:
								if (sprite.hasFlag(4))
								{
									setAction(0);
									changeState(3);
								}
								break;

							case 1:
							case 2:
							case 6:
							case 7:
							case 8:
							case 10:
							default:
								break;
						}
						super.velX += super.accelX;
						super.velY += super.accelY;
						posX += super.velX;
						super.posY += super.velY;
					}
					break;
				}

				case 105:
				{
					HeroScene player = CGame.player;
					if (super.state == 33)
					{
						if (checkFlag(1074266112))
						{
							clearFlag(1074266112);
							break;
						}
						if (canTarget(player) && player.onHurt(stats[4]))
						{
							player.changeState(0);
						}
						moveStep();
						if (onLadder)
						{
							finish(false);
						}
						break;
					}
					if (super.state == 32)
					{
						if (checkFlag(1074266112))
						{
							clearFlag(1074266112);
							break;
						}
						if (canTarget(player) && player.onHurt(stats[4]))
						{
							player.changeState(0);
						}
						moveStep();
						getRect(1, Actor.bounds);
						if (hitWall)
						{
							super.velX = -super.velX;
							// Every wall, ceiling or top-edge bounce is counted in
							// params[bounceSlot]. The shot ends on the fifth bounce, when the
							// count goes above 4.
							params[bounceSlot]++;
						}
						else if (onLadder || hitCeiling || Actor.bounds[1] <= 1)
						{
							super.velY = -super.velY;
							params[bounceSlot]++;
						}
						if (params[bounceSlot] > 4)
						{
							finish(false);
						}
						break;
					}
					if (checkFlag(1074266112))
					{
						short spawnId = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(spawnId);
						clearFlag(1074266112);
						setAction(0);
						flags &= ~1;
						resetCounters();
						ScreenEffects.setBarWidth(stats[1]);
						break;
					}
					if (checkFlag(1074790400))
					{
						if (stats[0] <= 0)
						{
							setAction(4);
							changeState(21);
							if (readParam(16437) > 0)
							{
								Settings.eventLock = true;
							}
						}
						else
						{
							setAction(5);
						}
						clearFlag(1074790400);
					}
					boolean animDone = sprite.hasFlag(4);
					super.timer++;
					ScreenEffects.setBarProgress(stats[0]);
					switch (super.action)
					{
						case 0:
							if (animDone)
							{
								if (!hasLineOfSight(player))
								{
									followPlayer();
								}
								int roll = ImageLoader.randomInt(0, 100);
								if (roll < 35)
								{
									setAction(1);
									changeState(6);
									break;
								}
								if (roll < 80)
								{
									setAction(10);
									resetMotion();
									faceTarget(player);
									changeState(25);
									params[counterSlotB] = 0;
									// params[0] picks the move. A value of 0 chases the player's
									// x and restarts the volley count; a value of 1 heads for
									// BossScript.anchorX.
									if (ImageLoader.randomInt(0, 100) > 50)
									{
										params[0] = 0;
										params[counterSlotA] = 0;
										break;
									}
									params[0] = 1;
									break;
								}
								sprite.clearFlag(4);
							}
							break;

						case 1:
							super.flashTimer = 1;
							if (canTarget(player) && player.onHurt(stats[4]))
							{
								player.changeState(0);
							}
							if (!hasLineOfSight(player))
							{
								setAction(9);
								super.accelX = -super.velX / 15;
							}
							break;

						case 4:
							if (animDone)
							{
								if (super.state == 21)
								{
									changeState(34);
									setFlag(1075838976);
									ScreenEffects.setEffectValue(0, 14);
									if (readParam(16437) > 0)
									{
										Settings.eventLock = false;
									}
									break;
								}
								finish(false);
							}
							break;

						case 5:
							if (animDone)
							{
								if (super.state == 2)
								{
									changeState(20);
									break;
								}
								// Up to three hits in a row return to idle, counted in
								// params[counterSlotB]. State 20 or the fourth hit starts the
								// action 10 sequence instead.
								if (super.state != 20 && params[counterSlotB] < 3)
								{
									setAction(0);
									changeState(4);
									params[counterSlotB]++;
									break;
								}
								setAction(10);
								resetMotion();
								changeState(25);
								params[counterSlotB] = 0;
								if (ImageLoader.randomInt(0, 100) > 50)
								{
									params[0] = 0;
									params[counterSlotA] = 0;
									break;
								}
								params[0] = 1;
							}
							break;

						case 9:
							// The boss stays in action 9 while it is in the air and moving faster
							// than 300, which is just over one pixel per update. If action 1
							// leaves velX at 4500 with accelX at -300, this takes 14 updates.
							if (Math.abs(super.velX) > 300 && !onGround)
							{
								break;
							}
							setAction(0);
							changeState(4);
							break;

						case 10:
							super.flashTimer = 1;
							if (super.state == 25)
							{
								if (animDone)
								{
									changeState(26);
									super.timer = 0;
								}
								break;
							}
							if (super.state == 26 && super.timer >= 23)
							{
								setAction(11);
								changeState(27);
								if (params[0] == 0)
								{
									int dx = player.posX - posX;
									// Mode 0 fires the spread (state 28) once the gap to the
									// player is no larger than velX.
									if (Math.abs(dx) <= super.velX)
									{
										changeState(28);
										break;
									}
									super.velX = (dx > 0 ? 7 : -7) << 8;
									break;
								}
								// anchorX is in whole pixels, so posX is shifted down to compare.
								// Within 15 pixels, the aimed shot (state 8) starts at once.
								int dx = Camera.anchorX - (posX >> 8);
								if (Math.abs(dx) < 15)
								{
									changeState(8);
									break;
								}
								super.velX = (dx > 0 ? 7 : -7) << 8;
							}
							break;

						case 11:
							super.flashTimer = 1;
							if (super.state == 27)
							{
								if (params[0] == 0)
								{
									int dx = player.posX - posX;
									if (Math.abs(dx) <= super.velX)
									{
										changeState(28);
										break;
									}
									super.velX = (dx > 0 ? 7 : -7) << 8;
									break;
								}
								// Movement continues until the boss is within 20 pixels of the
								// anchor or timer passes 60, whichever comes first.
								if (Math.abs(Camera.anchorX - (posX >> 8)) >= 20 && super.timer <= 60)
								{
									break;
								}
								changeState(8);
								break;
							}
							if (super.state == 28)
							{
								if (canAct())
								{
									getRect(2, Actor.bounds);
									Actor shotDown = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotDown != null)
									{
										shotDown.changeState(33);
										// 4352 is 17 << 8 and 3072 is 12 << 8, in the same 8-bit
										// fixed point as positions.
										shotDown.velY = 4352;
										System.arraycopy(stats, 0, shotDown.stats, 0, stats.length);
										short[] childVars = shotDown.stats;
										shotDown.stats[6] = 0;
										childVars[0] = 0;
									}
									getRect(2, Actor.bounds);
									Actor shotLeft = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotLeft != null)
									{
										shotLeft.changeState(33);
										shotLeft.velY = 3072;
										shotLeft.velX = -3072;
										System.arraycopy(stats, 0, shotLeft.stats, 0, stats.length);
										short[] childVars = shotLeft.stats;
										shotLeft.stats[6] = 0;
										childVars[0] = 0;
									}
									getRect(2, Actor.bounds);
									Actor shotRight = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotRight != null)
									{
										shotRight.changeState(33);
										shotRight.velY = 3072;
										shotRight.velX = 3072;
										System.arraycopy(stats, 0, shotRight.stats, 0, stats.length);
										short[] childVars = shotRight.stats;
										shotRight.stats[6] = 0;
										childVars[0] = 0;
									}
								}
								if (animDone)
								{
									params[counterSlotA]++;
									// The sequence ends after four spread volleys, when
									// params[counterSlotA] reaches 4.
									if (params[counterSlotA] >= 4)
									{
										setAction(12);
										faceTarget(player);
										changeState(29);
										break;
									}
									changeState(27);
								}
								break;
							}
							if (super.state == 8)
							{
								if (canAct())
								{
									getRect(2, Actor.bounds);
									Actor shot = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shot != null)
									{
										shot.changeState(32);
										// The shot aims 30 pixels (7680 = 30 << 8) above the
										// player's posY.
										int angle = ImageLoader.angleTo(player.posX - posX, player.posY - 7680 - super.posY);
										shot.velX = ImageLoader.polarX(18, angle) << 8;
										shot.velY = ImageLoader.polarY(18, angle) << 8;
										System.arraycopy(stats, 0, shot.stats, 0, stats.length);
										short[] childVars = shot.stats;
										shot.stats[6] = 0;
										childVars[0] = 0;
									}
								}
								if (animDone)
								{
									setAction(12);
									faceTarget(player);
									changeState(30);
								}
							}
							break;

						case 12:
							super.flashTimer = 1;
							if (super.state == 29)
							{
								if (animDone)
								{
									changeState(30);
								}
								break;
							}
							if (super.state == 30)
							{
								if (onLadder)
								{
									changeState(31);
								}
								break;
							}
							if (super.state == 31 && animDone)
							{
								setAction(0);
								changeState(4);
							}
							break;

						default:
							break;
					}
					if (!checkFlag(-2147483520))
					{
						moveStep();
					}
					break;
				}

				case 110:
				{
					CGame.player.canAttack(this);
					if (checkFlag(1074266112))
					{
						clearFlag(1074266112);
						stats[4] = readParam(16399);
						stats[0] = readParam(16400);
					}
					if (super.state == 4)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					// States are checked in sequence, so a change made in one block is seen by the
					// next one in the same update. For example, going from state 4 to 1 also runs
					// the state 1 block right away.
					if (super.state == 0)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					else if (super.state == 1)
					{
						if (canTarget(CGame.player) && CGame.player.onHurt(stats[4]))
						{
							CGame.player.changeState(0);
						}
						if (sprite.hasFlag(4))
						{
							changeState(0);
						}
					}
					if (super.state == 3)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					if (super.state == 2)
					{
						if (sprite.hasFlag(4))
						{
							finish(false);
							break;
						}
					}
					HeroScene player = CGame.player;
					getRect(2, Actor.bounds);
					player.getRect(1, Actor.tmpPos);
					if (ImageLoader.intersects(Actor.tmpPos, Actor.bounds))
					{
						player.onHurt(stats[4]);
					}
					if (checkFlag(1074790400))
					{
						// The damage taken is the player's stats[4].
						stats[0] -= player.stats[4];
						if (stats[0] <= 0)
						{
							setAction(4);
							changeState(2);
						}
						else
						{
							changeState(3);
						}
						clearFlag(1074790400);
					}
					break;
				}

				case 102:
					if (super.state == 0)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					else if (super.state == 1)
					{
						if (canTarget(CGame.player) && CGame.player.onHurt(readParam(16399)))
						{
							CGame.player.changeState(0);
						}
						if (sprite.hasFlag(4))
						{
							changeState(0);
						}
					}
					break;

				case 111:
					if (checkFlag(1074266112))
					{
						clearFlag(1074266112);
						stats[4] = readParam(16399);
						super.velY = readParam(16400) << 8;
						super.accelY = readParam(16401) << 8;
					}
					if (onLadder && super.velY > 0)
					{
						// Landing while falling relaunches upward at the speed from param 16400,
						// whatever that value's sign.
						super.velY = -Math.abs(readParam(16400) << 8);
						super.accelY = readParam(16401) << 8;
					}
					if (super.velY <= 0)
					{
						if (super.state != 0)
						{
							int vy = super.velY;
							changeState(0);
							// velY is saved across changeState and accelY is re-read, so the
							// switch keeps the current vertical motion.
							super.velY = vy;
							super.accelY = readParam(16401) << 8;
						}
					}
					if (super.velY > 0)
					{
						if (super.state != 1)
						{
							int vy = super.velY;
							changeState(1);
							super.velY = vy;
							super.accelY = readParam(16401) << 8;
						}
					}
					if (!checkFlag(-2147483520))
					{
						moveStep();
					}
					if (canTarget(CGame.player) && CGame.player.onHurt(stats[4]))
					{
						CGame.player.changeState(0);
					}
					break;
			}
			stateDirty = false;
			handled = true;

		}
		return handled;
	}

	@Override
	public final boolean setAction(int action)
	{
		// This always returns false, unlike startAction, which always returns true.
		super.setAction(action);
		return false;

	}

	@Override
	public final boolean startAction(int action, boolean force)
	{

		// The action number indexes stateFrames. The force argument is not read, action 3 picks
		// its column by attackIndex, and actions 5 and 6 leave the state unchanged.
		super.setAction(action);
		switch (super.action)
		{
			case 0:
				changeState(stateFrames[0][0]);
				break;

			case 1:
				changeState(stateFrames[1][0]);
				break;

			case 2:
				changeState(stateFrames[2][0]);
				break;

			case 3:
				short attack = attackIndex;
				if (attack == 0)
				{
					changeState(stateFrames[3][0]);
				}
				else if (attack == 1)
				{
					changeState(stateFrames[3][1]);
				}
				else if (attack == 2)
				{
					changeState(stateFrames[3][2]);
				}
				break;

			case 4:
				changeState(stateFrames[4][0]);
				break;

			case 7:
				changeState(stateFrames[7][0]);
				break;

			case 8:
				changeState(stateFrames[8][0]);
				break;

			case 9:
				changeState(stateFrames[9][0]);
				// Entering action 9 reverses the horizontal velocity.
				super.velX = -super.velX;
				break;

			case 10:
				changeState(stateFrames[10][0]);
				break;

			case 5:
			case 6:
			default:
				break;
		}
		return true;
	}

	@Override
	public final boolean canAttack(Actor other)
	{
		return true;
	}

	@Override
	public final void handleOverlaps()
	{
		for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
		{
			Actor other = CGame.actors[idx];
			// Each other actor with flag 32 causes one pushAway call per update.
			if (other == this || !other.testFlag(32))
			{
				continue;
			}
			if (other != this)
			{
				revertMove();
			}
			else if (bonus != 0)
			{
				super.velX -= bonus;
			}
		}

	}

	static
	{
		// Row i lists the states for action i. Row 5 holds the hurt sequence, which case 100 steps
		// through as [2], then [4], then [3].
		stateFrames = (new int[][] {
				new int[] {
						4, 5
				}, new int[] {
						6
				}, new int[] {
						7
				}, new int[] {
						8, 9, 10
				}, new int[] {
						21, 23
				}, new int[] {
						0, 1, 2, 18, 20
				}, new int[0], new int[] {
						14
				}, new int[] {
						19
				}, new int[] {
						6
				}, new int[] {
						-1
				}
		});
		idleTicks = 0;
		resetCount = 0;
		// These are indexes into params. params[0] is the move flag in case 105, and
		// params[2] and [3] are the hover offsets in case 101.
		counterSlotA = 1;
		counterSlotB = 2;
		bounceSlot = 3;
	}

	public Boss()
	{
		// This is only a default, since the case 100 setup overwrites it from param 16424.
		attackChance = 40;
		firstRoll = true;
	}
}
