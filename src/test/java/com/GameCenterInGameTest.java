/*
 * Runs com.MainMidlet against a local game-center server and checks the two online paths: the PK
 * score upload after a race and the recommended list opened from the main menu. game reads fields
 * of the MIDlet's gameController and scene reads fields of the ScoreScene instance, both through
 * reflection. pkResult plays a PK race to its result and stops at the upload question; upload
 * answers it and returns the scene's uploadResult. The tests expect 1 when the server takes the
 * score, 2 when no server answers and 10 when the player declines.
 */
package com;

import static com.Screens.*;
import static harness.MidletHarness.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gamecenter.GameCenterServer;
import harness.MidletHarness;

/** 精品推荐 and the PK score upload through com.MainMidlet against the game-center stand-in. */
public class GameCenterInGameTest {
	private static HttpServer server;
	private MidletHarness phone;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameCenterServer.start(0, "stubs/gamecenter/rooms.txt");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void close() throws Exception {
		phone.close();
	}

	private Object game(String field) throws Exception {
		// gameController is an instance field of the MIDlet, so its own fields are read from that
		// object.
		return get(phone.get("com.MainMidlet", "gameController"), field);
	}

	private boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		return MidletHarness.until(condition, 30000);
	}

	private boolean in(int state, long millis) throws Exception {
		return MidletHarness.until(() -> top(phone) == state, millis);
	}

	private Object scene(String field) throws Exception {
		return get(phone.get("score.ScoreScene", "instance"), field);
	}

	/** From the start (no sound, splash) to the main menu. */
	private void menu(int port) throws Exception {
		phone = MidletHarness.start("com.MainMidlet", "GameCenter-Url: http://127.0.0.1:" + port + "/");
		toMenu(phone, RIGHT_SOFT);
	}

	/** A PK race against the first rival, ended by # once it runs, to its result and the upload's question. */
	private void pkResult(int port) throws Exception {
		menu(port);
		go(phone, FIRE, 11);
		phone.hold(DOWN);
		go(phone, FIRE, 18);
		go(phone, FIRE, 16);
		go(phone, FIRE, 17);
		go(phone, FIRE, 20);
		// '#' is held only once racePhase is 4 and the battle field reports finished.
		assertTrue(until(() -> (Integer) game("racePhase") == 4 && (Boolean) get(game("battleField"), "finished")));
		phone.hold('#');
		assertTrue(in(30, 30000));
		// the notice over the result, then its first choice
		go(phone, FIRE, () -> (Integer) game("subState") == 0);
		// Scene state 20 is the upload question that upload answers.
		go(phone, FIRE, () -> (Integer) scene("state") == 20);
	}

	/** The upload's result after the answer (yes: then yes to going online); a key goes on to the challenge list. */
	private int upload(int answer) throws Exception {
		// LEFT_SOFT agrees and then also accepts the going-online question (state 10); RIGHT_SOFT
		// skips that. In both cases the result is read at state 54, and FIRE then goes on to state
		// 18.
		go(phone, answer, () -> (Integer) scene("state") != 20);
		if (answer == LEFT_SOFT) {
			go(phone, LEFT_SOFT, () -> (Integer) scene("state") != 10);
		}
		assertTrue(until(() -> (Integer) scene("state") == 54));
		int result = (Integer) scene("uploadResult");
		go(phone, FIRE, 18);
		return result;
	}

	@Test
	public void theUploadReachesTheServerWithThePkScoreAndTheTracksBoard() throws Exception {
		pkResult(server.getAddress().getPort());
		// The board is Scene.names at the race's difficultyIndex, so index 0 gives "track01".
		String board = ((String[]) phone.get("score.Scene", "names"))[(Integer) game("difficultyIndex")];
		int score = (Integer) game("pkScore");
		assertEquals(1, upload(LEFT_SOFT));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/scores?board=" + board;
		// The server's scores page for that board must have a first line that starts with the
		// uploaded score and a tab.
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").nextLine().startsWith(score + "\t"));
	}

	@Test
	public void withTheServerDownTheUploadFailsAndTheGameGoesOn() throws Exception {
		// Opening and closing a socket on port 0 gives a port with nothing listening, so the
		// upload cannot connect.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		pkResult(port);
		assertEquals(2, upload(LEFT_SOFT));
	}

	@Test
	public void aDeclinedUploadIsCancelled() throws Exception {
		pkResult(server.getAddress().getPort());
		assertEquals(10, upload(RIGHT_SOFT));
	}

	@Test
	public void recommendedListAsksToGoOnlineOpensOverTheGameAndBackReturnsToTheMenu() throws Exception {
		menu(server.getAddress().getPort());
		// Three DOWN presses move the menu selection to index 3, which must still be selected
		// after the list closes.
		for (int i = 0; i < 3; i++) {
			phone.hold(DOWN);
		}
		// RIGHT_SOFT on the question (state 10) leads to state 101, and FIRE brings the question
		// back. LEFT_SOFT then agrees, and the list's engine.base.GameCanvas is shown over the
		// game.
		go(phone, FIRE, () -> (Integer) scene("state") == 10);
		go(phone, RIGHT_SOFT, () -> (Integer) scene("state") == 101);
		go(phone, FIRE, () -> (Integer) scene("state") == 10);
		go(phone, LEFT_SOFT, () -> shown().equals("engine.base.GameCanvas"));
		assertTrue(until(() -> ((Object[]) phone.get("app.ui.GameManager", "panels"))[0] != null));
		// Back on the list returns to com.GameCanvas at menu state 10 instead of ending the
		// MIDlet.
		go(phone, RIGHT_SOFT, () -> shown().equals("com.GameCanvas"));
		assertTrue(in(10, 3000));
		assertEquals(3, game("selectedIndex"));
		// agreed once: the list opens at once
		go(phone, FIRE, () -> shown().equals("engine.base.GameCanvas"));
	}

	private String shown() {
		return phone.currentScreen().getClass().getName();
	}
}
