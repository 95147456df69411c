package com;

import static com.Screens.*;
import static harness.MidletHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import harness.MidletHarness;

/** A tournament race saved to a replay slot and played back from the mode menu, through com.MainMidlet. */
public class ReplayTest {
	private MidletHarness phone;

	@After
	public void close() throws Exception {
		if (phone != null) {
			phone.close();
		}
	}

	private Object game(String field) throws Exception {
		return phone.get("com.GameCanvas", field);
	}

	/** Waits until the player has finished (phase 5) and every other car too; then the times and places. */
	private String finish() throws Exception {
		// Exceptions while the race is torn down count as not met; 240 s leaves room for the AI
		// cars to come home.
		assertTrue(until(() -> {
			for (Object car : (Object[]) MidletHarness.get(game("battleField"), "cars")) {
				if (!(Boolean) MidletHarness.get(car, "finished")) {
					return false;
				}
			}
			return (Integer) game("racePhase") == 5;
		}, 240000));
		// Times and places in one string, so the replay must match both arrays exactly.
		return Arrays.toString((int[]) game("raceTimes")) + Arrays.toString((int[]) game("racePlaces"));
	}

	@Test
	public void aSavedReplayFinishesAsTheRaceItRecorded() throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		// the race counts frames, not milliseconds: shorter frames only make it quicker
		phone.load("com.GameCanvas").getField("frameMillis").setLong(null, 20L);
		toMenu(phone, RIGHT_SOFT);
		phone.hold(FIRE);
		await(phone, 11);
		phone.hold(FIRE);
		await(phone, 14);
		phone.hold(FIRE);
		await(phone, 15);
		phone.hold(FIRE);
		await(phone, 20);
		assertTrue(until(() -> (Boolean) MidletHarness.get(game("battleField"), "finished"), 30000));
		// the player's own inputs: a boost, steering left and right, an item
		phone.hold(UP);
		phone.hold(LEFT);
		phone.hold(UP);
		phone.hold(RIGHT);
		phone.hold(FIRE);
		String raced = finish();
		// a coin picked up (10 gold), so the result pays even from the last place
		phone.load("com.GameCanvas").getField("pickupGold").setInt(null, 10);

		// result screen, entry 1: save into the first (empty) slot
		phone.hold(FIRE);
		await(phone, 30);
		// Read once the result has paid, as the baseline for the return from the slots.
		Object gold = phone.get("com.GameData", "gold");
		phone.hold(DOWN);
		phone.hold(FIRE);
		await(phone, 32);
		phone.hold(FIRE);
		// The save is confirmed only after subState reaches 4.
		assertTrue(until(() -> (Integer) game("subState") == 4, 5000));
		phone.hold(FIRE);
		phone.hold(RIGHT_SOFT);
		await(phone, 30);
		// the race's gold is paid once, not again on the return from the slots
		assertEquals(gold, phone.get("com.GameData", "gold"));
		phone.hold(DOWN);
		phone.hold(FIRE);
		await(phone, 10);

		// mode menu, entry 2: an empty slot does not play, the saved one does
		phone.hold(FIRE);
		await(phone, 11);
		phone.hold(DOWN);
		phone.hold(DOWN);
		phone.hold(FIRE);
		await(phone, 33);
		phone.hold(DOWN);
		// The second slot is empty: two presses there leave the slot screen (33) on top.
		phone.hold(FIRE);
		phone.hold(FIRE);
		assertEquals(33, top(phone));
		phone.hold(UP);
		phone.hold(FIRE);
		await(phone, 20);
		// The race that follows is the replay, not a new race.
		assertEquals(true, game("replayActive"));
		assertEquals(raced, finish());
		phone.hold(FIRE);
		await(phone, 10);
	}
}
