import javax.microedition.lcdui.Canvas;

/**
 * Key tests for every screen. Directions and fire are the canvas's game actions; the soft keys
 * arrive as key codes, because the canvas runs in full-screen mode: the left one is OK (select),
 * the right one Menu or Cancel (back). Digit keys are left to the caller as raw key codes.
 */
public final class KeyInput {
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	private static Canvas canvas = null;

	// The direction or digit key held down, 0 when none.
	private static int heldKey = 0;

	public KeyInput(Canvas canvas) {
		KeyInput.canvas = canvas;
	}

	/**
	 * Keys pressed before the canvas is known, during loading, have no game action.
	 */
	private static int action(int keyCode) {
		if (canvas == null) {
			return 0;
		}

		return canvas.getGameAction(keyCode);
	}

	public static final boolean isUp(int keyCode) {
		return action(keyCode) == Canvas.UP;
	}

	public static final boolean isDown(int keyCode) {
		return action(keyCode) == Canvas.DOWN;
	}

	public static final boolean isLeft(int keyCode) {
		return action(keyCode) == Canvas.LEFT;
	}

	public static final boolean isRight(int keyCode) {
		return action(keyCode) == Canvas.RIGHT;
	}

	public static final boolean isFire(int keyCode) {
		return action(keyCode) == Canvas.FIRE;
	}

	// OK: the left soft key, and fire, which the game screen takes only as select.
	public static final boolean isSelect(int keyCode) {
		return keyCode == SOFT_LEFT || isFire(keyCode);
	}

	public static final boolean isBack(int keyCode) {
		return keyCode == SOFT_RIGHT;
	}

	/**
	 * In full-screen mode the soft keys arrive as key codes and no Command is shown, so the
	 * canvas adds none and draws the labels itself.
	 */
	public static final boolean commandsHidden() {
		return true;
	}

	// Select pressed alone is not held, so it still reaches the game as select.
	public static final void press(int keyCode) {
		if (!isSelect(keyCode)) {
			heldKey = keyCode;
		}
	}

	public static final void release(int keyCode) {
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	public static final boolean hasHeldKey() {
		return heldKey != 0;
	}

	public static final int heldKey() {
		return heldKey;
	}
}
