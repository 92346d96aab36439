/*
 * Plays the shipped town and second map from a new game through Phone. Tests check the hero's tile
 * as an "x,y" string, the map by its height (20 rows for the town, 14 for the second map), the
 * camera offsets, and the sprite frames an actor draws. They also check script results such as
 * gold. toSecondMap is also used by RulesTest.
 */
package com.evralix.rpg004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The town and the second map, played from 新的游戏 on the shipped data. */
public class WorldTest {
  private static Image frame(String sprite, int index) {
    // Returns the frames the town loaded, so assertSame can compare the exact Image an actor
    // draws.
    return Game.townScene.getImageSet(sprite).getFrames()[index];
  }

  /** Goes through the trigger at (7,12) to the second map. */
  static void toSecondMap(Phone phone) {
    // From 8,10: left to 7,10, down to 7,11, then one more down onto the trigger. press is used
    // instead of walk, since the hero lands on another map.
    phone.walk(Phone.LEFT, Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.waitOnMap(14, "3,4");
  }

  /** Walks from the start to (8,9) and talks to the person on the side of the key. */
  private static void talkFromBelowShop(Phone phone, int side) {
    // From the start tile 8,10 up to 8,9, then the key faces the person and FIRE talks.
    phone.walk(Phone.UP);
    phone.press(side, Phone.FIRE);
  }

  @Test
  public void newGameStartsInTheTown() {
    Phone phone = Phone.start();
    TownScene town = phone.newGame();
    assertEquals("8,10", phone.heroAt());
    assertEquals(20, town.map.getMapData().length);
    // Fits centring the hero on the 176x208 screen: 8 * 16 + 8 - 88 = 48 and 10 * 16 + 8 - 104 =
    // 64.
    assertEquals(48, town.map.getOffsetX());
    assertEquals(64, town.map.getOffsetY());
  }

  @Test
  public void walkingStopsAtPeopleAndWallsAndTheCameraFollowsInsideTheMap() {
    Phone phone = Phone.start();
    TownScene town = phone.newGame();
    phone.walk(Phone.RIGHT);
    assertEquals("9,10", phone.heroAt());
    // Frame 6 is the frame drawn after walking right, and frame 0 is the one drawn after walking
    // down.
    assertSame(frame("/img/role1.bsu", 6), Phone.frameOf(town.hero));
    // Same centring: 9 * 16 + 8 - 88 = 64.
    assertEquals(64, town.map.getOffsetX());
    // KEY_NUM8 moves down and KEY_NUM4 left; left from 9,11 is blocked.
    phone.walk(Canvas.KEY_NUM8, Canvas.KEY_NUM4);
    assertEquals("9,11", phone.heroAt());
    // Eight steps down from 9,11 reach only 9,18, because one step is blocked.
    for (int i = 0; i < 8; i++) {
      phone.walk(Canvas.KEY_NUM8);
    }
    assertEquals("9,18", phone.heroAt());
    // The camera stops at the map's bottom edge: 320 - 208 = 112.
    assertEquals(20 * 16 - 208, town.map.getOffsetY());
    assertSame(frame("/img/role1.bsu", 0), Phone.frameOf(town.hero));

    MapActor walker = town.findNpc("walker");
    // The wanderer starts on 19,4 and walks by itself.
    phone.waitFor(() -> walker.getTileX() != 19 || walker.getTileY() != 4, "the wanderer moving");
  }

  @Test
  public void talkingTurnsTheNpcAndEachAnswerHasItsReply() {
    Phone phone = Phone.start();
    phone.newGame();
    // KEY_NUM1 starts the old man's talk from the start tile, with no walking.
    phone.press(Canvas.KEY_NUM1);
    phone.waitText("年轻人，欢迎");
    // Frame 2 is the old man turned toward the hero.
    assertSame(frame("/img/npc1.bsu", 2), Phone.frameOf(Game.townScene.findNpc("oldman")));
    // The question comes after at least three pages of talk; FIRE then takes the first answer.
    assertTrue(phone.pressUntil(Phone.FIRE, "是否") >= 3);
    phone.press(Phone.FIRE);
    phone.waitText("好！从南边的出口出城");
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.waitText("路上小心，年轻人。");

    // A fresh game, so the question can be answered the other way with DOWN.
    phone = phone.restart();
    phone.newGame();
    phone.pressUntil(Phone.FIRE, "是否");
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitText("唉，那你先在镇上看看吧。");
  }

  @Test
  public void walkingIntoTheGuardRunsHisBumpScript() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.walk(Phone.RIGHT);
    // press, not walk: the guard blocks the step, so the hero would never stop on a new tile.
    phone.press(Phone.RIGHT);
    phone.waitText("站住！要过去先跟我说话。");
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.waitText("原来是你");
    phone.press(Phone.FIRE);
    phone.walk(Phone.RIGHT);
    assertEquals("10,10", phone.heroAt());
  }

