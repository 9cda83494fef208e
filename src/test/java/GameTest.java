/*
 * Drives the game through Host: @Before starts a fresh first run and reaches the menu, and each
 * test sends keys with Host.key, which returns only after the canvas has handled them. Between
 * keys the tests read and write private fields of GameScreen, MainGameCanvas and their helpers by
 * reflection. Two states are followed: Host.state() is the canvas's screen, boardState() the
 * GameScreen's own static state. Slow steps such as row drops and level ends are cut short by
 * writing fields like dropDelay, rowsDropped and score, then awaited with timeouts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 4 to 9 and 15: starting a game, playing it, finishing a level, leaving and resuming, game
 * over with name entry, the high score tables, and the key codes.
 */
public class GameTest {
	private GameScreen engine;
	/**
	 * GameScreen's static cell array itself, not a copy, so a write here changes the board the
	 * game plays on.
	 */
	private short[] cells;

	@Before
	public void start() {
		// Every test after the host's first deletes the stores, so each one begins with the
		// default score tables and nothing unlocked.
		Host.startInMenu();
		engine = Host.engine();
		cells = (short[]) Host.get(GameScreen.class, "cells");
	}

	private static int boardState() {
		// A static short on GameScreen, so it is read through the class and unboxed from Short.
		return ((Short) Host.get(GameScreen.class, "state")).shortValue();
	}

	/**
	 * Polls every 20 ms and fails with an AssertionError once millis has passed.
	 */
	private static void waitForState(final int state, long millis) {
		Host.waitFor("game state " + state, millis, new Host.Condition() {
			public boolean holds() {
				return boardState() == state;
			}
		});
	}

	private int intField(String name) {
		// Read as Number so that byte, short and int fields all work.
		return ((Number) Host.get(engine, name)).intValue();
	}

	/**
	 * Start, the mode, then OK on "Press OK to start".
	 */
	private void play(int mode) {
		Host.key(Host.FIRE);
		Host.keys(Host.DOWN, mode);
		Host.key(Host.FIRE);
		Host.waitForState(Host.PLAYING);
		// State 11 is "Press OK to start"; OK then moves the board to state 3, where the tests
		// begin to act.
		waitForState(11, 5000);
		Host.key(Host.FIRE);
		waitForState(3, 2000);
	}

	/**
	 * A game in Easy on an empty playfield, every cell showing its background tile, with no row
	 * dropping for a minute.
	 */
	private void playOnEmptyBoard() {
		play(0);
		// dropDelay holds an absolute time in milliseconds, so this moves the next drop a minute
		// ahead.
		Host.set(engine, "dropDelay", new Long(System.currentTimeMillis() + 60000L));
		for (int i = 8; i < 88; i++) {
			// Cells 8 to 87 are the playfield below the drop row, 8 to a row; cell 8 gets tile 73
			// and cell 87 gets 152.
			cells[i] = (short) (i - 8 + 73);
		}
	}

	private void waitForScore(final int score) {
		Host.waitFor("the score " + score, 5000, new Host.Condition() {
			public boolean holds() {
				return intField("score") == score;
			}
		});
		// Waiting for state 3 again lets the board settle before the cells are checked.
		waitForState(3, 5000);
	}

	@Test
	public void eachModeStartsWithItsScoreTableAndBackLeavesTheModes() {
		Host.key(Host.FIRE);
		assertEquals("Easy", Host.menuLabel());
		Host.keys(Host.DOWN, 3);
		// The mode list runs Easy, then two more modes, then Back, which returns to the top menu
		// with Start.
		assertEquals("Back", Host.menuLabel());
		Host.key(Host.FIRE);
		assertEquals("Start", Host.menuLabel());

		play(1);
		assertEquals(1, intField("mode"));
		// scoreTables is indexed by mode, and the game takes the one for the mode chosen.
		assertSame(Host.canvas.scoreTables[1], Host.canvas.scoreTable);
		assertEquals("20", Host.get(engine, "counterText"));
	}

	@Test
	public void aSwappedInStoneThatMakesAGroupOfThreeClearsItScoresAndTheHandRefills() {
		playOnEmptyBoard();
		cells[80] = 1;
		cells[81] = 1;
		cells[82] = 2;
		cells[87] = 3;
		final short[] hand = (short[]) Host.get(engine, "nextStones");
		// With stone 1 in the hand, swapping it in at 82 turns 1, 1, 2 into three 1s across cells
		// 80 to 82.
		hand[2] = 1;

		Host.keys(Host.DOWN, 5);
		Host.keys(Host.LEFT, 2);
		assertEquals(82, intField("cursor"));
		Host.key(Host.FIRE);

		waitForScore(3);
		// Cleared cells show tiles from 73 + 72 on instead of their own background tile.
		assertEquals(73 + 72, cells[80]);
		assertEquals(73 + 74, cells[82]);
		assertEquals("the stone left alone slides to the middle", 3, cells[84]);
		Host.waitFor("the stone in hand from the plate", 5000, new Host.Condition() {
			public boolean holds() {
				return hand[2] > 0;
			}
		});
	}

