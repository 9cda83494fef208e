import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts. MainGameCanvas makes itself current and runs its own thread, so
 * startApp only creates it, once: a start after pauseApp keeps the running canvas.
 */
public final class Init extends MIDlet {
	private MainGameCanvas canvas = null;

	public final void startApp() {
		if (canvas == null) {
			canvas = new MainGameCanvas(this, Display.getDisplay(this));
		}
	}

	public final void pauseApp() {
	}

	// MainGameCanvas.exit calls this before notifyDestroyed; the canvas has already stopped its
	// thread and saved what it keeps.
	public final void destroyApp(boolean unconditional) {
	}
}
