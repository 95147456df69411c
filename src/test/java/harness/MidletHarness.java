package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts a MIDlet by class name in MicroEmulator's headless host (org.microemu.app.Headless, 240x320,
 * the JAD's properties, in-memory record stores) inside the test JVM, so that the MIDlet class loader
 * loads the game's classes; presses keys and reads back what the MIDlet shows.
 */
public final class MidletHarness implements AutoCloseable {
	/**
	 * Navigation and soft keys are negative codes, so they never clash with digits and '#', which
	 * are sent as their character codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static final String URL_PREFIX = "MIDlet requests that the device handle the following URL: ";
	/**
	 * Volatile because the message listener reads it on the emulator's threads; messages go to
	 * whichever harness is current, so only one is live at a time.
	 */
	private static volatile MidletHarness current;

	static {
		// Set in the static block, before Headless or any AWT class is touched, so no window
		// system is needed.
		System.setProperty("java.awt.headless", "true");
		Message.addListener((level, title, text, throwable) -> {
			MidletHarness h = current;
			if (h == null) {
				return;
			}
			// A platformRequest reaches the test only as this message text; what follows the
			// prefix is the URL.
			if (text.startsWith(URL_PREFIX)) {
				h.urls.add(text.substring(URL_PREFIX.length()));
			} else if (level == Message.ERROR) {
				h.errors.add(title + ": " + text);
			}
		});
	}

	/** The URLs the MIDlet handed to platformRequest, in order. */
	public final List<String> urls = new CopyOnWriteArrayList<>();
	/** The emulator's error messages (a MIDlet that cannot be created or started, ...). */
	public final List<String> errors = new CopyOnWriteArrayList<>();
	private MIDlet midlet;

	private MidletHarness() {
	}

