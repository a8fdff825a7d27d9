/*
 * Checks play mechanics in world 0, each test starting from Game.play(). They cover the start
 * values, walking and the camera, firing and reloading, pick-ups, shooting enemies, and the rank
 * cheat. Positions read through Game are fixed-point, so >> 8 turns them into map units, 16 to a
 * tile, and << 8 turns units back. nearestEnemy scans the actors array to pick the target for the
 * two shooting tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play in world 0: hero start (12, 26) in tiles, walls across rows 8, 15, 22. */
public class PlayTest {

  @Test
  public void newGameIntroAndLoadingStartPlay() throws Exception {
    Game.play();
    assertEquals(0, Game.num("worldIndex"));
    assertEquals("Aaa", ((String) Game.get("playerName")).trim());
    assertNotNull(Game.get("effects"));
    assertEquals(40, Game.heroNum("health"));
  }

  @Test
  public void theHeroWalksUntilAWallStopsHimAndTheCameraFollows() throws Exception {
    Game.play();
    int cameraX = Game.actorNum("cameraX");
    Game.walk(Game.LEFT, "posX", 0);
    // Walking left toward 0 ends between 22 and 25 units, inside tile column 1 (units 16 to 31).
    // At that point the camera has reached its left edge, 0.
    int x = Game.heroNum("posX") >> 8;
    assertTrue("stopped by the border at " + x, x >= 22 && x < 26);
    assertTrue(Game.actorNum("cameraX") < cameraX);
    assertEquals(0, Game.actorNum("cameraX"));
    Game.walk(Game.UP, "posY", 0);
    // 23 * 16 + 6 = 374: the hero stops at least 6 units into row 23, below the wall of row 22.
    assertTrue("stopped by the wall of row 22", Game.heroNum("posY") >> 8 >= 23 * 16 + 6);
  }

  @Test
  public void fireEmptiesTheClipThenTheHeroReloads() throws Exception {
    Game.play();
    Game.press(Game.FIRE);
    // One press fires one round, leaving 29.
    assertEquals(29, Game.heroNum("rounds"));
    Game.hold('5', 200);
    // After key 5 is held, 2 magazines are left and rounds are above 0 again, so a reload has
    // taken place.
    assertEquals(2, Game.heroNum("magazines"));
    assertTrue(Game.heroNum("rounds") > 0);
  }

  @Test
  public void pickUpsCountCoinsAndTheRocketLauncherHasItsHudMode() throws Exception {
    Game.play();
    // 15 * 16 + 8 = 248, the middle of tile column 15. Walking there sets HUD mode 2 with 4
    // rockets and gives the hero an attachment a few frames later.
    Game.walk(Game.RIGHT, "posX", 15 * 16 + 8);
    assertEquals(2, Game.actorNum("mode"));
    assertEquals(4, Game.actorNum("rockets"));
    Game.frames(3);
    assertNotNull(Game.field(Game.hero(), "attachment"));
    Game.hold(Game.FIRE, 90);
    // Holding fire spends the rockets: mode falls back to 0, and rockets then read -1, not 0.
    assertEquals(0, Game.actorNum("mode"));
    assertEquals(-1, Game.actorNum("rockets"));
    // The path goes to y 444, then x 328, and passes coins worth 50 in all.
    Game.walk(Game.DOWN, "posY", 27 * 16 + 12);
    Game.walk(Game.RIGHT, "posX", 20 * 16 + 8);
    assertEquals(50, Game.actorNum("coins"));
  }

  @Test
  public void anEnemyShotThreeTimesFallsForPoints() throws Exception {
    Game.play();
    LevelFlowTest.intoTheEnemyArea();
    // Up to 4 tries, stopping once the score leaves 0. Each try moves to the enemy's row, faces
    // him and holds fire.
    for (int tries = 0; tries < 4 && Game.actorNum("score") == 0; tries++) {
      Object enemy = nearestEnemy();
      int y = ((Number) Game.field(enemy, "posY")).intValue() >> 8;
      Game.walk(y < Game.heroNum("posY") >> 8 ? Game.UP : Game.DOWN, "posY", y);
      Game.press(((Number) Game.field(enemy, "posX")).intValue() < Game.heroNum("posX") ? Game.LEFT : Game.RIGHT);
      Game.hold(Game.FIRE, 40);
    }
    assertTrue(Game.actorNum("score") >= 100);
  }

  @Test
  public void aShotHitsAnEnemyStandingALittleLowerThanTheHero() throws Exception {
    Game.play();
    Game.frames(40);
    Game.press(Game.RIGHT);
    Object enemy = nearestEnemy();
    for (int i = 0; i < 2; i++) {
      // The enemy is set 40 units to the right of the hero and 5 units lower, both values scaled
      // by << 8. It is written on two frames in a row.
      Game.put(enemy, "posX", Game.heroNum("posX") + (40 << 8));
      Game.put(enemy, "posY", Game.heroNum("posY") + (5 << 8));
      Game.frames(1);
    }
    Game.press(Game.FIRE);
    Game.frames(10);
    assertTrue(((Number) Game.field(enemy, "health")).intValue() < 15);
  }

  /** The living enemy nearest the hero on his side of the walls (rows 16 to 21). */
  static Object nearestEnemy() throws Exception {
    Object best = null;
    int bestDistance = Integer.MAX_VALUE;
    for (Object a : (Object[]) Game.get("actors")) {
      // Null slots are skipped, and only Monster objects with health above 0 are counted.
      if (a != null && a.getClass().getName().equals("Monster") && ((Number) Game.field(a, "health")).intValue() > 0) {
        int x = ((Number) Game.field(a, "posX")).intValue() >> 8;
        int y = ((Number) Game.field(a, "posY")).intValue() >> 8;
        // Distance is Manhattan distance in units. For example, an enemy at (200, 300) and the
        // hero at (190, 310) give 10 + 10 = 20.
        int d = Math.abs(x - (Game.heroNum("posX") >> 8)) + Math.abs(y - (Game.heroNum("posY") >> 8));
        // y must lie between 256 and 352 units, that is, rows 16 to 21. If no living enemy is
        // there, null is returned.
        if (y > 16 * 16 && y < 22 * 16 && d < bestDistance) {
          best = a;
          bestDistance = d;
        }
      }
    }
    return best;
  }

  @Test
  public void theRankRisesAtItsScore() throws Exception {
    Game.play();
    Game.keys(Game.POUND, '7', Game.STAR, Game.STAR, '7');
    Game.frames(5);
    // One run of #7**7 gives 1600 points. At that score Hero.tier becomes 1 and maxHealth becomes
    // 45, 5 more than the start value of 40.
    assertEquals(1600, Game.actorNum("score"));
    assertEquals(1, ((Number) Game.get(Game.type("Hero"), "tier")).intValue());
    assertEquals(45, Game.heroNum("maxHealth"));
  }
}
