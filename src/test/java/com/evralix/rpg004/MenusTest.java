/*
 * Exercises the menus on the emulated phone: the command menu's items, status and saving; the item
 * that returns to town; saving and loading across a restart; the pause menu's entries; and the
 * pause box shown when the MIDlet is paused through MicroEmulator's bridge and then started again.
 */
package com.evralix.rpg004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evralix.comm.GameMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The command menu, saving and loading, the pause menu and pausing the phone in town. */
public class MenusTest {
  @Test
  public void commandMenuUsesAndDescribesItemsShowsStatusAndSaves() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.press(Phone.MENU);
    phone.waitText("金钱:100");
    phone.waitText("物品状态保存");
    phone.press(Phone.FIRE);
    phone.waitText("没有任何物品。");
    phone.press(Phone.FIRE, Phone.BACK);

    // Fills the bag with items 0, 14 and 20 and lowers the left fighter to 5 HP, so that a heal
    // can be measured.
    RulesTest.setBag(0, 14, 20);
    Fighter red = Game.townScene.script.battle.leftFighter;
    red.hp = 5;
    phone.press(Phone.MENU, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("装备木剑。");
    assertEquals(0, red.weaponIndex);
    // Item 0 is replaced by item 1, so the same key sequence equips a different weapon.
    RulesTest.setBag(1, 14, 20);
    phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("装备铁剑。");
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.waitText("小还丹玉佩木剑");
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    phone.waitText("体力恢复20点。");
    phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.FIRE);
    phone.waitText("恢复体力20点。");
    // 5 HP plus the 20 restored gives 25, below the maximum of 29 that the status line shows.
    assertEquals(25, red.hp);
    phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("任务物品，不能使用。");

    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
    // The status line reflects the healed HP and the weapon equipped second.
    phone.waitText("血25/29魔21/21武器铁剑防具(空)");
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    phone.waitText("操作完成。");
    phone.press(Phone.FIRE, Phone.BACK);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
  }

  @Test
  public void returnTownItemTravelsToTheTown() {
    Phone phone = Phone.start();
    phone.newGame();
    WorldTest.toSecondMap(phone);
    // Leaves only item 18 in the bag. The test then expects the same map and position (20 at 6,12)
    // that walking up reaches in loadBringsBackTheSavedGame.
    RulesTest.setBag(18);
    phone.press(Phone.MENU, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    phone.waitText("飞喽");
    phone.press(Phone.FIRE, Phone.BACK);
    phone.waitOnMap(20, "6,12");
  }

  @Test
  public void loadBringsBackTheSavedGame() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.walk(Phone.LEFT, Phone.LEFT);
    phone.press(Phone.FIRE, Phone.FIRE);
    WorldTest.toSecondMap(phone);
    // These values are set after reaching the second map and before saving, so the reload must
    // bring them back instead of the new-game values.
    RulesTest.setSaved(RulesTest.MONSTER_HIDDEN, 1);
    Game.townScene.script.gold = 77;
    Fighter saved = Game.townScene.script.battle.rightFighter;
    saved.level = 3;
    saved.exp = 20;
    saved.hp = 7;
    saved.mp = 9;
    saved.armorIndex = 7;
    phone.press(Phone.MENU, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitText("操作完成。");

    phone = phone.restart();
    phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
    // The save was made right after reaching the second map, so loading lands on map 14 at 3,4.
    phone.waitOnMap(14, "3,4");
    TownScene town = Game.townScene;
    assertFalse(town.findNpc("monster").isInteractable());
    assertEquals(77, town.script.gold);
    Fighter loaded = town.script.battle.rightFighter;
    assertEquals("3 20 7 9 7", loaded.level + " " + loaded.exp + " " + loaded.hp + " "
        + loaded.mp + " " + loaded.armorIndex);
    phone.press(Phone.MENU, Phone.FIRE);
    phone.waitText("保存木剑");
    phone.press(Phone.BACK, Phone.BACK);
    phone.walk(Phone.UP);
    phone.waitOnMap(20, "6,12");
    // The chest opened before saving is drawn with frame 1 after the reload, so saved flags also
    // restore the state of objects on the map.
    assertSame(town.getImageSet("/img/chest.bsu").getFrames()[1],
        Phone.frameOf(town.findNpc("chest1")));
  }

  @Test
  public void pauseMenuReturnsTogglesMusicGoesToTitleAndQuits() {
    Phone phone = Phone.start();
    phone.newGame();
    // Back in town opens the pause menu; fire on its first entry returns to the town.
    phone.press(Phone.BACK);
    phone.waitText("返回游戏主菜单关闭音乐退出游戏");
    phone.press(Phone.FIRE);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
    // Choosing the third entry turns the music off, and the next opening shows a different label
    // for that entry.
    phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitMusic(false);
    phone.press(Phone.BACK);
    phone.waitText("打开音乐");
    phone.press(Phone.UP, Phone.FIRE);
    phone.toTitle();

    phone.newGame();
    // Up wraps the selection to the last entry; the test then waits until GameMIDlet is no longer
    // the current MIDlet.
    phone.press(Phone.BACK, Phone.UP, Phone.FIRE);
    phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), "the end");
  }

  @Test
  public void pausingThePhoneInTownShowsThePauseBoxAndStopsTheMusic() throws Exception {
    Phone phone = Phone.start();
    phone.newGame();
    // pauseApp makes the game queue a hide event. startApp, with the game already built, queues a
    // show event, and the loop answers it with a pause box and the music stopped.
    MIDletBridge.getMIDletAccess().pauseApp();
    phone.waitMusic(false);
    MIDletBridge.getMIDletAccess().startApp();
    phone.waitText("暂停");
    // The music label reflects that the music is off, so one fire turns it back on and returns to
    // the town.
    assertTrue("打开音乐".equals(phone.game.getMusicLabel()));
    phone.press(Phone.FIRE);
    phone.waitMusic(true);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
  }
}
