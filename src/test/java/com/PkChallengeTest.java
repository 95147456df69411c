package com;

import static com.Screens.*;
import static harness.MidletHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import harness.MidletHarness;

/** The PK challenge against a rival through com.MainMidlet, and the purchase behind its trial. */
public class PkChallengeTest {
	private MidletHarness phone;

	@After
	public void close() throws Exception {
		// start may have thrown, leaving phone null.
		if (phone != null) {
			phone.close();
		}
	}

	private Object game(String field) throws Exception {
		return phone.get("com.GameCanvas", field);
	}

	private Object data(String field) throws Exception {
		return phone.get("com.GameData", field);
	}

	/**
	 * From the start (no sound, splash, main menu, PK challenge, challenge list) through the first
	 * rival's page to the race, which # ends once the countdown is over; then the result.
	 */
	private void raceARival() throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		toMenu(phone, RIGHT_SOFT);
		// Each step presses again until its state is on top: 11 the mode menu, 18 the challenge
		// list, then 16 and 17 before the race (20).
		go(phone, FIRE, 11);
		phone.hold(DOWN);
		go(phone, FIRE, 18);
		go(phone, FIRE, 16);
		go(phone, FIRE, 17);
		go(phone, FIRE, 20);
		// Phase 4 with the track's finished flag means the countdown is over; only then is #
		// pressed.
		assertTrue(until(() -> (Integer) game("racePhase") == 4 && (Boolean) MidletHarness.get(game("battleField"), "finished"), 30000));
		go(phone, '#', 30);
	}

	@Test
	public void aPkRaceEndsOnItsResult() throws Exception {
		raceARival();
		assertEquals(1, game("raceMode"));
		// won: the time is under the rival's
		assertEquals((short) 7, MidletHarness.get(game("resultBanner"), "sequence"));
		assertTrue((Integer) data("experience") > 0);
	}

	@Test
	public void theTrialRunsOutIntoThePurchaseWhichOnlyATestPays() throws Exception {
		raceARival();
		assertEquals(0, data("startTime"));
		phone.hold(FIRE);
		// the challenge list, after the score upload is declined
		phone.hold(FIRE);
		phone.hold(RIGHT_SOFT);
		go(phone, FIRE, 18);
		go(phone, FIRE, 16);
		go(phone, FIRE, 50);
		phone.hold(LEFT_SOFT);
		go(phone, FIRE, 16);
		// Without the payment the player stays not ready.
		assertEquals(false, data("isReady"));

		// Marking the bill paid is not enough on its own: the player is reloaded before isReady
		// turns true.
		phone.call("billing.BillingService", "setPaid", true);
		go(phone, FIRE, 50);
		phone.hold(LEFT_SOFT);
		phone.call("com.GameCanvas", "loadMainPlayer");
		assertEquals(true, data("isReady"));
		go(phone, FIRE, 16);
		go(phone, FIRE, 17);
	}
}
