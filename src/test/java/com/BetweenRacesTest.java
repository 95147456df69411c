/*
 * Drives com.MainMidlet through the screens between races and checks both the game's fields and
 * the record stores it writes. start seeds the player_k3 store with gold, badges, flags and two
 * check strings, makes the game reload it and opens the mode menu (state 11). Each step then
 * presses keys and waits on await for the state number at the top of the game's state stack. Key
 * presses are timed by the game's animTick, not by the clock, so slow frames do not drop keys.
 * stored reads the stores back afterwards to prove that the changes were saved.
 */
package com;

import static harness.MidletHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Test;

import harness.MidletHarness;

/** Upgrades (31), shop (81), player info (34) with the character (12) and car (13) pages, all clear (35). */
public class BetweenRacesTest {
	private static final String STORE = "app.moregame.RecordStorage";
	private MidletHarness phone;

	@After
	public void close() throws Exception {
		// phone is only set in start, so every test must call start before anything else for this
		// close to work.
		phone.close();
	}

	private Object game(String field) throws Exception {
		return phone.get("com.GameCanvas", field);
	}

	private Object data(String field) throws Exception {
		return phone.get("com.GameData", field);
	}

	private void await(int state) throws Exception {
		// A state counts only when loadingDone is true and it is the entry at stateIndex in
		// stateStack; the wait lasts up to 30 s.
		assertTrue("state " + state, until(() -> (Boolean) game("loadingDone") && ((int[]) game("stateStack"))[(Integer) game("stateIndex")] == state, 30000));
	}

