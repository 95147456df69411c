/*
 * Simulates and draws one racer on a segmented track, using the static race state in GameCanvas
 * and the car list in battleField.cars. The constructor turns the racer index into stats and a
 * grid slot. Each call to update() runs one tick: it ages effect timers, chooses an action from
 * keys, heuristics or a replay log, and applies it to energy, speed and heading. It then resolves
 * rams, clamps the step against track edges, walks segment gates, checks pickups, laps and the
 * finish, and moves the sprite. Energy also sets the step length, and item actions and rams write
 * straight into other racers' fields; paint() layers animations picked from screen height and view
 * angle.
 */
package com;

import app.moregame.GfxUtil;
import app.sprite.AnimationPlayer;
import geometry.Arch;
import geometry.Geometry;
import geometry.Point2;
import geometry.Sprite;
import geometry.Vector3;
import javax.microedition.lcdui.Graphics;

public final class Racer extends Sprite implements GameConfig
{
	private int appearanceIndex; // 外观形象索引
	private int bodyIndex;   // 外观形象索引
	private int headIndex; // 外观形象索引
	private String name; // 玩家名称

	/**
	 * Stored scaled by 1250, so a stat of 0 gives 250000 and each stat step adds 12500; update()
	 * moves the racer energy / 1000 units per tick along its heading, scaled by the 16-bit sin and
	 * cos values.
	 */
	public int maxEnergy; // 满电能量
	private int energyGain; // 充电系数
	private int skill; // 技巧评级
	public int maxSpeed; // 最高速度
	private int boostEnergy; // 增压冲刺
	private int boostGain; // 增压充电
	private int lowEnergyThreshold; // 低电量判断基准
	private int brakeAmount; // 减速损耗
	private int energyCapPct; // 速度减半百分比

	public int lap; // 已完成圈数
	public int segment; // 当前赛道索引
	public int energy; // 当前护盾能量
	public int speed; // 当前飞行速度
	private int heading; // 当前飞行方位

	/**
	 * Vertical velocity in thousandths of a unit per tick while bounces is 0 or more; update()
	 * adds knockbackSpeed / 1000 to y and subtracts 55000 each tick.
	 */
	private int knockbackSpeed;
	/**
	 * Rank with 0 ahead of everyone, read by item targeting, catch-up charging and the AI; the
	 * constructor seeds it with the racer index and update() overwrites it with the finishing
	 * order.
	 */
	public int place;
	public boolean finished;

	/**
	 * Set in update() when this tick's step ray crosses the start-side boundary (hitStartEdge) or
	 * the end-side boundary (hitEndEdge) of the current segment; either one cuts energy and may
	 * start wallBump.
	 */
	private boolean hitStartEdge; // 是否撞到了沟壑边缘
	private boolean hitEndEdge; // 是否撞到了沟壑边缘
	/**
	 * Scratch geometry allocated once and overwritten during update(), checkSegmentHits() and
	 * paint(); only collisionPos carries a value between calls, holding the ram midpoint while
	 * collisionEffect plays.
	 */
	private Vector3 collisionPos = new Vector3();
	private Point2 rayStart = new Point2();
	private Point2 rayEnd = new Point2();
	private Point2 edgeStart = new Point2();
	private Point2 edgeEnd = new Point2();
	private Point2 gateStart = new Point2();
	private Point2 gateEnd = new Point2();
	private Point2 hitRayStart = new Point2();
	private Point2 hitRayEnd = new Point2();
	private Point2 contactPoint = new Point2();
	private Vector3 relativePos = new Vector3();
	/**
	 * Held item indexes, -1 when empty; performAction() handles 0 to 4 and uses action as an index
	 * into ACTION_NOTES. A pickup fills action first and queuedAction second.
	 */
	public int action; // 三角按钮技能
	public int queuedAction; // 星型按钮技能
	/**
	 * Each timer is -1 when inactive and otherwise counts ticks since its effect began; paint()
	 * uses boostTimer, shieldTimer, spinTimer and dizzyTimer as frame counters.
	 */
	private int boostTimer;
	private int shieldTimer;
	private int spinTimer;
	private int dizzyTimer;
	private int bumpTimer;
	private int ramTimer;
	/**
	 * Set by item hits and rams; while true, update() applies no action choice, cancels boosting
	 * and bleeds energy, and the racer is left out of rams.
	 */
	private boolean stunned; // 眩晕
	/**
	 * -1 while grounded; otherwise the number of further ground contacts before the knockback arc
	 * ends.
	 */
	private int bounces; // 弹跳斩弹跳倒计时
	/**
	 * Racer that action 3 would hit, the one whose place is this.place - 1; reset to -1 at the
	 * start of every update() and read by other racers' AI and by paint() for the target marker.
	 */
	private int targetIndex; // 摄影机闪光索引
	/**
	 * Remaining ticks for the matching timers; update() decrements each while its timer runs and
	 * ends the timer when it reaches 0. Item hits subtract 75 from shieldDuration.
	 */
	private int shieldDuration;
	private int dizzyDuration;
	private int spinDuration;
	private int bumpDuration;
	private int ramDuration;
	/**
	 * Ticks left before the racer drops a sprite on its current segment; action 0 sets it to 2.
	 */
	private int spawnCountdown;
	/**
	 * The dropped sprite and its segment; checkSegmentHits() skips that sprite for the type-70 hit
	 * until the racer moves to another segment, so it cannot hit its own drop at once.
	 */
	private int dropSegment;
	private Sprite dropSprite;

	private AnimationPlayer bodyAnim;
	private AnimationPlayer headAnim;
	private AnimationPlayer boostFlame;
	private AnimationPlayer boostSmoke;
	private AnimationPlayer shieldEffect;
	private AnimationPlayer stunEffect;
	private AnimationPlayer wallBump;
	private AnimationPlayer collisionEffect;
	private AnimationPlayer knockbackEffect;
	private AnimationPlayer brakeEffect;
	private AnimationPlayer dragEffect;
	private AnimationPlayer hazardEffect;
	private AnimationPlayer targetMarker;
	private AnimationPlayer spinEffect;
	private AnimationPlayer dizzyEffect;
	private AnimationPlayer spawnEffect;
	/**
	 * Eight one-shot pickup animations; a null slot is free, checkSegmentHits() fills the first
	 * free one and paint() empties a slot when its animation ends. With all slots busy the effect
	 * is not shown.
	 */
	private AnimationPlayer[] effects;