	@Test
	public void aPickedUpSpecialStoneClearsEveryStoneOfItsColour() {
		playOnEmptyBoard();
		cells[80] = 1;
		cells[83] = 1;
		cells[86] = 1;
		cells[87] = 3;
		// stone 8 gathers colour 1; spawnStone rolls its effect with it
		cells[44] = 8;
		// Fixing specialType to 3 makes the effect known, so the clear does not depend on the
		// roll.
		Host.set(engine, "specialType", new Short((short) 3));

		Host.key(Host.FIRE);
		waitForScore(4);
		assertEquals(73 + 72, cells[80]);
		assertEquals(73 + 75, cells[83]);
		assertEquals(73 + 78, cells[86]);
		assertEquals(3, cells[84]);
	}

	@Test
	public void aFullDropRowLandsAndTheRowsLeftCounterFalls() {
		play(2);
		assertEquals("30", Host.get(engine, "counterText"));
		Host.waitFor("a full drop row", 15000, new Host.Condition() {
			public boolean holds() {
				for (int i = 0; i < 8; i++) {
					// Stones are 11 or less and 12 is an empty drop-row cell, so every cell in 0
					// to 7 holding a stone means a full row.
					if (cells[i] > 11) {
						return false;
					}
				}
				return true;
			}
		});
		Host.waitFor("the row to land", 10000, new Host.Condition() {
			public boolean holds() {
				// The counter falls from 30 to 29 only once the row has landed.
				return "29".equals(Host.get(engine, "counterText"));
			}
		});
		for (int i = 0; i < 8; i++) {
			assertEquals("the drop row is empty again", 12, cells[i]);
		}
	}

	/**
	 * The last row of the first level in Easy lands.
	 */
	private void finishLevel() {
		Host.set(engine, "rowsSurvived", new Byte((byte) 9));
		// These counts put the level one landing from its end, so the next landing ends it.
		Host.set(engine, "rowsDropped", new Short((short) 8));
		waitForState(10, 5000);
	}

	private void waitForPicture() {
		Host.waitFor("the picture", 30000, new Host.Condition() {
			public boolean holds() {
				return boardState() == 11 && ((Boolean) Host.get(engine, "levelComplete")).booleanValue();
			}
		});
	}

	private static int levelTuneState() {
		// Tune 1 of the canvas's MusicPlayer is the one the level end starts.
		return ((Player[]) Host.get(Host.canvas.music, "players"))[1].getState();
	}

	@Test
	public void theLastRowOfALevelGivesTheBonusThePictureAndUnlocksItThenOkStartsTheNext() throws Exception {
		play(0);
		assertEquals(0, Host.canvas.savedCount);
		finishLevel();
		waitForPicture();
		assertTrue("the bonus for the empty cells", intField("score") > 0);
		assertEquals("the level-complete music", Player.STARTED, levelTuneState());
		// savedCount rises from 0 to 1 at the level end, and the Config record's last byte then
		// holds the unlock.
		assertEquals(1, Host.canvas.savedCount);
		RecordStore config = RecordStore.openRecordStore("Config", false);
		byte[] saved = config.getRecord(1);
		config.closeRecordStore();
		assertEquals("the unlock is saved before the next level", 1, saved[saved.length - 1]);

		Host.key(Host.FIRE);
		Host.waitFor("the next level", 5000, new Host.Condition() {
			public boolean holds() {
				return intField("currentLevel") == 1;
			}
		});
		assertEquals("20", Host.get(engine, "counterText"));
	}

	@Test
	public void aGameLeftAtItsLevelEndLeavesTheNextGamesStartAndLevelTuneAlone() {
		play(0);
		finishLevel();
		Host.waitFor("the bonus message", 20000, new Host.Condition() {
			public boolean holds() {
				return ((Boolean) Host.get(engine, "dlgShowing")).booleanValue();
			}
		});
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.DOWN); // from Resume to Start
		Host.key(Host.FIRE);
		Host.key(Host.FIRE);
		waitForState(11, 5000);
		// Two seconds at state 11 show that the new game waits for OK instead of running on from
		// the game left behind.
		Host.sleep(2000);
		assertEquals("Press OK to start", 11, boardState());

