package com;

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

	private boolean in(int state) {
		try {
			return ((int[]) game("stateStack"))[(Integer) game("bufferIndex")] == state;
		} catch (Exception notYet) {
			return false;
		}
	}

	private void await(int state) throws Exception {
		assertTrue("state " + state, waitFor(() -> in(state), 30000));
	}

	/**
	 * From the start (no sound, splash, main menu, PK challenge, challenge list) through the first
	 * rival's page to the race, which # ends once the countdown is over; then the result.
	 */
	private void raceARival() throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		assertTrue(waitFor(() -> {
			try {
				return (Boolean) game("musicEnabled");
			} catch (Exception notYet) {
				return false;
			}
		}, 30000));
		await(0);
		phone.hold(RIGHT_SOFT);
		await(2);
		phone.hold(FIRE);
		phone.hold(FIRE);
		await(10);
		phone.hold(FIRE);
		await(11);
		phone.hold(DOWN);
		phone.hold(FIRE);
		await(18);
		phone.hold(FIRE);
		await(16);
		phone.hold(FIRE);
		await(17);
		phone.hold(FIRE);
		await(20);
		assertTrue(waitFor(() -> {
			try {
				return (Integer) game("ammo") == 4 && (Boolean) MidletHarness.get(game("battleField"), "finished");
			} catch (Exception notYet) {
				return false;
			}
		}, 30000));
		phone.hold('#');
		await(30);
	}

	@Test
	public void aPkRaceEndsOnItsResult() throws Exception {
		raceARival();
		assertEquals(1, game("frameCounter"));
		// won: the time is under the rival's
		assertEquals((short) 7, MidletHarness.get(game("infoBar"), "sequence"));
		assertTrue((Integer) data("retryCount") > 0);
	}

	@Test
	public void theTrialRunsOutIntoThePurchaseWhichOnlyATestPays() throws Exception {
		raceARival();
		assertEquals(0, data("startTime"));
		phone.hold(FIRE);
		// the challenge list, after the score upload is declined
		phone.hold(FIRE);
		phone.hold(RIGHT_SOFT);
		phone.hold(FIRE);
		await(18);
		phone.hold(FIRE);
		await(16);
		phone.hold(FIRE);
		await(50);
		phone.hold(LEFT_SOFT);
		phone.hold(FIRE);
		await(16);
		assertEquals(false, data("isReady"));

		phone.call("billing.BillingService", "setPaid", true);
		phone.hold(FIRE);
		await(50);
		phone.hold(LEFT_SOFT);
		phone.call("com.GameCanvas", "loadMainPlayer");
		assertEquals(true, data("isReady"));
		phone.hold(FIRE);
		await(16);
		phone.hold(FIRE);
		await(17);
	}
}
