package com;

import static harness.MidletHarness.until;
import static harness.MidletHarness.waitFor;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import harness.MidletHarness;

/** The screen on top of com.GameCanvas's state stack, read through the harness, and keys pressed until it moves on. */
final class Screens {
	private Screens() {
	}

	/** The top state, or -1 before the canvas holds its stack. */
	static int top(MidletHarness phone) {
		try {
			// Any failure (class not loaded, stack not yet set, index out of range) reads as -1.
			return ((int[]) phone.get("com.GameCanvas", "stateStack"))[(Integer) phone.get("com.GameCanvas", "stateIndex")];
		} catch (Exception notYet) {
			return -1;
		}
	}

	static void await(MidletHarness phone, int state) throws Exception {
		assertTrue("state " + state, waitFor(() -> top(phone) == state, 30000));
	}

	/** Presses the key, again if the busy screen missed it, till the condition holds. */
	static void go(MidletHarness phone, int key, Callable<Boolean> done) throws Exception {
		// At most five presses, each given 5 s, so a stuck screen fails after about 25 s.
		for (int i = 0; i < 5; i++) {
			phone.hold(key);
			if (until(done, 5000)) {
				return;
			}
		}
		fail();
	}

	static void go(MidletHarness phone, int key, int state) throws Exception {
		go(phone, key, () -> top(phone) == state);
	}

	/** Waits for the loading (the sound question is state 0 once it is done), answers the question with the soft key, passes the title to the menu (10). */
	static void toMenu(MidletHarness phone, int soundAnswer) throws Exception {
		// Waiting for loadingDone first, since state 0 alone could be on top before loading ends.
		assertTrue(until(() -> (Boolean) phone.get("com.GameCanvas", "loadingDone"), 30000));
		await(phone, 0);
		// State 2 is the title that follows the sound question.
		go(phone, soundAnswer, 2);
		// the title takes a key, then OK
		phone.hold(MidletHarness.FIRE);
		go(phone, MidletHarness.FIRE, 10);
	}
}
