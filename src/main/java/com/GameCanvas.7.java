package com;

import java.util.Vector;

import app.core.AppContext;
import app.core.KeyListener;
import app.moregame.GfxUtil;
import app.moregame.Metrics;
import app.moregame.RecordStorage;
import app.sprite.AnimationPlayer;
import app.sprite.SpriteSheet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import score.ScoreScene;

public final class GameCanvas extends Canvas implements Callback, KeyListener, Metrics, Runnable {
	public static long intervalTime = 82L;
	private static int[] stateStack;
	private static int nStackCurPos;
	public static long gameClock;
	private static int subState;
	private static int[] layout_char;
	public static String[] resultLines;
	public static SpriteSheet gameData;
	private static AnimationPlayer imgCursor;
	private static AnimationPlayer imgBkgArea;
	private static AnimationPlayer Animation_Select;
	private static int animEnd;
	private static int selectedItem;
	private static String[] menuItems;
	private static int curMenuItem;
	private static int scroll;
	private static int numMenuItems;
	private static int totalVisibleItems;
	private static int sx;
	private static int sy;
	private static int cellInc;
	private static int searchTimeout;
	private static int finalScore;
	private static AnimationPlayer Animation_result;
	private static int menu_dropState;
	private static int char_gender_x;
	private static int char_career_x;
	private static int sx2;
	private static int cellWidth2;
	private static boolean rewardGranted;
	private static int finalRank;
	public static Image screenImage;
	public static Image backImage;
	public static Image titleImage;
	public static Image loadingImage;
	public static int animTick;
	public static int gameMode;
	public static boolean replayLoaded;
	public static int playerCount;
	public static int localPlayer;
	private static int tyrantSubTemp;
	public static int tyrantSubIndex;
	public static String[] playerNames;
	public static int[] playerIds;
	public static int[] playerX;
	public static int[] playerY;
	public static int[][] playerSlots;
	public static int[] playerResults;
	public static int[] playerRanks;
	public static long replayTime;
	public static int[][] inputRecord;
	public static int[][] replayInput;
	public static int bonusGold;
	private static int totalGold;
	private static int rankGold;
	private static int extraGold;
	private static int bonusGoldShown;
	private static int expGain;
	private static int goldGain;
	private static int pkScore;
	private static int oldLevel;
	private static int bestScore;
	public static int stageIndex;
	public static int trackIndex;
	public static int courseOption;
	private static long lastFrameTime;
	private static long currentFrameTime = 0L;
	private static boolean isRunning;
	private static boolean isPaused;
	private static boolean isCanvasHide;
	private static int mKeyHeld;
	private static int mKeysHeldPrev;
	private static int mKeyPressed;
	private static int holdTime;
	private int resultTick;

