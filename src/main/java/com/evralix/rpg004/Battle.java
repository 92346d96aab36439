/*
 * Runs a two-versus-two fight between fixed player fighters and a pair of enemies built from one
 * image set. Each battle starts in a setup phase that grows a square over the scene in next. It
 * then switches to the battle phase, where every update plays one whole round: win and loss
 * checks, menu turns for each living player, enemy target picks, and attacks in left-player,
 * right-player, left-enemy, right-enemy order. The result leaves through popScene as a Boolean,
 * and only the two player fighters are saved and loaded.
 */
package com.evralix.rpg004;

import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.ListBox;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;
import com.evralix.comm.StringListModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

class Battle extends Component {
  Fighter leftFighter = new Fighter("/img/role1.bsu", (short) 10, (short) 130,
      Fighter.SIDE_PLAYER);
  Fighter rightFighter = new Fighter("/img/role2.bsu", (short) 10, (short) 195,
      Fighter.SIDE_PLAYER);
  Fighter enemyLeft;
  Fighter enemyRight;

  String enemyName;

  private static String[] actionNames = { "攻击", "物品", "魔法" };
  String magicNames[] = { "地狱火", "冰冻术", "雷爆术" };

  private static final int PHASE_SETUP = 1;
  private static final int PHASE_BATTLE = 2;

  private Image backgroundImage;
  private short phase;

