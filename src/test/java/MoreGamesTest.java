import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** More games: banner pages, the list, the URL handed to the platform. It quits the MIDlet, so it has a JVM of its own. */
public class MoreGamesTest {

  @Test
  public void moreGamesClearsTheNewBadgeAndHandsTheChosenUrlOn() throws Exception {
    Game.toMenu(false);
    Object moreGames = Game.get("moreGames");
    assertEquals(false, Game.call(moreGames, "isStored"));
    FrontEndTest.open(FrontEndTest.MORE_GAMES);
    Game.waitState(22, 5);
    assertEquals(true, Game.call(moreGames, "isStored"));
    for (int page = 1; page <= 3; page++) {
      Game.press(Game.RIGHT);
      assertEquals(page, field(moreGames, "currentPage"));
    }
    Game.press(Game.DOWN);
    Object canvas = Game.current();
    Game.tap(Game.FIRE);
    assertEquals("http://localhost:8080/bs", Game.get(Game.type("PageCache"), "selectedUrl"));
    assertNotSame(canvas, Game.current());
  }

  static int field(Object target, String name) throws Exception {
    java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.getInt(target);
  }

}