	/**
	 * Reads a replay written by saveReplay. The read order must match the write order exactly, or
	 * every later field shifts.
	 */
	private static void loadReplay(int slot) {
		System.out.println("loadReplay " + slot);
		if (RecordStorage.open("replay_k3" + slot)) {
			RecordStorage.read();
			int[] ints = RecordStorage.getInts();
			String[] strings = RecordStorage.getStrings();
			int intPos = 0;
			int strPos = 0;
			replayLoaded = true;
			// Skips the mode field at ints[0]; the mode itself is read directly from ints[0] on
			// the next line.
			intPos++;
			// mode 0 stores only the local player's input, other modes store every player's
			if ((gameMode = ints[0]) != 0) {
				RecordStorage.close();
				// Skips the player count at ints[1], which is read directly below.
				intPos++;
				playerIds = new int[playerCount = ints[1]];
				playerNames = new String[playerCount];
				playerX = new int[playerCount];
				playerY = new int[playerCount];
				playerSlots = new int[playerCount][4];
				playerResults = new int[playerCount];
				playerRanks = new int[playerCount];
				for (int player = 0; player < playerCount; player++) {
					playerIds[player] = ints[intPos++];
					playerNames[player] = strings[strPos++];
					playerX[player] = ints[intPos++];
					playerY[player] = ints[intPos++];
					for (int slot4 = 0; slot4 < 4; slot4++) {
						playerSlots[player][slot4] = ints[intPos++];
					}
					playerResults[player] = 0;
					playerRanks[player] = 0;
				}
				trackIndex = ints[intPos++];
				courseOption = ints[intPos++];
				stageIndex = ints[intPos++];
				localPlayer = ints[intPos++];
				// Every player gets 5000 frames, so a stored frame number must be below 5000. A 0
				// entry means no action at that frame.
				replayInput = new int[playerCount][5000];
				for (int player = 0; player < playerCount; player++) {
					for (int action = 0; action < 7; action++) {
						int count = ints[intPos++];
						for (int n = 0; n < count; n++) {
							// Actions are stored 1..7 so that 0 can mean "nothing this frame".
							replayInput[player][ints[intPos++]] = action + 1;
						}
					}
				}
				return;
			}
			// Longs are only read in mode 0, matching saveReplay, which only writes them there.
			long[] longs = RecordStorage.getLongs();
			RecordStorage.close();
			intPos++;
			playerNames = new String[playerCount = ints[1]];
			playerX = new int[playerCount];
			playerY = new int[playerCount];
			playerSlots = new int[playerCount][4];
			playerResults = new int[playerCount];
			playerRanks = new int[playerCount];
			for (int player = 0; player < playerCount; player++) {
				playerNames[player] = strings[strPos++];
				playerX[player] = ints[intPos++];
				playerY[player] = ints[intPos++];
				for (int slot4 = 0; slot4 < 4; slot4++) {
					playerSlots[player][slot4] = ints[intPos++];
				}
				playerResults[player] = 0;
				playerRanks[player] = 0;
			}
			replayTime = longs[0];
			trackIndex = ints[intPos++];
			courseOption = ints[intPos++];
			stageIndex = ints[intPos++];
			localPlayer = ints[intPos++];
			replayInput = new int[playerCount][5000];
			for (int action = 0; action < 7; action++) {
				int count = ints[intPos++];
				for (int n = 0; n < count; n++) {
					// In mode 0 only the local player's row is filled; the other rows stay all 0.
					replayInput[localPlayer][ints[intPos++]] = action + 1;
				}
			}
		} else {
			RecordStorage.close();
		}
	}

	/**
	 * Writes inputRecord as a sparse list. Each action gets its count and then the frame numbers
	 * where it occurred. Entries outside 1..7 are dropped.
	 */
	private static void saveReplay(int slot) {
		System.out.println("saveReplay " + slot);
		RecordStorage.open("replay_k3" + slot);
		if (gameMode == 0) {
			// frame numbers grouped by the action (1..7) recorded in them
			Vector[] frames = new Vector[7];
			for (int action = 0; action < frames.length; action++) {
				frames[action] = new Vector();
			}
			int total = 0;
			for (int frame = 0; frame < inputRecord[localPlayer].length; frame++) {
				if (inputRecord[localPlayer][frame] > 0 && inputRecord[localPlayer][frame] < frames.length + 1) {
					// Frame numbers are kept as strings because Vector holds objects. They are
					// parsed back when copied into the int array.
					frames[inputRecord[localPlayer][frame] - 1].addElement(Integer.toString(frame));
					total++;
				}
			}
			// 2 header ints, 6 per player, 4 track fields, 7 action counts, then one int per
			// recorded frame. Example: 2 players and 10 recorded frames give 6 + 12 + 7 + 10 = 35.
			int[] ints = new int[6 + playerCount * 6 + 7 + total];
			long[] longs = new long[1];
			String[] strings = new String[playerCount];
			int intPos = 0;
			int strPos = 0;
			ints[intPos++] = 0;
			ints[intPos++] = playerCount;
			for (int player = 0; player < playerCount; player++) {
				strings[strPos++] = playerNames[player];
				ints[intPos++] = playerX[player];
				ints[intPos++] = playerY[player];
				for (int slot4 = 0; slot4 < 4; slot4++) {
					ints[intPos++] = playerSlots[player][slot4];
				}
			}
			longs[0] = replayTime;
			ints[intPos++] = trackIndex;
			ints[intPos++] = courseOption;
			ints[intPos++] = stageIndex;
			ints[intPos++] = localPlayer;
			for (int action = 0; action < frames.length; action++) {
				ints[intPos++] = frames[action].size();
				for (int n = 0; n < frames[action].size(); n++) {
					ints[intPos++] = Integer.parseInt((String) frames[action].elementAt(n));
				}
			}
			RecordStorage.putInts(ints);
			RecordStorage.putLongs(longs);
			RecordStorage.putStrings(strings);
			RecordStorage.write();
			RecordStorage.close();
			return;
		}
		Vector[][] frames = new Vector[playerCount][7];
		int total = 0;
		for (int player = 0; player < playerCount; player++) {
			for (int action = 0; action < frames[player].length; action++) {
				frames[player][action] = new Vector();
			}
			for (int frame = 0; frame < inputRecord[player].length; frame++) {
				if (inputRecord[player][frame] > 0 && inputRecord[player][frame] < frames[player].length + 1) {
					frames[player][inputRecord[player][frame] - 1].addElement(Integer.toString(frame));
					total++;
				}
			}
		}
		// 2 header ints, 7 per player, 4 track fields, 7 counts per player, then the frames.
		// Example: 2 players and 10 frames give 6 + 14 + 14 + 10 = 44.
		int[] ints = new int[6 + playerCount * 7 + playerCount * 7 + total];
		String[] strings = new String[playerCount];
		int intPos = 0;
		int strPos = 0;
		// The non-zero mode tag makes loadReplay take its all-players branch.
		ints[intPos++] = 1;
		ints[intPos++] = playerCount;
		for (int player = 0; player < playerCount; player++) {
			ints[intPos++] = playerIds[player];
			strings[strPos++] = playerNames[player];
			ints[intPos++] = playerX[player];
			ints[intPos++] = playerY[player];
			for (int slot4 = 0; slot4 < 4; slot4++) {
				ints[intPos++] = playerSlots[player][slot4];
			}
		}
		ints[intPos++] = trackIndex;
		ints[intPos++] = courseOption;
		ints[intPos++] = stageIndex;
		ints[intPos++] = localPlayer;
		for (int player = 0; player < playerCount; player++) {
			for (int action = 0; action < frames[player].length; action++) {
				ints[intPos++] = frames[player][action].size();
				for (int n = 0; n < frames[player][action].size(); n++) {
					ints[intPos++] = Integer.parseInt((String) frames[player][action].elementAt(n));
				}
			}
		}
		RecordStorage.putInts(ints);
		RecordStorage.putStrings(strings);
		RecordStorage.write();
		RecordStorage.close();
	}

