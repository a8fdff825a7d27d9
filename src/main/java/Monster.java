/**
 * An enemy: 2 a rifleman, 3 a grenadier, 4 the boss. Params: [0] health, [1] points / 10,
 * [2] frames between shots, [3] speed in 1/4 pixels, [4] 9 when the boss has no finishing move.
 */
final class Monster extends Actor {

  /** Enemies hold their fire while this runs down (after the hero is hit). */
  static int pauseTimer;

  void init(int index) {
    load();
    kind = 6;
    health = params[0];
    maxHealth = health;
    timer = randomInt(20, 60);
    if (GameCanvas.sceneData[record() + 1] == 4) {
      GameCanvas.activeBoss = this;
      keepAlive = true;
    }
    if (GameCanvas.worldIndex == 9) {
      // the credits' boss only keeps the time: one about page scrolls by every 150 frames
      priority = true;
      timer = 150 * StringUtil.split(GameCanvas.strings[30], "#").length;
    }
  }

  void act() {
    if (!processed) {
      processed = true;
      if (pauseTimer > 0) {
        pauseTimer--;
      }
    }
    if (health <= 0) {
      persistent = !finished;
      return;
    }
    Actor target = partner != null && partner.health > 0 && distance(partner) < distance(hero) ? partner : hero;
    int dx = target.posX - posX;
    int dy = target.posY - posY;
    flip = dx < 0;
    if (distance(target) > 80 << 8) {
      move(dx > 0 ? params[3] << 6 : dx < 0 ? -params[3] << 6 : 0, 0);
      move(0, dy > 0 ? params[3] << 6 : dy < 0 ? -params[3] << 6 : 0);
      if (animId != 2) {
        setState(2, 2);
      }
    } else if (animId != 0 && (animId != 3 || finished)) {
      setState(0, 2);
    }
    if (timer == 0 && pauseTimer == 0 && target.health > 0) {
      timer = params[2];
      setState(3, 1);
      if (GameCanvas.sceneData[record() + 1] == 3) {
        lob(target.posX, target.posY, 15);
      } else {
        shoot(target.posX, target.posY, 8, true);
      }
    }
  }

  int distance(Actor a) {
    return Math.abs(a.posX - posX) + Math.abs(a.posY - posY);
  }

  /** The boss, beaten to a quarter of its health, kneels and stops the world for the finish. */
  void hit(int power) {
    if (health <= 0 || animId == 1) {
      return;
    }
    health -= power;
    GameCanvas.requestSound(1);
    if (this == GameCanvas.activeBoss && health <= maxHealth >> 2) {
      health = 1;
      setState(1, 2);
      timer = 60;
      GameCanvas.worldRunning = false;
      GameCanvas.inputBlocked = true;
    } else if (health <= 0) {
      die();
    }
  }

  void die() {
    health = 0;
    setState(5, 1);
    GameCanvas.sceneData[record() + 3] &= ~0x08;
    score += params[1] * 10;
    ammoLevel = hero.timer > 0 ? Math.min(ammoLevel + 1, 16) : 1;
    hero.timer = 90;
  }

  /**
   * While the boss kneels: fire (forceKill) finishes it, or with no finishing move it falls. The
   * credits' boss ends the credits when its time is up.
   */
  void updatePassive() {
    if (priority) {
      if (timer == 0) {
        GameCanvas.activeBoss = null;
      }
      return;
    }
    if (cooldown > 0) {
      cooldown--;
    }
    if (animId == 1 && (forceKill || params[4] == 9 && timer == 0)) {
      GameCanvas.worldRunning = true;
      GameCanvas.inputBlocked = false;
      GameCanvas.activeBoss = null;
      die();
      GameCanvas.screenState = 13;
      GameCanvas.animTimer = 0;
    }
  }
}
