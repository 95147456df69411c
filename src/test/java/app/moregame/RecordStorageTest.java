/*
 * Checks that arrays written to a named record store come back unchanged after the store is closed
 * and opened again, and that saving again replaces earlier data. Each call goes through the
 * harness by class and method name, in a fixed order: openStore, the add calls, save and
 * closeStore, then later openStore, load and one next call per array. The next calls must follow
 * the order and types used when the arrays were added.
 */
package app.moregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import harness.MidletHarness;

/** RecordStorage on the headless emulator's record store, loaded by the MIDlet class loader. */
public class RecordStorageTest {
	private static final String STORAGE = "app.moregame.RecordStorage";

	@Test
	public void readsArraysBackInOrderAfterReopening() throws Exception {
		try (MidletHarness phone = MidletHarness.start("Kart3D3_N97")) {
			// On a freshly started harness the store does not exist yet, so openStore answers
			// false; after the save below, the same name answers true.
			assertEquals(false, phone.call(STORAGE, "openStore", "player"));
			phone.call(STORAGE, "addIntArray", new int[] { 1, -2, Integer.MAX_VALUE });
			phone.call(STORAGE, "addIntArray", new int[] { 7 });
			// The edge values Integer.MAX_VALUE and Long.MIN_VALUE, a negative number and an empty
			// string show that signs, extremes and empty text survive the round trip.
			phone.call(STORAGE, "addLongArray", new long[] { Long.MIN_VALUE, 3 });
			phone.call(STORAGE, "addBooleanArray", new boolean[] { true, false });
			// A String[] is itself an Object[], so without the cast it would fill the varargs
			// element by element; the cast passes it as one argument, which the primitive arrays
			// above do not need.
			phone.call(STORAGE, "addStringArray", (Object) new String[] { "赛车", "" });
			phone.call(STORAGE, "save");
			phone.call(STORAGE, "closeStore");

			assertEquals(true, phone.call(STORAGE, "openStore", "player"));
			// load has to come before any next call, because the next calls read from what load
			// fetched.
			phone.call(STORAGE, "load");
			assertArrayEquals(new int[] { 1, -2, Integer.MAX_VALUE }, (int[]) phone.call(STORAGE, "nextIntArray"));
			assertArrayEquals(new int[] { 7 }, (int[]) phone.call(STORAGE, "nextIntArray"));
			assertArrayEquals(new long[] { Long.MIN_VALUE, 3 }, (long[]) phone.call(STORAGE, "nextLongArray"));
			assertArrayEquals(new boolean[] { true, false }, (boolean[]) phone.call(STORAGE, "nextBooleanArray"));
			assertArrayEquals(new String[] { "赛车", "" }, (String[]) phone.call(STORAGE, "nextStringArray"));
			phone.call(STORAGE, "closeStore");
		}
	}

	@Test
	public void aLaterSaveReplacesTheEarlierOne() throws Exception {
		try (MidletHarness phone = MidletHarness.start("Kart3D3_N97")) {
			// Two full rounds write [1] and then [2] under the same name; the one array read back
			// is [2], so the second save did not append after the first.
			for (int value = 1; value <= 2; value++) {
				phone.call(STORAGE, "openStore", "box");
				phone.call(STORAGE, "addIntArray", new int[] { value });
				phone.call(STORAGE, "save");
				phone.call(STORAGE, "closeStore");
			}
			phone.call(STORAGE, "openStore", "box");
			phone.call(STORAGE, "load");
			assertArrayEquals(new int[] { 2 }, (int[]) phone.call(STORAGE, "nextIntArray"));
			phone.call(STORAGE, "closeStore");
		}
	}
}
