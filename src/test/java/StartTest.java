/*
 * Starts the MIDlet through Game, then runs and paints 30 frames.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void theMidletShowsTheGameCanvasAndItPaints() throws Exception {
    Game.start();
    assertTrue(Game.get("midlet") != null);
    Game.frames(30);
  }
}
