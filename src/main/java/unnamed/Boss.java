/*
 * Runs several enemy kinds from one actor class: think() picks a handler by
 * GameData.actorClasses[typeIndex] and runs one tick of it. The larger handlers (100, 101, 105)
 * first treat flag 0x40080000 as a one-time setup that loads tuning values through readParam, then
 * treat flag 0x40100000 as a hit and choose a hurt or death action from stats[0], and then advance
 * a per-action state machine. In handler 100, decideAction makes a weighted random choice and
 * startAction turns the chosen action into a sprite state through the stateFrames table. Counters
 * live in params at the indexes held by the static slot fields, and shots are spawned as new
 * actors that receive a copy of the spawner's stats.
 */
package unnamed;

import game.CGame;
import game.ImageLoader;

public final class Boss extends Actor
{

	/**
	 * When true, think() returns false after super.think() and runs no handler at all.
	 */
	public static boolean paused;

	/**
	 * One row per action code; startAction uses each row's first entry, while handler 100 compares
	 * the current state against the other entries of rows 4 and 5.
	 */
	private static int[][] stateFrames;
	public static short idleTicks;
	private static int resetCount;
	private static int counterSlotA;
	private static int counterSlotB;
	private static int bounceSlot;
	private short sightRange;
	/**
	 * Cumulative cut-offs on one roll from randomInt(0, 100), read from params 16412 to 16419 in
	 * handler 100's setup; only decideAction uses them.
	 */
	private short attackOneLimit;
	private short attackTwoLimit;
	private short attackThreeLimit;
	private short dashLimit;
	private short jumpLimit;
	private short fleeLimit;
	private short chaseLimit;
	private short guardLimit;
	/**
	 * Percent chances compared with a fresh roll: retreatChance picks action 8 after the long hurt
	 * sequence, rageChance lets a light hurt turn into an attack.
	 */
	private short retreatChance;
	private short rageChance;
	/**
	 * Tick limits for handler 100's timed actions: chargeTime for action 1, recoverTime for 9,
	 * reloadTime for 2 and patrolTime for 0.
	 */
	private short chargeTime;
	private short recoverTime;
	private short reloadTime;
	private short patrolTime;
	/**
	 * Set by decideAction before action 3 starts; startAction reads it to pick the state from
	 * stateFrames[3].
	 */
	private short attackIndex;
	/**
	 * Copy of rangeOne, rangeTwo or rangeThree for the chosen attack slot, checked before action 3
	 * may start.
	 */
	private short activeRange;
	private short rangeOne;
	private short rangeTwo;
	private short rangeThree;
	private short alertRange;
	/**
	 * The constructor sets 40; handler 100 replaces it with param 16424 during setup, while the
	 * other handlers keep 40.
	 */
	private short attackChance;
	/**
	 * Gates the rage roll in hurt action 5 so that only the first tick in a light hurt state can
	 * roll.
	 */
	private boolean firstRoll;


	private static boolean atMost(int value, int limit)
	{
		return value <= limit;
	}