	/**
	 * Main loop. It spins until intervalTime (82 ms, about 12 frames a second) has passed since
	 * the last frame, then updates and paints synchronously.
	 */
	public final void run() {
		animTick = 0;
		animEnd = 0;
		selectedItem = 0;
		searchTimeout = 0;
		menu_dropState = 0;
		finalScore = 0;
		finalRank = 0;
		tyrantSubTemp = -1;
		tyrantSubIndex = -1;
		switchState(101);

		while (isRunning) {
			if ((currentFrameTime = System.currentTimeMillis()) >= lastFrameTime + intervalTime) {
				// The player is serviced on every elapsed interval, even while the canvas is
				// hidden.
				GfxUtil.updatePlayer();

				// While hidden, lastFrameTime is not advanced. The first visible pass therefore
				// runs a frame at once.
				if (!isCanvasHide) {
					long nNow = currentFrameTime;
					long nlast = lastFrameTime;
					lastFrameTime = System.currentTimeMillis();
					updateState();
					animTick++;
					repaint();
					serviceRepaints();
					Thread.yield();
				}
			}
		}
		GfxUtil.stopMusic();
		AppContext.getInstance().exit();
	}

	/**
	 * Collapses the stack to one entry. The current top is hidden, the new state is shown, and
	 * that state becomes the only entry, at index 0.
	 */
	private void switchState(int nstateid) {
		stateStack[0] = stateStack[nStackCurPos];
		nStackCurPos = 0;

		if (0 == 0) {
			System.out.println("current state:" + stateStack[0]
					+ " --> new state:" + nstateid);
			setScreenState(stateStack[0], false);
			setScreenState(nstateid, true);
			stateStack[0] = nstateid;
		} else {
			System.out.println("CAN'T SWITCH STATE");
		}

		return;
	}

	/**
	 * Stack positions run 0..4, so at most four states can sit above the base. The state
	 * underneath is not hidden, so it still exists below the pushed one.
	 */
	private void pushState(int nstateid) {
		if (nStackCurPos >= 4) {
			System.out.println("CAN'T PUSH STATE");
		} else {
			System.out.println("current state:" + stateStack[nStackCurPos]
					+ " --> push state:" + nstateid);
			++nStackCurPos;
			setScreenState(nstateid, true);
			stateStack[nStackCurPos] = nstateid;
		}

		return;
	}

