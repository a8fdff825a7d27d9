/*
 * MIDlet entry point: startApp builds the single shared GameCanvas on first start, so resuming
 * after a pause reuses it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBRAR extends MIDlet {

  public static GameCanvas gameEngine;

  protected final void pauseApp() {
    notifyPaused();
  }

  protected final void startApp() {
    if (gameEngine == null) {
      gameEngine = new GameCanvas(this);
    }
  }

  protected final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
