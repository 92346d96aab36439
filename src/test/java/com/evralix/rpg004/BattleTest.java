/*
 * Plays battles on the emulated phone. Each test sets fighter fields on
 * Game.townScene.script.battle before meeting the monster, then presses keys, waits for on-screen
 * text, and checks hit points, magic points, experience and which branch followed.
 */
package com.evralix.rpg004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Battles with the monster of the second map, from its talk script. */
public class BattleTest {
  /** Goes to the monster and talks to it, up to its battle's first action menu. */
  private static Battle meetMonster(Phone phone) {
    WorldTest.toSecondMap(phone);
    phone.walk(Phone.RIGHT);
    phone.press(Phone.RIGHT, Phone.FIRE);
    // Meeting the monster shows its talk text first; one more fire opens the battle at its action
    // menu.
    phone.waitText("一只史莱姆挡住了去路！");
    phone.press(Phone.FIRE);
    phone.waitText("攻击物品魔法");
    return Game.townScene.script.battle;
  }

  @Test
  public void heroesWinWithMagicAndAttacks() {
    Phone phone = Phone.start();
    phone.newGame();
    Battle battle = Game.townScene.script.battle;
    // Both heroes use weapon 0 and the right one has only 4 magic points, so the damage and costs
    // asserted below follow from these values.
    battle.leftFighter.weaponIndex = 0;
    battle.rightFighter.weaponIndex = 0;
    battle.rightFighter.mp = 4;
    meetMonster(phone);
    phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitText("地狱火冰冻术雷爆术");
    phone.press(Phone.FIRE);
    phone.waitText("史莱姆史莱姆");
    phone.press(Phone.FIRE);

    phone.press(Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("魔法不足。");
    phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    phone.waitFor(() -> phone.game.getCurrentScene() instanceof Animation, "the lunge");
    phone.waitText("攻击物品魔法");
    // The left fighter's magic cost 5 of its 21 points and left the right enemy with 8 of its 29
    // HP; the right fighter took 1 damage.
    assertEquals(0, battle.enemyLeft.hp);
    assertEquals(29 - 21, battle.enemyRight.hp);
    assertEquals(21 - 5, battle.leftFighter.mp);
    assertEquals(29 - 1, battle.rightFighter.hp);

    phone.press(Phone.FIRE);
    // With one enemy left, the target list shows a single name.
    phone.waitFor(() -> "史莱姆".equals(phone.screen()), "one target");
    phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("胜利。");
    phone.press(Phone.FIRE);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
    assertFalse(Game.townScene.findNpc("monster").isInteractable());
    assertEquals(10, battle.leftFighter.exp);
  }

  @Test
  public void onlyRecoveryItemsInBattleAndALossTakesTheLossBranch() {
    Phone phone = Phone.start();
    phone.newGame();
    RulesTest.setBag(0, 16);
    Battle battle = Game.townScene.script.battle;
    // With both heroes at 1 HP and no magic, the monster wins within a few turns, which exercises
    // the loss branch.
    battle.leftFighter.hp = 1;
    battle.rightFighter.hp = 1;
    battle.leftFighter.mp = 0;
    meetMonster(phone);
    phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("不能在战斗中使用");
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("恢复魔法30点。");
    // Restoring 30 from 0 stops at 21, the maximum that MenusTest's status line shows for this
    // fighter.
    assertEquals(21, battle.leftFighter.mp);
    phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("你被史莱姆打败了……");
    assertEquals(0, battle.leftFighter.hp + battle.rightFighter.hp);
  }

  @Test
  public void theMonsterBesideTheArrivalFightsAgainAndEachBattleOpensWithTheWipe() {
    Phone phone = Phone.start();
    phone.newGame();
    Battle battle = Game.townScene.script.battle;
    // With both heroes at 0 HP, every fight is lost, and the monster stays beside the arrival
    // point to fight again.
    battle.leftFighter.hp = 0;
    battle.rightFighter.hp = 0;
    WorldTest.toSecondMap(phone);
    phone.walk(Phone.DOWN);
    // Each pass must show the opening wipe again, not only the first.
    for (int fights = 0; fights < 2; fights++) {
      phone.press(Phone.LEFT, Phone.FIRE);
      phone.waitText("一只史莱姆挡住了去路！");
      phone.press(Phone.FIRE);
      // The wipe draws over the town (its wall at the corner); the battle covers it.
      phone.waitFor(() -> phone.game.getCurrentScene() == battle
          && phone.pixel(0, 0) == 0x3C3C46, "the opening wipe");
      phone.waitText("你被史莱姆打败了……");
      phone.press(Phone.FIRE);
    }
  }
}
