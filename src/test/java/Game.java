import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet from its JAD in MicroEmulator (headless, its MIDlet class loader) and
 * drives it as a player does: keys through the canvas, state read from the game's own fields.
 */
final class Game {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  private static Class<?> canvas;

  /** A new MIDlet in a class loader of its own, so each start has fresh statics. */
  static void start() throws Exception {
    if (canvas != null) {
      set("running", false);
      canvas = null;
    }
    Object before = current();
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", "target/GloftBRAR.jad",
        "--appclasspath", "target/GloftBRAR.jar", "GloftBRAR"});
    long end = System.currentTimeMillis() + 20000;
    while (current() == null || current() == before) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet showed no canvas");
      }
      Thread.sleep(20);
    }
    canvas = current().getClass();
  }

  private static Object current() {
    if (MIDletBridge.getMIDletAccess() == null) {
      return null;
    }
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    return display == null ? null : display.getCurrent();
  }

  static Class<?> type(String name) throws Exception {
    return Class.forName(name, true, canvas.getClassLoader());
  }

  static Object get(String name) throws Exception {
    return get(canvas, name);
  }

  static Object get(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  static int num(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    Field f = canvas.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  static int state() throws Exception {
    return num("screenState");
  }

  /** Waits for the canvas to paint n more frames. */
  static void frames(int n) throws Exception {
    int start = num("tickCounter");
    long end = System.currentTimeMillis() + 10000 + n * 100L;
    while (num("tickCounter") - start < n) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the canvas stopped painting");
      }
      Thread.sleep(5);
    }
  }

  /** One press and release, each seen by the game on a frame of its own. */
  static void press(int keyCode) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    frames(2);
    display.keyReleased(keyCode);
    frames(2);
  }

  static void waitState(int wanted, int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (state() != wanted) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + state() + ", waited for " + wanted);
      }
      Thread.sleep(10);
    }
  }
}
