/*
 * Drives whole levels through the shared Game helper and checks game fields it reads by name.
 * intoTheEnemyArea is a fixed route that the loss test here uses, and PlayTest and ScriptedTest
 * call it too. Each test starts with Game.play(), then runs a fixed order of presses and waits for
 * state numbers, so that order is the scenario itself. Moving a step can leave a later wait
 * without the state it expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a level ends (won or lost), the pause menu, and the saved game. */
public class LevelFlowTest {

  /** Through the gap in the wall of row 22, past the message box there, among the enemies. */
  static void intoTheEnemyArea() throws Exception {
    // 23 * 16 + 12 = 380 is 12 units into tile row 23, with 16 units to a tile. The box met there
    // must be at the head of the queue with priority 15 before fire closes it.
    Game.path(Game.LEFT, 56, Game.UP, 23 * 16 + 12);
    ScriptedTest.waitPriority(15);
    Game.press(Game.FIRE);
    Game.walk(Game.UP, "posY", 20 * 16 + 12);
  }

  @Test
  public void theHeroDownGivesTheFailureScreenAndOneContinue() throws Exception {
    Game.play();
    intoTheEnemyArea();
    Game.waitState(10, 90);
    // Fire is pressed only once animTimer reaches 40. That first press moves animTimer to 80, and
    // the second press leads back into play.
    while (Game.num("animTimer") < 40) {
      Game.frames(1);
    }
    Game.press(Game.FIRE);
    assertEquals(80, Game.num("animTimer"));
    Game.press(Game.FIRE);
    Game.waitState(4, 5);
    // After the continue, the hero is back at his start values: health 40 and x = 12 * 16 + 8 =
    // 200, the middle of tile column 12.
    assertEquals(40, Game.heroNum("health"));
    assertEquals(12 * 16 + 8, Game.heroNum("posX") >> 8);
    assertEquals(0, Game.actorNum("mode"));
    intoTheEnemyArea();
    Game.waitState(10, 90);
    while (Game.num("animTimer") < 40) {
      Game.frames(1);
    }
    Game.press(Game.FIRE);
    // A second fall makes the same press set animTimer to 50 rather than 80.
    assertEquals("the last continue is offered", 50, Game.num("animTimer"));
  }

  @Test
  public void pauseMenuEntriesWork() throws Exception {
    Game.play();
    int x = Game.heroNum("posX");
    Game.press(Game.SOFT_LEFT);
    Game.waitState(11, 5);
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(4, 5);
    Object canvas = Game.current();
    // These are the MIDP Canvas callbacks for being hidden and shown again. After them the game
    // comes back in state 11, the state SOFT_LEFT reached above.
    Game.call(canvas, "hideNotify");
    Game.call(canvas, "showNotify");
    Game.waitState(11, 5);
    Game.press(Game.FIRE);
    Game.waitState(4, 5);
    assertEquals(x, Game.heroNum("posX"));
    // Each pass goes one entry further down, expects that entry's state (5, then 7), and returns
    // to state 11 with SOFT_RIGHT.
    int[] states = {5, 7};
    Game.press(Game.SOFT_LEFT);
    for (int state : states) {
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitState(state, 5);
      Game.press(Game.SOFT_RIGHT);
      Game.waitState(11, 5);
    }
    // The next two entries both lead to state 21. From the second one, SOFT_LEFT rather than
    // SOFT_RIGHT ends in state 3.
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitState(21, 5);
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(11, 5);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitState(21, 5);
    Game.press(Game.SOFT_LEFT);
    Game.waitState(3, 5);
  }

  @Test
  public void theGoalEndsTheLevelTheTallyLeadsOnAndContinueBringsItBack() throws Exception {
    Game.play();
    // The #7**7 sequence runs four times here. PlayTest sees a single run take the score to 1600
    // and the rank to 1.
    for (int rank = 0; rank < 4; rank++) {
      Game.keys(Game.POUND, '7', Game.STAR, Game.STAR, '7');
    }
    Game.keys(Game.POUND, '1', Game.STAR, Game.STAR, '1');
    Game.path(Game.LEFT, 56, Game.UP, 23 * 16 + 12);
    ScriptedTest.waitPriority(15);
    Game.press(Game.FIRE);
    Game.path(Game.UP, 268, Game.RIGHT, 328, Game.UP, 156, Game.LEFT, 56, Game.UP, 44, Game.RIGHT, 200);
    assertTrue("markers point at the goal in view", Game.get("markerCoords") != null);
    Game.walk(Game.DOWN, "posY", 60);
    Game.waitState(14, 30);
    Game.press(Game.FIRE);
    // Five frames after the first fire on state 14, coins read 0. The score read next is the one
    // the high-score table must hold.
    Game.frames(5);
    assertEquals(0, Game.actorNum("coins"));
    int score = Game.actorNum("score");
    Game.press(Game.FIRE);
    Game.waitState(18, 5);
    assertEquals(1, Game.num("worldIndex"));
    byte[] table = (byte[]) Game.get("scoreTable");
    int slot = Game.num("bestSlot");
    assertEquals("the score enters the high scores", score, FrontEndTest.score(table, slot));
    // A record is 10 bytes, with the name 3 bytes long at offset 4. Slot 2, for example, reads
    // bytes 24 to 26.
    assertEquals("Aaa", new String(table, slot * 10 + 4, 3, "ISO-8859-1"));

    // From the menu, RIGHT then FIRE reaches state 18 with world 1 kept. A further fire restores
    // the stored score and name.
    Game.toMenu(false);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    Game.waitState(18, 5);
    assertEquals(1, Game.num("worldIndex"));
    Game.press(Game.FIRE);
    Game.waitState(4, 60);
    assertEquals(score, Game.actorNum("score"));
    assertEquals("Aaa", ((String) Game.get("playerName")).trim());
    assertTrue(score > 14400);
  }
}
