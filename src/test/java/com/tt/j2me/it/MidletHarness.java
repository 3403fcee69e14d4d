package com.tt.j2me.it;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.rules.ExternalResource;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A JUnit rule that runs target/bottleshooter.jar in MicroEmulator inside the test JVM, set up as
 * org.microemu.app.Headless sets it up: the suite is opened as a jar, so its classes come from
 * MicroEmulator's MIDlet class loader, on the large 240x320 touch device, with a file record store
 * in a temporary folder of the test. Keys go through the device's buttons and input method, taps
 * through the input method, as the Swing window passes them on. Game objects are reached only
 * through reflection. Usage: {@code @Rule public final MidletHarness game = new MidletHarness();}
 */
public final class MidletHarness extends ExternalResource {

	public static final String JAR = "target/bottleshooter.jar";
	public static final String DEVICE = "org/microemu/device/large/device.xml";
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53;

	private File rmsDir;
	private final List<String> platformRequests = new CopyOnWriteArrayList<>();
	private volatile boolean destroyed;
	private MIDlet midlet;
	private VibratingDevice device;
	/** The game's BottleShooterCanvas. */
	public Object canvas;
	/** The thread the MIDlet started: the game loop. */
	public Thread gameThread;
	/** System.currentTimeMillis() just before the MIDlet was created. */
	public long startedAt;

	protected void before() throws Exception {
		rmsDir = Files.createTempDirectory("bottleshooter-rms").toFile();
		start();
	}

