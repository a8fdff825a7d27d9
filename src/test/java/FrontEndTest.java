/*
 * Each test starts a fresh MIDlet through Game.toMenu, moves through the front end with key
 * presses, and checks what the game holds by reading its fields by reflection: screenState
 * numbers, the menu selection, sound state, the name being typed and the saved score table. The
 * open helper reaches menu entries by stepping right until menuSelection matches, so it depends on
 * the order of the entry constants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pages around the game: start, menu, settings, scores, help, about, exit, more games, cheats. */
public class FrontEndTest {

  /**
   * These are menuSelection values in the order RIGHT steps through them, and the menu wraps at
   * both ends: LEFT from NEW_GAME lands on EXIT.
   */
  static final int NEW_GAME = 0, MORE_GAMES = 1, SETTINGS = 2, SCORES = 3, HELP = 4, ABOUT = 5, EXIT = 6;

  static void open(int entry) throws Exception {
    while (Game.num("menuSelection") != entry) {
      Game.press(Game.RIGHT);
    }
    Game.press(Game.FIRE);
  }

  /** The state of the menu music's player: 0 closed, 400 started, -1 while it is made again. */
  static int musicState() throws Exception {
    // Slot 9 belongs to the menu music, the same id that currentSoundId reports once the menu
    // plays.
    Object player = ((Object[]) Game.get("soundPlayers"))[9];
    return player == null ? -1 : ((Number) Game.call(player, "getState")).intValue();
  }

  @Test
  public void logosSoundQuestionThenTheMenuWithMusic() throws Exception {
    Game.toMenu(true);
    assertTrue((Boolean) Game.get("soundEnabled"));
    Game.frames(40);
    assertEquals(9, Game.num("currentSoundId"));
    // The loop waits up to 400 frames for the tune to end and its player to close (state 0), so
    // the later check sees the music start again.
    for (int i = 0; i < 400 && musicState() != 0; i++) {
      Game.frames(1);
    }
    open(SETTINGS);
    assertEquals("the select sound, though the menu asks for its music on each frame", 15, Game.num("currentSoundId"));
    Game.press(Game.SOFT_RIGHT);
    for (int i = 0; i < 100 && musicState() != 400; i++) {
      Game.frames(1);
    }
    assertEquals("the menu's music started again, though its player closed at the tune's end", 400, musicState());
  }

  @Test
  public void noToTheSoundQuestionPlaysNothing() throws Exception {
    Game.toMenu(false);
    assertFalse((Boolean) Game.get("soundEnabled"));
    Game.frames(40);
    assertEquals(-1, Game.num("currentSoundId"));
  }

  @Test
  public void menuEntriesWrapAndSettingsToggleSoundAndHints() throws Exception {
    Game.toMenu(true);
    Game.press(Game.LEFT);
    assertEquals(EXIT, Game.num("menuSelection"));
    Game.press(Game.RIGHT);
    assertEquals(NEW_GAME, Game.num("menuSelection"));
    open(SETTINGS);
    Game.waitState(5, 5);
    Game.press(Game.FIRE);
    assertFalse((Boolean) Game.get("soundEnabled"));
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    assertFalse((Boolean) Game.get("hintsEnabled"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(3, 5);
  }

  @Test
  public void nameEntryByMultiTap() throws Exception {
    Game.toMenu(false);
    open(NEW_GAME);
    Game.waitState(16, 5);
    // Pressing SOFT_LEFT after these presses leaves the name entry open, so the state is still 16.
    Game.keys(Game.STAR, Game.STAR, Game.STAR, Game.STAR, Game.SOFT_LEFT);
    assertEquals(16, Game.state());
    // This is multi-tap: two presses of '2' give B and two of '3' give E; RIGHT moves to the next
    // letter; five presses of '9' go W, X, Y, Z and back to W.
    Game.keys('2', '2', '3', '3', Game.RIGHT, '9', '9', '9', '9', '9');
    assertEquals("BEW", new String((char[]) Game.get("nameChars")).trim());
    Game.press(Game.SOFT_LEFT);
    Game.waitState(18, 5);
    assertEquals("Bew", ((String) Game.get("playerName")).trim());
  }

  @Test
  public void highScoresHoldSevenDefaultsKeptAcrossARestart() throws Exception {
    Game.toMenu(false);
    open(SCORES);
    Game.waitState(8, 5);
    // The table is copied so its first score can still be compared after the restart.
    byte[] table = ((byte[]) Game.get("scoreTable")).clone();
    for (int slot = 0; slot < 7; slot++) {
      // Each 10-byte slot holds a 4-byte score followed by a 6-byte name, and the names are the
      // strings from 124 onward.
      assertEquals(Game.text(124 + slot), new String(table, slot * 10 + 4, 6, "ISO-8859-1"));
      if (slot > 0) {
        assertTrue(score(table, slot) < score(table, slot - 1));
      }
    }
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(3, 5);
    Game.toMenu(false);
    open(SCORES);
    Game.waitState(8, 5);
    assertEquals(score(table, 0), score((byte[]) Game.get("scoreTable"), 0));
  }

  /**
   * The score is read big-endian: the bytes 0, 0, 0x27, 0x10 give 10000.
   */
  static int score(byte[] t, int slot) {
    return (t[slot * 10] & 0xff) << 24 | (t[slot * 10 + 1] & 0xff) << 16 | (t[slot * 10 + 2] & 0xff) << 8 | t[slot * 10 + 3] & 0xff;
  }

  @Test
  public void helpHasTwoPagesAndAboutShowsTheVersion() throws Exception {
    Game.toMenu(false);
    open(HELP);
    Game.waitState(7, 5);
    Game.press(Game.SOFT_LEFT);
    assertEquals(1, Game.num("animTimer"));
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(3, 5);
    open(ABOUT);
    Game.waitState(6, 5);
    assertTrue(Game.text(30).contains("1.0.0"));
    int pages = ((String[]) Game.get("menuLines")).length;
    assertTrue(pages > 1);
    for (int page = 1; page <= pages; page++) {
      Game.press(Game.SOFT_LEFT);
      // aboutPage wraps around: with three pages, the presses give 1, 2 and then 0.
      assertEquals(page % pages, Game.num("aboutPage"));
    }
  }

  @Test
  public void levelSelectCheatOnTheMenu() throws Exception {
    Game.toMenu(false);
    // Typing # 9 * * 9 on the menu opens level select (state 15); the two DOWN presses then choose
    // world 2.
    Game.keys(Game.POUND, '9', Game.STAR, Game.STAR, '9');
    Game.waitState(15, 5);
    Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitState(18, 5);
    assertEquals(2, Game.num("worldIndex"));
  }
}
