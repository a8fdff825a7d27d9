/**
 * An enemy of scene types 2 to 4.
 */
final class Monster extends Actor {

  static int pauseTimer;
}
