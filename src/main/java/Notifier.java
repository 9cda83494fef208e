import javax.microedition.lcdui.Display;

/**
 * Device notifications (vibration, backlight) go through the Display. MainGameCanvas creates it
 * while loading; the game asks for no notification yet.
 */
public final class Notifier {
	private Display display = null;

	public Notifier(Display display) {
		this.display = display;
	}
}
