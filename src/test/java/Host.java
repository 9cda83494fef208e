import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless host, with the key codes the host sends, and reads the
 * game's state for the tests.
 */
final class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// MainGameCanvas's states
	static final int LANGUAGE = 2, MENU = 3, HELP = 4, GALLERY = 5, PLAYING = 6, NAME_ENTRY = 7, HIGH_SCORES = 8;

	static MainGameCanvas canvas = null;

	private static boolean hostRunning = false;

	/**
	 * Starts Init in the host and waits for the language list or the menu. A first run starts
	 * without stores; otherwise the stores of the earlier runs stay, as on a phone.
	 */
	static MainGameCanvas start(boolean firstRun) {
		if (canvas != null) {
			// what exit() does to the running game, for a test that left it somewhere else
			set(canvas, "thread", null);
		}

		if (!hostRunning) {
			hostRunning = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Init" });
		} else {
			if (firstRun) {
				MIDletBridge.getRecordStoreManager().deleteStores();
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}

		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
			if (current instanceof MainGameCanvas && current != canvas) {
				int state = state((MainGameCanvas) current);
				if (state == LANGUAGE || state == MENU) {
					canvas = (MainGameCanvas) current;
					return canvas;
				}
			}
			sleep(50);
		}
		throw new AssertionError("the game did not reach the language list or the menu");
	}

	/**
	 * A first run, with English chosen from the language list.
	 */
	static MainGameCanvas startInMenu() {
		start(true);
		key(FIRE);
		waitForState(MENU);
		return canvas;
	}

	static int state(MainGameCanvas canvas) {
		return ((Integer) get(canvas, "state")).intValue();
	}

	static int state() {
		return state(canvas);
	}

	static GameScreen engine() {
		return (GameScreen) get(canvas, "engine");
	}

	/**
	 * Presses and releases the key, as the host does, and waits until the game has handled it
	 * and drawn a frame.
	 */
	static void key(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		while (((Integer) get(canvas, "pendingKey")).intValue() != 0) {
			sleep(10);
		}
		// busy stays set while the handler runs (stopping a game takes half a second)
		do {
			sleep(20);
		} while (((Boolean) get(canvas, "busy")).booleanValue());
		sleep(250);
	}

	static void keys(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			key(keyCode);
		}
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, long millis, Condition condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	static void waitForState(final int state) {
		waitFor("state " + state, 10000, new Condition() {
			public boolean holds() {
				return state() == state;
			}
		});
	}

	static String menuLabel() {
		return (String) get(canvas, "menuLabel");
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		Class type = target instanceof Class ? (Class) target : target.getClass();
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
