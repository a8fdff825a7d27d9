import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Exit with its confirmation. It quits the MIDlet, so it has a JVM of its own. */
public class ExitTest {

  @Test
  public void exitAsksFirstBackCancelsYesQuits() throws Exception {
    Game.toMenu(false);
    FrontEndTest.open(FrontEndTest.EXIT);
    Game.waitState(21, 5);
    Game.press(Game.SOFT_RIGHT);
    Game.waitState(3, 5);
    Object canvas = Game.current();
    FrontEndTest.open(FrontEndTest.EXIT);
    Game.waitState(21, 5);
    Game.tap(Game.SOFT_LEFT);
    assertFalse((Boolean) Game.get("running"));
    assertNotSame(canvas, Game.current());
  }

}