	/**
	 * The base entry at index 0 is never popped. With bNotifyShow false, the state revealed
	 * underneath is not told it is shown again.
	 */
	private void popState(boolean bNotifyShow) {
		if (nStackCurPos > 0) {
			System.out.println("current state:" + stateStack[nStackCurPos]
					+ " --> pop state:" + stateStack[nStackCurPos - 1]);
			setScreenState(stateStack[nStackCurPos], false);

			--nStackCurPos;
			if (bNotifyShow) {
				setScreenState(stateStack[nStackCurPos], true);
			}
		} else {
			System.out.println("CAN'T POP STATE");
		}

		return;
	}

	protected final void showNotify() {
		System.out.println("==================showNotify===================");
		isCanvasHide = false;
		// State 20 stays paused after the canvas reappears, so that state has to resume itself.
		if (stateStack[nStackCurPos] != 20) {
			resume();
		}
	}

	protected final void hideNotify() {
		System.out.println("===============hideNotify===================");
		// Held keys are cleared because release events can be lost while hidden. Without this, a
		// key could stay stuck down.
		mKeyHeld = 0;
		mKeysHeldPrev = 0;
		isCanvasHide = true;
		suspend();
	}

	public static final boolean isSuspended() {
		return isPaused;
	}

	private static void suspend() {
		GfxUtil.setPlayMode(3);
		isPaused = true;
	}

	private static void resume() {
		GfxUtil.setPlayMode(2);
		isPaused = false;
	}

