/*
 * Holds a combatant's stats, sprite and chosen action, and plays its attack. The static block
 * loads the shared effect animations once. Each effect array fills only slot 4, so when the
 * fighter's 14-frame lunge sprite reaches frame 4, the effect runs as a modal scene. Battle calls
 * chooseAction to set a target and an effect, then attack to spend MP, play the lunge and apply
 * damage worked out from level, equipment and skill level. Max HP and MP grow with level, and save
 * and load use a fixed field order.
 */
package com.evralix.rpg004;

import com.evralix.comm.Component;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

class Fighter extends Component {
  byte weaponIndex = -1;
  byte armorIndex = -1;

  private Animation sprite;
  short level = 1;
  int exp = 0;
  short hp;
  short mp;
  int[] skillLevels;
  int spellPower;
  /**
   * Shared by all fighters; an animation's index in these arrays is the sprite frame at which that
   * effect starts.
   */
  static Animation basicAttackFrames[] = new Animation[9];
  static Animation hellFireFrames[];
  static Animation frostFrames[];
  static Animation thunderFrames[];
  static String magicLevelNames[];
  static Animation[][] effectsByKind;
  static final short SIDE_PLAYER = 1;
  static final short SIDE_ENEMY = 2;

  static final short ACTION_ATTACK = 1;
  static final short ACTION_MAGIC = 2;

  static final short ELEMENT_ICE = 3;
  static final short ELEMENT_THUNDER = 4;

  private short side;
  private Fighter target;
  private Animation[] activeEffects;

  static {
    // Repeated images hold each picture for two updates, and the zero offset arrays leave each
    // frame at the effect's anchor.
    Animation animation = new Animation((short) 0, (short) 0, true);
    short ai[] = new short[6];
    short ai1[] = new short[6];
    Image image = loadImage("/img/a1.png");
    Image image1 = loadImage("/img/a2.png");
    Image image2 = loadImage("/img/a3.png");

    animation.setFrames(new Image[] {image, image, image1, image1, image2,
        image2}, ai, ai1);

    basicAttackFrames[4] = animation;

    hellFireFrames = new Animation[9];

    animation = new Animation((short) 0, (short) 0, true);
    ai = new short[7];
    ai1 = new short[7];
    image = loadImage("/img/b1.png");
    image1 = loadImage("/img/b2.png");
    image2 = loadImage("/img/b3.png");

    animation.setFrames(new Image[] {image, image, image1, image1, image2,
        image2, image2}, ai, ai1);

    hellFireFrames[4] = animation;

    frostFrames = new Animation[9];

    animation = new Animation((short) 0, (short) 0, true);
    ai = new short[12];
    ai1 = new short[12];
    image = loadImage("/img/i1.png");
    image1 = loadImage("/img/i2.png");
    image2 = loadImage("/img/i3.png");

    animation.setFrames(new Image[] {image, image, image1, image1, image2,
        image2, image2, image2, image2, image2, image2, image2}, ai, ai1);

    frostFrames[4] = animation;

    thunderFrames = new Animation[9];

    animation = new Animation((short) 0, (short) 0, true);
    ai = new short[12];
    ai1 = new short[12];
    image = loadImage("/img/t1.png");
    image1 = loadImage("/img/t2.png");
    image2 = loadImage("/img/t3.png");

    animation.setFrames(new Image[] {image, image, image1, image1, image2,
        image1, image2, image1, image2, image1, image2, image1}, ai, ai1);

    thunderFrames[4] = animation;

    magicLevelNames = (new String[] {"初级火", "初级冰", "初级雷"});

    effectsByKind = (new Animation[][] {hellFireFrames, frostFrames,
        thunderFrames});
  }

