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
  /** Offsets in the script's saved state: 4 variables, 8 actor flags, 2 switches, 100 bag slots. */
  private static final int BAG_COUNT = 114, SAVED_EVENT = 116;

  /** Saves the script's state, writes a short at the offset and loads it back. */
  private static void setSaved(ScriptScene script, int offset, int value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    script.saveState(new DataOutputStream(out));
    byte[] state = out.toByteArray();
    state[offset] = (byte) (value >> 8);
    state[offset + 1] = (byte) value;
    script.loadState(new DataInputStream(new ByteArrayInputStream(state)));
  }

  private static void update(MapActor actor, int times) {
    for (int i = 0; i < times; i++) {
      actor.update();
    }
  }

  @Test
  public void aStopTakesEffectOnTheNextTileAndAQueuedCommandStartsThere() {
    Phone.start();
    TownScene town = new TownScene();
    town.enterTown();
    MapActor hero = town.hero;
    hero.setCommand(MapActor.CMD_RIGHT);
    update(hero, 3);
    hero.setCommand(MapActor.CMD_STOP);
    hero.setCommand(MapActor.CMD_DOWN);
    update(hero, 7);
    assertEquals(9 * 16, hero.getPixelX());
    assertEquals(11, hero.getTileY());
    hero.setCommand(MapActor.CMD_STOP);
    update(hero, 20);
    assertEquals(11 * 16, hero.getPixelY());
    assertEquals(MapActor.CMD_DOWN, hero.getCommand());
  }

  @Test
  public void aFullBagLeavesTheChestClosed() {
    Phone phone = Phone.start();
    phone.newGame();
    setSaved(Game.townScene.script, BAG_COUNT, 100);
    phone.walk(Phone.LEFT, Phone.LEFT);
    phone.press(Phone.FIRE);
    phone.waitText("物品栏满");
    phone.press(Phone.FIRE);
    phone.waitFor(() -> phone.game.getCurrentScene() == Game.townScene, "the town");
    assertSame(Game.townScene.getImageSet("/img/chest.bsu").getFrames()[0],
        Phone.frameOf(Game.townScene.findNpc("chest1")));
  }

  @Test
  public void theWayBackNeedsTheSavedEventOfTheWayThere() {
    Phone phone = Phone.start();
    phone.newGame();
    phone.walk(Phone.LEFT, Phone.DOWN);
    phone.press(Phone.DOWN);
    phone.waitOnMap(14, "3,4");
    setSaved(Game.townScene.script, SAVED_EVENT, 1);
    phone.press(Phone.UP);
    phone.waitText("这条路暂时走不通。");
    phone.press(Phone.FIRE);
    phone.waitOnMap(14, "3,3");
  }
}