	/** Holds each key over two of the game's frames, then leaves two frames up, whatever the load. */
	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			phone.press(code);
			frames();
			phone.release(code);
			frames();
		}
	}

	private void frames() throws Exception {
		// The wait ends once animTick passes tick + 1: from tick 40 it needs 42, so at least two
		// frames really ran with the key in its new position.
		int tick = (Integer) game("animTick");
		assertTrue(until(() -> (Integer) game("animTick") > tick + 1, 10000));
	}

	private static String md5(String s) throws Exception {
		// Signum 1 makes BigInteger read the 16-byte digest as a positive number, and %032x puts
		// back the leading zeros, so the result always has 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	/** Starts the game, writes player_k3 (gold beside the check string of checkedGold), reloads it, opens the mode menu. */
	private void start(int gold, int checkedGold, int badges, boolean allTracks) throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		Screens.toMenu(phone, RIGHT_SOFT);
		// Of the 34 flags, indexes 2, 3, 4 and 10 are set; with allTracks the loop also sets every
		// even index from 10 to 32, twelve indexes in all.
		boolean[] flags = new boolean[34];
		flags[2] = flags[3] = flags[4] = flags[10] = true;
		for (int i = 10; allTracks && i < 34; i += 2) {
			flags[i] = true;
		}
		phone.call(STORE, "openStore", "player_k3");
		// The ints are gold, 1, 3 and badges, with badges at index 3. The first check string
		// covers checkedGold rather than gold, so a test can store gold that does not match its
		// check.
		phone.call(STORE, "addIntArray", new int[] { gold, 1, 3, badges });
		phone.call(STORE, "addBooleanArray", flags);
		phone.call(STORE, "addStringArray", (Object) new String[] { md5("G" + checkedGold), md5("M" + badges) });
		phone.call(STORE, "save");
		phone.call(STORE, "closeStore");
		// loadMainPlayer reads the store again, so the values seeded here replace whatever the
		// game loaded when it started.
		phone.call("com.GameCanvas", "loadMainPlayer");
		keys(FIRE);
		await(11);
	}

	/**
	 * Each name fills in next…Array, so "Int" calls nextIntArray. The names must follow the order
	 * in which the store's arrays were written.
	 */
	private Object[] stored(String name, String... arrays) throws Exception {
		phone.call(STORE, "openStore", name);
		phone.call(STORE, "load");
		Object[] read = new Object[arrays.length];
		for (int i = 0; i < arrays.length; i++) {
			read[i] = phone.call(STORE, "next" + arrays[i] + "Array");
		}
		phone.call(STORE, "closeStore");
		return read;
	}

	@Test
	public void upgradesUntilTheGoldRunsOutAndSavesTheLevel() throws Exception {
		// 3000 gold pays for exactly three upgrades and leaves 0. The saved level is 3 in
		// player_k3box, and the gold check string is rewritten to match the new gold.
		start(3000, 3000, 0, false);
		keys(UP, FIRE);
		await(31);
		keys(FIRE, FIRE, FIRE);
		assertEquals(0, data("gold"));
		assertEquals(GameConfig.UPGRADE_TEXTS[7], ((String[]) game("textLines"))[2]);
		keys(RIGHT_SOFT);
		await(11);
		assertEquals(3, ((int[]) stored("player_k3box", "Int")[0])[3]);
		Object[] main = stored("player_k3", "Int", "String");
		assertEquals(0, ((int[]) main[0])[0]);
		assertEquals(md5("G0"), ((String[]) main[1])[0]);
	}

	@Test
	public void aChangedGoldRecordRefusesTheSpend() throws Exception {
		// The stored gold 99999 does not match a check string made for 0, so the game treats the
		// gold as 0; no upgrade is bought and 0 is what gets saved.
		start(99999, 0, 0, false);
		keys(UP, FIRE);
		await(31);
		keys(FIRE, FIRE, FIRE);
		assertEquals(0, data("gold"));
		assertEquals(0, ((int[]) data("upgradeLevels"))[0]);
		assertEquals(0, ((int[]) stored("player_k3", "Int")[0])[0]);
	}

	@Test
	public void aCarBoughtInTheShopIsChosenOnTheCarPageAndShownOnThePlayerInfo() throws Exception {
		start(0, 0, 30, false);
		keys(UP, UP, UP, FIRE);
		await(81);
		keys(DOWN, FIRE);
		await(13);
		keys(FIRE, LEFT_SOFT, FIRE, RIGHT_SOFT);
		await(81);
		keys(RIGHT_SOFT);
		await(11);
		keys(DOWN, FIRE);
		await(34);
		keys(UP, FIRE);
		await(13);
		keys(FIRE);
		await(34);
		assertEquals("车辆：旋风号", ((String[]) game("listItems"))[6]);
		// Buying the car used up all 30 badges, set flag 5 and stored 1 as the chosen car in
		// player_k3box.
		assertEquals(1, ((int[]) stored("player_k3box", "Int")[0])[2]);
		Object[] main = stored("player_k3", "Int", "Boolean");
		assertEquals(0, ((int[]) main[0])[3]);
		assertTrue(((boolean[]) main[1])[5]);
	}

	@Test
	public void theCharacterPageChangesThePlayerAndItsName() throws Exception {
		start(0, 0, 0, false);
		keys(UP, UP, FIRE);
		await(34);
		keys(UP, UP, FIRE);
		await(12);
		keys(RIGHT, FIRE);
		await(34);
		assertEquals("形象：小美", ((String[]) game("listItems"))[5]);
		assertEquals(1, ((int[]) stored("player_k3box", "Int")[0])[1]);
		// The new character's name is also written as the first string of the QQInfo_k3 store.
		assertEquals("小美", ((String[]) stored("QQInfo_k3", "Int", "String")[1])[0]);
	}

	@Test
	public void badgesAreExchangedForGold() throws Exception {
		start(0, 0, 3, false);
		keys(UP, UP, UP, FIRE);
		await(81);
		keys(DOWN, DOWN, RIGHT, RIGHT, FIRE, LEFT_SOFT);
		// Here 3 badges become 24000 gold, 8000 for each badge, and the badge count drops to 0.
		assertEquals(24000, data("gold"));
		assertEquals(0, data("badges"));
		keys(FIRE, RIGHT_SOFT);
		await(11);
		Object[] main = stored("player_k3", "Int", "String");
		assertEquals(24000, ((int[]) main[0])[0]);
		assertEquals(md5("G24000"), ((String[]) main[1])[0]);
	}

	/** Every track open: the last one's first race starts the player third, the retry first (the grid follows the place). */
	@Test
	public void clearingTheLastTrackShowsAllClear() throws Exception {
		start(0, 0, 0, true);
		keys(FIRE);
		await(14);
		keys(DOWN, DOWN, DOWN, FIRE);
		await(15);
		keys(RIGHT, RIGHT, FIRE);
		await(20);
		// '#' ends the race and leads to the result (state 30). After the first race FIRE goes to
		// upgrades (31), and after the retry FIRE goes to the all-clear screen (35).
		keys('#');
		await(30);
		keys(FIRE);
		await(31);
		keys(RIGHT_SOFT);
		await(15);
		keys(FIRE);
		await(20);
		keys('#');
		await(30);
		keys(FIRE);
		await(35);
		// Flag 33 is saved as true once the last track is cleared.
		assertTrue(((boolean[]) stored("player_k3", "Boolean")[0])[33]);
		keys(FIRE);
		await(10);
	}
}
