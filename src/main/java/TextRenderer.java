import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's numbers (the score and the rows-left counter) in the colour the caller set.
 */
public final class TextRenderer {
	// size 1 and size 2
	private final Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };

	/**
	 * The text starts at x, y, where the caller repaints the background before it draws; right is
	 * the end of the box the caller keeps for it.
	 */
	public final void draw(Graphics g, int x, int y, int right, int size, String text) {
		g.setFont(fonts[size - 1]);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
