/*
 * Drives com.MainMidlet through the harness from boot to the main menu (state 10) and checks the
 * menu's music, more-games and exit paths. Each test starts its own MIDlet through menu(), which
 * sets phone, and close() destroys it after the test. The sound answer given on boot decides the
 * starting volume, read back through a static getter of the game.
 */
package com;

import static com.Screens.*;
import static harness.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import harness.MidletHarness;

/** com.MainMidlet from its start through the main menu: music, more games, exit. */
public class MainMenuTest {
	private MidletHarness phone;

	@After
	public void close() throws Exception {
		phone.close();
	}

	private Object volume() throws Exception {
		return phone.call("app.moregame.GfxUtil", "getVolume");
	}

	/** Loads (the sound question is state 0 once loading is done), answers the sound question with the given soft key, and passes the title. */
	private void menu(int soundAnswer) throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		toMenu(phone, soundAnswer);
	}

	@Test
	public void bootReachesTheMenuWithTheMusicOn() throws Exception {
		menu(LEFT_SOFT);
		// Answering the sound question with the left soft key turns music on at volume 64.
		assertEquals(64, volume());
	}

	@Test
	public void moreGamesTurnsAPageAndHandsItsLinkToThePhone() throws Exception {
		menu(RIGHT_SOFT);
		// Two steps up from the first menu entry, then fire, open the more-games screen (state
		// 80).
		phone.hold(UP);
		phone.hold(UP);
		phone.hold(FIRE);
		await(phone, 80);
		phone.hold(RIGHT);
		phone.hold(FIRE);
		// The harness records the URL from the emulator's platformRequest message, so turning
		// right once yields page 2.
		assertTrue(waitFor(() -> phone.urls.contains("http://localhost/moregame/2"), 3000));
		phone.hold(RIGHT_SOFT);
		await(phone, 10);
	}

	@Test
	public void exitAsksTwiceAndEndsTheMidlet() throws Exception {
		menu(RIGHT_SOFT);
		// The right soft answer leaves the music off.
		assertEquals(0, volume());
		phone.hold(UP);
		phone.hold(FIRE);
		// subScreen 1 is the exit question; the right soft key backs out to 0.
		assertEquals(1, get(phone.currentScreen(), "subScreen"));
		phone.hold(RIGHT_SOFT);
		assertEquals(0, get(phone.currentScreen(), "subScreen"));
		phone.hold(FIRE);
		phone.hold(LEFT_SOFT);
		phone.hold(LEFT_SOFT);
		assertTrue(waitFor(phone::ended, 3000));
	}

	@Test
	public void theVolumeStaysWithin0And96() throws Exception {
		menu(LEFT_SOFT);
		phone.hold(DOWN);
		phone.hold(FIRE);
		await(phone, 40);
		for (int i = 0; i < 5; i++) {
			phone.hold(RIGHT);
		}
		// Five steps right from 64 stop at the upper bound 96.
		assertEquals(96, volume());
		for (int i = 0; i < 13; i++) {
			// Thirteen steps left from 96 stop at 0 rather than going negative.
			phone.hold(LEFT);
		}
		assertEquals(0, volume());
	}
}
