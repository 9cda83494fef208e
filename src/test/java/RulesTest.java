/*
 * Tests the lower-level classes directly, with no key-driven screens: the score table, the text
 * dialog, the tile board, the key state and the image loader. The host is started once for the
 * class because the MIDP images, fonts and record stores need it. Each test then builds its own
 * objects and reads internal fields through Host.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs: score table places, the dialog's layout, the board's redraw, held keys
 * and image lookup.
 */
public class RulesTest {

	@BeforeClass
	public static void host() {
		// the MIDP classes need the running host
		if (Host.canvas == null) {
			// Starts the host only if another test class has not already done so, so suites run
			// together share one canvas.
			Host.start(true);
		}
	}

	@Test
	public void scoreTablePlacesAfterEqualScoresKeepsItsSizeAndReadsBackWhatItSaved() {
		// Places count from 1, and 0 means the score would not get in. This table holds three
		// entries.
		ScoreTable table = new ScoreTable("RulesTest", 3);
		assertEquals(0, table.count());
		assertEquals("an empty table takes any score", 1, table.place(0));

		table.add("A", 300);
		table.add("C", 100);
		// The scores are added out of order, so the places below also show that the table keeps
		// them highest first.
		table.add("B", 200);
		// A new 200 goes below the existing 200, at place 3 and not 2.
		assertEquals("after the equal score", 3, table.place(200));
		assertEquals("a full table", 0, table.place(100));
		// Recording 250 pushes C out of the bottom, which leaves A 300, D 250 and B 200.
		table.record("D", 250);
		assertEquals(3, table.count());
		assertEquals("D", table.nameAt(2));
		assertEquals(200, table.scoreAt(3));
		table.save();

		// A new table with the same name must read back the saved entries in the same order.
		ScoreTable again = new ScoreTable("RulesTest", 3);
		assertEquals(3, again.count());
		for (int place = 1; place <= 3; place++) {
			assertEquals(table.nameAt(place), again.nameAt(place));
			assertEquals(table.scoreAt(place), again.scoreAt(place));
		}
	}

	@Test
	public void dialogWrapsToItsWidthLaysOutAgainWithoutRepeatsAndResetDropsTheTitle() {
		Dialog dialog = new Dialog();
		dialog.setTitle("the help text that is far too long for one line");
		dialog.addText("Game over");
		// Every wrapped line must fit in 60 pixels of the small system font that the test measures
		// with.
		dialog.setBounds(10, 0, 70, 100, Font.SIZE_SMALL);
		int lines = dialog.lineCount;
		Vector wrapped = (Vector) Host.get(dialog, "lines");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < lines; i++) {
			assertTrue((String) wrapped.elementAt(i), font.stringWidth((String) wrapped.elementAt(i)) <= 60);
		}
		assertEquals("Game over", wrapped.lastElement());

		// Laying out again with the same bounds must rebuild the lines, not add to them.
		dialog.setBounds(10, 0, 70, 100, Font.SIZE_SMALL);
		assertEquals(lines, dialog.lineCount);

		// After reset only the new text is laid out. At 170 wide it fits on one line even in large
		// bold.
		dialog.reset();
		dialog.addText("Game over");
		dialog.setBounds(10, 0, 170, 100, Font.SIZE_LARGE | Font.STYLE_BOLD);
		assertEquals(1, dialog.lineCount);
	}

	private static int pixel(Image image, int x) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void boardDrawsOnlyTheCellsThatChangedUntilClearForgetsWhatItDrew() {
		// The sheet has two tiles: blue in the left 16 pixels and red in the right 16.
		Image sheet = Image.createImage(32, 16);
		Graphics g = sheet.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 16, 16);
		g.setColor(0xFF0000);
		g.fillRect(16, 0, 16, 16);

		Board board = new Board(16, 16, 1, 2, 0);
		assertEquals("ids 1 and 2", 2, board.addImage(0, sheet));
		short[] cells = { 1, 2 };
		// The board reads this array directly, so the change to cells[1] below is seen by the next
		// paint.
		board.setGrid(cells, 2, 1);
		board.setBounds(0, 0, 32, 16);

		Image screen = Image.createImage(32, 16);
		Graphics s = screen.getGraphics();
		board.paint(s);
		assertEquals(0x0000FF, pixel(screen, 4));
		assertEquals(0xFF0000, pixel(screen, 20));

		// Painting green over the screen shows which cells the next paint draws again.
		s.setColor(0x00FF00);
		s.fillRect(0, 0, 32, 16);
		cells[1] = 1;
		board.paint(s);
		assertEquals("unchanged", 0x00FF00, pixel(screen, 4));
		assertEquals("changed", 0x0000FF, pixel(screen, 20));

		// After clear the board has no record of drawn cells, so the next paint draws every cell.
		board.clear();
		board.paint(s);
		assertEquals(0x0000FF, pixel(screen, 4));
	}

	@Test
	public void aHeldDirectionIsKeptUntilReleasedAndSelectIsNeverHeld() {
		// KeyInput state is static and shared across tests, so each press here is matched by a
		// release.
		KeyInput.press(Host.DOWN);
		assertTrue(KeyInput.hasHeldKey());
		assertEquals(Host.DOWN, KeyInput.heldKey());
		// FIRE does not replace the held direction, and releasing it leaves DOWN held.
		KeyInput.press(Host.FIRE);
		assertEquals(Host.DOWN, KeyInput.heldKey());
		KeyInput.release(Host.FIRE);
		assertTrue(KeyInput.hasHeldKey());
		KeyInput.release(Host.DOWN);
		assertFalse(KeyInput.hasHeldKey());

		assertTrue(KeyInput.isSelect(Host.SOFT_LEFT) && KeyInput.isSelect(Host.FIRE) && KeyInput.isFire(Host.FIRE));
		assertTrue(KeyInput.isBack(Host.SOFT_RIGHT) && !KeyInput.isSelect(Host.SOFT_RIGHT));
		assertFalse("digits have no game action", KeyInput.isUp('2') || KeyInput.isSelect('5'));
	}

	@Test
	public void imagesAreFoundWithoutTheirExtensionAndAMissingOneIsNull() {
		ImageLoader loader = new ImageLoader();
		// The loader adds the extension itself. girl6 is 128 pixels wide.
		assertEquals(128, loader.loadImage("/girl6").getWidth());
		assertNull(loader.loadImage("/girl7"));
		assertFalse(ImageLoader.resourceExists("girl7.png"));
	}
}