		Host.key(Host.FIRE);
		waitForState(3, 2000);
		finishLevel();
		waitForPicture();
		Host.key(Host.SOFT_RIGHT);
		Host.key(Host.DOWN); // from Resume to Start
		play(0);
		finishLevel();
		waitForPicture();
		assertEquals("the level-complete music", Player.STARTED, levelTuneState());
	}

	@Test
	public void theMenuKeyAndHidingStopTheGameAndResumeContinuesTheSameBoard() {
		play(0);
		short[] bottom = new short[8];
		System.arraycopy(cells, 80, bottom, 0, 8);

		Host.key(Host.SOFT_RIGHT);
		assertEquals(Host.MENU, Host.state());
		assertEquals("Resume", Host.menuLabel());
		Host.key(Host.FIRE);
		assertEquals(Host.PLAYING, Host.state());
		waitForState(3, 5000);
		for (int i = 0; i < 8; i++) {
			assertEquals(bottom[i], cells[80 + i]);
		}

		Host.canvas.hideNotify();
		Host.canvas.showNotify();
		// Hiding a game in play brings the menu back, and the board moves to state 8.
		assertEquals(Host.MENU, Host.state());
		assertEquals(8, boardState());
	}

	/**
	 * A game in Easy that ends with the score: the top playfield row is full when a row drops.
	 */
	private void gameOver(int score) {
		play(0);
		Host.set(engine, "score", new Integer(score));
		for (int i = 8; i < 16; i++) {
			cells[i] = 1;
		}
		// With the top playfield row full, the row dropping next ends the game and the canvas's
		// state becomes 6.
		Host.set(engine, "rowsDropped", new Short((short) 8));
		waitForState(6, 5000);
		Host.sleep(300);
		assertTrue("the message box", ((Vector) Host.get(MainGameCanvas.dialog, "lines")).contains("Game over"));
		Host.key(Host.FIRE);
		Host.sleep(500);
	}

	@Test
	public void aScoreThatGetsInTakesANameThatIsKeptAndOneThatDoesNotShowsTheTable() {
		gameOver(4200);
		assertEquals(Host.NAME_ENTRY, Host.state());
		Host.key(Host.UP); // L -> M, place 3 after 5000 and 4500
		Host.key(Host.RIGHT);
		Host.key(Host.DOWN); // u -> t
		Host.key(Host.SOFT_LEFT);
		Host.waitForState(Host.HIGH_SCORES);

		ScoreTable easy = Host.canvas.scoreTables[0];
		assertEquals("Mtcy", easy.nameAt(3));
		assertEquals(4200, easy.scoreAt(3));
		// 4200 pushes the old tenth entry, 500, out, so the table keeps 10 and 1000 is last.
		assertEquals(10, easy.count());
		assertEquals(1000, easy.scoreAt(10));
		Host.key(Host.FIRE);

		gameOver(4100);
		assertEquals(Host.NAME_ENTRY, Host.state());
		Host.key(Host.SOFT_RIGHT);
		assertEquals(Host.MENU, Host.state());
		// Leaving name entry with the right soft key records nothing, so 4000 keeps place 4.
		assertEquals(4000, easy.scoreAt(4));

		gameOver(100);
		// 100 beats no entry of a full table, so place() gives 0 and the game goes straight to the
		// table.
		assertEquals(Host.HIGH_SCORES, Host.state());
		Host.key(Host.FIRE);

		// Restarting without deleting the stores reads the table back and keeps the last name
		// entered, padded with a space.
		Host.start(false);
		assertEquals("Mtcy", Host.canvas.scoreTables[0].nameAt(3));
		assertEquals("Mtcy ", Host.get(Host.canvas, "playerName"));
	}

	@Test
	public void highScoresShowTheDefaultTableOfEachModeAndLeftRightSwitch() {
		for (int i = 0; i < 3; i++) {
			ScoreTable table = Host.canvas.scoreTables[i];
			assertEquals(10, table.count());
			assertEquals("JADE", table.nameAt(1));
			assertEquals("LISA", table.nameAt(10));
			assertEquals(500, table.scoreAt(10));
		}

		Host.keys(Host.DOWN, 4);
		Host.key(Host.FIRE);
		Host.waitForState(Host.HIGH_SCORES);
		String first = ((StringBuffer[]) Host.get(Host.canvas, "scoreRows"))[0].toString();
		// Each row joins the name and score with dots.
		assertTrue(first, first.startsWith("JADE.") && first.endsWith(".5000"));

		int[] modes = { 1, 2, 2 };
		for (int i = 0; i < modes.length; i++) {
			Host.key(Host.RIGHT);
			// RIGHT stops at mode 2, so the third press leaves it there.
			assertEquals(modes[i], ((Integer) Host.get(Host.canvas, "scoreMode")).intValue());
		}
		Host.key(Host.LEFT);
		assertSame(Host.canvas.scoreTables[1], Host.canvas.scoreTable);
		Host.key(Host.FIRE);
		assertEquals(Host.MENU, Host.state());
	}

	@Test
	public void aKeyCodeTypedDuringPlayEndsTheLevelAndUnlocksEveryLevel() {
		play(0);
		// a full board, which leaves no empty cell for the bonus
		Host.set(engine, "dropDelay", new Long(System.currentTimeMillis() + 60000L));
		for (int i = 8; i < 88; i++) {
			cells[i] = (short) (1 + i % 3);
		}
		// Sent as raw key codes, which KeyInput leaves to the game.
		int[] code = { 57, 54, 55, 53, 51, 54, 51, 57, 50, 55 };
		for (int i = 0; i < code.length; i++) {
			Host.key(code[i]);
		}
		assertEquals(10, boardState());
		// Ending the level by the code sets board state 10 at once and raises savedCount to 6.
		assertEquals(6, Host.canvas.savedCount);
		waitForPicture();
		// The board has no empty cell, so the bonus is 0.
		assertEquals("Bonus 0", Host.get(engine, "statusText"));
	}
}
