import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the title, then the text, wrapped to the width of the bounds in the dialog's font
 * and drawn in the colour the caller set. The help screen scrolls it; the game shows its
 * messages in it.
 */
public final class Dialog {
	// The first line shown, and the number of wrapped lines; both set by setBounds.
	public int scrollPos = 0;
	public int lineCount = 0;

	private String title = null;
	private StringBuffer text = new StringBuffer();
	private Vector lines = new Vector();

	private Font font = null;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int pageLines = 0;

	/**
	 * Forgets the title, the text and the scroll position.
	 */
	public final void reset() {
		title = null;
		clear();
	}

	/**
	 * Forgets the text and the scroll position; the title stays.
	 */
	public final void clear() {
		text.setLength(0);
		lines.removeAllElements();
		lineCount = 0;
		scrollPos = 0;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void addText(String text) {
		this.text.append(text);
	}

	/**
	 * Lays the title and the text out in the box. fontSpec is a Font size, or'ed with a Font
	 * style: Font.SIZE_LARGE | Font.STYLE_BOLD is 17.
	 */
	public final void setBounds(int left, int top, int right, int bottom, int fontSpec) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;

		font = Font.getFont(Font.FACE_SYSTEM, fontSpec & 7, fontSpec & ~7);
		pageLines = (bottom - top) / font.getHeight();

		lines.removeAllElements();
		if (title != null) {
			wrap(title);
		}
		wrap(text.toString());

		lineCount = lines.size();
		scroll(0);
	}

	private void wrap(String words) {
		StringBuffer line = new StringBuffer();
		int start = 0;

		while (start < words.length()) {
			int end = words.indexOf(' ', start);
			if (end < 0) {
				end = words.length();
			}

			String word = words.substring(start, end);

			// A word that doesn't fit after the line so far starts the next line.
			if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > right - left) {
				lines.addElement(line.toString());
				line.setLength(0);
			}

			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);

			start = end + 1;
		}

		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
	}

	/**
	 * Moves the first line shown by the given number of lines, as far as there is text.
	 */
	public final void scroll(int by) {
		scrollPos += by;

		if (scrollPos > lineCount - pageLines) {
			scrollPos = lineCount - pageLines;
		}

		if (scrollPos < 0) {
			scrollPos = 0;
		}
	}

	public final void pageUp() {
		scroll(-pageLines);
	}

	public final void pageDown() {
		scroll(pageLines);
	}

	/**
	 * Draws the lines that fit in the box from scrollPos on, each centred across the box when
	 * centred is set, and the whole text centred down the box when middle is set and it fits.
	 */
	public final void draw(Graphics g, boolean centred, boolean middle) {
		int height = font.getHeight();
		int y = top;

		if (middle && lineCount < pageLines) {
			y += (bottom - top - lineCount * height) / 2;
		}

		g.setFont(font);

		for (int i = scrollPos; i < lineCount && i < scrollPos + pageLines; i++) {
			String line = (String) lines.elementAt(i);
			int x = left;

			if (centred) {
				x += (right - left - font.stringWidth(line)) / 2;
			}

			g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
			y += height;
		}
	}
}