	protected void after() {
		close();
		try (Stream<java.nio.file.Path> files = Files.walk(rmsDir.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		} catch (java.io.IOException e) {
			// a temporary folder left behind
		}
	}

	/** Starts the suite on the record stores of this test. */
	public void start() {
		// AWT reads java.awt.headless only when it first starts, so the property is set before the
		// emulator builds any display, font or image.
		System.setProperty("java.awt.headless", "true");
		// One harness is reused across restart(), so the state left by the previous run is reset
		// here.
		destroyed = false;
		platformRequests.clear();
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) {
				// Resources are looked up through the running MIDlet's class, so they come from
				// the suite jar through the MIDlet class loader.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			// URLs are only recorded, never opened, so tests can assert on them through
			// platformRequests().
			public boolean platformRequest(String url) {
				platformRequests.add(url);
				return false;
			}
		};
		Common common = new Common(context) {
			public void notifyDestroyed(MIDletContext midletContext) {
				// Set before super so that a test reading the volatile flag sees it as soon as
				// destruction begins. onEventThread stops using the event queue once it is set.
				destroyed = true;
				super.notifyDestroyed(midletContext);
			}
		};
		// Every test gets its own temporary folder, so record stores never leak between tests,
		// while restart() reuses the same folder.
		common.setRecordStoreManager(new FileRecordStoreManager() {
			protected File getSuiteFolder() {
				return rmsDir;
			}
		});
		List<String> args = new ArrayList<>(Arrays.asList("--device", DEVICE, new File(JAR).getAbsolutePath()));
		// Passing VibratingDevice.class makes the factory build that class, which the cast on the
		// next line relies on.
		common.initParams(args, new DeviceEntry("Default device", null, DEVICE, true, false), VibratingDevice.class);
		device = (VibratingDevice) DeviceFactory.getDevice();
		// Threads alive before the MIDlet starts are snapshotted, so the game loop can be told
		// apart from the emulator's own threads.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		startedAt = System.currentTimeMillis();
		common.initMIDlet(true);
		gameThread = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// If several new MIDletThread- threads appear, the last one iterated wins. If none
			// appears, gameThread stays null and close() skips the join.
			if (!before.contains(t) && t.getName().startsWith("MIDletThread-")) {
				gameThread = t;
			}
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals("com.tt.j2me.main.TTAppMIDlet")) {
			throw new IllegalStateException("the suite did not start: " + midlet);
		}
		canvas = get(midlet, "canvas");
		idle();
	}

	/** Stops the MIDlet and starts the suite again on the same record stores. */
	public void restart() {
		close();
		start();
	}

	/**
	 * Destroys the MIDlet, as leaving the emulator does, and ends its game loop: the game's
	 * destroyApp leaves the loop running (on a phone the VM ends with the MIDlet).
	 */
	public void close() {
		// Returns early when nothing is running, so calling close() twice, or before start(), does
		// nothing.
		if (canvas == null) {
			return;
		}
		set(canvas, "running", false);
		if (gameThread != null) {
			gameThread.interrupt();
			try {
				gameThread.join(2000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Common.dispose runs only when the MIDlet has not ended itself. Otherwise only the
		// device's input method is disposed.
		if (!destroyed) {
			Common.dispose();
		} else {
			device.getInputMethod().dispose();
		}
		canvas = null;
	}

	/** Waits through the splash screen, skips the logo with a tap and waits for the main menu. */
	public void toMainMenu() {
		waitForState("LOGO", 6000);
		// A tap at the centre of the 240x320 screen.
		tap(120, 160);
		waitForState("MAIN_MENU", 3000);
	}

	/** From the main menu, picks Play and waits until the level is in play (its state 1). */
	public void startPlay() {
		// This relies on Down wrapping round the menu, so at most seven presses bring the
		// selection back to row 0.
		for (int i = 0; i < 7 && getInt("selectedIndex") != 0; i++) {
			gameKey(Canvas.DOWN);
		}
		gameKey(Canvas.FIRE);
		waitFor("the level in play", 5000, () -> "GAME".equals(state()) && levelState() == 1);
		idle();
	}

	/** The state of the level (BottleShooterLevel.getState(): 1 play, 5 lost, 7 cleared ...). */
	public int levelState() {
		Object level = get(canvas, "playScreen");
		// Returns -1 while the canvas has no level.
		return level == null ? -1 : ((Number) call(level, "getState")).intValue();
	}

	// ---- input, as a player gives it

	/** Presses and releases the device button that sends keyCode (-6, -7, '0'..'9', ...). */
	public void key(int keyCode) {
		J2SEButton button = null;
		for (Enumeration<?> e = device.getButtons().elements(); e.hasMoreElements();) {
			Object b = e.nextElement();
			// If several buttons send the same key code, the last one found is used.
			if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
				button = (J2SEButton) b;
			}
		}
		if (button == null) {
			throw new IllegalArgumentException("the device has no button for key code " + keyCode);
		}
		input().buttonPressed(button, '\0');
		input().buttonReleased(button, '\0');
		// Waits until the press, the release and the repaints they asked for have all run.
		idle();
	}

	/** Presses the button that the device maps to a game action (Canvas.UP, DOWN, FIRE ...). */
	public void gameKey(int gameAction) {
		key(device.getInputMethod().getKeyCode(gameAction));
	}

	public void press(int x, int y) {
		input().pointerPressed(x, y);
		idle();
	}

	public void release(int x, int y) {
		input().pointerReleased(x, y);
		idle();
	}

	public void tap(int x, int y) {
		press(x, y);
		release(x, y);
	}

	/** Fires a Command of the canvas, e.g. its Back command, as the phone's command button does. */
	public void command(String canvasField) {
		// The current displayable is passed as the source, as a real command button would pass it.
		display().commandAction((Command) get(canvas, canvasField), display().getCurrent());
		idle();
	}

	private J2SEInputMethod input() {
		return (J2SEInputMethod) device.getInputMethod();
	}

	private DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	// ---- what the MIDlet did

	/** True once the MIDlet called notifyDestroyed. */
	public boolean destroyed() {
		return destroyed;
	}

	/** The URLs the MIDlet handed to MIDlet.platformRequest. */
	public List<String> platformRequests() {
		// A copy is returned, so later requests do not change a list a test already holds.
		return new ArrayList<>(platformRequests);
	}

	/** The durations of the vibrations the MIDlet asked of the device. */
	public List<Integer> vibrations() {
		return new ArrayList<>(device.vibrations);
	}

	/** The large device, keeping the vibrations asked of it (MicroEmulator's own has none). */
	public static class VibratingDevice extends J2SEDevice {
		/**
		 * CopyOnWriteArrayList because the game's threads add to it while the test thread reads
		 * it.
		 */
		final List<Integer> vibrations = new CopyOnWriteArrayList<>();

		public boolean vibrate(int duration) {
			vibrations.add(duration);
			// The emulator's own vibrate still runs, so its return value is unchanged.
			return super.vibrate(duration);
		}
	}

	/** The records of a record store of the suite, in id order, read on the event thread. */
	public List<String> records(String store) {
		List<String> records = new ArrayList<>();
		onEventThread(() -> {
			try {
				// false means the store is not created, so a missing store fails with an
				// AssertionError.
				RecordStore rs = RecordStore.openRecordStore(store, false);
				try {
					// Ids 1 to getNumRecords are read. A deleted record leaves a gap in the ids,
					// and reading that gap fails with a RecordStoreException.
					for (int id = 1; id <= rs.getNumRecords(); id++) {
						records.add(new String(rs.getRecord(id)));
					}
				} finally {
					// Closed in finally, so every open is matched by a close even when a read
					// fails.
					rs.closeRecordStore();
				}
			} catch (RecordStoreException e) {
				throw new AssertionError(store + ": " + e, e);
			}
		});
		return records;
	}

	// ---- waiting

	/**
	 * Waits until the event thread has handled the events sent so far and then the repaints they
	 * asked for (those are queued behind the first marker, hence the second).
	 */
	public void idle() {
		onEventThread(() -> { });
		onEventThread(() -> { });
	}

	/**
	 * Runs r on the event thread, where the MIDlet's events and paints run, and waits for it. Once
	 * the MIDlet is destroyed its event thread drops its queue, and r runs on the caller's thread.
	 */
	public void onEventThread(Runnable r) {
		Throwable[] failure = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		// The claim makes r run exactly once: either on the event thread, or on the caller's
		// thread when the MIDlet is destroyed before the event thread reaches it.
		AtomicBoolean claimed = new AtomicBoolean();
		Runnable once = () -> {
			if (claimed.compareAndSet(false, true)) {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		};
		if (!destroyed) {
			display().getDisplay().callSerially(once);
		}
		// Stops waiting early when the MIDlet is destroyed, because its dropped queue would never
		// run once.
		waitFor("the event thread", 5000, () -> done.getCount() == 0 || destroyed);
		// This does nothing if the event thread has already claimed r.
		once.run();
		// Covers the case where the event thread claimed r but has not yet finished it.
		waitFor("the event thread", 5000, () -> done.getCount() == 0);
		// Errors, including assertion failures inside r, are rethrown unchanged. Anything else is
		// wrapped in an AssertionError.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0].toString(), failure[0]);
		}
	}

	/** Polls every 10 ms until the condition holds, failing after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is checked at least once, so a timeout of 0 still passes if it already
		// holds.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void waitForState(String state, long timeoutMs) {
		waitFor("state " + state, timeoutMs, () -> state.equals(state()));
		// Also waits for the paints the new state queued.
		idle();
	}

	// ---- game state through reflection

	/** The canvas state by the name of its constant without STATE_, e.g. "MAIN_MENU". */
	public String state() {
		Object value = get(canvas, "state");
		for (Field f : canvas.getClass().getDeclaredFields()) {
			// The state is compared with the value of every static STATE_ field. substring(6)
			// strips "STATE_", so STATE_MAIN_MENU gives "MAIN_MENU". If nothing matches, the raw
			// value is returned.
			if (f.getName().startsWith("STATE_") && value.equals(get(canvas.getClass(), f.getName()))) {
				return f.getName().substring(6);
			}
		}
		return String.valueOf(value);
	}

	/** A field of the canvas. */
	public Object get(String field) {
		return get(canvas, field);
	}

	public int getInt(String field) {
		return ((Number) get(canvas, field)).intValue();
	}

	/** A static field of a game class, e.g. ("BottleShooterLevel", "score"). */
	public Object getStatic(String gameClass, String field) {
		return get(gameClass(gameClass), field);
	}

	public void setStatic(String gameClass, String field, Object value) {
		set(gameClass(gameClass), field, value);
	}

	public Class<?> gameClass(String name) {
		try {
			// Game classes can only be reached through the MIDlet class loader, taken here from
			// the canvas.
			return Class.forName("unnamed." + name, true, canvas.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** Calls a method of a game object or, with a Class as target, a static one. */
	public static Object call(Object target, String method, Object... args) {
		// Only name and argument count are matched, searching the class first and then its
		// superclasses. Among overloads of equal count, the first one getDeclaredMethods returns
		// is used.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					// A method handle, since Method.invoke would soon define an accessor class in the
					// MIDlet class loader, which cannot see the JDK's reflection classes.
					try {
						MethodHandle h = MethodHandles.lookup().unreflect(m);
						return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
								: h.bindTo(target).invokeWithArguments(args);
					} catch (Error | RuntimeException e) {
						// Unchecked failures of the game code pass through unwrapped.
						throw e;
					} catch (Throwable e) {
						throw new AssertionError(method + " threw " + e, e);
					}
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + " in " + target);
	}

	/** A field of target, or a static field when target is a Class. */
	public static Object get(Object target, String name) {
		try {
			// A static field is read with a null receiver.
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a field; an Integer is narrowed for a byte field. */
	public static void set(Object target, String name, Object value) {
		try {
			Field f = field(target, name);
			// Field.set allows only widening conversions, so an int must be narrowed by hand. This
			// keeps the low 8 bits: 300 becomes 44.
			if (f.getType() == byte.class && value instanceof Integer) {
				value = ((Integer) value).byteValue();
			}
			f.set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		// The subclass is searched first, so a field it declares hides a superclass field of the
		// same name.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + target);
	}

	// ---- what is drawn

	/** Paints the current screen once more on the event thread; exceptions of paint propagate. */
	public Frame paint() {
		// A fresh image the size of the device screen, so only this paint is recorded.
		Frame frame = new Frame(new J2SEMutableImage(240, 320));
		// paint runs on the event thread, so it cannot overlap the game's own paints.
		onEventThread(() -> call(canvas, "paint", frame));
		return frame;
	}

	/** The device's Graphics on a 240x320 picture, recording the strings and images drawn. */
	public static final class Frame extends J2SEDisplayGraphics {
		/**
		 * Plain lists: they are filled on the event thread and read only after onEventThread has
		 * returned.
		 */
		public final List<String> strings = new ArrayList<>();
		public final List<Object[]> images = new ArrayList<>();
		public final BufferedImage picture;

		Frame(J2SEMutableImage image) {
			super((Graphics2D) image.getImage().getGraphics(), image);
			picture = (BufferedImage) image.getImage();
		}

		public void drawString(String s, int x, int y, int anchor) {
			strings.add(s);
			super.drawString(s, x, y, anchor);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
			images.add(new Object[] {img, x, y});
			super.drawImage(img, x, y, anchor);
		}

		/** True if img was drawn. */
		public boolean drew(Object img) {
			// Compared by identity, so img must be the very Image object the game drew.
			return images.stream().anyMatch(i -> i[0] == img);
		}

		/** True if img was drawn at x, y. */
		public boolean drew(Object img, int x, int y) {
			for (Object[] i : images) {
				if (i[0] == img && (Integer) i[1] == x && (Integer) i[2] == y) {
					return true;
				}
			}
			return false;
		}
	}
}