	/**
	 * Makes one weighted roll, maps it to an action code, then checks range and facing before
	 * calling startAction. When the chosen action can't start, the method calls itself and so
	 * makes a fresh roll. Handler 100 calls it at setup and whenever a timed action or an
	 * animation ends.
	 */
	private void decideAction()
	{
		int roll = ImageLoader.randomInt(0, 100);
		int action;
		// Thresholds are tested in this order against one roll, so each band covers the rolls
		// above the previous limit. They must ascend or later bands never fire. With attackOneLimit 20
		// and attackTwoLimit 35, a roll of 30 picks attack slot 1.
		if (atMost(roll, attackOneLimit))
		{
			attackIndex = 0;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, attackTwoLimit))
		{
			attackIndex = 1;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, attackThreeLimit))
		{
			attackIndex = 2;
			selectAttackSlot(attackIndex);
			action = 3;
		}
		else if (atMost(roll, dashLimit))
		{
			action = 1;
		}
		else if (atMost(roll, jumpLimit))
		{
			action = 2;
		}
		else if (atMost(roll, fleeLimit))
		{
			action = 9;
		}
		else if (atMost(roll, chaseLimit))
		{
			action = 0;
		}
		else if (atMost(roll, guardLimit))
		{
			action = 6;
		}
		else
		{
			// A roll above guardLimit gives -1, which the default case ignores, so the current
			// action keeps running.
			action = -1;
		}
		// These action codes match startAction's codes, except that a dash or jump becomes action
		// 9 when checkRange passes for sightRange; startAction(9) also reverses velX.
		switch (action)
		{
			case 0:
				if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
				{
					turnAround();
				}
				startAction(0, true);
				return;

			case 1:
				if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
				{
					turnAround();
				}
				if (checkRange(sightRange, false))
				{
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
					turnAround();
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
					// Outside alertRange, the boss turns and dashes with attackChance percent;
					// otherwise it rerolls.
					turnAround();
					startAction(1, true);
				}
				else
				{
					decideAction();
				}
				return;

			case 3:
				// Unlike the other range checks, this one passes true, and it uses the range
				// chosen by selectAttackSlot for the rolled slot.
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
					turnAround();
					startAction(1, true);
				}
				else
				{
					decideAction();
				}
				return;
		}
	}

	/**
	 * Returns true when onGround is set, or when noFloor is clear and the tile under the boss
	 * isn't solid; actions 1 and 2 turn around on true.
	 */
	private boolean isBlockedAhead()
	{
		// tile under the boss, from fixed-point pixels to 16-pixel tiles
		int tile = MiniMap.tileMap.getAttribute((posX >> 8) / 16, (posY >> 8) / 16);
		return onGround || (!noFloor && !isSolid(tile));
	}

	/**
	 * Passes when a fresh roll is at most chance, so a chance of 40 passes on rolls from 0 to 40.
	 */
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

	/**
	 * Any slot outside 0 to 2 leaves activeRange as it was.
	 */
	private void selectAttackSlot(int slot)
	{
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

	/**
	 * With flag 8 set, the stats and AI are reset and flag bits 0 and 24 are set first; every stat
	 * is then zeroed in all cases, after that reset, before the base spawn runs.
	 */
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

	/**
	 * Returns true only when a handler ran; an actor class with no matching case still clears
	 * stateDirty and returns true.
	 */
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
			switch (GameData.actorClasses[typeIndex])
			{
				// The first tick with flag 0x40080000 set only clears it, so this actor neither
				// moves nor hits anything on that tick.
				case 4:
					if (checkFlag(0x40080000))
					{
						clearFlag(0x40080000);
						break;
					}
					if (state == 4)
					{
						if (sprite.hasFlag(4))
						{
							finish(false);
						}
						break;
					}
					// With params[0] at 0, the actor moves with collision and can hit only the
					// player, and it ends on contact or on landing; any other value scans all
					// active actors instead.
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
						// Walks the active list from CGame.activeHead through nextLinks until the
						// -1 end marker.
						for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
						{
							Actor other = CGame.actors[idx];
							if (GameData.actorClasses[other.typeIndex] == 9 && other.state == 0 && canTarget(other))
							{
								other.setFlag(0x40100000);
							}
							// Only actors with typeFlags bit 0, positive health, no running flash
							// and flag 0x80000008 take damage.
							if ((GameData.typeFlags[other.typeIndex] & 1) != 0 && other.stats[0] > 0 && other.flashTimer <= 0 && other.checkFlag(0x80000008) && canTarget(other))
							{
								if (other.onHurt(stats[4]))
								{
									if (state < 5 && !isOn(other, 0) && !other.locks[0])
									{
										other.changeState(0);
									}
									if (state == 9 || state == 10 || state >= 5 && state <= 8)
									{
										other.clearVar(0);
										other.changeState(0);
									}
								}
								if (state < 5 || state == 9 || state == 10)
								{
									changeState(4);
									// This break leaves only the for loop, so the state checks
									// below still run in the same tick.
									break;
								}
							}
						}
					}
					// States 5 to 7 each advance to the next state when their animation ends, and
					// state 8 ends the actor; states 9 and 10 move with collision; any other state
					// integrates velocity directly, with no collision.
					if (state == 8)
					{
						if (sprite.hasFlag(4))
						{
							finish(false);
						}
					}
					else if (state == 5 || state == 6 || state == 7)
					{
						if (sprite.hasFlag(4))
						{
							changeState(state + 1);
						}
					}
					else if (state == 9 || state == 10)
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
						velX += accelX;
						velY += accelY;
						posX += velX;
						posY += velY;
					}
					if (isOffView(10, 20))
					{
						finish(false);
						break;
					}
					break;

				// Setup must fill every limit and range before decideAction runs, because the
				// first roll reads them.
				case 100:
					if (checkFlag(0x40080000))
					{
						clearFlag(0x40080000);
						resetCounters();
						// Param 16410 selects the stat row that loadParams reads.
						short statRow = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(statRow);
						attackOneLimit = readParam(16412);
						attackTwoLimit = readParam(16413);
						attackThreeLimit = readParam(16414);
						dashLimit = readParam(16415);
						jumpLimit = readParam(16416);
						fleeLimit = readParam(16417);
						chaseLimit = readParam(16418);
						guardLimit = readParam(16419);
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
						// spawnFlags is a static field on Actor, so each setup of this kind
						// overwrites the value for everyone.
						Actor.spawnFlags = readParam(16435);
						decideAction();
						// Only sprites 6, 32 and 37 drive the screen health bar, both here and in
						// the progress update below.
						if (spriteIndex == 6 || spriteIndex == 32 || spriteIndex == 37)
						{
							ScreenEffects.setBarWidth(stats[1]);
						}
						break;
					}
					if (checkFlag(0x40100000))
					{
						// When param 16437 is positive, a death sets Settings.eventLock, and
						// action 4 releases it once the death animation moves to its second state.
						if (stats[0] <= 0)
						{
							startAction(4, true);
							if (readParam(16437) > 0)
							{
								Settings.eventLock = true;
							}
						}
						else if (criticalHit)
						{
							criticalHit = false;
							startAction(7, true);
						}
						else
						{
							// setAction changes the action but not the state, so the hurt logic in
							// action 5 works from whatever state is current.
							setAction(5);
						}
						clearFlag(0x40100000);
						// Clearing sprite flag 4 stops an animation end from before the hit from
						// ending the new action at once.
						sprite.clearFlag(4);
						sprite.setFlag(8);
						if (!hasLineOfSight(CGame.player))
						{
							turnAround();
						}
					}
					if (spriteIndex == 6 || spriteIndex == 32 || spriteIndex == 37)
					{
						ScreenEffects.setBarProgress(stats[0]);
					}
					setSlot(0);
					switch (action)
					{
						case 0:
							// Both the timer step and the limit are scaled by speedScale, so a
							// constant scale gives the same tick count; with patrolTime 30 and
							// speedScale 2, the timer reaches 60 after 30 ticks.
							timer += speedScale();
							if (!hasLineOfSight(CGame.player) && checkRange(alertRange, false))
							{
								turnAround();
							}
							if (timer >= patrolTime * speedScale())
							{
								decideAction();
							}
							break;

						case 1:
							timer += speedScale();
							if (isBlockedAhead())
							{
								turnAround();
							}
							if (timer >= chargeTime * speedScale())
							{
								decideAction();
							}
							break;

						case 2:
							timer += speedScale();
							if (isBlockedAhead())
							{
								turnAround();
							}
							if (timer >= reloadTime * speedScale())
							{
								decideAction();
							}
							break;

						case 3:
							// Each attack animation end rerolls. Param 16438 set to 0 or more
							// means the attack spawns that actor type when canAct allows; a
							// negative value means a melee attack instead.
							if (sprite.hasFlag(4))
							{
								decideAction();
							}
							if (readParam(16438) >= 0)
							{
								if (canAct())
								{
									getRect(2, Actor.bounds);
									// The attack rectangle is in pixels and is shifted into 8-bit
									// fixed point; facing -1 passes true for the new actor's
									// direction.
									Actor spawned = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, getDirection() == -1);
									if (spawned != null)
									{
										// Each child gets a copy of the parent's stats with entries
										// 0 and 6 zeroed.
										System.arraycopy(stats, 0, spawned.stats, 0, stats.length);
										spawned.stats[6] = 0;
										spawned.stats[0] = 0;
									}
								}
							}
							else
							{
								meleeAttack();
							}
							break;

						case 4:
							// After the death animation reaches stateFrames[4][1], deathState is
							// -1, so the next tick ends the actor.
							if (deathState == -1)
							{
								finish(false);
							}
							else
							{
								if (spriteIndex == 6 || spriteIndex == 32 || spriteIndex == 37)
								{
									ScreenEffects.setEffectValue(0, 14);
								}
								if (!checkFlag(0x40200000))
								{
									if (sprite.hasFlag(4))
									{
										// State 21 moves on to 23, and the flag marks that step;
										// an animation end in any other state ends the actor.
										if (state == stateFrames[4][0])
										{
											changeState(stateFrames[4][1]);
											setFlag(0x40200000);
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
							// States 0 and 1 are light hurts that a rage roll can cut short with
							// an attack; flashTimer is set to 10 when it succeeds.
							if (state == stateFrames[5][0] || state == stateFrames[5][1])
							{
								int ok;
								// The rage roll happens at most once per hurt sequence. firstRoll
								// is set again when sprite flag 4 is seen.
								if (firstRoll)
								{
									firstRoll = false;
									if (ImageLoader.randomInt(0, 100) <= rageChance)
									{
										flashTimer = 10;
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
									startAction(3, true);
									break;
								}
							}
							// The heavy hurt runs through states 2, then 20, then 18 at each
							// animation end, and then the boss retreats with retreatChance percent
							// or returns to action 0.
							if (sprite.hasFlag(4))
							{
								firstRoll = true;
								if (state == stateFrames[5][0] || state == stateFrames[5][1])
								{
									startAction(0, true);
									sprite.clearFlag(8);
								}
								else if (state == stateFrames[5][2])
								{
									changeState(stateFrames[5][4]);
								}
								else if (state == stateFrames[5][4])
								{
									changeState(stateFrames[5][3]);
								}
								else if (state == stateFrames[5][3])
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
							// Action 8 ends on the first tick where the timer is no longer
							// negative.
							timer++;
							if (timer >= 0)
							{
								decideAction();
							}
							break;

						case 9:
							timer += speedScale();
							// The recover action also ends early when frozen is set or stuck is
							// clear.
							boolean settled = frozen || !stuck;
							if (timer >= recoverTime * speedScale() || settled)
							{
								decideAction();
							}
							break;

						case 11:
							// Action 11 ends the actor once its bounds no longer intersect
							// Camera.viewArea.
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
					// Flag 0x80000080 skips both the collision move and the camera-driven finish.
					if (!checkFlag(0x80000080))
					{
						moveStep();
					}
					if (Camera.active && !checkFlag(0x80000080))
					{
						finish(Camera.flag);
					}
					break;

				case 101:
				{
					// In state 6, the actor moves by plain velocity with no collision, hurts the
					// player on contact and ends after leaving view.
					if (state == 6)
					{
						if (checkFlag(0x40080000))
						{
							clearFlag(0x40080000);
							break;
						}
						velX += accelX;
						velY += accelY;
						posX += velX;
						posY += velY;
						if (canTarget(CGame.player))
						{
							if (CGame.player.onHurt(stats[4]))
							{
								CGame.player.changeState(0);
							}
							finish(false);
						}
						if (isOffView(10, 10))
						{
							finish(false);
						}
						break;
					}
					if (checkFlag(0x40080000))
					{
						short statRow = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(statRow);
						clearFlag(0x40080000);
						setAction(0);
						randomizeOffsets();
						// Health and maximum are forced to 10 after loadParams, so the stat row's
						// values for them are replaced.
						stats[1] = stats[0] = 10;
						break;
					}
					if (checkFlag(0x40100000))
					{
						// Death uses action 4 with state 5; the action 4 branch below then waits
						// for the animation to end.
						if (stats[0] <= 0)
						{
							setAction(4);
							changeState(5);
						}
						else
						{
							setAction(5);
						}
						clearFlag(0x40100000);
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
					setFlag(0x80000100);
					if (stats[0] > 0)
					{
						faceTarget(player);
					}
					timer++;
					// While isOffView(80, 80) is true, no action logic and no movement run.
					if (!isOffView(80, 80))
					{
						switch (action)
						{
							case 0:
								// The boss flies toward the hover point at 4 pixels per tick until
								// the gap is no larger than its speed plus one pixel (256). Once
								// there, it stops and aims if the player is alive and at least 20
								// ticks have passed.
								if (ImageLoader.distance(targetX - posX, targetY - posY) > ImageLoader.distance(velX, velY) + 256)
								{
									// All motion is zeroed for this tick, and the check repeats on
									// the next tick.
									if (player.posY > posY && player.velY < 0)
									{
										accelX = velX = accelY = velY = 0;
										break;
									}
									int angle = ImageLoader.angleTo(targetX - posX, targetY - posY);
									velX = ImageLoader.polarX(4, angle) << 8;
									velY = ImageLoader.polarY(4, angle) << 8;
								}
								else if (player.stats[0] > 0 && timer >= 20)
								{
									setAction(9);
									accelY = velY = accelX = velX = 0;
								}
								break;

							case 9:
								if (timer >= 15)
								{
									setAction(3);
									changeState(4);
								}
								break;

							case 3:
								getRect(2, Actor.bounds);
								// A shot spawns only on ticks when rectangle 2 has non-zero width
								// and height, aimed at the player's box centre.
								if (Actor.bounds[0] != Actor.bounds[2] && Actor.bounds[1] != Actor.bounds[3])
								{
									int angle = ImageLoader.angleTo(midX - (Actor.bounds[0] << 8), midY - (Actor.bounds[1] << 8));
									Actor spawned = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, getDirection() == -1);
									if (spawned != null)
									{
										spawned.velX = ImageLoader.polarX(17, angle) << 8;
										spawned.velY = ImageLoader.polarY(27, angle) << 8;
										spawned.depth = 100;
										System.arraycopy(stats, 0, spawned.stats, 0, stats.length);
										spawned.stats[6] = 0;
										spawned.stats[0] = 0;
									}
								}
								if (sprite.hasFlag(4))
								{
									// After each volley, fresh hover offsets move the boss to a
									// new point.
									setAction(0);
									changeState(3);
									randomizeOffsets();
								}
								break;

							case 4:
								// these branches also skip the movement step below
								if (checkFlag(0x40200000))
								{
									finish(false);
									break behavior;
								}
								if (sprite.hasFlag(4))
								{
									setFlag(0x40200000);
									break behavior;
								}
								if (isOffView(10, 10))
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
						velX += accelX;
						velY += accelY;
						posX += velX;
						posY += velY;
					}
					break;
				}

				case 105:
				{
					HeroScene player = CGame.player;
					// States 33 and 32 are given to the actors spawned in action 11 below: 33
					// falls until it reaches the floor, and 32 bounces.
					if (state == 33)
					{
						if (checkFlag(0x40080000))
						{
							clearFlag(0x40080000);
							break;
						}
						if (canTarget(player) && player.onHurt(stats[4]))
						{
							player.changeState(0);
						}
						moveStep();
						if (onFloor)
						{
							finish(false);
						}
						break;
					}
					if (state == 32)
					{
						if (checkFlag(0x40080000))
						{
							clearFlag(0x40080000);
							break;
						}
						if (canTarget(player) && player.onHurt(stats[4]))
						{
							player.changeState(0);
						}
						moveStep();
						getRect(1, Actor.bounds);
						// Only one reflection is counted per tick, because a wall hit skips the
						// vertical checks; a top edge at y 1 or less counts like a ceiling.
						if (hitWall)
						{
							velX = -velX;
							// Every wall, ceiling or top-edge bounce is counted in
							// params[bounceSlot]. The shot ends on the fifth bounce, when the
							// count goes above 4.
							params[bounceSlot]++;
						}
						else if (onFloor || hitCeiling || Actor.bounds[1] <= 1)
						{
							velY = -velY;
							params[bounceSlot]++;
						}
						if (params[bounceSlot] > 4)
						{
							finish(false);
						}
						break;
					}
					if (checkFlag(0x40080000))
					{
						short statRow = readParam(16410);
						stats[37] = readParam(16411);
						loadParams(statRow);
						clearFlag(0x40080000);
						setAction(0);
						// Clears flag bit 0, which spawn sets when flag 8 is present.
						flags &= ~1;
						resetCounters();
						ScreenEffects.setBarWidth(stats[1]);
						break;
					}
					if (checkFlag(0x40100000))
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
						clearFlag(0x40100000);
					}
					// animDone is sampled once, before the switch, so a later change to sprite
					// flag 4 in this tick doesn't affect the branches below.
					boolean animDone = sprite.hasFlag(4);
					timer++;
					ScreenEffects.setBarProgress(stats[0]);
					switch (action)
					{
						case 0:
							if (animDone)
							{
								if (!hasLineOfSight(player))
								{
									turnAround();
								}
								// Rolls under 35 start a contact charge, and rolls from 35 to 79
								// start the volley sequence. Higher rolls clear sprite flag 4 and
								// wait for another animation end.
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
									// Camera.anchorX.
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
							flashTimer = 1;
							if (canTarget(player) && player.onHurt(stats[4]))
							{
								player.changeState(0);
							}
							if (!hasLineOfSight(player))
							{
								setAction(9);
								// Braking divides the speed over 15 steps: velX 3000 gives accelX
								// -200, and action 9 goes back to idle once |velX| is at most 300
								// or the boss is off the ground.
								accelX = -velX / 15;
							}
							break;

						case 4:
							if (animDone)
							{
								// Death goes from state 21 to 34 and sets flag 0x40200000; the
								// next animation end finishes the actor.
								if (state == 21)
								{
									changeState(34);
									setFlag(0x40200000);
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
								if (state == 2)
								{
									changeState(20);
									break;
								}
								// Up to three hits in a row return to idle, counted in
								// params[counterSlotB]. State 20 or the fourth hit starts the
								// action 10 sequence instead.
								if (state != 20 && params[counterSlotB] < 3)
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
							// The boss stays in action 9 only while it is moving faster than 300
							// in x and is airborne.
							if (Math.abs(velX) > 300 && !onGround)
							{
								break;
							}
							setAction(0);
							changeState(4);
							break;

						case 10:
							flashTimer = 1;
							// State 25 is a wind-up that resets the timer when it ends; the move
							// starts 23 ticks after state 26 begins.
							if (state == 25)
							{
								if (animDone)
								{
									changeState(26);
									timer = 0;
								}
								break;
							}
							if (state == 26 && timer >= 23)
							{
								setAction(11);
								changeState(27);
								// With params[0] at 0, the boss fires at once if the player is
								// within velX; otherwise it moves 7 pixels per tick (7 << 8)
								// toward the player.
								if (params[0] == 0)
								{
									int dx = player.posX - posX;
									if (Math.abs(dx) <= velX)
									{
										changeState(28);
										break;
									}
									velX = (dx > 0 ? 7 : -7) << 8;
									break;
								}
								// Camera.anchorX is in pixels, so posX is shifted down first;
								// within 15 pixels, the aimed shot in state 8 starts.
								int dx = Camera.anchorX - (posX >> 8);
								if (Math.abs(dx) < 15)
								{
									changeState(8);
									break;
								}
								velX = (dx > 0 ? 7 : -7) << 8;
							}
							break;

						case 11:
							flashTimer = 1;
							if (state == 27)
							{
								if (params[0] == 0)
								{
									int dx = player.posX - posX;
									if (Math.abs(dx) <= velX)
									{
										changeState(28);
										break;
									}
									velX = (dx > 0 ? 7 : -7) << 8;
									break;
								}
								// The move toward the anchor lasts until the boss is within 20
								// pixels or the timer passes 60.
								if (Math.abs(Camera.anchorX - (posX >> 8)) >= 20 && timer <= 60)
								{
									break;
								}
								changeState(8);
								break;
							}
							if (state == 28)
							{
								// Each tick that canAct allows, three shots spawn: one straight
								// down at 17 pixels per tick (4352), and two diagonals at 12
								// pixels per tick (3072) in each axis.
								if (canAct())
								{
									getRect(2, Actor.bounds);
									Actor shotDown = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotDown != null)
									{
										shotDown.changeState(33);
										shotDown.velY = 4352;
										System.arraycopy(stats, 0, shotDown.stats, 0, stats.length);
										shotDown.stats[6] = 0;
										shotDown.stats[0] = 0;
									}
									getRect(2, Actor.bounds);
									Actor shotLeft = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotLeft != null)
									{
										shotLeft.changeState(33);
										shotLeft.velY = 3072;
										shotLeft.velX = -3072;
										System.arraycopy(stats, 0, shotLeft.stats, 0, stats.length);
										shotLeft.stats[6] = 0;
										shotLeft.stats[0] = 0;
									}
									getRect(2, Actor.bounds);
									Actor shotRight = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shotRight != null)
									{
										shotRight.changeState(33);
										shotRight.velY = 3072;
										shotRight.velX = 3072;
										System.arraycopy(stats, 0, shotRight.stats, 0, stats.length);
										shotRight.stats[6] = 0;
										shotRight.stats[0] = 0;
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
							if (state == 8)
							{
								if (canAct())
								{
									getRect(2, Actor.bounds);
									Actor shot = Actor.spawn(readParam(16438), Actor.bounds[0] << 8, Actor.bounds[1] << 8, false);
									if (shot != null)
									{
										shot.changeState(32);
										// The aim point is 30 pixels (7680 in fixed point) above
										// the player's position.
										int angle = ImageLoader.angleTo(player.posX - posX, player.posY - 7680 - posY);
										shot.velX = ImageLoader.polarX(18, angle) << 8;
										shot.velY = ImageLoader.polarY(18, angle) << 8;
										System.arraycopy(stats, 0, shot.stats, 0, stats.length);
										shot.stats[6] = 0;
										shot.stats[0] = 0;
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
							flashTimer = 1;
							// Recovery plays state 29, falls in state 30 until onFloor is set,
							// then lands in state 31 and returns to idle.
							if (state == 29)
							{
								if (animDone)
								{
									changeState(30);
								}
								break;
							}
							if (state == 30)
							{
								if (onFloor)
								{
									changeState(31);
								}
								break;
							}
							if (state == 31 && animDone)
							{
								setAction(0);
								changeState(4);
							}
							break;

						default:
							break;
					}
					if (!checkFlag(0x80000080))
					{
						moveStep();
					}
					break;
				}

				case 110:
				{
					// Called every tick, before any state logic.
					CGame.player.canAttack(this);
					if (checkFlag(0x40080000))
					{
						clearFlag(0x40080000);
						stats[4] = readParam(16399);
						stats[0] = readParam(16400);
					}
					// States 4, 0 and 3 lead to state 1 at each animation end; state 1, the only
					// state that hurts on canTarget, returns to 0; state 2 ends the actor.
					if (state == 4)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					if (state == 0)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					else if (state == 1)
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
					if (state == 3)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					if (state == 2)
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
					// Separate from the state logic, the player takes damage whenever the player's
					// rectangle 1 overlaps this actor's rectangle 2.
					if (ImageLoader.intersects(Actor.tmpPos, Actor.bounds))
					{
						player.onHurt(stats[4]);
					}
					if (checkFlag(0x40100000))
					{
						// The damage taken is the player's stats[4].
						stats[0] -= player.stats[4];
						// With stats[0] at 30 and a player stats[4] of 12, 18 is left, so state 3
						// plays; a result of 0 or less starts the death in state 2.
						if (stats[0] <= 0)
						{
							setAction(4);
							changeState(2);
						}
						else
						{
							changeState(3);
						}
						clearFlag(0x40100000);
					}
					break;
				}

				case 102:
					// Alternates between states 0 and 1 at each animation end; the damage is read
					// from param 16399 on each hit rather than stored.
					if (state == 0)
					{
						if (sprite.hasFlag(4))
						{
							changeState(1);
						}
					}
					else if (state == 1)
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
					// Params 16400 and 16401 are pixel values shifted into fixed point for the
					// starting vertical speed and gravity.
					if (checkFlag(0x40080000))
					{
						clearFlag(0x40080000);
						stats[4] = readParam(16399);
						velY = readParam(16400) << 8;
						accelY = readParam(16401) << 8;
					}
					// Landing while falling sends the actor back up at the configured speed, with
					// the sign forced upward.
					if (onFloor && velY > 0)
					{
						velY = -Math.abs(readParam(16400) << 8);
						accelY = readParam(16401) << 8;
					}
					if (velY <= 0)
					{
						if (state != 0)
						{
							// velY is saved and restored, and accelY reapplied, around
							// changeState, so the bounce keeps its speed through the state switch.
							int vy = velY;
							changeState(0);
							velY = vy;
							accelY = readParam(16401) << 8;
						}
					}
					if (velY > 0)
					{
						if (state != 1)
						{
							int vy = velY;
							changeState(1);
							velY = vy;
							accelY = readParam(16401) << 8;
						}
					}
					if (!checkFlag(0x80000080))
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

	/**
	 * Changes only the action, with no state change, and always returns false.
	 */
	@Override
	public final boolean setAction(int action)
	{
		super.setAction(action);
		return false;

	}

	/**
	 * Ignores force and always returns true. The new state is the first entry of the action's
	 * stateFrames row; for action 3, attackIndex picks the column, and actions 5 and 6 change no
	 * state.
	 */
	@Override
	public final boolean startAction(int action, boolean force)
	{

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

			// Action 9 also reverses horizontal speed, which turns a dash or jump into a move the
			// other way.
			case 9:
				changeState(stateFrames[9][0]);
				velX = -velX;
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

	/**
	 * Returns true for every actor, including null.
	 */
	@Override
	public final boolean canAttack(Actor other)
	{
		return true;
	}

	@Override
	public final void handleOverlaps()
	{
		// Walks the same active list that the handler for class 4 uses.
		for (int idx = CGame.activeHead; idx != -1; idx = CGame.nextLinks[idx])
		{
			Actor other = CGame.actors[idx];
			// Each other actor with flag 32 causes one revertMove call per update.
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
				velX -= bonus;
			}
		}

	}

	static
	{
		// Row index is the action code: row 4 holds the two death states, row 5 holds the hurt
		// states 0, 1, 2, 18 and 20, and row 6 is empty because startAction never reads it.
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

	/**
	 * These defaults apply until a handler's setup or a hurt changes them.
	 */
	public Boss()
	{
		attackChance = 40;
		firstRoll = true;
	}
}
