package com;

import static com.Screens.*;
import static harness.MidletHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import harness.MidletHarness;

/** Tournament races through com.MainMidlet: menus, the race against five AI racers, the result and its rewards, pause. */
public class TournamentRaceTest {
	private MidletHarness phone;
	/**
	 * Written by the test thread and read by the steering thread's loop.
	 */
	private volatile boolean steering;

	@After
	public void close() throws Exception {
		// Stops the steering thread before the MIDlet is destroyed, so it presses no more keys.
		steering = false;
		if (phone != null) {
			phone.close();
		}
	}

	private Object game(String field) throws Exception {
		return phone.get("com.GameCanvas", field);
	}

	private Object track(String field) throws Exception {
		return get(game("battleField"), field);
	}

	private Object player(String field) throws Exception {
		return get(((Object[]) track("cars"))[(Integer) game("playerIndex")], field);
	}

	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			phone.hold(code);
		}
	}

	/** Starts the game with 20 ms frames (the race counts frames) and opens the cup screen (14). */
	private void toCups() throws Exception {
		phone = MidletHarness.start("com.MainMidlet");
		// 20 ms instead of 82 ms frames: the race runs about four times faster with the same
		// outcome.
		phone.load("com.GameCanvas").getField("frameMillis").setLong(null, 20L);
		toMenu(phone, RIGHT_SOFT);
		keys(FIRE);
		await(phone, 11);
		keys(FIRE);
		await(phone, 14);
	}

	/** Picks the track (15), loads it (100) and waits through the countdown of the race (20). */
	private void race() throws Exception {
		keys(FIRE);
		await(phone, 15);
		keys(FIRE);
		await(phone, 20);
		assertTrue(until(() -> (Integer) game("racePhase") == 4 && (Boolean) track("finished"), 30000));
	}

	/** Steers the player's car at the midpoint three segments ahead, as left/right are held, and boosts now and then. */
	private void steer() {
		steering = true;
		new Thread(() -> {
			int held = 0;
			try {
				for (int tick = 0; steering; tick++) {
					Object[] segments = (Object[]) track("segments");
					// The aim wraps past the last segment to the start of the lap.
					Object aim = get(segments[((Integer) player("segment") + 3) % segments.length], "midpoint");
					Object at = player("origin");
					long dx = (Long) get(aim, "x") - (Long) get(at, "x"), dz = (Long) get(aim, "z") - (Long) get(at, "z");
					// atan2(-dx, -dz) gives 0 for a target straight along -z; floorMod keeps off
					// in 0..359 where % could go negative: angle 10, bearing 350 gives -340,
					// folded to 20, so RIGHT.
					int off = Math.floorMod((Integer) player("angle") - (int) Math.toDegrees(Math.atan2(-dx, -dz)), 360);
					// Within 6 degrees either side no turn is held; then every 50th tick (about
					// 0.5 s) presses UP for a single tick.
					int key = off > 6 && off < 180 ? RIGHT : off >= 180 && off < 354 ? LEFT : tick % 50 == 0 ? UP : 0;
					// Only changes are sent, so a turn stays held over ticks instead of being
					// pressed again each time.
					if (key != held) {
						if (held != 0) {
							phone.release(held);
						}
						if (key != 0) {
							phone.press(key);
						}
						held = key;
					}
					Thread.sleep(10);
				}
				if (held != 0) {
					phone.release(held);
				}
			} catch (Exception raceOver) {
			}
		}).start();
	}

	private Object[] stored() throws Exception {
		String store = "app.moregame.RecordStorage";
		// The two arrays are read in the order the store holds them: ints, then booleans.
		phone.call(store, "openStore", "player_k3");
		phone.call(store, "load");
		Object[] read = { phone.call(store, "nextIntArray"), phone.call(store, "nextBooleanArray") };
		phone.call(store, "closeStore");
		return read;
	}

	@Test
	public void aRaceDrivenToItsFinishPaysGoldAndUnlocksTheNextTrack() throws Exception {
		toCups();
		int gold = (Integer) phone.get("com.GameData", "gold");
		race();
		steer();
		assertTrue(until(() -> (Integer) game("racePhase") == 5, 120000));
		steering = false;
		int me = (Integer) game("playerIndex");
		assertEquals("three laps, the last one not counted on", 2, player("lap"));
		// the race goes on for the AI racers until all of them are home
		Object[] cars = (Object[]) track("cars");
		assertTrue(until(() -> {
			for (Object car : cars) {
				if (!(Boolean) get(car, "finished")) {
					return false;
				}
			}
			return true;
		}, 60000));
		int[] ticks = (int[]) game("raceTimes"), places = (int[]) game("racePlaces");
		for (int a = 0; a < cars.length; a++) {
			assertEquals(2, get(cars[a], "lap"));
			for (int b = 0; b < cars.length; b++) {
				// A car with fewer ticks must place ahead: with ticks 900 against 950, a comes
				// before b.
				assertTrue("car " + a + " before " + b, ticks[a] >= ticks[b] || places[a] < places[b]);
			}
		}
		int[] order = places.clone();
		java.util.Arrays.sort(order);
		// Six cars take each place 0..5 exactly once.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, order);
		int place = places[me];
		assertTrue("the player clears the first track in the first three places: " + place, place < 3);
		int coins = (Integer) game("pickupGold");

		keys(FIRE);
		await(phone, 30);
		// place money, the bonus for the field's stats, the coins picked up
		int won = gold + GameConfig.rankGoldTable[0][place] + (Integer) game("statsGold") + coins;
		assertEquals(won, phone.get("com.GameData", "gold"));
		Object[] saved = stored();
		// The gold is also saved to the store, not only held in memory.
		assertEquals(won, ((int[]) saved[0])[0]);
		assertTrue("track 2 unlocked", ((boolean[]) saved[1])[12]);
		assertTrue("track 1 cleared", ((boolean[]) saved[1])[11]);

		// 下一赛道: the upgrades, then the track list on the next track
		keys(FIRE);
		await(phone, 31);
		keys(RIGHT_SOFT);
		await(phone, 15);
		assertEquals(1, game("groupRemainder"));
	}

	@Test
	public void aRaceLostInTheSecondCupUnlocksNothing() throws Exception {
		toCups();
		int gold = (Integer) phone.get("com.GameData", "gold");
		((boolean[]) phone.get("com.GameData", "trackUnlocked"))[3] = true;
		keys(DOWN);
		assertEquals(1, game("groupIndex"));
		race();
		// braking on the grid till the whole field is past, then # ends the race where it stands
		phone.press(DOWN);
		// Place 5 is the last of six, counted from 0.
		assertTrue(until(() -> (Integer) player("place") == 5, 30000));
		phone.release(DOWN);
		keys('#');
		await(phone, 30);
		assertEquals(5, ((int[]) game("racePlaces"))[(Integer) game("playerIndex")]);
		assertArrayEquals(GameConfig.failMenu, (String[]) game("listItems"));
		assertEquals(gold, phone.get("com.GameData", "gold"));
		assertFalse("track 5 stays locked", ((boolean[]) stored()[1])[18]);

		// 重新比赛: the upgrades, then the same track again
		keys(FIRE);
		await(phone, 31);
		keys(RIGHT_SOFT);
		await(phone, 15);
		assertEquals(3, game("difficultyIndex"));
		assertEquals(0, game("groupRemainder"));
	}

	/** The sign of (p - a) x (b - a) in x-z: which side of the line a-b the point lies on. */
	private static long side(Object a, Object b, Object p) throws Exception {
		long ax = (Long) get(a, "x"), az = (Long) get(a, "z");
		return Long.signum(((Long) get(p, "x") - ax) * ((Long) get(b, "z") - az) - ((Long) get(p, "z") - az) * ((Long) get(b, "x") - ax));
	}

	/** Puts a car on the segment at (x, z), heading that way with the energy. */
	private static void put(Object car, int segment, long x, long z, int heading, int energy) throws Exception {
		// Public fields set in place; origin is the car's own vector, changed rather than
		// replaced.
		car.getClass().getField("segment").setInt(car, segment);
		car.getClass().getField("angle").setInt(car, heading);
		car.getClass().getField("energy").setInt(car, energy);
		Object at = get(car, "origin");
		at.getClass().getField("x").setLong(at, x);
		at.getClass().getField("z").setLong(at, z);
	}

	/** Pauses, puts the player's car on the segment at (x, z) heading that way at speed, drives on ten ticks: it is still between the walls of its segment. */
	private void stepsFrom(int segment, long x, long z, int heading) throws Exception {
		go(phone, RIGHT_SOFT, 21);
		Object car = ((Object[]) track("cars"))[(Integer) game("playerIndex")], at = get(car, "origin");
		put(car, segment, x, z, heading, 250000);
		int elapsed = (Integer) track("elapsed");
		go(phone, FIRE, 20);
		// Ten ticks of race time past the resume.
		assertTrue(until(() -> (Integer) track("elapsed") > elapsed + 10, 10000));
		Object[] segments = (Object[]) track("segments");
		int k = (Integer) get(car, "segment");
		Object here = segments[k], next = segments[(k + 1) % segments.length];
		// Between the walls, the point lies on opposite sides of the two wall lines; k is the
		// segment the car reached, not necessarily the one it started on.
		assertNotEquals("segment " + k, side(get(here, "start"), get(next, "start"), at), side(get(here, "end"), get(next, "end"), at));
	}

	@Test
	public void aCarDrivenAtAWallByAGateStaysOnTheTrack() throws Exception {
		toCups();
		race();
		// track 1-1, almost across the road: at the outer wall just before gate 27, and at the
		// inner wall just past gate 10
		stepsFrom(26, 3451, -4648, 328);
		stepsFrom(10, -2366, 3616, 332);
	}

	@Test
	public void aCarThatPassesTheLeaderAsItCrossesTheLineFinishesFirst() throws Exception {
		toCups();
		race();
		go(phone, RIGHT_SOFT, 21);
		Object[] cars = (Object[]) track("cars"), segments = (Object[]) track("segments");
		int me = (Integer) game("playerIndex");
		// on the last lap, the next car 150 units before the line and slow, the player 240 before
		// it, beside it, and fast
		Object line = get(segments[0], "midpoint"), before = get(segments[segments.length - 1], "midpoint");
		// The approach from the last segment's midpoint to the line, with d its length to
		// normalise it.
		long dx = (Long) get(line, "x") - (Long) get(before, "x"), dz = (Long) get(line, "z") - (Long) get(before, "z");
		double d = Math.hypot(dx, dz);
		int heading = (Integer) phone.call("geometry.Geometry", "angleTo", dx, -dz);
		// The rival goes in with no energy and the player with 375000, so the player passes it
		// before the line.
		for (int k : new int[] { me, (me + 1) % cars.length }) {
			double back = k == me ? 240 : 150, side = k == me ? 350 : -350;
			cars[k].getClass().getField("lap").setInt(cars[k], 2);
			// back units behind the line and side units across it: with dx = 0 and dz = -d, the
			// player sits at (x + 350, z + 240) and the rival at (x - 350, z + 150).
			put(cars[k], segments.length - 1, (Long) get(line, "x") - Math.round((dx * back + dz * side) / d),
					(Long) get(line, "z") - Math.round((dz * back - dx * side) / d), heading, k == me ? 375000 : 0);
		}
		go(phone, FIRE, 20);
		assertTrue(until(() -> (Boolean) get(cars[me], "finished"), 10000));
		assertEquals(0, ((int[]) game("racePlaces"))[me]);
	}

	@Test
	public void aRoadsideFaceReachingBehindTheCameraIsDrawnOnlyInFront() throws Exception {
		// the camera at the origin looks along -z; the face's third corner is behind it
		Renderer camera = new Renderer(800);
		camera.setPosition(new geometry.Vector3());
		geometry.Sprite rock = new geometry.Sprite(1, -1);
		rock.build(new long[][] { { -50, 0, -400 }, { 50, 0, -400 }, { 0, 50, 300 } }, new int[][] { { 0, 1, 2 } }, new int[] { 0 });
		camera.submitSprite(rock);
		// A face crossing the camera plane is split into two, and every corner of both must end up
		// at z < 0.
		assertEquals(2, get(camera, "count"));
		for (int k = 0; k < 2; k++) {
			for (Object corner : (Object[]) get(((Object[]) get(camera, "buffer"))[k], "vertices")) {
				assertTrue("face " + k, (Long) get(corner, "z") < 0);
			}
		}
	}

	@Test
	public void pauseStopsTheRaceResumesItAndLeavesToTheMenu() throws Exception {
		toCups();
		race();
		keys(RIGHT_SOFT);
		await(phone, 21);
		int elapsed = (Integer) track("elapsed");
		// At 20 ms frames 500 ms is some 25 frames; elapsed must not move while paused.
		Thread.sleep(500);
		assertEquals(elapsed, track("elapsed"));
		// 继续游戏
		keys(FIRE);
		await(phone, 20);
		assertTrue(until(() -> (Integer) track("elapsed") > elapsed + 10, 5000));
		// 返回菜单 (the last entry, up from the first) asks first: 否 stays, 是 leaves
		keys(RIGHT_SOFT);
		await(phone, 21);
		keys(UP, FIRE, RIGHT_SOFT);
		assertTrue(top(phone) == 21);
		assertEquals(0, get(phone.currentScreen(), "helpState"));
		keys(FIRE, LEFT_SOFT);
		await(phone, 10);
	}
}
