/*
 * Starts the host afresh in each test and checks what a start does with the stored Config record.
 * A first start shows the language list, a later start restores the saved settings, and Quit ends
 * the MIDlet. Host.start(false) keeps the saved record for a new canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2, 13 and 14: the start, the language list, the settings that come back, and Quit.
 */
public class StartTest {

	@Test
	public void firstStartShowsTheLanguagesAndTheChoiceGivesTheMenuItsTexts() throws Exception {
		Host.start(true);
		assertEquals(Host.LANGUAGE, Host.state());
		assertNull(Language.selected());

		// One step down picks the second entry, Deutsch, and the menu switches to its texts at
		// once.
		Host.key(Host.DOWN);
		Host.key(Host.FIRE);

		Host.waitForState(Host.MENU);
		assertEquals("Deutsch", Language.selected());
		assertEquals("Start", Host.menuLabel());
		Host.key(Host.DOWN);
		assertEquals("Hilfe", Host.menuLabel());

		// saved at once: the Config record starts with the language's index
		RecordStore config = RecordStore.openRecordStore("Config", false);
		// Byte 3 of record 1 holds 1, the zero-based index of Deutsch in the list.
		assertEquals(1, config.getRecord(1)[3]);
		config.closeRecordStore();
	}

	@Test
	public void languageSoundNameAndUnlockedLevelsComeBackAfterARestart() {
		MainGameCanvas first = Host.startInMenu();
		Host.keys(Host.DOWN, 3);
		assertEquals("Sound on", Host.menuLabel());
		Host.key(Host.FIRE);
		assertEquals("Sound off", Host.menuLabel());
		first.savedCount = 2;
		// The name has trailing spaces to show that they are saved and read back unchanged.
		Host.set(first, "playerName", "Ann  ");
		first.saveConfig();

		// The Config record survives this start, so the new canvas reads back what the first one
		// saved.
		MainGameCanvas second = Host.start(false);
		assertNotSame(first, second);
		// a saved Config skips the language list
		assertEquals(Host.MENU, Host.state());
		assertTrue(second.soundOff);
		assertEquals(2, second.savedCount);
		assertEquals("Ann  ", Host.get(second, "playerName"));
		assertEquals("English", Language.selected());
	}

	@Test
	public void quitEndsTheMidletThroughTheHost() {
		Host.startInMenu();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		Host.keys(Host.UP, 1); // from Start back over the hidden Resume to Quit
		assertEquals("Quit", Host.menuLabel());
		Host.key(Host.FIRE);

		// Quit hands control back to the host's launcher, so the current MIDlet changes.
		Host.waitFor("the host's launcher", 5000, new Host.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Init);
		// The canvas must have dropped its thread.
		assertNull(Host.get(Host.canvas, "thread"));
	}
}