  private short introWipe = 0;
  private ListBox actionMenu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP,
      new StringListModel(actionNames, false, false), ListBox.ALIGN_CENTER);

  /**
   * Maps 0 to the left player and 1 to the right player; any other index gives null.
   */
  Fighter getFighter(int i) {
    if (i == 0) {
      return leftFighter;
    }

    if (i == 1) {
      return rightFighter;
    }

    return null;
  }

  void restoreFighters() {
    Fighter fighters[] = {leftFighter, rightFighter};

    for (int i = 0; i < fighters.length; i++) {
      // Large amounts act as a full heal, because restoreHp and restoreMp clamp to the fighter's
      // maximum.
      fighters[i].restoreHp(5000);
      fighters[i].restoreMp(5000);
    }
  }

  public Battle(Image backgroundImage) {
    this.backgroundImage = backgroundImage;
    actionMenu.autoSize(3, 0);
    actionMenu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);
    phase = PHASE_SETUP;
  }

  /**
   * Must run before each battle, since it resets the intro wipe and builds fresh enemies at full
   * HP. Both players get the same levels array, which later sets their magic power.
   */
  public void setupEnemies(String enemyName, String enemyImg, int levels[]) {
    this.enemyName = enemyName;
    phase = PHASE_SETUP;
    introWipe = 0;
    enemyLeft = new Fighter("/img/" + enemyImg + ".bsu", (short) 148,
        (short) 130, Fighter.SIDE_ENEMY);

    enemyRight = new Fighter("/img/" + enemyImg + ".bsu", (short) 148,
        (short) 195, Fighter.SIDE_ENEMY);

    leftFighter.setSkillLevels(levels);
    rightFighter.setSkillLevels(levels);
  }

  public void paint(Painter painter) {
    switch (phase) {
    case PHASE_SETUP:
      next.paint(painter);

      // Centers the square in a 208-pixel area; for example, introWipe 64 gives corner 72, so the
      // square spans 72 to 136.
      int corner = (208 - introWipe) / 2;
      painter.setColor(0x383060);
      painter.drawRect(corner, corner, introWipe, introWipe);
      break;

    case PHASE_BATTLE:
      painter.drawImage(0, 0, backgroundImage);
      leftFighter.paint(painter);
      rightFighter.paint(painter);
      enemyLeft.paint(painter);
      enemyRight.paint(painter);
      break;
    }
  }

  private void runAnimation(Animation animation) {
    SceneManager.getInstance().runSceneModal(animation);
  }

  private void notifyBattleEnd(boolean win) {
    SceneManager.getInstance().popScene(new Boolean(win));
  }

  private void onTurnStart(int i) {
  }

  private int chooseMagic() {
    ListBox menu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP,
        new StringListModel(magicNames, true, false),
        ListBox.ALIGN_LEFT);

    menu.autoSize(3, 0);
    menu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);

    if (SceneManager.getInstance().runSceneModal(menu) == null) {
      return -1;
    }

    return menu.getSelectedIndex();
  }

  private int chooseOption(String strings[]) {
    ListBox menu = new ListBox(AnimatedWidget.H_NONE | AnimatedWidget.V_TOP,
        new StringListModel(strings, true, false),
        ListBox.ALIGN_LEFT);

    menu.autoSize(strings.length, 0);
    menu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, 0, 0);

    // A null result from the modal menu is treated as a cancel and reported as -1.
    if (SceneManager.getInstance().runSceneModal(menu) == null) {
      return -1;
    }

    return menu.getSelectedIndex();
  }

  private Fighter chooseTarget() {
    // With one enemy down, a single entry is offered and the living enemy is returned whatever was
    // picked.
    if (enemyLeft.isDead() || enemyRight.isDead()) {
      int i = chooseOption(new String[]{enemyName});

      if (i == -1) {
        return null;
      }

      return enemyLeft.isDead() ? enemyRight : enemyLeft;
    }

    int i = chooseOption(new String[]{enemyName, enemyName});

    if (i == -1) {
      return null;
    }

    return i == 0 ? enemyLeft : enemyRight;
  }

  private void playerTurn(Fighter fighter) {
    Fighter target;

    fighter.setSpriteX(20);

    // Repeats until an action is chosen. Cancelling a menu, using an item, or lacking MP returns
    // to the action menu, so a turn cannot be skipped.
    for (;;) {
      // choose an action
      int i = chooseOption(Battle.actionNames);
      if (i == -1) {
        continue;
      }

      if (i == 0) {
        target = chooseTarget();

        if (target == null) {
          continue;
        }

        fighter.chooseAction(Fighter.ACTION_ATTACK, target);
        break;
      }

      if (i == 1) {
        Game.townScene.script.useBagItem(true);
        continue;
      }

      i = chooseOption(magicNames);
      if (i == -1) {
        continue;
      }
      target = chooseTarget();
      if (target == null) {
        continue;
      }

      // Magic menu index 0 to 2 becomes action kind 2 to 4, which Fighter maps to fire, ice and
      // thunder.
      if (!fighter.chooseAction((short) (Fighter.ACTION_MAGIC + i), target)) {
        Game.townScene.script.showNotice("魔法不足。");
      } else {
        break;
      }
    }

    fighter.setSpriteX(10);
  }

  public void update() {
    switch (phase) {
    case PHASE_SETUP:
      introWipe += 32;
      // The square grows by 32 per update, so the seventh update (224) ends setup.
      if (introWipe >= 208) {
        phase = PHASE_BATTLE;
      }
      break;

    case PHASE_BATTLE:
      if (enemyLeft.isDead() && enemyRight.isDead()) {
        Game.townScene.script.showNotice("胜利。");
        notifyBattleEnd(true);
        if (!leftFighter.isDead())
          leftFighter.gainExp(enemyLeft);
        if (!rightFighter.isDead())
          rightFighter.gainExp(enemyLeft);
        return;
      }
      if (leftFighter.isDead() && rightFighter.isDead()) {
        notifyBattleEnd(false);
        return;
      }

      if (!leftFighter.isDead()) {
        playerTurn(leftFighter);
      }

      if (!rightFighter.isDead()) {
        playerTurn(rightFighter);
      }

      // Each enemy targets the player on its own row and falls back to the other player when that
      // one is dead.
      enemyLeft.chooseAction(Fighter.ACTION_ATTACK,
          leftFighter.isDead() ? rightFighter : leftFighter);
      enemyRight.chooseAction(Fighter.ACTION_ATTACK,
          rightFighter.isDead() ? leftFighter : rightFighter);

      // fighters deal damage
      leftFighter.attack();
      // attack skips any fighter that is dead or whose target is dead, so an enemy killed this
      // round does not strike back.
      rightFighter.attack();

      // ...and enemies strike back
      enemyLeft.attack();
      enemyRight.attack();
      break;
    }
  }
  /**
   * Writes the left player's state and then the right's; loadState must read them in the same
   * order.
   */
  void saveState(DataOutputStream data) throws IOException {
    leftFighter.save(data);
    rightFighter.save(data);
  }
  void loadState(DataInputStream data) throws IOException {
    leftFighter.load(data);
    rightFighter.load(data);
  }
}
