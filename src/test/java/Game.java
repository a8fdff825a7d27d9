import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the packaged MIDlet from its JAD in MicroEmulator (headless, its MIDlet class loader) and
 * drives it as a player does: keys through the canvas, state read from the game's own fields.
 */
final class Game {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  static final int STAR = 42, POUND = 35;

  private static Class<?> canvas;

  static {
    // record stores in files of a home of this test run's own, kept across restarts of the MIDlet
    try {
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("brar").toString());
    } catch (java.io.IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** A new MIDlet in a class loader of its own, so each start has fresh statics. */
  static void start() throws Exception {
    if (canvas != null) {
      // the old game closes its players (the emulator fails to close many at once), then its
      // loop ends and the MIDlet destroys itself before the next one starts
      Object[] players = (Object[]) get("soundPlayers");
      for (int i = 0; players != null && i < players.length; i++) {
        if (players[i] != null) {
          call(players[i], "close");
        }
      }
      set("running", false);
      long end = System.currentTimeMillis() + 5000;
      while (get("midlet") != null && System.currentTimeMillis() < end) {
        Thread.sleep(20);
      }
      Thread.sleep(200);
      canvas = null;
    }
    Object before = current();
    Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", "target/GloftBRAR.jad",
        "--appclasspath", "target/GloftBRAR.jar", "GloftBRAR"});
    long end = System.currentTimeMillis() + 20000;
    while (current() == null || current() == before || !current().getClass().getName().equals("GameCanvas")) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet showed no canvas");
      }
      Thread.sleep(20);
    }
    canvas = current().getClass();
  }

  static Object current() {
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

  /** Starts the game and answers the sound question: the main menu. */
  static void toMenu(boolean sound) throws Exception {
    start();
    long end = System.currentTimeMillis() + 30000;
    while (state() != 1 || num("loadStep") != 4) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no sound question, state " + state());
      }
      Thread.sleep(20);
    }
    press(sound ? SOFT_LEFT : SOFT_RIGHT);
    waitState(3, 10);
    frames(3);
  }

  /** Calls a method of the game object (a static one when target is a class). */
  static Object call(Object target, String name, Object... args) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        m.setAccessible(true);
        return m.invoke(target instanceof Class ? null : target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static String text(int index) throws Exception {
    return ((String[]) get("strings"))[index];
  }

  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      press(code);
    }
  }

  /** A press and release for the game's last frame: waits for no painting. */
  static void tap(int keyCode) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    Thread.sleep(100);
    display.keyReleased(keyCode);
    Thread.sleep(400);
  }

  /** From the main menu: a new game named "Aaa", its intro, the loading, then play. */
  static void play() throws Exception {
    toMenu(false);
    press(FIRE);
    waitState(16, 5);
    press(SOFT_LEFT);
    waitState(18, 5);
    press(FIRE);
    waitState(4, 60);
    frames(5);
  }

  /** From the main menu through the level-select cheat into play in the world. */
  static void playWorld(int world) throws Exception {
    toMenu(false);
    keys(POUND, '9', STAR, STAR, '9');
    waitState(15, 5);
    for (int i = 0; i < world; i++) {
      press(DOWN);
    }
    press(FIRE);
    if (world != 9) {
      waitState(18, 5);
      press(FIRE);
    }
    waitState(4, 60);
    frames(5);
  }

  /** Walks the hero along (key, goal) steps, x for left and right, y for up and down. */
  static void path(int... steps) throws Exception {
    for (int i = 0; i < steps.length; i += 2) {
      walk(steps[i], steps[i] == LEFT || steps[i] == RIGHT ? "posX" : "posY", steps[i + 1]);
    }
  }

  static Object hero() throws Exception {
    return get(type("Actor"), "hero");
  }

  /** A field of a game object, declared by its class or a superclass. */
  static Object field(Object target, String name) throws Exception {
    return find(target, name).get(target);
  }

  static void put(Object target, String name, Object value) throws Exception {
    find(target, name).set(target, value);
  }

  private static Field find(Object target, String name) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** What the display shows, read between two frames: the pixels of the rectangle, row by row. */
  static int[] screen(int x, int y, int w, int h) throws Exception {
    frames(1);
    int[] rgb = new int[w * h];
    DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
    return rgb;
  }

  /** How many of the pixels are black. */
  static int black(int[] rgb) {
    int n = 0;
    for (int p : rgb) {
      n += (p & 0xffffff) == 0 ? 1 : 0;
    }
    return n;
  }

  static int heroNum(String name) throws Exception {
    return ((Number) field(hero(), name)).intValue();
  }

  static int actorNum(String name) throws Exception {
    return ((Number) get(type("Actor"), name)).intValue();
  }

  /** Holds the key until the hero's x (or y) in map pixels reaches the goal or a wall stops him. */
  static void walk(int keyCode, String axis, int goal) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    int last = -1;
    int still = 0;
    int pos = heroNum(axis) >> 8;
    while (Math.abs(pos - goal) > 1 && still < 10 && state() == 4) {
      frames(1);
      pos = heroNum(axis) >> 8;
      still = pos == last ? still + 1 : 0;
      last = pos;
    }
    display.keyReleased(keyCode);
    frames(2);
  }

  /** Holds the key for n frames. */
  static void hold(int keyCode, int n) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(keyCode);
    frames(n);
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