  @Test
  public void chestGivesItsItemOnceAndStaysOpen() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.walk(Phone.LEFT, Phone.LEFT);
    assertEquals("7,10", phone.heroAt());
    phone.press(Phone.FIRE);
    phone.waitText("获得 木剑");
    phone.press(Phone.FIRE);
    MapActor chest = Game.townScene.findNpc("chest1");
    phone.waitFor(() -> Phone.frameOf(chest) == frame("/img/chest.bsu", 1), "the open chest");
    phone.press(Phone.FIRE);
    phone.waitText("箱子是空的。");
    // Closes the message, opens the menu with MENU and picks the entry whose screen lists 保存 and
    // the bag.
    phone.press(Phone.FIRE, Phone.MENU, Phone.FIRE);
    phone.waitText("保存木剑");
    assertFalse(phone.screen().contains("木剑木剑"));
  }

  @Test
  public void shopSellsUntilTheGoldRunsOut() {
    Phone phone = Phone.start();
    phone.newGame();
    talkFromBelowShop(phone, Phone.UP);
    phone.waitText("欢迎光临");
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.waitText("获得 木剑");
    phone.waitText("小还丹");
    // One 木剑 costs 50 gold: 50 is left after the first and 0 after the second, so the next
    // purchase fails.
    assertEquals(50, Game.townScene.script.gold);
    phone.press(Phone.FIRE, Phone.FIRE);
    phone.waitText("获得 木剑");
    phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    phone.waitText("金钱不足");
    assertEquals(0, Game.townScene.script.gold);
    phone.press(Phone.FIRE, Phone.BACK);
    phone.waitText("谢谢惠顾，欢迎再来！");
  }

  @Test
  public void innRestoresTheHeroesAndTheQuestGiverPaysForHisItem() {
    Phone phone = Phone.start();
    phone.newGame();
    Fighter hero = Game.townScene.script.battle.leftFighter;
    // Hit points are lowered by hand so that the inn visibly restores them to maxHp.
    hero.hp = 1;
    talkFromBelowShop(phone, Phone.LEFT);
    phone.waitText("旅途辛苦了");
    phone.press(Phone.FIRE);
    phone.waitText("体力已经恢复了。");
    assertEquals(hero.maxHp(), hero.hp);
    phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
    phone.waitText("我的玉佩丢在城外的箱子里了");
    phone.press(Phone.FIRE);

    phone.walk(Phone.DOWN);
    toSecondMap(phone);
    // The 玉佩 chest sits left of the arrival tile 3,4.
    phone.press(Phone.LEFT, Phone.FIRE);
    phone.waitText("获得 玉佩");
    phone.press(Phone.FIRE);
    phone.walk(Phone.UP);
    phone.waitOnMap(20, "6,12");
    phone.walk(Phone.UP, Phone.RIGHT, Phone.UP, Phone.RIGHT, Phone.UP);
    phone.press(Phone.RIGHT, Phone.FIRE);
    phone.waitText("获得200元");
    phone.press(Phone.FIRE);
    phone.waitText("这正是我的玉佩！");
    // The reward of 200 on top of the 100 left gives 300.
    assertEquals(300, Game.townScene.script.gold);
  }

  @Test
  public void triggerFadesToTheSecondMapAndBackBesideIt() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.walk(Phone.LEFT, Phone.DOWN);
    phone.press(Phone.DOWN);
    // During the fade, the top middle pixel is black.
    phone.waitFor(() -> phone.pixel(88, 0) == 0, "the fade");
    phone.waitOnMap(14, "3,4");
    phone.walk(Phone.UP);
    phone.waitOnMap(20, "6,12");
  }

  @Test
  public void theLastNpcEndsTheGame() {
    Phone phone = Phone.start();
    phone.newGame();
    toSecondMap(phone);
    phone.walk(Phone.DOWN);
    phone.press(Phone.DOWN, Phone.FIRE);
    phone.waitText("你终于来了");
    phone.press(Phone.FIRE);
    phone.toTitle();
    // Ending the game clears Game.townScene.
    assertNull(Game.townScene);
  }
}
