/*
 * Drives the main menu, help, gallery and sound setting through key presses and checks what each
 * screen shows. Each test begins in the menu. Host.key sends one key, and Host.waitForState and
 * Host.waitFor block until a state is reached or a condition holds. Fields such as the dialog's
 * page size and the engine's state are read through Host.get. Pictures are told apart by the
 * colour of one pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3, 10, 11 and 12: the main menu, the help screen, the gallery and the Sound setting.
 */
public class MenuTest {

	@Before
	public void start() {
		Host.startInMenu();
	}

	@Test
	public void menuCyclesItsEntriesBothWaysWithoutResume() {
		// This is the order reached from Start when Resume is hidden. Seven steps come back round
		// to Start, so the list wraps.
		String[] entries = { "Help", "Gallery", "Sound on", "High scores", "Languages", "Quit", "Start" };
		assertEquals("Start", Host.menuLabel());
		for (int i = 0; i < entries.length; i++) {
			// DOWN and RIGHT alternate to show that both move forward. LEFT and UP are checked
			// below as moving back.
			Host.key(i % 2 == 0 ? Host.DOWN : Host.RIGHT);
			assertEquals(entries[i], Host.menuLabel());
		}
		Host.key(Host.LEFT);
		assertEquals("Quit", Host.menuLabel());
		Host.key(Host.UP);
		assertEquals("Languages", Host.menuLabel());
	}

	@Test
	public void helpScrollsByLineAndByPageWithinItsTextAndAnyOtherKeyLeaves() {
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);
		Host.waitForState(Host.HELP);
		Dialog dialog = MainGameCanvas.dialog;
		int page = ((Integer) Host.get(dialog, "pageLines")).intValue();
		assertTrue("the help text is longer than a page", dialog.lineCount > page);

		Host.key(Host.DOWN);
		assertEquals(1, dialog.scrollPos);
		Host.key(Host.UP);
		// The second UP shows that scrolling stops at zero.
		Host.key(Host.UP);
		assertEquals(0, dialog.scrollPos);
		Host.key(Host.RIGHT);
		// A page step is capped so that the last page stays full. With 30 lines and 12 a page, one
		// RIGHT lands on 12; with 15 lines it lands on 3.
		assertEquals(Math.min(page, dialog.lineCount - page), dialog.scrollPos);
		Host.keys(Host.RIGHT, 3);
		assertEquals("the last page ends with the text", dialog.lineCount - page, dialog.scrollPos);
		Host.key(Host.LEFT);
		Host.key(Host.LEFT);
		Host.key(Host.LEFT);
		assertEquals(0, dialog.scrollPos);

		Host.key(Host.SOFT_LEFT);
		assertEquals(Host.MENU, Host.state());
	}

	/**
	 * Reads the pixel at (10, 10) of the engine's level image with the alpha byte masked off, so
	 * each test picture is known by its flat colour.
	 */
	private static int previewColour() {
		Image image = Host.engine().levelImage;
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 10, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	@Test
	public void galleryShowsTheLockedPictureThenCyclesTheUnlockedLevels() {
		Host.keys(Host.DOWN, 2);
		Host.key(Host.FIRE);
		Host.waitForState(Host.GALLERY);
		assertEquals("forbid.png", 0x404040, previewColour());
		Host.key(Host.SOFT_RIGHT);
		assertEquals(Host.MENU, Host.state());

		// With two levels unlocked the gallery cycles over two pictures. The cursor is still on
		// Gallery, so FIRE reopens it.
		Host.canvas.savedCount = 2;
		Host.key(Host.FIRE);
		Host.waitForState(Host.GALLERY);
		assertEquals("girl1.png", 0xC06080, previewColour());
		Host.key(Host.RIGHT);
		assertEquals("girl2.png", 0x6080C0, previewColour());
		// RIGHT past the last picture and LEFT past the first both wrap.
		Host.key(Host.RIGHT);
		assertEquals("girl1.png", 0xC06080, previewColour());
		Host.key(Host.LEFT);
		assertEquals("girl2.png", 0x6080C0, previewColour());
		Host.key(Host.FIRE);
		assertEquals(Host.MENU, Host.state());
	}

	@Test
	public void soundOffKeepsTheGameMusicFromStartingAndSoundOnStartsIt() {
		Host.keys(Host.DOWN, 3);
		Host.key(Host.FIRE);
		// FIRE toggles the sound entry in place, and the label shows the new setting.
		assertEquals("Sound off", Host.menuLabel());
		assertTrue(Host.canvas.soundOff);

		Host.keys(Host.UP, 3);
		Host.key(Host.FIRE);
		Host.key(Host.FIRE); // Easy
		Host.waitForState(Host.PLAYING);
		final GameScreen engine = Host.engine();
		Host.waitFor("Press OK to start", 5000, new Host.Condition() {
			public boolean holds() {
				return ((Short) Host.get(GameScreen.class, "state")).shortValue() == 11;
			}
		});
		Host.key(Host.FIRE);
		Host.waitFor("the game music's turn", 5000, new Host.Condition() {
			public boolean holds() {
				return ((Boolean) Host.get(engine, "isGameMusic")).booleanValue();
			}
		});
		// The first player of the music object is the game music. With sound off it must stay
		// unstarted even when its turn has come.
		final Player game = ((Player[]) Host.get(Host.canvas.music, "players"))[0];
		assertNotEquals(Player.STARTED, game.getState());

		Host.key(Host.SOFT_RIGHT);
		// While a game is under way Resume is shown, so the sound entry is four steps down instead
		// of three.
		Host.keys(Host.DOWN, 4);
		Host.key(Host.FIRE);
		assertEquals("Sound on", Host.menuLabel());
		Host.keys(Host.UP, 4);
		assertEquals("Resume", Host.menuLabel());
		Host.key(Host.FIRE);
		Host.waitFor("the game music", 5000, new Host.Condition() {
			public boolean holds() {
				return game.getState() == Player.STARTED;
			}
		});
	}
}
