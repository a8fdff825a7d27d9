/**
 * The player's soldier (and the partner, a second hero record).
 */
final class Hero extends Actor {

  static byte tier;
  static int[] tierScores = {};
  static boolean armed;

  static void loadTier() {
  }
}