	/**
	 * The index selects appearance, name, stat levels and starting slot. It is also compared with
	 * GameCanvas.playerIndex to decide which racer is the local one.
	 */
	public Racer(int index)
	{
		super(-100, 100);
		this.appearanceIndex = index;
		this.bodyIndex = GameCanvas.racerTypes[this.appearanceIndex];
		this.headIndex = GameCanvas.racerSkins[this.appearanceIndex];

		if(GameCanvas.raceMode == 0)
			this.name = GameCanvas.racerNames[this.appearanceIndex];
		else
			this.name = "[Lv." + GameCanvas.racerLevels[this.appearanceIndex] + "]" + GameCanvas.racerNames[this.appearanceIndex];

		// Worked values for a stat of 0: maxEnergy 250000, energyGain 2500, skill 20, maxSpeed
		// 750; each stat step adds 12500, 875, 5 and 75 respectively.
		this.maxEnergy = (200 + 10 * GameCanvas.racerStats[this.appearanceIndex][0]) * 1250;
		this.energyGain = (100 + 35 * GameCanvas.racerStats[this.appearanceIndex][1]) * 25;
		this.skill = 20 + 5 * GameCanvas.racerStats[this.appearanceIndex][2];
		this.maxSpeed = 750 + 75 * GameCanvas.racerStats[this.appearanceIndex][3];

		// With maxEnergy 250000: boostEnergy 375000 (the cap while boosting), lowEnergyThreshold
		// 31250, brakeAmount 15625. boostGain is 16 times energyGain, 40000 for energyGain 2500.
		// energyCapPct is the share of energy kept on a wall hit, 55 for skill 20.
		this.boostEnergy = this.maxEnergy * 3 / 2;
		this.boostGain = this.energyGain << 4;
		this.lowEnergyThreshold = this.maxEnergy >> 3;
		this.brakeAmount = this.maxEnergy >> 4;
		this.energyCapPct = 50 + this.skill / 4;

		// Racers start on lap 0 at segment 1 with empty item slots, all timers idle and a quarter
		// of top speed.
		this.lap = 0;
		this.segment = 1;
		this.energy = 0;
		this.speed = this.maxSpeed >> 2;
		this.hitStartEdge = false;
		this.hitEndEdge = false;
		this.action = -1;
		this.queuedAction = -1;
		this.boostTimer = -1;
		this.shieldTimer = -1;
		this.spinTimer = -1;
		this.dizzyTimer = -1;
		this.bumpTimer = -1;
		this.ramTimer = -1;
		this.stunned = false;
		this.bounces = -1;
		this.targetIndex = -1;
		this.shieldDuration = 0;
		this.dizzyDuration = 0;
		this.spinDuration = 0;
		this.bumpDuration = 0;
		this.ramDuration = 0;
		this.place = this.appearanceIndex;
		this.finished = false;

		// Body and head animation ids come in blocks of DEPTH_LEVELS.length per look; paint()
		// refreshes them to the block entry for the current depth level.
		this.bodyAnim = new AnimationPlayer(GameCanvas.gameData, 0 + this.bodyIndex * DEPTH_LEVELS.length, false);
		this.bodyAnim.selectSequence(0);
		this.headAnim = new AnimationPlayer(GameCanvas.gameData, 24 + this.headIndex * DEPTH_LEVELS.length, false);
		this.headAnim.selectSequence(0);
		this.shieldEffect = new AnimationPlayer(GameCanvas.gameData, 48, false);
		this.shieldEffect.selectSequence(0);
		this.stunEffect = new AnimationPlayer(GameCanvas.gameData, 78, false);
		this.stunEffect.selectSequence(0);
		this.boostFlame = new AnimationPlayer(GameCanvas.gameData, 54, false);
		this.boostFlame.selectSequence(0);
		this.boostSmoke = new AnimationPlayer(GameCanvas.gameData, 60, false);
		this.boostSmoke.selectSequence(0);
		this.spinEffect = new AnimationPlayer(GameCanvas.gameData, 77, false);
		this.spinEffect.selectSequence(0);
		this.dizzyEffect = new AnimationPlayer(GameCanvas.gameData, 80, false);
		this.dizzyEffect.setSequence(0, false);
		this.spawnEffect = new AnimationPlayer(GameCanvas.gameData, 72, false);
		// spawnEffect is never refreshed in paint(), so it keeps the sequence for the last depth
		// level.
		this.spawnEffect.selectSequence(DEPTH_LEVELS.length - 1);
		this.targetMarker = new AnimationPlayer(GameCanvas.gameData, 81, false);
		this.targetMarker.selectSequence(0);
		this.effects = new AnimationPlayer[8];

		// Grid placement. In race mode 0 the first half of the field sits on a row about 1000
		// units ahead of segment 1 and the rest on segment 1 itself; in other modes racers share
		// segment 1. Every racer faces the midpoint of the next segment.
		if(GameCanvas.raceMode == 0)
		{
			if(appearanceIndex < GameCanvas.racerCount / 2)
			{
				Vector3 start = new Vector3();
				Vector3 end = new Vector3();

				int segLength;

				// segLength is the distance between this segment's midpoint and the next; under
				// 1000 the row uses the next segment's edge points outright instead of
				// interpolating past it.
				if((segLength = (int)GameCanvas.battleField.segments[this.segment + 1].midpoint.subtract(GameCanvas.battleField.segments[this.segment].midpoint).length()) < 1000)
				{
					start.copyFrom(GameCanvas.battleField.segments[this.segment + 1].start);
					end.copyFrom(GameCanvas.battleField.segments[this.segment + 1].end);
				}
				else
				{
					// Blends the two segments' edge points by (segLength - 1000, 1000) /
					// segLength: with segLength 4000 the row lies a quarter of the way to the next
					// segment, 1000 units on.
					start.copyFrom(GameCanvas.battleField.segments[this.segment].start.scale(segLength - 1000, segLength).add(GameCanvas.battleField.segments[this.segment + 1].start.scale(1000, segLength)));
					end.copyFrom(GameCanvas.battleField.segments[this.segment].end.scale(segLength - 1000, segLength).add(GameCanvas.battleField.segments[this.segment + 1].end.scale(1000, segLength)));
				}

				// Across the row the weights are (N - 2i, 1 + 2i) out of N + 1, where N is
				// racerCount. For N = 6 and i = 0 that puts the racer 1/7 of the way from start
				// to end, and i = 2 at 5/7.
				Vector3 origin = start.scale(GameCanvas.racerCount - (appearanceIndex << 1), GameCanvas.racerCount + 1).add(end.scale(1 + (appearanceIndex << 1), GameCanvas.racerCount + 1));
				setOrigin(origin, 120, 120, 250, Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].midpoint.subtract(GameCanvas.battleField.segments[this.segment].midpoint)));
			}
			else
			{
				// Back half of the field: weights (N - 2i + 5, 2i - 4) out of N + 1 across segment
				// 1. For N = 6, i = 3 lands at 2/7 of the way from start to end and i = 5 at 6/7.
				Vector3 origin = GameCanvas.battleField.segments[this.segment].start.scale(GameCanvas.racerCount - (appearanceIndex << 1) + 5, GameCanvas.racerCount + 1).add(GameCanvas.battleField.segments[this.segment].end.scale(1 + (appearanceIndex << 1) - 5, GameCanvas.racerCount + 1));
				setOrigin(origin, 120, 120, 250, Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].midpoint.subtract(GameCanvas.battleField.segments[this.segment].midpoint)));
			}
		}
		else
		{
			// Weights (2 - i, 1 + i) out of 3: racer 0 sits a third of the way from start to end,
			// racer 1 two thirds.
			Vector3 origin = GameCanvas.battleField.segments[this.segment].start.scale(2 - this.appearanceIndex, 3).add(GameCanvas.battleField.segments[this.segment].end.scale(1 + this.appearanceIndex, 3));
			setOrigin(origin, 120, 120, 250, Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].midpoint.subtract(GameCanvas.battleField.segments[this.segment].midpoint)));
		}

		// faces[0] gets a back-reference to this racer, and updateParts() runs once so the mesh
		// sits at the origin before the first paint.
		build(VERTICES, FACES, FACE_COLORS);
		faces[0].sprite = this;
		updateParts();
	}

	/**
	 * Adds offset and wraps by the track's point count; with 100 points, segment 98 plus 3 gives
	 * 1. Both arguments are expected to be non-negative, since % keeps a negative sign.
	 */
	private static int wrapSegment(int segment, int offset) // 封装Segment
	{
		return (segment + offset) % GameCanvas.battleField.pointCount;
	}

	private int nextSegment(int segment)
	{
		return wrapSegment(segment, 1);
	}

	/**
	 * Turning cost: while energy is above a quarter of maxEnergy each turning tick removes 1500,
	 * so with maxEnergy 250000 turning stops draining below 62500.
	 */
	private void decayEnergy() // 持续消耗
	{
		if(this.energy > this.maxEnergy >> 2)
		{
			if(this.energy > this.lowEnergyThreshold)
				this.energy -= 1500;

			if(this.energy < 0)
				this.energy = 0;
		}
	}

	/**
	 * Exchanges the two item slots; used by the swap choice and by using the queued item, which
	 * swaps first so performAction() consumes it.
	 */
	private void swapActions()
	{
		int temp = this.action;
		this.action = this.queuedAction;
		this.queuedAction = temp;
	}

	/**
	 * Applies the item in action, then moves queuedAction into action and clears the queue. The
	 * local racer gets a banner only when no message is showing and the race is not over.
	 */
	private void performAction()
	{
		if(!GameData.isFinished && GameCanvas.message == null && this.appearanceIndex == GameCanvas.playerIndex)
		{
			GameCanvas.message = ACTION_NOTES[this.action];
			GameCanvas.messageX = 120;
			GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
		}

		switch(this.action)
		{
			case 0: // 天雷
				// The drop happens in update() two ticks later, after the move, at the racer's
				// position then.
				this.spawnCountdown = 2;
				break;
			case 1: // 护盾
				// The shield lasts 150 ticks unless hits remove 75 at a time.
				this.shieldTimer = 0;
				this.shieldDuration = 150;
				break;
			case 2: // 灵弹
				if(this.appearanceIndex == GameCanvas.playerIndex)
					GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[0]).append(ITEM_NAMES[2]).toString();
				else
					GameCanvas.battleField.message = new StringBuffer().append(GameCanvas.racerNames[this.appearanceIndex]).append(PHRASES[0]).append(ITEM_NAMES[2]).toString();

				GameCanvas.battleField.messageTimer = 40;

				// Hits every car ranked ahead (smaller place). A shield absorbs it at a cost of 75
				// shield ticks and leaves a dizzy spell of a quarter length; otherwise the car is
				// stunned, its boost cancelled and its speed cut to half plus attackerSkill / 200
				// of itself.
				for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
				{
					if(GameCanvas.battleField.cars[i].place < this.place)
					{
						if(GameCanvas.battleField.cars[i].shieldTimer >= 0)
						{
							if(i == GameCanvas.playerIndex)
							{
								if(!GameData.isFinished && GameCanvas.message == null)
								{
									GameCanvas.message = TAUNTS[GameCanvas.animTick % TAUNTS.length];
									GameCanvas.messageX = 120;
									GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
								}

								GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[5]).append(GameCanvas.racerNames[this.appearanceIndex]).append("的").append(ITEM_NAMES[2]).toString();
								GameCanvas.battleField.messageTimer = 40;
							}

							GameCanvas.battleField.cars[i].shieldDuration -= 75;

							if(GameCanvas.battleField.cars[i].shieldDuration <= 0)
							{
								GameCanvas.battleField.cars[i].shieldTimer = -1;
								GameCanvas.battleField.cars[i].shieldDuration = 0;
							}

							GameCanvas.battleField.cars[i].dizzyTimer = 0;
							// For target skill 20 the full dizzy spell is 5 + 115 / 4 = 33 ticks,
							// and through a shield 33 / 4 = 8.
							GameCanvas.battleField.cars[i].dizzyDuration = (5 + (135 - GameCanvas.battleField.cars[i].skill)/4)/4;
						}
						else
						{
							GameCanvas.battleField.cars[i].boostTimer = -1;
							GameCanvas.battleField.cars[i].stunned = true;
							GameCanvas.battleField.cars[i].dizzyTimer = 0;
							GameCanvas.battleField.cars[i].dizzyDuration = 5 + (135 - GameCanvas.battleField.cars[i].skill) / 4;
							// Speed 800 hit by an attacker with skill 30 becomes 400 + 120 = 520.
							GameCanvas.battleField.cars[i].speed = GameCanvas.battleField.cars[i].speed / 2 + GameCanvas.battleField.cars[i].speed * this.skill / 200;
						}
					}
				}

				break;
			case 3: // 闪光
				// targetIndex was set earlier this tick in update(); with no car one place ahead
				// it is -1 and the item is spent with no effect.
				if(this.targetIndex >= 0)
				{
					if(GameCanvas.battleField.cars[this.targetIndex].shieldTimer >= 0)
					{
						if(this.appearanceIndex == GameCanvas.playerIndex)
						{
							GameCanvas.battleField.message = new StringBuffer().append(GameCanvas.racerNames[this.targetIndex]).append(PHRASES[5]).append("你").append("的").append(ITEM_NAMES[3]).toString();
							GameCanvas.battleField.messageTimer = 40;
						}
						else if(this.targetIndex == GameCanvas.playerIndex)
						{
							GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[5]).append(GameCanvas.racerNames[this.appearanceIndex]).append("的").append(ITEM_NAMES[3]).toString();
							GameCanvas.battleField.messageTimer = 40;
						}

						GameCanvas.battleField.cars[this.targetIndex].shieldDuration -= 75;

						if(GameCanvas.battleField.cars[this.targetIndex].shieldDuration <= 0)
						{
							GameCanvas.battleField.cars[this.targetIndex].shieldTimer = -1;
							GameCanvas.battleField.cars[this.targetIndex].shieldDuration = 0;
						}

						GameCanvas.battleField.cars[this.targetIndex].spinTimer = 0;
						// For target skill 20 the spin is 5 + 185 / 4 = 51 ticks unshielded and 51
						// / 4 = 12 through a shield.
						GameCanvas.battleField.cars[this.targetIndex].spinDuration = (5 + (225 - 2 * GameCanvas.battleField.cars[this.targetIndex].skill) / 4) / 4;
					}
					else
					{
						if(this.appearanceIndex == GameCanvas.playerIndex)
						{
							GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[1]).append(GameCanvas.racerNames[this.targetIndex]).append(PHRASES[3]).toString();
							GameCanvas.battleField.messageTimer = 40;
						}
						else if(this.targetIndex == GameCanvas.playerIndex)
						{
							if(!GameData.isFinished && GameCanvas.message == null)
							{
								GameCanvas.message = TAUNTS[GameCanvas.animTick % TAUNTS.length];
								GameCanvas.messageX = 120;
								GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
							}

							GameCanvas.battleField.message = new StringBuffer().append(GameCanvas.racerNames[this.appearanceIndex]).append(PHRASES[1]).append("你").append(PHRASES[3]).toString();
							GameCanvas.battleField.messageTimer = 40;
						}

						GameCanvas.battleField.cars[this.targetIndex].boostTimer = -1;
						GameCanvas.battleField.cars[this.targetIndex].bounces = 1;
						// Launches the target with 600000 - 4000 * skill, so skill 20 gives
						// 520000, a first rise of 520 units; bounces 1 means two ground contacts
						// before it lands.
						GameCanvas.battleField.cars[this.targetIndex].knockbackSpeed = 150 * 1000 * 4 - 4000 * GameCanvas.battleField.cars[this.targetIndex].skill;
						GameCanvas.battleField.cars[this.targetIndex].stunned = true;
						GameCanvas.battleField.cars[this.targetIndex].spinTimer = 0;
						GameCanvas.battleField.cars[this.targetIndex].spinDuration = 5 + (225 - 2 * GameCanvas.battleField.cars[this.targetIndex].skill) / 4;
						GameCanvas.battleField.cars[this.targetIndex].speed = GameCanvas.battleField.cars[this.targetIndex].speed / 2 + GameCanvas.battleField.cars[this.targetIndex].speed * this.skill / 200;
					}
				}

				break;
			case 4: // 漂移
				// Takes the larger of doubling and adding a fifth of top speed, then caps: with
				// maxSpeed 900, 300 becomes 600 and 500 becomes 900.
				this.speed = Math.max(this.speed << 1, this.speed + this.maxSpeed / 5);

				if(this.speed > this.maxSpeed)
					this.speed = this.maxSpeed;

				break;
		}

		// Runs for every action value, so an index outside 0 to 4 is also discarded here.
		this.action = this.queuedAction;
		this.queuedAction = -1;
	}

	/**
	 * Runs pickups and obstacles on one segment against this racer. Typed sprites (type 0 or more)
	 * use a box in the racer's frame; untyped sprites in group 3 use a crossing test against one
	 * mesh edge.
	 */
	private void checkSegmentHits(int segmentIndex)
	{
		Arch arch;
		Sprite[] sprites;

		if((sprites = (arch = GameCanvas.battleField.segments[segmentIndex]).sprites) == null)
			return;

		for(int i = 0; i < sprites.length; i++)
		{
			if(sprites[i].type >= 0)
			{
				switch(sprites[i].type)
				{
					case 60:
					case 61: // 骰子
					case 70: // 栗子
						if(sprites[i].state == 0)
						{
							// Rotating by -angle makes z the forward distance and x the sideways
							// offset. The box runs from two sizeX behind to two sizeX plus this
							// tick's step ahead, so a fast racer cannot skip past an item between
							// ticks.
							relativePos.copyFrom(sprites[i].origin.subtract(this.origin));
							relativePos.yaw(-this.angle);

							if(Math.abs(relativePos.y) < 50 && relativePos.z >= -this.sizeX << 1 && relativePos.z < this.energy / 1000 + (this.sizeX << 1) && Math.abs(relativePos.x) < this.sizeZ << 1)
							{
								switch(sprites[i].type)
								{
									case 60:
										// In race mode 1 only the local racer can take coins.
										if(GameCanvas.raceMode == 0 || (GameCanvas.raceMode == 1 && this.appearanceIndex == GameCanvas.playerIndex))
										{
											// State -100 marks the sprite taken; later checks skip
											// it because they require state 0.
											sprites[i].state = -100;

											if(this.appearanceIndex == GameCanvas.playerIndex && !this.finished)
												GameCanvas.pickupGold += 10;

											if(this.appearanceIndex == GameCanvas.playerIndex)
											{
												for(int j = 0; j < this.effects.length; j++)
												{
													if(this.effects[j] == null)
													{
														this.effects[j] = new AnimationPlayer(GameCanvas.gameData, 88, false);
														this.effects[j].selectSequence(0);
														break;
													}
												}

												for(int j = 0; j < this.effects.length; j++)
												{
													if(this.effects[j] == null)
													{
														this.effects[j] = new AnimationPlayer(GameCanvas.gameData, 87, false);
														this.effects[j].selectSequence(0);
														break;
													}
												}
											}
										}

										break;
									case 61: // 骰子
										if(GameCanvas.raceMode == 0)
										{
											sprites[i].state = -100;
											// The roll goes into action if it is empty, else into
											// queuedAction, else it is thrown away and actionIndex
											// becomes -1 so no pickup effect plays.
											int actionIndex = GfxUtil.randomRange(0, 5);

											if(this.action == -1)
												this.action = actionIndex;
											else if(this.queuedAction == -1)
												this.queuedAction = actionIndex;
											else
												actionIndex = -1;

											if(this.appearanceIndex == GameCanvas.playerIndex && actionIndex >= 0)
											{
												for(int j = 0; j < this.effects.length; j++)
												{
													if(this.effects[j] == null)
													{
														this.effects[j] = new AnimationPlayer(GameCanvas.gameData, 84, false);
														this.effects[j].selectSequence(actionIndex);
														break;
													}
												}
											}
										}

										break;
									case 70: // 栗子
										if(GameCanvas.raceMode == 0 && sprites[i] != this.dropSprite)
										{
											// Removes this sprite from the segment's list by
											// copying around it. The loop keeps walking the old
											// array held in sprites, so its indices stay valid.
											Sprite targetSprite = sprites[i];

											if(arch.sprites != null)
											{
												Sprite[] newSprites = new Sprite[arch.sprites.length - 1];
												int indexOfTarget = 0;

												for(int j = 0; j < arch.sprites.length; j++)
												{
													if(arch.sprites[j] == targetSprite)
														indexOfTarget = j;
												}

												System.arraycopy(arch.sprites, 0, newSprites, 0, indexOfTarget);
												System.arraycopy(arch.sprites, indexOfTarget + 1, newSprites, indexOfTarget, arch.sprites.length - 1 - indexOfTarget);
												arch.sprites = newSprites;
											}

											// A shield takes the hit at a cost of 75 ticks;
											// without one the racer is stunned for (150 - skill) /
											// 5 + 5 ticks, 31 at skill 20, and loses speed as from
											// item 2.
											if(this.shieldTimer >= 0)
											{
												if(this.appearanceIndex == GameCanvas.playerIndex)
												{
													GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[5]).append(ITEM_NAMES[0]).toString();
													GameCanvas.battleField.messageTimer = 40;
												}

												this.shieldDuration -= 75;

												if(this.shieldDuration <= 0)
												{
													this.shieldTimer = -1;
													this.shieldDuration = 0;
												}
											}
											else
											{
												if(this.appearanceIndex == GameCanvas.playerIndex)
												{
													GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[4]).append(ITEM_NAMES[0]).toString();
													GameCanvas.battleField.messageTimer = 40;
												}

												this.boostTimer = -1;
												this.stunned = true;
												this.bumpTimer = 0;
												this.bumpDuration = (150 - this.skill) / 5 + 5;
												this.speed = this.speed / 2 + this.speed * this.skill / 200;
											}
										}

										break;
								}
							}
						}

						break;
				}
			}
			else if(sprites[i].groupId == 3)
			{
				// Tests a line from one step behind to one step ahead of the racer against the
				// edge between vertices 1 and 2 of the sprite's face; the 2D y is -z throughout.
				this.hitRayStart.set((this.origin.x + (this.energy / 1000 * Geometry.sin(this.angle) >> 16)), (-this.origin.z - (this.energy / 1000 * Geometry.cos(this.angle) >> 16)));
				this.hitRayEnd.set((this.origin.x - (this.energy / 1000 * Geometry.sin(this.angle) >> 16)), (-this.origin.z + (this.energy / 1000 * Geometry.cos(this.angle) >> 16)));
				this.edgeStart.set(sprites[i].faces[0].vertices[1].x, -sprites[i].faces[0].vertices[1].z);
				this.edgeEnd.set(sprites[i].faces[0].vertices[2].x, -sprites[i].faces[0].vertices[2].z);

				if(Geometry.segmentsCross(this.hitRayStart, this.hitRayEnd, this.edgeStart, this.edgeEnd))
				{
					if(!GameData.isFinished && GameCanvas.message == null && this.appearanceIndex == GameCanvas.playerIndex)
					{
						GameCanvas.message = WALL_NOTES[GameCanvas.animTick % WALL_NOTES.length];
						GameCanvas.messageX = 120;
						GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
					}

					// Below height 600 a hit starts a bounce with two extra ground contacts and an
					// upward speed of 200000 plus current energy.
					if(this.origin.y < 600)
					{
						this.bounces = 2;
						this.knockbackSpeed = 200000 + this.energy;
					}
				}
			}
		}
	}

	public final void update()
	{
		// Order within the tick matters: actions use the targetIndex found here, the step ray uses
		// the final heading and energy, segment hits are checked before the segment index
		// advances, and the sprite moves last.
		this.targetIndex = -1;

		// Segment type 1 while grounded: drains (5000 + energy) / 8 per tick while energy exceeds
		// maxEnergy / 8 plus skill / 400 of it. With maxEnergy 250000 and skill 20 the floor is
		// 43750, and energy 100000 loses 13125.
		if(GameCanvas.battleField.segmentTypes[this.segment] == 1 && this.bounces == -1) // 冰面
		{
			if(!GameData.isFinished && GameCanvas.message == null && this.appearanceIndex == GameCanvas.playerIndex)
			{
				GameCanvas.message = DRAG_NOTES[GameCanvas.animTick % DRAG_NOTES.length];
				GameCanvas.messageX = 120;
				GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
			}

			if(this.dragEffect == null)
			{
				this.dragEffect = new AnimationPlayer(GameCanvas.gameData, 76, false);
				this.dragEffect.selectSequence(0);
			}

			if(this.energy > this.maxEnergy / 8 + this.maxEnergy * this.skill / 400)
				this.energy -= (5000 + this.energy) >> 3;

			if(this.energy < 0)
				this.energy = 0;
		}

		// Segment type 2 only shows a note and effect here; its rules live in the brake, turn and
		// charge branches below and in the 1.5x energy jump on entering it.
		if(GameCanvas.battleField.segmentTypes[this.segment] == 2 && this.bounces == -1)
		{
			if(!GameData.isFinished && GameCanvas.message == null && this.appearanceIndex == GameCanvas.playerIndex)
			{
				GameCanvas.message = HAZARD_NOTES[GameCanvas.animTick % HAZARD_NOTES.length];
				GameCanvas.messageX = 120;
				GameCanvas.messageWidth = GfxUtil.font.stringWidth(GameCanvas.message);
			}

			if(this.hazardEffect == null)
			{
				this.hazardEffect = new AnimationPlayer(GameCanvas.gameData, 75, false);
				this.hazardEffect.selectSequence(0);
			}
		}

		// Only while holding item 3 is the car one place ahead made the target; the queued-use
		// branch below searches again for a queued item 3.
		if(this.action == 3)
		{
			for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
			{
				if(i != this.appearanceIndex)
				{
					if(GameCanvas.battleField.cars[i].place == this.place - 1)
						this.targetIndex = i;
				}
			}
		}

		// Once the racer leaves the drop's segment, its own drop can hit it.
		if(this.dropSprite != null && this.dropSegment != this.segment)
			this.dropSprite = null;

		// Boosting loses 10 speed per tick and ends by itself when speed reaches 0.
		if(this.boostTimer >= 0)
		{
			this.boostTimer++;
			this.speed -= 10;

			if(this.speed < 0)
				this.speed = 0;

			if(this.speed == 0)
				this.boostTimer = -1;
		}

		// shieldTimer keeps counting for the animation frame while shieldDuration counts down;
		// reaching 0 ends the shield.
		if(this.shieldTimer >= 0)
		{
			this.shieldTimer++;

			if(this.shieldDuration > 0)
			{
				this.shieldDuration--;

				if(this.shieldDuration == 0)
					this.shieldTimer = -1;
			}
		}

		// Spin, dizzy, bump and ram share one pattern: count the timer up and the duration down,
		// and when the duration hits 0 or is already 0, stop the timer and clear stunned. Ending
		// any one of them clears stunned.
		if(this.spinTimer >= 0)
		{
			this.spinTimer++;

			if(this.spinDuration > 0)
			{
				this.spinDuration--;

				if(this.spinDuration == 0)
				{
					this.spinTimer = -1;
					this.stunned = false;
				}
			}
			else
			{
				this.spinDuration = 0;
				this.spinTimer = -1;
				this.stunned = false;
			}
		}

		if(this.dizzyTimer >= 0)
		{
			this.dizzyTimer++;

			if(this.dizzyDuration > 0)
			{
				this.dizzyDuration--;

				if(this.dizzyDuration == 0)
				{
					this.dizzyTimer = -1;
					this.stunned = false;
				}
			}
			else
			{
				this.dizzyDuration = 0;
				this.dizzyTimer = -1;
				this.stunned = false;
			}
		}

		if(this.bumpTimer >= 0)
		{
			this.bumpTimer++;

			if(this.bumpDuration > 0)
			{
				this.bumpDuration--;

				if(this.bumpDuration == 0)
				{
					this.bumpTimer = -1;
					this.stunned = false;
				}
			}
			else
			{
				this.bumpDuration = 0;
				this.bumpTimer = -1;
				this.stunned = false;
			}
		}

		if(this.ramTimer >= 0)
		{
			this.ramTimer++;

			if(this.ramDuration > 0)
			{
				this.ramDuration--;

				if(this.ramDuration == 0)
				{
					this.ramTimer = -1;
					this.stunned = false;
				}
			}
			else
			{
				this.ramDuration = 0;
				this.ramTimer = -1;
				this.stunned = false;
			}
		}

		// heading is the working direction for this tick; it is written back to angle only after
		// edge clamping.
		this.heading = this.angle;

		// Choices are made only in these race phases; otherwise no action applies this tick and
		// the racer moves on with its current energy and heading.
		if((GameCanvas.racePhase == 4 && GameCanvas.battleField.finished) || GameCanvas.racePhase == 5)
		{
			// Choice codes: 0 none (charge), 1 boost, 2 brake, 3 turn left, 4 turn right, 5 use
			// action, 6 use queued item, 7 swap items.
			int actionChoice = 0;

			// Only the local racer still racing reads keys; other racers and a finished local
			// racer use the heuristics below.
			if(this.appearanceIndex == GameCanvas.playerIndex && !this.finished)
			{
				// Key tests use the codes GameCanvas supplies. Steering and braking also react to held
				// keys; action use, swap and selection react only to fresh presses.
				if(GameCanvas.wasKeyPressed(16388) || GameCanvas.isKeyHeld(16388))
					actionChoice = 3;
				else if(GameCanvas.wasKeyPressed(65544) || GameCanvas.isKeyHeld(65544))
					actionChoice = 4;
				else if(GameCanvas.wasKeyPressed(262146) || GameCanvas.isKeyHeld(262146))
					actionChoice = 2;
				else if(GameCanvas.wasKeyPressed(32784))
					actionChoice = 5;
				else if(GameCanvas.wasKeyPressed(4097))
					actionChoice = 1;
				else if(GameCanvas.wasKeyPressed(2048) || GameCanvas.wasKeyPressed(8192))
					actionChoice = 7;
			}
			else
			{
				// The AI looks for the farthest segment midpoint it can reach in a straight line
				// without crossing either track boundary, stopping early at random with a chance
				// that grows by 10 in 100 per step.
				int lookAhead = 1;
				boolean edgeInWay;
				int random;

				// look ahead until the straight line to a segment midpoint crosses a track edge
				while(true)
				{
					edgeInWay = false;
					this.rayStart.set(this.origin.x, -this.origin.z);

					this.rayEnd.set(GameCanvas.battleField.segments[wrapSegment(this.segment, lookAhead + 1)].midpoint.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, lookAhead + 1)].midpoint.z);

					for(int k = 0; k < lookAhead + 1; k++)
					{
						this.edgeStart.set(GameCanvas.battleField.segments[wrapSegment(this.segment, k)].start.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, k)].start.z);
						this.edgeEnd.set(GameCanvas.battleField.segments[wrapSegment(this.segment, k + 1)].start.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, k + 1)].start.z);

						if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
							edgeInWay = true;

						this.edgeStart.set(GameCanvas.battleField.segments[wrapSegment(this.segment, k)].end.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, k)].end.z);
						this.edgeEnd.set(GameCanvas.battleField.segments[wrapSegment(this.segment, k + 1)].end.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, k + 1)].end.z);

						if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
							edgeInWay = true;
					}

					// Finished racers use 50, so without an edge in the way they stop at lookAhead
					// 6.
					if(this.finished)
						random = 50;
					else
						random = GfxUtil.randomRange(0, 100);

					if(edgeInWay || random < lookAhead * 10)
						break;

					lookAhead++;
				}

				// Aims one segment short of the test that stopped the loop: stopping at lookAhead
				// 3, which tested segment + 4, aims at segment + 2.
				if(lookAhead > 1)
					lookAhead--;

				int aimAngle = Geometry.angleTo(GameCanvas.battleField.segments[wrapSegment(this.segment, lookAhead)].midpoint.x - this.origin.x, -GameCanvas.battleField.segments[wrapSegment(this.segment, lookAhead)].midpoint.z + this.origin.z);
				int angleDiff = Geometry.angleDistance(this.heading, aimAngle);

				// A dead zone of 6 angle units keeps the AI from steering when nearly on course.
				if(Geometry.isClockwise(this.heading, aimAngle))
				{
					if(angleDiff > 6)
						actionChoice = 4;
				}
				else if(angleDiff > 6)
					actionChoice = 3;

				boolean shouldBoost = false;

				// Not boosting: start a boost by speed band. In mode 0 the leading places boost
				// only at low energy while those further back also boost at random, and faster
				// bands boost more readily. A finished racer's probability is 0, so every random
				// test passes.
				if(this.boostTimer == -1)
				{
					int probability;

					if(this.finished)
						probability = 0;
					else
						probability = GfxUtil.randomRange(0, 1000);

					if(GameCanvas.raceMode == 0)
					{
						if(this.speed >= this.maxSpeed)
						{
							shouldBoost = true;
						}
						else if(this.speed >= this.maxSpeed * 4 / 5)
						{
							if(this.place == 0)
							{
								if(this.energy < this.maxEnergy / 2)
									shouldBoost = true;
							}
							else
								shouldBoost = true;
						}
						else if(this.speed >= this.maxSpeed * 3 / 5)
						{
							if(this.place < 2)
							{
								if(this.energy < this.maxEnergy / 2)
									shouldBoost = true;
							}
							else if(this.energy < this.maxEnergy / 2)
								shouldBoost = true;
							else if(probability < 25)
								shouldBoost = true;
						}
						else if(this.speed >= this.maxSpeed * 2 / 5)
						{
							if(this.place < 3)
							{
								if(this.energy < this.maxEnergy / 2)
									shouldBoost = true;
							}
							else if(this.energy < this.maxEnergy * 2 / 5)
								shouldBoost = true;
							else if(probability < 15)
								shouldBoost = true;
						}
						else if(this.speed >= this.maxSpeed / 5 && this.energy < this.maxEnergy * 2 / 5)
							shouldBoost = true;
					}
					else if(this.speed >= this.maxSpeed)
						shouldBoost = true;
					else if(this.speed >= this.maxSpeed * 4 / 5)
					{
						if(this.energy < this.maxEnergy / 2)
							shouldBoost = true;
					}
					else if(this.speed >= this.maxSpeed * 3 / 5)
					{
						if(this.energy < this.maxEnergy / 2)
							shouldBoost = true;
					}
					else if(this.speed >= this.maxSpeed * 2 / 5)
					{
						if(this.energy < this.maxEnergy / 2)
							shouldBoost = true;
					}
					else if(this.speed >= this.maxSpeed / 5 && this.energy < this.maxEnergy * 2 / 5)
						shouldBoost = true;
				}
				else if(this.energy >= this.maxEnergy)
				{
					int probability;

					if(this.finished)
						probability = 0;
					else
						probability = GfxUtil.randomRange(0, 1000);

					// full energy while boosting: sometimes brake
					if(GameCanvas.raceMode == 0)
					{
						if(this.speed <= this.maxSpeed * 4 / 5 && this.speed <= this.maxSpeed * 3 / 5)
						{
							if(this.speed > this.maxSpeed * 2 / 5)
							{
								if(this.place < 2 && probability < 25)
									actionChoice = 2;
							}
							else if(this.speed > this.maxSpeed / 5)
							{
								if(this.place <= 3 && probability < 20)
									actionChoice = 2;
							}
							else if(probability < 15)
								actionChoice = 2;
						}
					}
					else if(this.speed <= this.maxSpeed * 4 / 5 && this.speed <= this.maxSpeed * 3 / 5)
					{
						if(this.speed > this.maxSpeed * 2 / 5)
						{
							if(probability < 25)
								actionChoice = 2;
						}
						else if(this.speed > this.maxSpeed / 5)
						{
							if(probability < 20)
								actionChoice = 2;
						}
						else if(probability < 15)
							actionChoice = 2;
					}
				}

				if(shouldBoost)
					actionChoice = 1;

				// On the last lap within the final 30 segments the AI boosts whenever faster than
				// a fifth of top speed; the race is 3 laps in mode 0 and 2 otherwise.
				if(this.lap == (GameCanvas.raceMode == 0 ? 3 : 2) - 1 && this.segment > GameCanvas.battleField.pointCount - 30 && this.speed > this.maxSpeed / 5)
					shouldBoost = true;

				if(shouldBoost)
					actionChoice = 1;

				// Item use, with chances per 1000: item 0 at 40; the shield when any car targets
				// this one, or at 5 if not last; item 2 at 30 when not leading; item 3 at 90 with
				// a target; item 4 by speed band and always in the closing stretch. These override
				// steering and boosting.
				if(this.action >= 0)
				{
					int probability;

					if(this.finished)
						probability = 0;
					else
						probability = GfxUtil.randomRange(0, 1000);

					switch(this.action)
					{
						case 0:
							if(probability < 40)
								actionChoice = 5;

							break;
						case 1:
							if(this.shieldTimer == -1)
							{
								for(int k = 0; k < GameCanvas.racerCount; k++)
								{
									if(GameCanvas.battleField.cars[k].targetIndex == this.appearanceIndex)
										actionChoice = 5;
								}

								if(this.place < GameCanvas.racerCount - 1 && probability < 5)
									actionChoice = 5;
							}

							break;
						case 2:
							if(this.place > 0 && probability < 30)
								actionChoice = 5;

							break;
						case 3:
							if(this.targetIndex >= 0 && probability < 90)
								actionChoice = 5;

							break;
						case 4:
							if(this.speed >= this.maxSpeed / 2)
								actionChoice = 5;
							else if(this.speed >= this.maxSpeed * 2 / 5)
							{
								if(probability < 100)
									actionChoice = 5;
							}
							else if(this.speed >= this.maxSpeed / 5 && this.energy < this.maxEnergy * 2 / 5 && probability < 80)
								actionChoice = 5;

							if(this.lap == (GameCanvas.raceMode == 0 ? 3 : 2) - 1 && this.segment > GameCanvas.battleField.pointCount - 30)
								actionChoice = 5;

							break;
					}
				}

				// The same rules for the queued item give choice 6, but only when the held item
				// was not chosen.
				if(actionChoice != 5 && this.queuedAction >= 0)
				{
					int probability;

					if(this.finished)
						probability = 0;
					else
						probability = GfxUtil.randomRange(0, 1000);

					switch(this.queuedAction)
					{
						case 0:
							if(probability < 40)
								actionChoice = 6;

							break;
						case 1:
							if(this.shieldTimer == -1)
							{
								for(int k = 0; k < GameCanvas.racerCount; k++)
								{
									if(GameCanvas.battleField.cars[k].targetIndex == this.appearanceIndex)
										actionChoice = 6;
								}

								if(this.place < GameCanvas.racerCount - 1 && probability < 5)
									actionChoice = 6;
							}

							break;
						case 2:
							if(this.place > 0 && probability < 30)
								actionChoice = 6;

							break;
						case 3:
							if(this.targetIndex >= 0 && probability < 90)
								actionChoice = 6;

							break;
						case 4:
							if(this.speed >= this.maxSpeed / 2)
								actionChoice = 6;
							else if(this.speed >= this.maxSpeed * 2 / 5)
							{
								if(probability < 100)
									actionChoice = 6;
							}
							else if(this.speed >= this.maxSpeed / 5 && this.energy < this.maxEnergy * 2 / 5 && probability < 80)
								actionChoice = 6;

							if(this.lap == (GameCanvas.raceMode == 0 ? 3 : 2) - 1 && this.segment > GameCanvas.battleField.pointCount - 30)
								actionChoice = 6;

							break;
					}
				}

				// During the first 8 ticks a boost is a launch (see case 1 below); the AI keeps
				// the choice only 25 times in 1000.
				if(GameCanvas.battleField.elapsed >= 0 && GameCanvas.battleField.elapsed < 8)
				{
					if(actionChoice == 1)
					{
						if(GfxUtil.randomRange(0, 1000) < 975)
							actionChoice = 0;
					}
				}
			}

			// Choices are logged per tick for the first 5000 ticks. A replay reads them back from
			// replayActions; a racer left unrecorded in this mode takes its choices from recordedActions.
			if(GameCanvas.battleField.elapsed < 5000)
			{
				// In mode 0 a replay overrides only the local racer; in other modes every
				// unfinished racer follows the log.
				if(GameCanvas.replayActive)
				{
					if(!this.finished)
					{
						if(GameCanvas.raceMode == 0)
						{
							if(this.appearanceIndex == GameCanvas.playerIndex)
								actionChoice = GameCanvas.replayActions[this.appearanceIndex][GameCanvas.battleField.elapsed];
						}
						else
							actionChoice = GameCanvas.replayActions[this.appearanceIndex][GameCanvas.battleField.elapsed];
					}
				}
				else if(!this.finished)
				{
					if(GameCanvas.raceMode == 0)
						GameCanvas.recordedActions[this.appearanceIndex][GameCanvas.battleField.elapsed] = actionChoice;
					else if(this.appearanceIndex == GameCanvas.playerIndex)
						GameCanvas.recordedActions[this.appearanceIndex][GameCanvas.battleField.elapsed] = actionChoice;
					else if(GameCanvas.opponentIndex >= 0)
						GameCanvas.recordedActions[this.appearanceIndex][GameCanvas.battleField.elapsed] = actionChoice;
					else
						actionChoice = GameCanvas.recordedActions[this.appearanceIndex][GameCanvas.battleField.elapsed];
				}
			}

			// Stunned racers act on nothing: boosting stops, and energy above lowEnergyThreshold
			// sheds 1/32 per tick, 100000 becoming 96875.
			if(this.stunned)
			{
				this.boostTimer = -1;

				if(this.energy > this.lowEnergyThreshold)
					this.energy -= this.energy >> 5;

				if(this.energy < 0)
					this.energy = 0;
			}
			else
			{
				switch(actionChoice)
				{
					case 1: // 增压
						// Needs at least an eighth of top speed. In the first 8 ticks it doubles
						// speed and sets energy to boostEnergy, and the local racer gets a launch
						// popup.
						if(this.boostTimer == -1 && this.speed >= this.maxSpeed >> 3)
						{
							this.boostTimer = 0;

							if(GameCanvas.battleField.elapsed >= 0 && GameCanvas.battleField.elapsed < 8)
							{
								this.speed <<= 1;
								this.energy = this.boostEnergy;

								if(this.appearanceIndex == GameCanvas.playerIndex)
								{
									GameCanvas.battleField.launchPopup = new AnimationPlayer(GameCanvas.gameData, 89, false);
									GameCanvas.battleField.launchPopup.selectSequence(1);
									GameCanvas.battleField.launchPopup.setPosition(120, 160);
								}
							}
						}

						break;
					case 2: // 制动
						this.boostTimer = -1;

						// Braking cancels a boost even on type 2 ground, but there it removes no
						// energy while grounded.
						if(GameCanvas.battleField.segmentTypes[this.segment] == 2 && this.bounces == -1)
							break;

						if(this.brakeEffect == null && this.bounces == -1)
						{
							this.brakeEffect = new AnimationPlayer(GameCanvas.gameData, 73, false);
							this.brakeEffect.selectSequence(0);
						}

						this.energy -= this.brakeAmount;

						if(this.energy < 0)
							this.energy = 0;

						break;
					case 3: // 左转
						// 2 * energy * 50 / (maxEnergy * 100) is energy / maxEnergy truncated, so
						// turns take 8 units below full energy and 7 from full up to boostEnergy.
						int turnRate = 8 - 2 * this.energy * 50 / (this.maxEnergy * 100);

						// On type 2 ground while grounded the heading does not change, though
						// turning still costs energy.
						if(GameCanvas.battleField.segmentTypes[this.segment] != 2 || this.bounces != -1)
							this.heading = Geometry.wrapAngle(this.heading + turnRate);

						this.decayEnergy();
						break;
					case 4: // 右转
						turnRate = 8 - 2 * this.energy * 50 / (this.maxEnergy * 100);

						if(GameCanvas.battleField.segmentTypes[this.segment] != 2 || this.bounces != -1)
							this.heading = Geometry.wrapAngle(this.heading - turnRate);

						this.decayEnergy();
						break;
					case 5:
						if(this.action >= 0)
							this.performAction();

						break;
					case 6:
						// Needs both slots filled. For a queued item 3 the target is found here,
						// because the start-of-tick search ran only for action 3.
						if(this.action >= 0 && this.queuedAction >= 0)
						{
							if(this.queuedAction == 3)
							{
								for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
								{
									if(i != this.appearanceIndex && GameCanvas.battleField.cars[i].place == this.place - 1)
										this.targetIndex = i;
								}
							}

							// Swapping first makes performAction() use the queued item and then
							// move the old action back into action, leaving the queue empty.
							this.swapActions();
							this.performAction();
							GameCanvas.swapHint = false;
						}

						break;
					case 7:
						if(this.queuedAction >= 0)
							this.swapActions();

						break;
					default:
						// Charging: on type 2 ground while grounded, energy above
						// lowEnergyThreshold does not grow. A boosting racer charges by boostGain
						// up to boostEnergy and gets no speed gain.
						if(GameCanvas.battleField.segmentTypes[this.segment] == 2 && bounces == -1 && this.energy > this.lowEnergyThreshold)
							break;

						if(this.boostTimer >= 0)
						{
							this.energy += this.boostGain;

							if(this.energy > this.boostEnergy)
								this.energy = this.boostEnergy;

							break;
						}

						this.energy += this.energyGain;

						if(this.energy > this.maxEnergy)
						{
							// Over capacity, energy falls back: from at or below maxEnergy last
							// tick it lands on maxEnergy, while leftover boost energy drains by
							// brakeAmount per tick, 375000 becoming 359375 for maxEnergy 250000.
							this.energy = Math.max(this.maxEnergy, this.energy - this.energyGain - this.brakeAmount);

							// The full-energy speed gain rises with place in mode 0: with maxSpeed
							// 750 the leader gains 1 per tick and place 5 gains 3. Other modes
							// give 3 at that top speed.
							if(GameCanvas.raceMode == 0)
								this.speed += (40 + 80 * this.place / 4) * 5 * (750 + this.maxSpeed) / 750 / 400;
							else
								this.speed += 600 * (150 * 5 + this.maxSpeed) / 750 / 400;
						}

						if(this.energy > this.maxEnergy * 3 / 4)
						{
							// Above three quarters of capacity a smaller bonus applies: 0 for the
							// leader and 2 for place 5 with maxSpeed 750, and 2 in other modes.
							if(GameCanvas.raceMode == 0)
								this.speed += (40 + 80 * this.place / 4) * (750 + this.maxSpeed) / 750 / 100;
							else
								this.speed += 120 * (150 * 5 + this.maxSpeed) / 750 / 100;
						}

						if(this.speed > this.maxSpeed)
							this.speed = this.maxSpeed;

						break;
				}
			}
		}

		GfxUtil.onUnload();

		// Rams, mode 0 only, between grounded unstunned cars. Another car counts when at exactly
		// the same height, inside the forward box used for pickups and within 90 units of straight
		// ahead; only the first such car is handled each tick.
		if(GameCanvas.raceMode == 0)
		{
			for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
			{
				if(i != this.appearanceIndex && this.bounces == -1 && !this.stunned && GameCanvas.battleField.cars[i].bounces == -1 && !GameCanvas.battleField.cars[i].stunned)
				{
					this.relativePos.copyFrom(GameCanvas.battleField.cars[i].origin.subtract(this.origin));
					this.relativePos.yaw(-this.heading);

					if(this.relativePos.y == 0 && this.relativePos.z >= -this.sizeX << 1 && this.relativePos.z < this.energy / 1000 + (this.sizeX << 1) && Math.abs(this.relativePos.x) < this.sizeZ << 1)
					{
						int collisionAngle = Geometry.angleOf(this.relativePos);

						if(Geometry.angleDistance(0, collisionAngle) < 90)
						{
							// The two exchange directions; this racer then turns a further 15
							// units away from the side the other car is on.
							this.heading = GameCanvas.battleField.cars[i].angle;
							GameCanvas.battleField.cars[i].heading = this.angle;

							boolean ramStuns = false;

							// Stuns only with energy above 2500 times the victim's skill and skill
							// at least 6/5 of the victim's. Victim skill 20 needs energy over
							// 50000 and skill 25, giving ramDuration 5 + 5 / 4 = 6 ticks. A victim
							// shieldTimer above 0 blocks it.
							if(this.energy > GameCanvas.battleField.cars[i].skill * 1250 << 1 && this.skill * 5 >= GameCanvas.battleField.cars[i].skill * 6)
								ramStuns = true;

							if(GameCanvas.battleField.cars[i].shieldTimer > 0)
								ramStuns = false;

							if(ramStuns)
							{
								if(this.appearanceIndex == GameCanvas.playerIndex)
								{
									GameCanvas.battleField.message = new StringBuffer().append("你").append(PHRASES[1]).append(GameCanvas.racerNames[i]).append(PHRASES[6]).toString();
									GameCanvas.battleField.messageTimer = 40;
								}
								else if(i == GameCanvas.playerIndex)
								{
									GameCanvas.battleField.message = new StringBuffer().append(GameCanvas.racerNames[this.appearanceIndex]).append(PHRASES[1]).append("你").append(PHRASES[6]).toString();
									GameCanvas.battleField.messageTimer = 40;
								}

								GameCanvas.battleField.cars[i].boostTimer = -1;
								GameCanvas.battleField.cars[i].stunned = true;
								GameCanvas.battleField.cars[i].ramTimer = 0;
								GameCanvas.battleField.cars[i].ramDuration = 5 + (this.skill * 5 - GameCanvas.battleField.cars[i].skill * 6) / 4;
								GameCanvas.battleField.cars[i].speed = GameCanvas.battleField.cars[i].speed * 4 / 5;

								// Energies mostly trade places, each side keeping a fifth of its
								// own: 200000 against 50000 becomes 80000 for this racer and
								// 170000 for the victim.
								int newEnergy = GameCanvas.battleField.cars[i].energy * 4 / 5 + this.energy / 5;
								int otherNewEnergy = GameCanvas.battleField.cars[i].energy / 5 + this.energy * 4 / 5;
								this.energy = newEnergy;
								GameCanvas.battleField.cars[i].energy = otherNewEnergy;
							}

							if(Geometry.isClockwise(0, collisionAngle))
								this.heading = Geometry.wrapAngle(this.heading + 15);
							else
								this.heading = Geometry.wrapAngle(this.heading - 15);

							if(this.collisionEffect == null)
							{
								if(this.appearanceIndex == GameCanvas.playerIndex || i == GameCanvas.playerIndex)
								{
									this.collisionEffect = new AnimationPlayer(GameCanvas.gameData, 82, false);
									this.collisionEffect.selectSequence(0);
									// The effect is placed at the midpoint of the two cars at this
									// racer's sizeY, and only when the local racer is involved.
									this.collisionPos.set(this.origin.x + GameCanvas.battleField.cars[i].origin.x >> 1, this.sizeY, this.origin.z + GameCanvas.battleField.cars[i].origin.z >> 1);
								}
							}

							break;
						}
					}
				}
			}
		}

		int segmentAngle;
		// Heading may not point 90 or more units away from the segment direction; past that it is
		// reset to 45 off the segment on the same side.
		if(Geometry.angleDistance(segmentAngle = Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].midpoint.subtract(GameCanvas.battleField.segments[this.segment].midpoint)), this.heading) >= 90)
		{
			if(Geometry.isClockwise(segmentAngle, this.heading))
				this.heading = Geometry.wrapAngle(segmentAngle - 45);
			else
				this.heading = Geometry.wrapAngle(segmentAngle + 45);
		}

		// The step ray runs from the origin, energy / 1000 long, along heading. If it crosses the
		// start-side boundary the heading is laid along that boundary offset by 3; otherwise the
		// end side is tested the same way with +3.
		this.hitStartEdge = false;
		this.hitEndEdge = false;
		this.rayStart.set(this.origin.x, -this.origin.z);
		this.rayEnd.set(this.origin.x - (this.energy / 1000 * Geometry.sin(this.heading) >> 16), -this.origin.z + (this.energy / 1000 * Geometry.cos(this.heading) >> 16));
		this.edgeStart.set(GameCanvas.battleField.segments[this.segment].start.x, -GameCanvas.battleField.segments[this.segment].start.z);
		this.edgeEnd.set(GameCanvas.battleField.segments[nextSegment(this.segment)].start.x, -GameCanvas.battleField.segments[nextSegment(this.segment)].start.z);

		if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
		{
			this.hitStartEdge = true;

			this.heading = Geometry.wrapAngle(Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].start.subtract(GameCanvas.battleField.segments[this.segment].start)) - 3);
			this.rayEnd.set((this.origin.x - (this.energy / 1000 * Geometry.sin(this.heading) >> 16)), -this.origin.z + (this.energy / 1000 * Geometry.cos(this.heading) >> 16));
		}
		else
		{
			this.edgeStart.set(GameCanvas.battleField.segments[this.segment].end.x, -GameCanvas.battleField.segments[this.segment].end.z);
			this.edgeEnd.set(GameCanvas.battleField.segments[nextSegment(this.segment)].end.x, -GameCanvas.battleField.segments[nextSegment(this.segment)].end.z);

			if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
			{
				this.hitEndEdge = true;

				this.heading = Geometry.wrapAngle(Geometry.angleOf(GameCanvas.battleField.segments[nextSegment(this.segment)].end.subtract(GameCanvas.battleField.segments[this.segment].end)) + 3);
				this.rayEnd.set((this.origin.x - (this.energy / 1000 * Geometry.sin(this.heading) >> 16)), -this.origin.z + (this.energy / 1000 * Geometry.cos(this.heading) >> 16));
			}
		}

		// Walks the step ray through segment gates. Crossing a boundary cuts the ray at the
		// contact point, redirects its end 100 units sideways and restarts the walk from the
		// current segment; crossing a gate moves to the next segment. The loop makes at most 9
		// passes.
		boolean crossedGate;
		int k = this.segment;
		int segmentsPassed = 0;
		int iterations = 0;
		boolean crossedEdge = false;

		do
		{
			crossedGate = false;
			crossedEdge = false;

			this.edgeStart.set(GameCanvas.battleField.segments[k].start.x, -GameCanvas.battleField.segments[k].start.z);
			this.edgeEnd.set(GameCanvas.battleField.segments[nextSegment(k)].start.x, -GameCanvas.battleField.segments[nextSegment(k)].start.z);

			if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
			{
				crossedEdge = true;
				this.contactPoint.assign(Geometry.intersection(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd));

				this.rayEnd.set((this.contactPoint.x - (100 * Geometry.sin(this.heading - 90) >> 16)), (this.contactPoint.y + (100 * Geometry.cos(this.heading - 90) >> 16)));

				k = this.segment;
				segmentsPassed = 0;
			}

			this.edgeStart.set(GameCanvas.battleField.segments[k].end.x, -GameCanvas.battleField.segments[k].end.z);
			this.edgeEnd.set(GameCanvas.battleField.segments[nextSegment(k)].end.x, -GameCanvas.battleField.segments[nextSegment(k)].end.z);

			if(Geometry.segmentsCross(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd))
			{
				crossedEdge = true;
				this.contactPoint.assign(Geometry.intersection(this.rayStart, this.rayEnd, this.edgeStart, this.edgeEnd));

				this.rayEnd.set((this.contactPoint.x - (100 * Geometry.sin(this.heading + 90) >> 16)), (this.contactPoint.y + (100 * Geometry.cos(this.heading + 90) >> 16)));

				k = this.segment;
				segmentsPassed = 0;
			}

			this.gateStart.set(GameCanvas.battleField.segments[nextSegment(k)].start.x, -GameCanvas.battleField.segments[nextSegment(k)].start.z);
			this.gateEnd.set(GameCanvas.battleField.segments[nextSegment(k)].end.x, -GameCanvas.battleField.segments[nextSegment(k)].end.z);

			if(Geometry.rayHitsSegment(this.rayStart, this.rayEnd, this.gateStart, this.gateEnd))
			{
				k = nextSegment(k);
				segmentsPassed++;
				crossedGate = true;
			}
		}
		while((crossedGate || crossedEdge) && ++iterations <= 8);

		// The clamped heading becomes the racer's angle, which updateParts() and the next tick's
		// rams use.
		this.angle = this.heading;

		if(segmentsPassed > 0)
		{
			// Hits are checked on each segment left this tick, not on the one entered; a tick with
			// no gate passed checks the current segment.
			for(int i = 0; i < segmentsPassed; i++)
				checkSegmentHits(wrapSegment(this.segment, i));

			// Wrapping past the last index means the start line was crossed. Finishing needs lap
			// to have reached laps - 1 (2 in mode 0, 1 otherwise); before that the crossing only
			// adds a lap.
			if(!this.finished && this.segment > wrapSegment(this.segment, segmentsPassed))
			{
				if(this.lap >= (GameCanvas.raceMode == 0 ? 3 : 2) - 1)
				{
					this.finished = true;

					// The place is the finishing order: last tick's rank is stale when this car
					// passed another in the tick it crossed the line.
					this.place = 0;
					for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
						if(GameCanvas.battleField.cars[i] != this && GameCanvas.battleField.cars[i].finished)
							this.place++;

					if(this.appearanceIndex == GameCanvas.playerIndex)
					{
						// playerName is reset, then set only when elapsed plus startTime equals
						// clock, to an Md5Digest of "T" followed by the tick count.
						GameCanvas.playerName = null;

						if(GameCanvas.battleField.elapsed + GameCanvas.battleField.startTime == GameCanvas.battleField.clock)
							GameCanvas.playerName = new Md5Digest().digest("T" + GameCanvas.battleField.elapsed);
					}

					GameCanvas.raceTimes[this.appearanceIndex] = GameCanvas.battleField.elapsed;
					GameCanvas.racePlaces[this.appearanceIndex] = this.place;

					// Logs the finish tick and its score from computeScore to standard output.
					System.out.println("name = " + GameCanvas.racerNames[this.appearanceIndex] + " player_race_frame[" + this.appearanceIndex + "] = " + GameCanvas.raceTimes[this.appearanceIndex] + " score = " + GameCanvas.computeScore(GameCanvas.difficultyIndex, GameCanvas.raceTimes[this.appearanceIndex]));
				}
				else
				{
					this.lap++;

					if(this.appearanceIndex == GameCanvas.playerIndex)
					{
						GameCanvas.battleField.notice = new AnimationPlayer(GameCanvas.gameData, 91, false);

						// Notice sequence 1 marks the final lap, otherwise lap - 1 picks it: with
						// 3 laps, lap 1 shows sequence 0 and lap 2 sequence 1.
						if(this.lap == (GameCanvas.raceMode == 0 ? 3 : 2) - 1)
							GameCanvas.battleField.notice.setSequence(1, false);
						else
							GameCanvas.battleField.notice.setSequence(this.lap - 1, false);

						GameCanvas.battleField.notice.setPosition(120, 160);
					}
				}
			}

			// Entering type 2 ground from another type while grounded multiplies energy by 1.5.
			if(GameCanvas.battleField.segmentTypes[wrapSegment(this.segment, segmentsPassed)] == 2 && GameCanvas.battleField.segmentTypes[this.segment] != 2 && this.bounces == -1)
				this.energy = this.energy * 3 / 2;

			// The segment index moves only now, after the hit and lap checks used the old one.
			this.segment = wrapSegment(this.segment, segmentsPassed);
		}
		else
			checkSegmentHits(this.segment);

		// Any edge hit keeps energyCapPct percent of energy, so 200000 at 55 becomes 110000, then
		// floors it at 0.
		if(this.hitStartEdge || this.hitEndEdge)
		{
			// wallBump plays sequence 0 for the start side and 1 for the end side, but not while
			// stunned, airborne or already playing.
			if(!this.stunned && this.bounces == -1 && this.wallBump == null)
			{
				if(this.hitStartEdge)
				{
					this.wallBump = new AnimationPlayer(GameCanvas.gameData, 79, false);
					this.wallBump.selectSequence(0);
				}
				else if(this.hitEndEdge)
				{
					this.wallBump = new AnimationPlayer(GameCanvas.gameData, 79, false);
					this.wallBump.selectSequence(1);
				}
			}

			this.energy = Math.min(this.energy, this.energy * this.energyCapPct / 100);

			if(this.energy < 0)
				this.energy = 0;
		}

		long nextY = this.origin.y;

		// Bounce arc: rise by knockbackSpeed / 1000 and lose 55000 per tick. Dropping to 0 or
		// below reflects the height, reverses the speed at a quarter, uses up a bounce and plays
		// knockbackEffect; when bounces reaches -1 the racer lands at 0.
		if(this.bounces >= 0)
		{
			nextY = this.origin.y + this.knockbackSpeed / 1000;
			this.knockbackSpeed -= 55000;

			if(nextY <= 0)
			{
				nextY = -nextY;
				this.knockbackSpeed = -this.knockbackSpeed / 4;
				this.bounces--;
				this.knockbackEffect = new AnimationPlayer(GameCanvas.gameData, 74, false);
				this.knockbackEffect.selectSequence(0);

				if(this.bounces == -1)
				{
					this.knockbackSpeed = 0;
					nextY = 0;
				}
			}
		}

		// The new position is the end of the clamped ray with its 2D y turned back into -z, and
		// the mesh then follows.
		this.origin.set(this.rayEnd.x, nextY, -this.rayEnd.y);
		updateParts();

		if(this.spawnCountdown > 0)
		{
			this.spawnCountdown--;

			// The drop is placed at the racer's new origin on its current segment and remembered,
			// so this racer ignores it until it changes segment.
			if(this.spawnCountdown == 0)
			{
				Sprite spawnedSprite;
				(spawnedSprite = new Sprite(10, 70)).setOrigin(this.origin, 50, 50, 400, 0);
				spawnedSprite.build(kind10Verts, FACES, kind10Colors);
				spawnedSprite.faces[0].sprite = spawnedSprite;
				spawnedSprite.setTexture(GameCanvas.gameData, 72);
				GameCanvas.battleField.segments[this.segment].addSprite(spawnedSprite);
				this.dropSegment = this.segment;
				this.dropSprite = spawnedSprite;
			}
		}
	}

	/**
	 * Rebuilds every vertex from the VERTICES template: scale by size, rotate by angle, move to
	 * origin. Starting from the template each time means no rotation builds up, so it has to run
	 * after any change to origin, angle or size.
	 */
	private void updateParts()
	{
		for(int i = 0; i < this.faces[0].vertices.length; i++)
		{
			this.faces[0].vertices[i].set(VERTICES[i][0], VERTICES[i][1], VERTICES[i][2]);
			this.faces[0].vertices[i].scaleBy(this.sizeX, this.sizeY, this.sizeZ);
			this.faces[0].vertices[i].yaw(this.angle);
			this.faces[0].vertices[i].moveBy(this.origin);
		}
	}

	public final void paint(Graphics graphics)
	{
		// levelIndex is the first DEPTH_LEVELS entry above the on-screen height, or
		// DEPTH_LEVELS.length if there is none; at 0 no body is drawn, and most overlays need more
		// than 4.
		int levelIndex = DEPTH_LEVELS.length;

		for(int i = 0; i < DEPTH_LEVELS.length; i++)
		{
			if(this.height < DEPTH_LEVELS[i])
			{
				levelIndex = i;
				break;
			}
		}

		// Relative view angle to the camera in 12 sectors of 30 centred on multiples of 30 (20
		// gives 1), and in 24 sectors of 15 for cornerAngle. At the top level cornerAngle 1, 3, 21
		// and 23, around 15 and 45 either side of 0, select dedicated sequences.
		int angleIndex = Geometry.wrapAngle(15 + GameCanvas.battleField.camera.getHeading() - this.angle) / 30;
		int cornerAngle = Geometry.wrapAngle(7 + GameCanvas.battleField.camera.getHeading() - this.angle) / 15;

		if(this.boostTimer >= 0 && levelIndex > 0)
		{
			this.boostFlame.refresh(54 + levelIndex - 1, false, false, false);

			if(levelIndex == DEPTH_LEVELS.length)
			{
				if(cornerAngle == 1)
					this.boostFlame.changeSequence(12);
				else if(cornerAngle == 3)
					this.boostFlame.changeSequence(13);
				else if(cornerAngle == 21)
					this.boostFlame.changeSequence(14);
				else if(cornerAngle == 23)
					this.boostFlame.changeSequence(15);
				else
					this.boostFlame.changeSequence(0 + angleIndex);
			}
			else
				this.boostFlame.changeSequence(0 + angleIndex);

			this.boostFlame.setPosition(screenX, screenY);
			// The flame frame follows boostTimer, so it stays in step with the boost.
			this.boostFlame.setFrame(this.boostTimer % this.boostFlame.getFrameCount());
			this.boostFlame.paint(graphics);
		}

		if(levelIndex > 0)
		{
			this.bodyAnim.refresh(0 + this.bodyIndex * DEPTH_LEVELS.length + levelIndex - 1, false, false, false);
			this.headAnim.refresh(24 + this.headIndex * DEPTH_LEVELS.length + levelIndex - 1, false, false, false);

			// Stunned racers show sequence 12 at every depth, ahead of the view-angle choice.
			if(this.stunned)
			{
				this.bodyAnim.changeSequence(12);
				this.headAnim.changeSequence(12);
			}
			else if(levelIndex == DEPTH_LEVELS.length)
			{
				if(cornerAngle == 1)
				{
					this.bodyAnim.changeSequence(13);
					this.headAnim.changeSequence(13);
				}
				else if(cornerAngle == 3)
				{
					this.bodyAnim.changeSequence(14);
					this.headAnim.changeSequence(14);
				}
				else if(cornerAngle == 21)
				{
					this.bodyAnim.changeSequence(15);
					this.headAnim.changeSequence(15);
				}
				else if(cornerAngle == 23)
				{
					this.bodyAnim.changeSequence(16);
					this.headAnim.changeSequence(16);
				}
				else
				{
					this.bodyAnim.changeSequence(0 + angleIndex);
					this.headAnim.changeSequence(0 + angleIndex);
				}
			}
			else
			{
				this.bodyAnim.changeSequence(0 + angleIndex);
				this.headAnim.changeSequence(0 + angleIndex);
			}

			this.bodyAnim.setPosition(screenX, screenY);
			this.bodyAnim.paint(graphics);
			this.headAnim.setPosition(screenX, screenY);
			this.headAnim.paint(graphics);
		}

		// Body and head keep animating even when not drawn.
		this.bodyAnim.advanceFrame(true);
		this.headAnim.advanceFrame(true);

		if(this.stunned)
		{
			if(levelIndex > 4)
			{
				this.stunEffect.setPosition(screenX, screenY);
				this.stunEffect.paint(graphics);
			}

			this.stunEffect.advanceFrame(true);
		}

		if(this.shieldTimer >= 0 && levelIndex > 0)
		{
			this.shieldEffect.refresh(48 + levelIndex - 1, false, false, false);

			if(levelIndex == DEPTH_LEVELS.length)
			{
				if(cornerAngle == 1)
					this.shieldEffect.changeSequence(13);
				else if(cornerAngle == 3)
					this.shieldEffect.changeSequence(14);
				else if(cornerAngle == 21)
					this.shieldEffect.changeSequence(15);
				else if(cornerAngle == 23)
					this.shieldEffect.changeSequence(16);
				else
					this.shieldEffect.changeSequence(0 + angleIndex);
			}
			else
				this.shieldEffect.changeSequence(0 + angleIndex);

			this.shieldEffect.setPosition(screenX, screenY);
			this.shieldEffect.setFrame(this.shieldTimer % this.shieldEffect.getFrameCount());
			this.shieldEffect.paint(graphics);
		}

		if(this.spawnCountdown > 0 && levelIndex > 4)
		{
			this.spawnEffect.setPosition(screenX, screenY);
			this.spawnEffect.paint(graphics);
		}

		if(this.brakeEffect != null)
		{
			if(levelIndex > 4)
			{
				if(levelIndex == DEPTH_LEVELS.length)
				{
					if(cornerAngle == 1)
						this.brakeEffect.changeSequence(12);
					else if(cornerAngle == 3)
						this.brakeEffect.changeSequence(13);
					else if(cornerAngle == 21)
						this.brakeEffect.changeSequence(14);
					else if(cornerAngle == 23)
						this.brakeEffect.changeSequence(15);
					else
						this.brakeEffect.changeSequence(0 + angleIndex);
				}
				else
					this.brakeEffect.changeSequence(0 + angleIndex);

				this.brakeEffect.setPosition(screenX, screenY);
				this.brakeEffect.paint(graphics);
			}

			// advanceFrame(false) returning true ends this one-shot effect and frees the field for
			// the next trigger.
			if(this.brakeEffect.advanceFrame(false))
				this.brakeEffect = null;
		}

		if(this.dragEffect != null)
		{
			if(levelIndex > 4)
			{
				if(levelIndex == DEPTH_LEVELS.length)
				{
					if(cornerAngle == 1)
						this.dragEffect.changeSequence(12);
					else if(cornerAngle == 3)
						this.dragEffect.changeSequence(13);
					else if(cornerAngle == 21)
						this.dragEffect.changeSequence(14);
					else if(cornerAngle == 23)
						this.dragEffect.changeSequence(15);
					else
						this.dragEffect.changeSequence(0 + angleIndex);
				}
				else
					this.dragEffect.changeSequence(0 + angleIndex);

				this.dragEffect.setPosition(screenX, screenY);
				this.dragEffect.paint(graphics);
			}

			if(this.dragEffect.advanceFrame(false))
				this.dragEffect = null;
		}

		if(this.hazardEffect != null)
		{
			if(levelIndex > 4)
			{
				if(levelIndex == DEPTH_LEVELS.length)
				{
					if(cornerAngle == 1)
						this.hazardEffect.changeSequence(12);
					else if(cornerAngle == 3)
						this.hazardEffect.changeSequence(13);
					else if(cornerAngle == 21)
						this.hazardEffect.changeSequence(14);
					else if(cornerAngle == 23)
						this.hazardEffect.changeSequence(15);
					else
						this.hazardEffect.changeSequence(0 + angleIndex);
				}
				else
					this.hazardEffect.changeSequence(0 + angleIndex);

				this.hazardEffect.setPosition(screenX, screenY);
				this.hazardEffect.paint(graphics);
			}

			if(this.hazardEffect.advanceFrame(false))
				this.hazardEffect = null;
		}

		if(this.wallBump != null)
		{
			if(levelIndex > 4)
			{
				// Shown only for angleIndex 0, 1, 11 and 5 to 7.
				if(angleIndex <= 1 || angleIndex == 11 || (angleIndex >= 5 && angleIndex <= 7))
				{
					this.wallBump.setPosition(screenX, screenY);
					this.wallBump.paint(graphics);
				}
			}

			if(this.wallBump.advanceFrame(false))
				this.wallBump = null;
		}

		if(this.collisionEffect != null)
		{
			if(levelIndex > 4)
			{
				// Projects the stored ram midpoint and offsets it by the same 120, 160 point that
				// popups use.
				this.contactPoint.assign(GameCanvas.battleField.camera.project(this.collisionPos));
				this.collisionEffect.setPosition((int)this.contactPoint.x + 120, 160 + this.height / 2 - (int)this.contactPoint.y);
				this.collisionEffect.paint(graphics);
			}

			if(this.collisionEffect.advanceFrame(false))
				this.collisionEffect = null;
		}

		if(this.knockbackEffect != null)
		{
			if(levelIndex > 4)
			{
				if(levelIndex == DEPTH_LEVELS.length)
				{
					if(cornerAngle == 1)
						this.knockbackEffect.changeSequence(12);
					else if(cornerAngle == 3)
						this.knockbackEffect.changeSequence(13);
					else if(cornerAngle == 21)
						this.knockbackEffect.changeSequence(14);
					else if(cornerAngle == 23)
						this.knockbackEffect.changeSequence(15);
					else
						this.knockbackEffect.changeSequence(0 + angleIndex);
				}
				else
					this.knockbackEffect.changeSequence(0 + angleIndex);

				this.knockbackEffect.setPosition(screenX, screenY);
				this.knockbackEffect.paint(graphics);
			}

			if(this.knockbackEffect.advanceFrame(false))
				this.knockbackEffect = null;
		}

		if(this.boostTimer >= 0 && levelIndex > 0)
		{
			this.boostSmoke.refresh(60 + levelIndex - 1, false, false, false);

			if(levelIndex == DEPTH_LEVELS.length)
			{
				if(cornerAngle == 1)
					this.boostSmoke.changeSequence(12);
				else if(cornerAngle == 3)
					this.boostSmoke.changeSequence(13);
				else if(cornerAngle == 21)
					this.boostSmoke.changeSequence(14);
				else if(cornerAngle == 23)
					this.boostSmoke.changeSequence(15);
				else
					this.boostSmoke.changeSequence(0 + angleIndex);
			}
			else
				this.boostSmoke.changeSequence(0 + angleIndex);

			this.boostSmoke.setPosition(screenX, screenY);
			this.boostSmoke.setFrame(this.boostTimer % this.boostSmoke.getFrameCount());
			this.boostSmoke.paint(graphics);
		}

		if(this.spinTimer >= 0 && levelIndex > 0)
		{
			this.spinEffect.changeSequence(0 + levelIndex - 1);
			this.spinEffect.setPosition(screenX, screenY);

			// The spin plays once over its first frames, while dizzy loops for four times its
			// frame count.
			if(this.spinTimer < this.spinEffect.getFrameCount())
			{
				this.spinEffect.setFrame(this.spinTimer);
				this.spinEffect.paint(graphics);
			}
		}

		if(this.dizzyTimer >= 0 && levelIndex > 0)
		{
			this.dizzyEffect.setPosition(screenX, screenY);

			if(this.dizzyTimer < this.dizzyEffect.getFrameCount() << 2)
			{
				this.dizzyEffect.setFrame(this.dizzyTimer % this.dizzyEffect.getFrameCount());
				this.dizzyEffect.paint(graphics);
			}
		}

		// Pickup effects need levelIndex above 0 to advance as well as to draw.
		for(int i = 0; i < this.effects.length; i++)
		{
			if(this.effects[i] != null && levelIndex > 0)
			{
				this.effects[i].setPosition(screenX, screenY);
				this.effects[i].paint(graphics);

				if(this.effects[i].advanceFrame(false))
					this.effects[i] = null;
			}
		}

		for(int i = 0; i < GameCanvas.battleField.cars.length; i++)
		{
			// Marks this racer when any car targets it, if either of the two is the local racer.
			if(GameCanvas.battleField.cars[i].targetIndex == this.appearanceIndex && (this.appearanceIndex == GameCanvas.playerIndex || GameCanvas.battleField.cars[i].appearanceIndex == GameCanvas.playerIndex))
			{
				GfxUtil.onUnload();
				targetMarker.setPosition(screenX, screenY);
				targetMarker.paint(graphics);
				targetMarker.advanceFrame(true);
			}
		}

		// The name sits a quarter of the height plus 30 above screenY and is drawn only when that
		// point lies inside 240 by 320; the local racer gets its own colour.
		if(this.name != null && screenX > 0 && screenX < 240 && screenY - this.height / 4 - 30 > 0 && screenY - this.height / 4 - 30 < 320)
		{
			if(this.appearanceIndex == GameCanvas.playerIndex)
				GameCanvas.drawOutlinedText(graphics, this.name, screenX, screenY - this.height / 4 - 30, 57, 1438467);
			else
				GameCanvas.drawOutlinedText(graphics, this.name, screenX, screenY - this.height / 4 - 30, 57, 16711936);
		}
	}

	public final void release()
	{
		// Drops animation references after the base release.
		super.release();
		this.bodyAnim = null;
		this.headAnim = null;
		this.boostFlame = null;
		this.boostSmoke = null;
		this.shieldEffect = null;
		this.wallBump = null;
		this.collisionEffect = null;
		this.targetMarker = null;
		this.spinEffect = null;
		this.dizzyEffect = null;
		this.effects = null;
	}
}
