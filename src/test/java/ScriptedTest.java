/*
 * Drives scripted events through key sequences, paths and message boxes, then checks game fields
 * read by name. priority() reads the head of the cmdPriority queue, and waitPriority polls it
 * frame by frame. Tests here, and LevelFlowTest.intoTheEnemyArea, use it to line up with a box
 * before pressing fire. Each test starts play in a world and then relies on a fixed order of
 * walks, presses and waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Messages, the partner, the boss, the credits, barrels, the storm, the jeep and the cheats. */
public class ScriptedTest {

  static int priority() throws Exception {
    // Gives the priority of the head message, found at index cmdHead. With messageCount at 0 this
    // entry need not be a live message, which is why waitPriority tests the count first.
    return ((byte[]) Game.get("cmdPriority"))[Game.num("cmdHead")];
  }

  static void waitPriority(int wanted) throws Exception {
    // Polls for at most 100 single frames. If the wanted box never comes, the assert fails and
    // shows the priority actually found.
    for (int i = 0; i < 100 && (Game.num("messageCount") == 0 || priority() != wanted); i++) {
      Game.frames(1);
    }
    assertEquals(wanted, priority());
  }

  @Test
  public void messagesOfEveryKindShowAndClose() throws Exception {
    Game.play();
    // Waits for the opening fade to finish, since the first line is checked only after the level
    // has opened.
    while ((Boolean) Game.get("fadeActive")) {
      Game.frames(1);
    }
    Game.walk(Game.UP, "posY", 26 * 16 + 8);
    waitPriority(2);
    Game.frames(2);
    // The strip at the top is 240 by 32 = 7680 pixels. A black count below that means something is
    // drawn there.
    assertTrue("the first line shows once the level has opened", Game.black(Game.screen(0, 0, 240, 32)) < 240 * 32);
    Game.walk(Game.UP, "posY", 24 * 16 + 12);
    waitPriority(5);
    Game.walk(Game.LEFT, "posX", 7 * 16 + 8);
    waitPriority(12);
    Game.frames(3);
    assertTrue("a line of 10 and more stops the world", (Boolean) Game.get("inputBlocked"));
    Game.press(Game.FIRE);
    Game.frames(3);
    assertFalse((Boolean) Game.get("inputBlocked"));
    // As in the goal and barrel tests, #1**1 comes before the walk into the enemy area.
    Game.keys(Game.POUND, '1', Game.STAR, Game.STAR, '1');
    Game.path(Game.LEFT, 56, Game.UP, 23 * 16 + 12);
    waitPriority(15);
    Game.frames(3);
    assertTrue((Boolean) Game.get("inputBlocked"));
    Game.press(Game.FIRE);
    Game.frames(3);
    Game.path(Game.UP, 268, Game.RIGHT, 328, Game.UP, 14 * 16 + 12, Game.LEFT, 5 * 16 + 8, Game.UP, 11 * 16 + 12);
    waitPriority(17);
    Game.frames(3);
    // While the priority-17 box is up, closeKeys reads 0x20000. In that state fire leaves the box
    // open and key 0 closes it, after which grenades read 3.
    assertEquals(0x20000, Game.num("closeKeys"));
    Game.press(Game.FIRE);
    assertTrue("fire does not close a box that waits for its key", (Boolean) Game.get("inputBlocked"));
    Game.press('0');
    Game.frames(3);
    assertFalse((Boolean) Game.get("inputBlocked"));
    assertEquals(3, Game.heroNum("grenades"));
  }

  @Test
  public void thePartnerWaitsFollowsAndHisFallEndsTheLevel() throws Exception {
    Game.playWorld(3);
    // The partner is read from the static field Actor.partner. He starts locked and is unlocked
    // once the priority-16 box is closed and the hero reaches (13 * 16 + 8, 27 * 16 + 12) = (216,
    // 444).
    Object partner = Game.get(Game.type("Actor"), "partner");
    assertNotNull(partner);
    assertTrue((Boolean) Game.field(partner, "locked"));
    Game.walk(Game.UP, "posY", 25 * 16 + 12);
    waitPriority(16);
    Game.press(Game.FIRE);
    Game.path(Game.DOWN, 27 * 16 + 12, Game.RIGHT, 13 * 16 + 8);
    Game.frames(3);
    assertFalse((Boolean) Game.field(partner, "locked"));
    Game.press(Game.FIRE);
    Game.walk(Game.LEFT, "posX", 5 * 16 + 8);
    Game.frames(40);
    // Forty frames after the hero walks left, the partner is within 40 units of him in x.
    assertTrue(Math.abs(((Number) Game.field(partner, "posX")).intValue() - Game.heroNum("posX")) < 40 << 8);
    // a hit within 20 frames of an enemy's is not taken, so each try waits those out
    while (((Number) Game.field(partner, "health")).intValue() > 0) {
      Game.call(partner, "hit", 200);
      Game.frames(21);
    }
    // The partner's fall alone leads to state 10, while the hero still has health.
    Game.waitState(10, 20);
    assertTrue(Game.heroNum("health") > 0);
  }