	public static final boolean wasKeyPressed(int nKeyCode) {
		if ((mKeyPressed & nKeyCode) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean isKeyHeld(int nKeyCode) {
		if ((mKeyHeld & nKeyCode) != 0) {
			return true;
		} else {
			return false;
		}
	}

	// the second argument is not used; the repeat delay is fixed at 8 frames
	private static boolean isRepeatKey(int nKeyCode, int holdFrames) {
		if (holdTime >= 8) {
			if ((mKeyHeld & nKeyCode) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Call once per frame. pressed means down now but not last frame. Example: prev 0b0011 and
	 * held 0b0110 give pressed 0b0100.
	 */
	private static void updateKeyState() {
		mKeyPressed = (mKeysHeldPrev ^ mKeyHeld) & mKeyHeld;
		mKeysHeldPrev = mKeyHeld;

		// holdTime counts frames with any key down. It resets only when all keys are released, not
		// when keys change.
		if (mKeyHeld == 0) {
			holdTime = 0;
		} else {
			holdTime++;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Math.abs folds negative key codes onto the same small values, so 1..7 and 11 map whether
		// the device reports them signed or not.
		mKeyHeld |= keyToMask(Math.abs(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		mKeyHeld &= ~keyToMask(Math.abs(keyCode));
	}

	/**
	 * Each key gets its own bit, so several held keys combine in one int. Unmapped codes give 0
	 * and are ignored.
	 */
	private static int keyToMask(final int key) {
		int mask = 0;
		switch (key) {
		case 1:
			mask = 1;
			break;
		case 2:
			mask = 2;
			break;
		case 3:
			mask = 4;
			break;
		case 4:
			mask = 8;
			break;
		case 5:
			mask = 16;
			break;
		case 6:
			mask = 32;
			break;
		case 7:
			mask = 64;
			break;
		case 11:
			mask = 128;
			break;
		case Canvas.KEY_POUND:
			mask = 256;
			break;
		case Canvas.KEY_STAR:
			mask = 512;
			break;
		case Canvas.KEY_NUM0:
			mask = 1024;
			break;
		case Canvas.KEY_NUM1:
			mask = 2048;
			break;
		case Canvas.KEY_NUM2:
			mask = 4096;
			break;
		case Canvas.KEY_NUM3:
			mask = 8192;
			break;
		case Canvas.KEY_NUM4:
			mask = 16384;
			break;
		case Canvas.KEY_NUM5:
			mask = 32768;
			break;
		case Canvas.KEY_NUM6:
			mask = 65536;
			break;
		case Canvas.KEY_NUM7:
			mask = 131072;
			break;
		case Canvas.KEY_NUM8:
			mask = 262144;
			break;
		case Canvas.KEY_NUM9:
			mask = 524288;
			break;
		default:
			break;
		}

		return mask;
	}

	// Builds the race result screen and grants the rewards; with false it releases the screen's animations.
	private void setupPanel(boolean isInit) {
		int i;

		if (isInit) {
			resultTick = 0;
			ScoreScene.getInstance().resetState();

			subState = 0;

			layout_char = new int[20];
			imgBkgArea = new AnimationPlayer(gameData, 107, true);
			imgBkgArea.selectSequence(0);
			imgBkgArea.setPosition(120, 160);
			// Fills layout_char with rectangles as x, y, w, h from the background frame. 0..3
			// centre the result animation, 4..7 give the stat columns, and 8..11 give the menu
			// area.
			imgBkgArea.getHitboxes(layout_char, 4, 0, 0);

			Animation_result = new AnimationPlayer(gameData, 107, true);
			if (gameMode == 0) {
				// In mode 0 the sequence follows the 0-based rank. Other modes use 7 for a result
				// below the threshold (0, or the opponent's field 4) and 8 otherwise.
				Animation_result.selectSequence(1 + playerRanks[localPlayer]);
			} else if (tyrantSubIndex == -1) {
				if (playerResults[localPlayer] < 0) {
					Animation_result.selectSequence(7);
				} else {
					Animation_result.selectSequence(8);
				}
			} else if (playerResults[localPlayer] < Integer.parseInt(Callback.opponents[tyrantSubIndex][4])) {
				Animation_result.selectSequence(7);
			} else {
				Animation_result.selectSequence(8);
			}
			Animation_result.setPosition(layout_char[0] + layout_char[2] / 2, layout_char[1] + layout_char[3] / 2);

			Animation_Select = new AnimationPlayer(gameData, 95, true);
			Animation_Select.selectSequence(0);
			imgCursor = new AnimationPlayer(gameData, 97, true);

			for (i = 0; i < layout_char.length; i++) {
				System.out.print(layout_char[i] + " ");
				if (i % 4 == 3)
					System.out.println();
			}

			if (gameMode == 0) {
				// A rank below clearRanks for the track counts as a clear. Ranks are 0-based, and
				// lower is better.
				if (playerRanks[localPlayer] < Callback.clearRanks[trackIndex]) {
					menuItems = Callback.clearMenu;
					GfxUtil.selectTrack(6, 1);
					GfxUtil.setPlayMode(1);
				} else {
					menuItems = Callback.failMenu;
					GfxUtil.selectTrack(7, 1);
					GfxUtil.setPlayMode(1);
				}
			} else if (tyrantSubIndex == -1) {
				if (playerResults[localPlayer] < 0) {
					if (rewardGranted) {
						menuItems = Callback.resultMenu;
					} else {
						menuItems = Callback.pkWinMenu;
					}
					GfxUtil.selectTrack(6, 1);
					GfxUtil.setPlayMode(1);
				} else {
					if (rewardGranted) {
						menuItems = Callback.resultMenu;
					} else {
						menuItems = Callback.pkLoseMenu;
					}
					GfxUtil.selectTrack(7, 1);
					GfxUtil.setPlayMode(1);
				}
			} else if (playerResults[localPlayer] < Integer.parseInt(Callback.opponents[tyrantSubIndex][4])) {
				if (rewardGranted) {
					menuItems = Callback.resultMenu;
				} else {
					menuItems = Callback.pkWinMenu;
				}
				GfxUtil.selectTrack(6, 1);
				GfxUtil.setPlayMode(1);
			} else {
				if (rewardGranted) {
					menuItems = Callback.resultMenu;
				} else {
					menuItems = Callback.pkLoseMenu;
				}
				GfxUtil.selectTrack(7, 1);
				GfxUtil.setPlayMode(1);
			}

			curMenuItem = menu_dropState;

			numMenuItems = menuItems.length;

			// Rows are CHAR_HEIGHT + 2 tall. If all items do not fit the menu height, only as many
			// whole rows as fit are shown.
			if ((Metrics.CHAR_HEIGHT + 2) * numMenuItems <= layout_char[11]) {
				totalVisibleItems = numMenuItems;
			} else {
				totalVisibleItems = layout_char[11] / (Metrics.CHAR_HEIGHT + 2);
			}

			sx = layout_char[8] + layout_char[10] / 2;
			sy = layout_char[9] + layout_char[11] / totalVisibleItems / 2;
			cellInc = layout_char[11] / totalVisibleItems;
			// Scrolls so the current item is the last visible row. Example: item 5 with 3 visible
			// rows gives scroll 3.
			scroll = Math.max(curMenuItem - totalVisibleItems + 1, 0);

			char_gender_x = layout_char[4] + layout_char[6] / 4;
			char_career_x = layout_char[4] + layout_char[6] * 3 / 4;

			sx2 = layout_char[5] + layout_char[7] / Callback.statLabels.length / 2;
			cellWidth2 = layout_char[7] / Callback.statLabels.length;

			if (gameMode == 0) {
				if (playerRanks[localPlayer] < Callback.clearRanks[trackIndex]) {
					rankGold = Callback.rankGoldTable[trackIndex][playerRanks[localPlayer]];
				} else {
					rankGold = 0;
					extraGold = 0;
				}
				bonusGoldShown = bonusGold;
				totalGold = rankGold + extraGold + bonusGoldShown;
				if (PlayerData.bonusMode == 3) {
					// Bonus mode 3 doubles the gold.
					totalGold <<= 1;
				}
				tyrantSubTemp = playerRanks[localPlayer];
				// The check value is encoded from the same capped sum that is then stored, so gold
				// and goldCheck stay paired. Both are capped at 10,000,000.
				PlayerData.goldCheck = new ValueEncoder().encode("G" + Math.min(PlayerData.gold + totalGold, 10000000));
				PlayerData.gold = Math.min(PlayerData.gold + totalGold, 10000000);
				if (playerRanks[localPlayer] < Callback.clearRanks[trackIndex]) {
					// stage cleared: mark it and unlock the next one
					PlayerData.stageCleared[stageIndex] = true;
					if (stageIndex + 1 < PlayerData.stageUnlocked.length) {
						PlayerData.stageUnlocked[stageIndex + 1] = true;
					}
					if (stageIndex == PlayerData.stageCleared.length - 1) {
						menuItems = Callback.allClearMenu;
					}
				}
			} else if (!rewardGranted) {
				oldLevel = PlayerData.level;
				pkScore = computeScore(stageIndex, playerResults[localPlayer]);
				bestScore = PlayerData.bestPkScore;
				int opponentScore = Integer.parseInt(Callback.opponents[tyrantSubIndex][2]);
				int opponentLevel = Integer.parseInt(Callback.opponents[tyrantSubIndex][1]);
				int baseExp = 150 + (PlayerData.level << 1);
				System.out.println("base_exp = " + baseExp);
				if (pkScore > opponentScore) {
					// Beating the opponent's score adds 10% per level the opponent is above you,
					// at most +50%. Example: at level 10, baseExp is 170; an opponent at level 13
					// gives 170 * 130 / 100 = 221.
					baseExp = baseExp * (100 + Math.min(Math.max(opponentLevel - oldLevel, 0) * 10, 50)) / 100;
				}
				System.out.println("level modified base_exp = " + baseExp);
				// Scales by (pkScore + 10000) / 20000, floored at 0. Example: 221 with pkScore
				// 30000 gives 221 * 40000 / 20000 = 442. All steps truncate by integer division.
				int scoreExp = baseExp * Math.max(pkScore + 30000 - 20000, 0) / 20000;
				System.out.println("score modifed base_exp = " + scoreExp);
				// The bonus or penalty depends on where pkScore falls relative to the stored best
				// and the opponent's score. Bonuses are capped at +200% and +100%; penalties are
				// capped at -50% and -25%.
				if (opponentScore > bestScore) {
					if (pkScore > opponentScore) {
						expGain = scoreExp * (100 + Math.min((pkScore - bestScore) * 100 / 20000, 200)) / 100;
						expGain = expGain * (100 + Math.min((opponentScore - bestScore) * 50 / 20000, 100)) / 100;
					} else if (pkScore > bestScore) {
						expGain = scoreExp * (100 + Math.min((pkScore - bestScore) * 100 / 20000, 200)) / 100;
					} else {
						expGain = scoreExp * (100 - Math.min((bestScore - pkScore) * 10 / 20000, 50)) / 100;
					}
				} else if (pkScore > bestScore) {
					expGain = scoreExp * (100 + Math.min((pkScore - bestScore) * 100 / 20000, 200)) / 100;
				} else if (pkScore > opponentScore) {
					expGain = scoreExp * (100 - Math.min((bestScore - pkScore) * 10 / 20000, 50)) / 100;
				} else {
					expGain = scoreExp * (100 - Math.min((bestScore - pkScore) * 10 / 20000, 50)) / 100;
					expGain = expGain * (100 - Math.min((bestScore - opponentScore) * 5 / 20000, 25)) / 100;
				}
				System.out.println("pk_bounus_exp = " + expGain);
				// A zero score always earns no experience. Gold then is only bonusGold plus level
				// * 100.
				if (pkScore == 0) {
					expGain = 0;
				}
				goldGain = bonusGold + PlayerData.level * 100 + expGain * 15;
				if (PlayerData.bonusMode == 2) {
					// Bonus mode 2 doubles experience; mode 3 doubles gold. The gold is computed
					// from the experience before any doubling.
					expGain <<= 1;
				}
				if (PlayerData.bonusMode == 3) {
					goldGain <<= 1;
				}
				PlayerData.bestPkScore = Math.max(pkScore, bestScore);
				PlayerData.goldCheck = new ValueEncoder().encode("G" + Math.min(PlayerData.gold + goldGain, 10000000));
				PlayerData.gold = Math.min(PlayerData.gold + goldGain, 10000000);
				// Experience is capped at 565704. The new level is the first table index whose
				// threshold is above it; if none is, the level stays unchanged.
				PlayerData.experience = Math.min(PlayerData.experience + expGain, 565704);
				for (i = 0; i < Callback.levelExpTable.length; i++) {
					if (PlayerData.experience < Callback.levelExpTable[i]) {
						PlayerData.level = i;
						break;
					}
				}
				// one medal for every medal level passed with this level-up
				int newMedals = 0;
				for (i = 0; i < Callback.medalLevels.length; i++) {
					if (PlayerData.level >= Callback.medalLevels[i] && oldLevel < Callback.medalLevels[i]) {
						newMedals++;
					}
				}
				if (newMedals > 0) {
					PlayerData.medalCheck = new ValueEncoder().encode("M" + Math.min(PlayerData.medals + newMedals, 10000));
					PlayerData.medals = Math.min(PlayerData.medals + newMedals, 10000);
				}
				// Stays 0 if no medal level lies above the current level.
				int nextMedalLevel = 0;
				for (i = 0; i < Callback.medalLevels.length; i++) {
					if (Callback.medalLevels[i] > PlayerData.level) {
						nextMedalLevel = Callback.medalLevels[i];
						break;
					}
				}
				rewardGranted = true;
				menuItems = Callback.resultMenu;
				if (PlayerData.level > oldLevel) {
					if (newMedals > 0) {
						resultLines = GfxUtil.wrapText(new String[] { Callback.resultTexts[6],
								Callback.resultTexts[2] + "  " + expGain,
								Callback.resultTexts[3] + "  " + goldGain,
								"\u606d\u559c\u60a8\u5347\u7ea7\u5230Lv." + PlayerData.level,
								"\u60a8\u83b7\u5f97\u4e86\u7cfb\u7edf\u8d60\u9001\u7684\u6781\u901f\u5fbd\u7ae0"
										+ newMedals + "\u679a" }, 140, false, 0, 0, true);
					} else {
						resultLines = GfxUtil.wrapText(new String[] { Callback.resultTexts[6],
								Callback.resultTexts[2] + "  " + expGain,
								Callback.resultTexts[3] + "  " + goldGain,
								"\u606d\u559c\u60a8\u5347\u7ea7\u5230Lv." + PlayerData.level,
								Callback.nextMedalTexts[0] + nextMedalLevel + Callback.nextMedalTexts[1] },
								140, false, 0, 0, true);
					}
				} else if (PlayerData.experience >= 565704) {
					resultLines = GfxUtil.wrapText(new String[] { Callback.resultTexts[6],
							Callback.resultTexts[2] + "  " + expGain,
							Callback.resultTexts[3] + "  " + goldGain }, 140, false, 0, 0, true);
				} else {
					resultLines = GfxUtil.wrapText(new String[] { Callback.resultTexts[6],
							Callback.resultTexts[2] + "  " + expGain,
							Callback.resultTexts[3] + "  " + goldGain,
							Callback.expTexts[1] + " " + (Callback.levelExpTable[PlayerData.level] - PlayerData.experience) },
							140, false, 0, 0, true);
				}
				// The data is saved here, inside the one-time reward branch, before subState moves
				// on.
				savePkData();
				savePlayerData();
				saveLevelData();
				subState = 202;
			}
			savePlayerData();
		} else {
			// With false, only the four animations built above are released.
			imgBkgArea.releaseImages();
			Animation_result.releaseImages();
			Animation_Select.releaseImages();
			imgCursor.releaseImages();
		}
	}
}
