/**
 * The player's soldier, moved by the keys; or the partner (a second hero record, params[1] not 0)
 * who follows him. Hero params: [0] magazines, [2] grenades, [3] machine-gun rounds, [4] rockets.
 */
final class Hero extends Actor {

  static byte tier;
  static int[] tierScores = {2, 5, 10, 18};
  static boolean armed;

  int aimX = 1;
  int aimY;

  void init(int index) {
    load();
    kind = 5;
    keepAlive = true;
    // the credits world shows no hero (no shadow either): he stays hidden and still
    hidden = GameCanvas.worldIndex == 9;
    if (params[1] != 0) {
      // the partner holds his post until the hero reaches him
      partner = this;
      focusIndex = index;
      locked = true;
      maxHealth = 100;
      health = 100;
      return;
    }
    mode = 0;
    magazines = params[0];
    ammoStock = params[0];
    rounds = 30;
    grenades = params[2];
    grenadeLoad = grenades;
    gunLoad = params[3];
    rocketLoad = params[4];
    maxHealth = 40 + tier * 5;
    health = maxHealth;
  }

  /** The rank's health, full; the HUD redraws the rank. */
  static void loadTier() {
    if (hero != null) {
      hero.maxHealth = 40 + tier * 5;
      hero.health = hero.maxHealth;
    }
    GameCanvas.hudRedraw = 3;
  }

  void act() {
    if (health <= 0 || hidden) {
      return;
    }
    if (this == partner) {
      follow();
      return;
    }
    if (cooldown > 0) {
      cooldown--;
    }
    int keys = GameCanvas.keysHeldAccumulated | GameCanvas.keysHeld;
    int dx = (keys & 0x804) != 0 ? -1 : (keys & 0x2008) != 0 ? 1 : 0;
    int dy = (keys & 0x201) != 0 ? -1 : (keys & 0x8002) != 0 ? 1 : 0;
    if (dx != 0 || dy != 0) {
      aimX = dx;
      aimY = dy;
      if (dx != 0) {
        flip = dx < 0;
      }
      move(dx << (overlay != null ? 10 : 9), 0);
      move(0, dy << (overlay != null ? 10 : 9));
      if (animId != 2) {
        setState(2, 2);
      }
    } else if (animId != 0 && (animId != 3 || finished)) {
      setState(0, 2);
    }
    armed = (keys & 0x1010) != 0;
    if (armed && cooldown == 0 && GameCanvas.reloadTimer == 0) {
      fire();
    }
    if (overlay != null) {
      overlay.posX = posX;
      overlay.posY = posY;
      if ((GameCanvas.keysHeld & 0x20000) != 0) {
        overlay = null;
        GameCanvas.activeBoss = null;
      }
    } else if ((GameCanvas.keysHeld & 0x20000) != 0 && grenades > 0) {
      grenades--;
      lob(posX + aimX * (72 << 8), posY + aimY * (72 << 8), 30);
    }
  }

  /** One shot of the weapon in hand; an empty rifle reloads instead. */
  void fire() {
    int x = posX + aimX * (120 << 8);
    int y = posY + aimY * (120 << 8);
    if (mode == 1) {
      gunRounds--;
      shoot(x, y, 5, false);
      cooldown = 2;
    } else if (mode == 2) {
      rockets--;
      shoot(x, y, 40, false);
      cooldown = 15;
    } else if (rounds > 0) {
      rounds--;
      shoot(x, y, 5, false);
      cooldown = 5;
    } else {
      reload();
      return;
    }
    setState(3, 1);
  }

  /** A spent special weapon is dropped for the rifle; the rifle takes a new magazine. */
  void reload() {
    if (mode == 1) {
      gunRounds = -1;
      mode = 0;
    } else if (mode == 2) {
      rockets = -1;
      mode = 0;
    } else if (partner != null && ammoStock > 0) {
      ammoStock--;
      rounds = 30;
    } else if (partner == null && magazines > 0) {
      magazines--;
      rounds = 30;
      GameCanvas.reloadTimer = 20;
      GameCanvas.requestSound(6);
    }
  }

  /** The partner keeps near the hero and fires at the nearest enemy. */
  void follow() {
    if (locked) {
      locked = !touches(hero, 32);
      return;
    }
    int dx = hero.posX - posX;
    int dy = hero.posY - posY;
    if (Math.abs(dx) > 24 << 8 || Math.abs(dy) > 24 << 8) {
      flip = dx < 0;
      move(dx > 0 ? 384 : dx < 0 ? -384 : 0, 0);
      move(0, dy > 0 ? 384 : dy < 0 ? -384 : 0);
    }
    Actor enemy = findBlocker(-100 << 8, -100 << 8, 100 << 8, 100 << 8);
    if (enemy != null && timer == 0) {
      shoot(enemy.posX, enemy.posY, 5, false);
      timer = 20;
    }
  }

  /** Hurt unless still blinking from the last hit; at 0 the level ends. */
  void hit(int power) {
    if (health <= 0 || GameCanvas.tickCounter - flashStart < 20) {
      return;
    }
    flashStart = GameCanvas.tickCounter;
    health = Math.max(0, health - power);
    GameCanvas.flashCounter = 6;
    Monster.pauseTimer = 20;
    GameCanvas.requestSound(7);
    if (health == 0) {
      setState(5, 1);
      GameCanvas.levelEnded = true;
    }
  }

  void render(int camX, int camY) {
    if (GameCanvas.tickCounter - flashStart < 20 && (GameCanvas.tickCounter & 1) == 1) {
      tick();
    } else {
      super.render(camX, camY);
    }
    if (attachment != null) {
      attachment.posX = posX;
      attachment.posY = posY;
      attachment.flip = flip;
      if (attachment.animId != animId) {
        attachment.setState(animId, 2);
      }
      attachment.render(camX, camY);
    }
  }
}