  @Test
  public void theBossKneelsTheFinishingMoveEndsTheWarWithTheEnding() throws Exception {
    Game.playWorld(8);
    // In world 8, after #1**1, the path leads to the boss. #3**3 then sets his animId to 1 and
    // stops worldRunning, and ten frames later exitTimer holds at 5.
    Game.keys(Game.POUND, '1', Game.STAR, Game.STAR, '1');
    Game.path(Game.RIGHT, 328, Game.UP, 268, Game.LEFT, 56, Game.UP, 156, Game.RIGHT, 328, Game.UP, 124);
    Game.frames(20);
    Object boss = Game.get("activeBoss");
    assertNotNull(boss);
    Game.keys(Game.POUND, '3', Game.STAR, Game.STAR, '3');
    Game.frames(10);
    assertEquals(1, ((Number) Game.field(boss, "animId")).intValue());
    assertFalse((Boolean) Game.get("worldRunning"));
    Game.frames(10);
    assertEquals("the prompt's letterbox", 5, Game.num("exitTimer"));
    Game.press(Game.FIRE);
    // From here, fire goes to state 14 with the boss cleared, and two more fires reach state 20.
    // Once frameCounter reaches 20, a last fire gives state 22.
    Game.waitState(14, 20);
    assertNull(Game.get("activeBoss"));
    Game.press(Game.FIRE);
    Game.frames(5);
    Game.press(Game.FIRE);
    Game.waitState(20, 10);
    while (Game.num("frameCounter") < 20) {
      Game.frames(1);
    }
    Game.press(Game.FIRE);
    Game.waitState(22, 10);
  }

  @Test
  public void theCreditsWorldEndsInTheHighScores() throws Exception {
    Game.playWorld(9);
    // World 9 starts with a boss already active.
    assertNotNull(Game.get("activeBoss"));
    Game.hold(Game.RIGHT, 40);
    Game.frames(20);
    int[] page = Game.screen(0, 32, 120, 240);
    // More than nine tenths of the pixels black, but not all of them, means sparse text on a dark
    // page.
    assertTrue("the about text in the view's left half", Game.black(page) > page.length * 9 / 10 && Game.black(page) < page.length);
    // At animTimer 170 the same area must differ from the first page and still show something that
    // is not black.
    while (Game.num("animTimer") < 170) {
      Game.frames(1);
    }
    int[] next = Game.screen(0, 32, 120, 240);
    assertTrue("the next page", !java.util.Arrays.equals(page, next) && Game.black(next) < next.length);
    Game.waitState(8, 60);
    assertTrue((Boolean) Game.get("gameOverFlag"));
  }

  @Test
  public void aShotBarrelBurnsAndShakesTheScreen() throws Exception {
    Game.play();
    Game.keys(Game.POUND, '1', Game.STAR, Game.STAR, '1');
    Game.path(Game.LEFT, 56, Game.UP, 23 * 16 + 12);
    waitPriority(15);
    Game.press(Game.FIRE);
    Game.path(Game.UP, 268);
    Game.press(Game.RIGHT);
    // Fires at most 60 times at the barrel to the right. Any positive shakeX or shakeY counts as a
    // shake.
    boolean shook = false;
    for (int i = 0; i < 60 && !shook; i++) {
      Game.press(Game.FIRE);
      shook = Game.num("shakeX") > 0 || Game.num("shakeY") > 0;
    }
    assertTrue(shook);
  }

  @Test
  public void lightningFlashesNearTheStorm() throws Exception {
    Game.playWorld(2);
    assertFalse((Boolean) Game.get("lightning"));
    // No lightning at the start of world 2. It is on after the path left, up and right toward the
    // storm.
    Game.path(Game.LEFT, 56, Game.UP, 268, Game.RIGHT, 150);
    assertTrue((Boolean) Game.get("lightning"));
  }

  @Test
  public void theJeepCarriesTheHeroUntilKeyZero() throws Exception {
    Game.playWorld(5);
    // In world 5, reaching (10 * 16 + 8, 27 * 16 + 12) = (168, 444) makes the hero himself the
    // activeBoss and gives him an overlay. Key 0 clears both, and grenades read 3.
    Game.path(Game.DOWN, 27 * 16 + 12, Game.LEFT, 10 * 16 + 8);
    Game.frames(3);
    assertTrue(Game.get("activeBoss") == Game.hero());
    assertNotNull(Game.field(Game.hero(), "overlay"));
    Game.press('0');
    assertNull(Game.get("activeBoss"));
    assertEquals(3, Game.heroNum("grenades"));
  }

  @Test
  public void inGameCheatsRefillBringDownAndShowTheNotice() throws Exception {
    Game.play();
    LevelFlowTest.intoTheEnemyArea();
    // #3**3 sets a cheat flag and leaves every Monster at health 0 or below. After fire is held,
    // #1**1 brings rounds back to 30.
    Game.keys(Game.POUND, '3', Game.STAR, Game.STAR, '3');
    assertTrue(Game.num("cheatFlags") > 0);
    for (Object a : (Object[]) Game.get("actors")) {
      if (a != null && a.getClass().getName().equals("Monster")) {
        assertTrue(((Number) Game.field(a, "health")).intValue() <= 0);
      }
    }
    Game.hold(Game.FIRE, 30);
    Game.keys(Game.POUND, '1', Game.STAR, Game.STAR, '1');
    assertEquals(30, Game.heroNum("rounds"));
  }
}