	/**
	 * Starts the MIDlet with src/main/jad/kart3d.jad's properties, plus extra "Name: value" lines
	 * that add to or override them. Fails when the MIDlet cannot be started.
	 */
	public static MidletHarness start(String midletClass, String... jadLines) throws Exception {
		MidletHarness h = new MidletHarness();
		File jad = File.createTempFile("harness", ".jad");
		jad.deleteOnExit();
		StringBuilder props = new StringBuilder();
		List<String> lines = new ArrayList<>(Arrays.asList(jadLines));
		for (String line : Files.readAllLines(new File("src/main/jad/kart3d.jad").toPath())) {
			// The key keeps its colon, so an extra "MIDlet-10:" line does not replace "MIDlet-1:".
			// Extras are listed first and win over the JAD's own lines.
			String key = line.substring(0, line.indexOf(':') + 1);
			if (lines.stream().noneMatch(extra -> extra.startsWith(key))) {
				lines.add(line);
			}
		}
		for (String line : lines) {
			props.append(line).append('\n');
		}
		Files.write(jad.toPath(), props.toString().getBytes("UTF-8"));
		// Set before the start so errors raised while the MIDlet is created land in this harness's
		// list for the failure message.
		current = h;
		// Headless.main runs on its own thread because it may not return; the join bounds the
		// start to 30 s.
		Thread starter = new Thread(() -> Headless.main(new String[] {
				"--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), midletClass }), "harness-start");
		starter.start();
		starter.join(30000);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// A starter still running, no MIDlet, or a MIDlet of another class all count as a failed
		// start.
		if (starter.isAlive() || m == null || !m.getClass().getName().equals(midletClass)) {
			throw new AssertionError("MIDlet " + midletClass + " did not start: " + h.errors);
		}
		h.midlet = m;
		MIDletAccess access = MIDletBridge.getMIDletAccess(m);
		if (access.getDisplayAccess() != null) {
			h.sync();
		}
		return h;
	}

	public MIDlet midlet() {
		return midlet;
	}

	/** Whether the MIDlet has ended (notifyDestroyed, or destroyed by the host). */
	public boolean ended() {
		// Compared by identity with the MIDlet this harness started, so a different MIDlet running
		// also counts as ended.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	/** Loads a class through the MIDlet's class loader (the one that runs the game). */
	public Class<?> load(String className) throws ClassNotFoundException {
		// The statics read and written through the harness must be those of the class the game
		// runs, so the MIDlet's loader is used, not the test's.
		return Class.forName(className, true, midlet.getClass().getClassLoader());
	}

	/** A static field of a game class, of any access. */
	public Object get(String className, String field) throws Exception {
		return field(load(className), field).get(null);
	}

	/** A field of a game object, of any access, looked up in its class and superclasses. */
	public static Object get(Object target, String field) throws Exception {
		return field(target.getClass(), field).get(target);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// getDeclaredField sees only one class's own fields, so the walk goes up through the
		// superclasses; setAccessible opens private ones.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(c.getName() + "." + name);
	}

	/** Calls a static method of a game class, chosen by name and number of arguments. */
	public Object call(String className, String method, Object... args) throws Exception {
		// The first declared method with that name and argument count wins; overloads of equal
		// arity are not told apart. Boxed arguments unbox for primitive parameters.
		for (Method m : load(className).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	private DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		DisplayAccess da = access == null ? null : access.getDisplayAccess();
		if (da == null) {
			throw new AssertionError("the MIDlet shows nothing");
		}
		return da;
	}

	/** The Displayable the MIDlet shows. */
	public Object currentScreen() {
		return display().getCurrent();
	}

	/**
	 * Presses and releases a key (see the constants; digits are '0'..'9'), then waits till handled.
	 * Keys and taps after the MIDlet has ended go nowhere.
	 */
	public void key(int keyCode) throws InterruptedException {
		press(keyCode);
		release(keyCode);
	}

	/** Holds a key for two of the game's 82 ms frames: the game loop reads keys once a frame. */
	public void hold(int keyCode) throws InterruptedException {
		press(keyCode);
		// 200 ms down covers two 82 ms frames (164 ms); the 100 ms after release lets the next
		// hold register as a new press.
		Thread.sleep(200);
		release(keyCode);
		Thread.sleep(100);
	}

	public void press(int keyCode) throws InterruptedException {
		// Once the MIDlet has ended, display() would throw, so the key goes nowhere instead.
		if (ended()) {
			return;
		}
		display().keyPressed(keyCode);
		sync();
	}

	public void release(int keyCode) throws InterruptedException {
		if (ended()) {
			return;
		}
		display().keyReleased(keyCode);
		sync();
	}

	/** Taps the screen at (x, y). */
	public void tap(int x, int y) throws InterruptedException {
		if (ended()) {
			return;
		}
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	/**
	 * Waits until the display's event thread has handled everything queued so far (keys, paints),
	 * and what those queued in turn (a new screen's paint).
	 */
	public void sync() throws InterruptedException {
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			if (ended()) {
				return;
			}
			// callSerially runs after everything already queued, so the latch drops only once
			// those events are handled.
			display().getDisplay().callSerially(done::countDown);
			// an ending MIDlet's event thread stops without handling what is queued
			if (!waitFor(() -> done.getCount() == 0 || ended(), 10000)) {
				throw new AssertionError("the display's event thread is stuck");
			}
		}
	}

	/** Waits up to timeoutMillis for the condition; returns whether it came true. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		// The condition is always checked at least once, even with a zero timeout, then polled
		// every 20 ms.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Waits for the condition; one that throws (the game not there yet) counts as not met. */
	public static boolean until(Callable<Boolean> condition, long millis) throws InterruptedException {
		return waitFor(() -> {
			try {
				return condition.call();
			} catch (Exception notYet) {
				return false;
			}
		}, millis);
	}

	/** What the screen shows now (240x320, last painted frame), or null before the first paint. */
	public BufferedImage screen() {
		J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return dd.getDisplayImage() == null ? null : (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) dd.getDisplayImage()).getImage();
	}

	/** Destroys the MIDlet, if it is still running. */
	public void close() throws Exception {
		if (!ended()) {
			// current is cleared so emulator messages after this point go to no harness.
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		}
		current = null;
	}
}