  private static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (IOException e) {
      throw new RuntimeException("loadImage");
    }
  }

  boolean isDead() {
    // Death means exactly zero HP; attack clamps negative HP to zero so this check holds.
    return hp == 0;
  }

  void restoreHp(int hp) {
    // The compound assignment narrows back to short before the clamp.
    this.hp += hp;

    if (this.hp > maxHp()) {
      this.hp = maxHp();
    }
  }

  void restoreMp(int mp) {
    this.mp += mp;

    if (this.mp > maxMp()) {
      this.mp = maxMp();
    }
  }

  Fighter(String tileset, short x, short y, short side) {
    this.side = side;
    hp = maxHp();
    mp = maxMp();
    sprite = new Animation(x, y, false);

    // Players use image 6 of the set and enemies image 4, with the index taken modulo the set
    // size.
    Image img[] = Game.townScene.getImageSet(tileset).getFrames();
    Image frames[];
    short ai[];
    short ai1[];
    if (side == SIDE_PLAYER) {
      Image img0 = img[6 % img.length];

      frames = (new Image[] {img0, img0, img0, img0, img0, img0, img0, img0,
          img0, img0, img0, img0, img0, img0});
      // Players step right by up to 8 pixels and back over frames 0 to 8, enemies mirror this to
      // the left, and frames 9 to 13 hold still.
      ai = (new short[] {0, 2, 4, 6, 8, 6, 4, 2, 0, 0, 0, 0, 0, 0});
      ai1 = (new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    } else {
      Image img1 = img[4 % img.length];

      frames = (new Image[] {img1, img1, img1, img1, img1, img1, img1, img1,
          img1, img1, img1, img1, img1, img1});
      ai = (new short[] {0, -2, -4, -6, -8, -6, -4, -2, 0, 0, 0, 0, 0, 0});
      ai1 = (new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }
    sprite.setFrames(frames, ai, ai1);
  }

  short maxHp() {
    // Example: level 1 gives 30 + 0 - 1 = 29 HP, and level 9 gives 30 + 9 - 1 = 38.
    return (short) (30 + level * level / 9 + -1);
  }

  short maxMp() {
    // Example: level 1 gives 21 MP, and level 10 gives 30 + 10 - 9 = 31.
    return (short) (30 + level * level / 10 + -9);
  }

  private int defense() {
    short armorRating = armorIndex == -1 ? 0 : Game.townScene.script.itemEffects[armorIndex];

    return 15 + armorRating;
  }

  private int attackValue() {
    short weaponRating = weaponIndex == -1 ? 0 : Game.townScene.script.itemEffects[weaponIndex];

    return level * 16 + weaponRating;
  }

  private int damage() {
    // Example: a level-1 attacker with no weapon against an unarmored target gives 16 - 15 = 1,
    // multiplied by spellPower. A result of zero or less gives 1 and skips the multiplier.
    int val = attackValue() - target.defense();

    if (val <= 0) {
      return 1;
    }

    return val * spellPower;
  }

  private int expToNextLevel() {
    return level * level * 3 + level * 100;
  }

  void gainExp(Fighter dead) {
    // Gains at most one level per call, and the leftover exp carries over; for example, level 1
    // needs 103, and each level-1 kill adds 10.
    int lev = expToNextLevel();
    exp += dead.level * 10;
    if (exp >= lev) {
      level++;
      exp -= lev;
    }
  }

  /**
   * Kinds 2 to 4 pick fire, ice and thunder, with power from skillLevels slots 0 to 2. With under
   * 5 MP it returns false, but the target and effect are still set.
   */
  boolean chooseAction(short kind, Fighter target) {
    this.target = target;
    boolean ok = true;

    switch (kind) {
    case ACTION_ATTACK:
      activeEffects = basicAttackFrames;
      spellPower = 1;
      break;

    case ACTION_MAGIC:
      if (mp < 5) {
        ok = false;
      }
      activeEffects = hellFireFrames;
      spellPower = skillLevels[0];
      break;

    case ELEMENT_ICE:
      if (mp < 5) {
        ok = false;
      }
      activeEffects = frostFrames;
      spellPower = skillLevels[1];
      break;

    case ELEMENT_THUNDER:
      if (mp < 5) {
        ok = false;
      }
      activeEffects = thunderFrames;
      spellPower = skillLevels[2];
      break;
    }

    return ok;
  }

  void alignSprite(Animation sprite2, Animation target) {
    // Centers the effect over the target; an effect 20 pixels wider than the target starts 10
    // pixels to its left.
    sprite2.x = (short) (target.x - (sprite2.frameWidth() - target.frameWidth())
        / 2);
    sprite2.y = target.y;
  }

  void attack() {
    if (isDead() || target.isDead()) {
      return;
    }

    // Only magic costs MP, which shows as an effect array other than the basic attack one.
    if (activeEffects != basicAttackFrames) {
      mp -= 5;
    }

    alignSprite(activeEffects[4], target.sprite);

    // set up sprite...
    sprite.setFrameEvents(activeEffects);

    // ...then run it in front of the scene
    SceneManager.getInstance().runSceneModal(sprite);

    // Damage applies after the modal sprite scene returns, so the hit lands once the animation
    // ends.
    target.hp -= damage();
    if (target.hp <= 0) {
      target.hp = 0;
    }
  }

  public void paint(Painter painter) {
    if (isDead()) {
      return;
    }

    sprite.drawFrame(painter);
    drawBars(painter);
  }

  private void drawBar(Painter painter, int x, int y, int color, int value,
      int maxValue) {
    int barWidth = 25;
    int barHeight = 2;

    painter.setColor(color);
    // The fill scales to a 25-pixel bar; for example, 15 of 30 HP fills 12 pixels.
    painter.fillRect(x, y, barWidth * value / maxValue, barHeight);
    painter.setColor(0xFFFF00);
    painter.drawRect(x, y, barWidth, barHeight);
  }

  void setSkillLevels(int levels[]) {
    skillLevels = levels;
  }

  private void drawBars(Painter painter) {
    // Centers the 25-pixel bars over the sprite and places them just above its top edge.
    short x = (short) (sprite.x - (25 - sprite.frameWidth())
        / 2);
    short y = (short) (sprite.y - sprite.frameHeight());

    drawBar(painter, x, y - 8, 0xff0000, hp, maxHp());

    if (side == SIDE_PLAYER) {
      drawBar(painter, x, y - 4, 0x0000FF, mp, maxMp());
    }
  }

  void setSpriteX(int x) {
    sprite.x = (short) x;
  }

  void setSpriteY(int y) {
    sprite.y = (short) y;
  }

  /**
   * Writes twelve bytes in a fixed order, and load reads the same sequence.
   */
  void save(DataOutputStream data) throws IOException {
    data.writeShort(hp);
    data.writeShort(mp);

    data.writeByte(weaponIndex);
    data.writeByte(armorIndex);
    data.writeShort(level);
    data.writeInt(exp);
  }

  void load(DataInputStream data) throws IOException {
    hp = data.readShort();
    mp = data.readShort();
    weaponIndex = data.readByte();
    armorIndex = data.readByte();
    level = data.readShort();
    exp = data.readInt();
  }
}
