/*
 * Checks game rules partly through Phone and partly by building scenes and fighters directly and
 * stepping them by hand. setSaved round-trips the script's saved state through saveState and
 * loadState, so a test can set the bag, its count or the saved event without playing up to them.
 * Each test first calls Phone.start, which ends any running game and boots a fresh one.
 */
package com.evralix.rpg004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Rules beneath the jobs: walking on the tile grid, the script's branches, the bag. */
public class RulesTest {
  /**
   * Offsets in the script's saved state: 4 variables, 9 actor flags (the monster's at 10), 2
   * switches, 100 bag slots (from 15), the bag's count and the saved event.
   */
  static final int MONSTER_HIDDEN = 10, BAG = 15, BAG_COUNT = 115, SAVED_EVENT = 117;

  /** Saves the script's state, writes the bytes at the offset and loads it back. */
  static void setSaved(int offset, int... bytes) {
    // Reads the static Game.townScene, so a town scene must already exist, as after Phone.newGame.
    ScriptScene script = Game.townScene.script;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    script.saveState(new DataOutputStream(out));
    byte[] state = out.toByteArray();
    // Each value is cast to byte, so only its low 8 bits are kept; an offset plus length past the
    // end of the state throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < bytes.length; i++) {
      state[offset + i] = (byte) bytes[i];
    }
    script.loadState(new DataInputStream(new ByteArrayInputStream(state)));
  }

  /** Puts these items in the bag. */
  static void setBag(int... items) {
    // Two separate round trips: the second save already holds the items loaded by the first, then
    // writes the count as the two bytes 0 and items.length.
    setSaved(BAG, items);
    setSaved(BAG_COUNT, 0, items.length);
  }

  private static void update(MapActor actor, int times) {
    for (int i = 0; i < times; i++) {
      actor.update();
    }
  }

  @Test
  public void aStopTakesEffectOnTheNextTileAndAQueuedCommandStartsThere() {
    Phone.start();
    // This scene is stepped only by the update calls below, one tick per call.
    TownScene town = new TownScene();
    town.enterTown();
    MapActor hero = town.hero;
    hero.setCommand(MapActor.CMD_RIGHT);
    update(hero, 3);
    // Stop and then down are queued 3 ticks into the step right: the hero ends on x tile 9 (9 * 16
    // = 144) and then goes down to tile 11.
    hero.setCommand(MapActor.CMD_STOP);
    hero.setCommand(MapActor.CMD_DOWN);
    update(hero, 7);
    assertEquals(9 * 16, hero.getPixelX());
    assertEquals(11, hero.getTileY());
    // After another stop and 20 ticks the hero rests at pixel y 11 * 16 = 176, and getCommand
    // still returns CMD_DOWN.
    hero.setCommand(MapActor.CMD_STOP);
    update(hero, 20);
    assertEquals(11 * 16, hero.getPixelY());
    assertEquals(MapActor.CMD_DOWN, hero.getCommand());
  }

  @Test
  public void experienceRaisesOneLevelAtATimeAndCarriesTheRest() {
    Phone.start();
    new TownScene();
    Fighter hero = new Fighter("/img/role1.bsu", (short) 10, (short) 130, Fighter.SIDE_PLAYER);
    Fighter enemy = new Fighter("/img/m1.bsu", (short) 148, (short) 130, Fighter.SIDE_ENEMY);
    // One enemy of level 11 leaves level 2 with 7 left over; a level 30 enemy then gives level 3
    // with 95, so each gain goes up one level.
    enemy.level = 11;
    hero.gainExp(enemy);
    assertEquals("2 7", hero.level + " " + hero.exp);
    enemy.level = 30;
    hero.gainExp(enemy);
    assertEquals("3 95", hero.level + " " + hero.exp);
    assertEquals(30, hero.maxHp());
  }

  @Test
  public void aFullBagLeavesTheChestClosed() {
    Phone phone = Phone.start();
    phone.newGame();
    // A count of 100 fills all 100 bag slots.
    setSaved(BAG_COUNT, 0, 100);
    phone.walk(Phone.LEFT, Phone.LEFT);
    phone.press(Phone.FIRE);
    phone.waitText("物品栏满");
    phone.press(Phone.FIRE);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
    // Frame 0 of the chest sprite is the closed chest; frame 1 is the open one.
    assertSame(Game.townScene.getImageSet("/img/chest.bsu").getFrames()[0],
        Phone.frameOf(Game.townScene.findNpc("chest1")));
  }

  @Test
  public void theWayBackNeedsTheSavedEventOfTheWayThere() {
    Phone phone = Phone.start();
    phone.newGame();
    WorldTest.toSecondMap(phone);
    // Sets the saved event to 1, so stepping up toward the town gives the blocked message, and the
    // hero stays on the 14-row map at 3,3.
    setSaved(SAVED_EVENT, 0, 1);
    phone.press(Phone.UP);
    phone.waitText("这条路暂时走不通。");
    phone.press(Phone.FIRE);
    phone.waitOnMap(14, "3,3");
  }
}
