/**
 * An object of the game world: a sprite of animations[] at a map position (8.8 fixed point), built
 * from its scene record.
 */
class Actor {

  static Hero hero;
  static Actor partner;
  static Actor fixedActor;
  static Actor tempActor;
  static Actor cachedObject;
  static int score;
  static int scoreBackup;
  static int scoreMark;
  static int coins;
  static int ammoLevel;
  static int ammoShown;
  static int ammoStock;
  static int weaponSave;
  static int pendingRoom;
  static int pendingDoor;
  static int roomId;
  static int doorId;
  static byte mode;
  static int focusIndex = -1;
  static int timeMark;
  static int cooldown;
  static boolean processed;
  static boolean dirtyFlag;
  static int cameraX;
  static int cameraY;
  static int rightZone;
  static int bottomZone;

  int index;
  int posX;
  int posY;
  int animId = -1;
  boolean finished;
  int timer;
  boolean hidden;
  int height;
  int kind;
  int subType;
  boolean isBackground;
  boolean persistent;
  boolean keepAlive;
  boolean priority;
  boolean locked;
  int health;
  int maxHealth;
  int fireDelay;
  int ammo;
  int weapon;
  int charge;
  int flashStart;
  int lastScore;
  Actor attachment;
  Actor overlay;
  boolean forceKill;
  byte[] params;

  Actor() {
  }

  Actor(int anim, int unused) {
  }

  void init(int index) {
  }

  void setState(int anim, int mode) {
  }

  void tick() {
  }

  void render(int camX, int camY) {
  }

  void act() {
  }

  void updatePassive() {
  }

  void deactivate() {
  }

  void dispose() {
  }

  void reload() {
  }

  Actor findBlocker(int x1, int y1, int x2, int y2) {
    return null;
  }

  static int randomInt(int lo, int hi) {
    return lo;
  }

  static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  static void resetAll(boolean full) {
  }

  static void resetState() {
  }

  static void refreshHud() {
  }

  static int levelRank() {
    return 0;
  }
}
