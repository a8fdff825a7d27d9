import java.util.Random;

/**
 * An object of the game world: a sprite of animations[] at a map position (8.8 fixed point), built
 * from its scene record, or made during play (shots, grenades, blasts). Scene record: [1] type,
 * [2] 1 when [16] names an objectData entry, [3] flags (0x08 spawns, 0x04 also off screen),
 * [4] sprite, [5..8] x and y, [9..12] extents / 2, [13..] params.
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
  static int grenadeLoad;
  static int gunRounds;
  static int rockets;
  static int gunLoad;
  static int rocketLoad;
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
  static final Random random = new Random();

  int index = -1;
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
  int rounds;
  int magazines;
  int grenades;
  int charge;
  int flashStart = -100;
  int lastScore;
  Actor attachment;
  Actor overlay;
  boolean forceKill;
  byte[] params;

  SpriteFrame sprite;
  boolean flip;
  int step;
  int stepTicks;
  int loops;
  int speedX;
  int speedY;
  int damage;

  Actor() {
  }

  Actor(int anim, int state) {
    sprite = GameCanvas.animations[anim];
    setState(state, 0);
  }

  int record() {
    return GameCanvas.spriteIndex[index];
  }

  /** Sprite, position and params from the scene record. */
  void load() {
    int rec = record();
    byte[] scene = GameCanvas.sceneData;
    sprite = GameCanvas.animations[scene[rec + 4]];
    posX = GameCanvas.readUnsignedShort(scene, rec + 5) << 8;
    posY = GameCanvas.readUnsignedShort(scene, rec + 7) << 8;
    params = new byte[scene[rec] - 12];
    System.arraycopy(scene, rec + 13, params, 0, params.length);
    persistent = true;
    setState(0, 2);
  }

  void init(int index) {
    load();
    if (GameCanvas.sceneData[record() + 1] == 0) {
      // the level's goal
      kind = 1;
      isBackground = true;
    } else if (params[0] == 6 || params[0] == 8) {
      // a message trigger or a storm, at work even while the world is stopped
      kind = 10;
      hidden = true;
    } else if (params[0] == 7) {
      kind = 12;
      health = 1;
    } else {
      kind = 1;
      isBackground = true;
    }
    setState(params[0], 2);
  }

  /** Mode 0 sets the sequence still, 1 plays it once, 2 loops it. */
  void setState(int anim, int mode) {
    animId = anim;
    loops = mode;
    step = 0;
    stepTicks = 0;
    finished = mode == 0;
  }

  void tick() {
    if (kind == 12 && subType == 1 && timer == 0) {
      remove();
    }
    if (finished || sprite == null || sprite.sequences == null || animId >= sprite.sequences.length) {
      return;
    }
    byte[] seq = sprite.sequences[animId];
    if (++stepTicks < seq[step * 2 + 1]) {
      return;
    }
    stepTicks = 0;
    if (++step * 2 >= seq.length) {
      if (loops == 2) {
        step = 0;
      } else {
        step--;
        finished = true;
      }
    }
  }

  void render(int camX, int camY) {
    if (sprite != null && sprite.frames != null && sprite.sequences != null && animId >= 0 && animId < sprite.sequences.length) {
      sprite.draw(sprite.sequences[animId][step * 2], (posX - camX) >> 8, ((posY - camY) >> 8) + 32, flip, false);
    }
    tick();
  }

  /** Objects: the goal, pick-ups, barrels; shots, grenades and blasts made in play. */
  void act() {
    if (index >= GameCanvas.spriteTotal) {
      fly();
      return;
    }
    if (GameCanvas.sceneData[record() + 1] == 0) {
      // the goal: two markers point at it while it is in view; the hero on it wins the level
      if (GameCanvas.markerCoords == null) {
        GameCanvas.markerCoords = new int[4];
      }
      int x = (posX - cameraX) >> 8;
      int y = (posY - cameraY) >> 8;
      GameCanvas.markerCoords[0] = x - 14;
      GameCanvas.markerCoords[1] = y;
      GameCanvas.markerCoords[2] = x + 14;
      GameCanvas.markerCoords[3] = y;
      if (touches(hero, 12)) {
        GameCanvas.screenState = 13;
        GameCanvas.animTimer = 0;
      }
      return;
    }
    if (hero == null || !touches(hero, 12)) {
      return;
    }
    switch (params[0]) {
      case 0:
        coins += params[1];
        break;
      case 1:
        if (partner != null) {
          ammoStock++;
        } else {
          hero.magazines++;
        }
        break;
      case 2:
        hero.health = clamp(hero.health + params[1], 0, hero.maxHealth);
        break;
      case 3:
        hero.grenades += params[1];
        break;
      case 4:
        mode = 1;
        gunRounds = gunLoad;
        break;
      case 5:
        mode = 2;
        rockets = rocketLoad;
        break;
      case 9:
        // the jeep: the hero drives it, drawn over him, until he gets out (key 0)
        if (GameCanvas.activeBoss != null) {
          return;
        }
        GameCanvas.activeBoss = hero;
        hero.overlay = this;
        break;
      default:
        return;
    }
    GameCanvas.requestSound(2);
    remove();
  }

  /** Message triggers and storms run even while the world is stopped. */
  void updatePassive() {
    if (kind == 10 && params[0] == 8) {
      // lightning flashes while the hero is near the storm
      GameCanvas.lightning = touches(hero, 96);
    } else if (kind == 10 && hero != null && touches(hero, 16)) {
      byte[] text = GameCanvas.objectData[params[3]];
      if (GameCanvas.queueCommand(0, new String(text), params[1])) {
        remove();
      }
    }
  }

  /** Shots fly straight; grenades (kind 9) arc and burst; blasts (kind 13) hurt once, then fade. */
  void fly() {
    if (kind == 13) {
      if (timer == 0 && damage > 0) {
        hurtAround(damage, 28);
        damage = 0;
      }
      if (finished) {
        persistent = false;
      }
      return;
    }
    posX += speedX;
    posY += speedY;
    if (kind == 9) {
      int ground = posY + height;
      height = timer * (30 - timer) << 5;
      posY = ground - height;
      if (timer == 0) {
        blast(damage);
        persistent = false;
      }
      return;
    }
    if (!GameCanvas.isPassable(posX >> 8, posY >> 8, true) || timer == 0) {
      if (damage > 20) {
        blast(damage);
      }
      persistent = false;
      return;
    }
    Actor target;
    if (subType == 1) {
      target = hero.touches(this, 8) ? hero : partner != null && partner.touches(this, 8) ? partner : null;
    } else {
      target = findBlocker(-8 << 8, -12 << 8, 8 << 8, 12 << 8);
      for (int i = 0; target == null && i < GameCanvas.actors.length; i++) {
        Actor a = GameCanvas.actors[i];
        if (a != null && a.kind == 12 && a.subType == 0 && a.touches(this, 10)) {
          target = a;
        }
      }
    }
    if (target != null) {
      target.hit(damage);
      persistent = false;
    }
  }

  /** Puts a blast here that hurts everything near it, and shakes the screen. */
  void blast(int power) {
    Actor a = spawn(12, 0, 0, 1);
    if (a != null) {
      a.kind = 13;
      a.damage = power;
      a.timer = 2;
      GameCanvas.shakeY = 6;
      if (power >= 40) {
        GameCanvas.shakeX = 4;
      }
      GameCanvas.requestSound(8);
    }
  }

  void hurtAround(int power, int reach) {
    for (int i = 0; i < GameCanvas.actors.length; i++) {
      Actor a = GameCanvas.actors[i];
      if (a != null && a != this && a.health > 0 && a.touches(this, reach)) {
        a.hit(power);
      }
    }
  }

  /** Barrels burn for a while when shot (the screen shakes); enemies and heroes: their classes. */
  void hit(int power) {
    if (kind == 12 && subType == 0) {
      subType = 1;
      timer = 15;
      setState(1, 1);
      blast(40);
    }
  }

  /** A new actor of this position in a free slot after the scene's actors, or null when full. */
  Actor spawn(int anim, int speedX, int speedY, int state) {
    Actor[] actors = GameCanvas.actors;
    for (int i = GameCanvas.spriteTotal; i < actors.length; i++) {
      if (actors[i] == null) {
        Actor a = new Actor(anim, 0);
        a.setState(state, 1);
        a.index = i;
        a.posX = posX;
        a.posY = posY;
        a.speedX = speedX;
        a.speedY = speedY;
        a.persistent = true;
        a.timer = 40;
        a.flip = flip;
        actors[i] = a;
        return a;
      }
    }
    return null;
  }

  /** Fires a shot toward the point at 5 pixels a frame. */
  void shoot(int x, int y, int power, boolean hostile) {
    int dx = x - posX;
    int dy = y - posY;
    int d = Math.max(Math.abs(dx), Math.abs(dy)) >> 8;
    if (d == 0) {
      return;
    }
    Actor shot = spawn(9, dx * 5 / d, dy * 5 / d, power > 20 ? 2 : 0);
    if (shot != null) {
      shot.damage = power;
      shot.subType = hostile ? 1 : 0;
      GameCanvas.requestSound(hostile ? 4 : 3);
    }
  }

  /** Throws a grenade that lands on the point after 30 frames. */
  void lob(int x, int y, int power) {
    Actor g = spawn(9, (x - posX) / 30, (y - posY) / 30, 1);
    if (g != null) {
      g.kind = 9;
      g.timer = 30;
      g.damage = power;
      GameCanvas.requestSound(5);
    }
  }

  boolean touches(Actor other, int reach) {
    return Math.abs(other.posX - posX) < reach << 8 && Math.abs(other.posY - posY) < reach << 8;
  }

  /** Killed or taken: gone for good, even from the saved scene. */
  void remove() {
    persistent = false;
    if (index < GameCanvas.spriteTotal) {
      GameCanvas.sceneData[record() + 3] &= ~0x08;
    }
  }

  /** Keeps the position in the scene record while the actor is away. */
  void deactivate() {
    if (index < GameCanvas.spriteTotal) {
      if (GameCanvas.sceneData[record() + 1] == 0) {
        GameCanvas.markerCoords = null;
      }
      GameCanvas.writeUnsignedShort(GameCanvas.sceneData, record() + 5, posX >> 8);
      GameCanvas.writeUnsignedShort(GameCanvas.sceneData, record() + 7, posY >> 8);
    }
  }

  void dispose() {
    if (GameCanvas.actors != null && index >= 0 && GameCanvas.actors[index] == this) {
      GameCanvas.actors[index] = null;
    }
    attachment = null;
    overlay = null;
  }

  /** Moves by the step unless a wall (ground types that block walking) is in the way. */
  boolean move(int dx, int dy) {
    int x = posX + dx;
    int y = posY + dy;
    if (GameCanvas.isPassable((x >> 8) - 6, y >> 8, false) && GameCanvas.isPassable((x >> 8) + 6, y >> 8, false)
        && GameCanvas.isPassable((x >> 8) - 6, (y >> 8) - 6, false) && GameCanvas.isPassable((x >> 8) + 6, (y >> 8) - 6, false)) {
      posX = x;
      posY = y;
      return true;
    }
    return false;
  }

  void reload() {
  }

  /** The first living enemy within the box, given relative to this actor. */
  Actor findBlocker(int x1, int y1, int x2, int y2) {
    Actor[] actors = GameCanvas.actors;
    for (int i = 0; i < actors.length; i++) {
      Actor a = actors[i];
      if (a instanceof Monster && a.persistent && a.health > 0) {
        int dx = a.posX - posX;
        int dy = a.posY - posY;
        if (dx >= x1 && dx <= x2 && dy >= y1 && dy <= y2) {
          return a;
        }
      }
    }
    return null;
  }

  static int randomInt(int lo, int hi) {
    return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
  }

  static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /** Every frame: the camera follows the hero. At a level's start also the counters. */
  static void resetAll(boolean full) {
    if (full) {
      timeMark = GameCanvas.tickCounter;
      cooldown = 0;
      ammoLevel = 0;
      ammoShown = 0;
      GameCanvas.viewDirty = true;
    }
    if (hero == null) {
      return;
    }
    cameraX = clamp(hero.posX - (120 << 8), 0, GameCanvas.pixelLimitX - 61440);
    cameraY = clamp(hero.posY - (120 << 8), 0, GameCanvas.pixelLimitY - 61440);
    rightZone = cameraX + 61440;
    bottomZone = cameraY + 61440;
  }

  /** Cheat: every enemy in play falls at once. */
  static void resetState() {
    for (int i = 0; i < GameCanvas.actors.length; i++) {
      if (GameCanvas.actors[i] instanceof Monster && GameCanvas.actors[i].health > 0) {
        GameCanvas.actors[i].hit(1000);
      }
    }
  }

  /** The followed actor, left outside the view with no enemy near, catches up with the hero. */
  static void catchUpFocus() {
    Actor a = GameCanvas.actors[focusIndex];
    a.posX = hero.posX - (hero.flip ? -16 << 8 : 16 << 8);
    a.posY = hero.posY;
    GameCanvas.hudRedraw = 3;
  }

  /** 0..4 by the points won in this level. */
  static int levelRank() {
    return clamp((score - scoreMark) / 1000, 0, 4);
  }
}
