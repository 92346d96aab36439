package com.evralix.rpg004;

import static org.junit.Assert.fail;

import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.GameMIDlet;
import com.evralix.comm.ListBox;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the game from GameMIDlet in MicroEmulator's headless mode, in this JVM, presses its keys
 * and reads its screen.
 */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
  /** Colours of the placeholder screens. */
  static final int LOGO = 0x14143C, SPLASH = 0x3C1414, TITLE = 0x143C28, ABOUT = 0x323232;

  Game game;

  /** Starts the game and waits for the title. */
  static Phone start() {
    return boot(null).toTitle();
  }

  /** Ends the game before, if any, and starts the game on the given record stores or new ones. */
  static Phone boot(RecordStoreManager records) {
    SceneManager before = SceneManager.getInstance();
    if (before != null) {
      before.finish();
      pause(200);
    }
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
        GameMIDlet.class.getName()});
    if (records != null) {
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
    }
    Phone phone = new Phone();
    phone.waitFor(() -> SceneManager.getInstance() != before, "the game");
    phone.game = (Game) SceneManager.getInstance();
    return phone;
  }

  /** Ends the game and starts it again on the same record stores. */
  Phone restart() {
    return boot(MIDletBridge.getRecordStoreManager()).toTitle();
  }

  Phone toTitle() {
    waitFor(() -> game.getCurrentScene() instanceof StartScreen && pixel(0, 0) == TITLE,
        "the title");
    return this;
  }

  /** Waits until the scene on top takes keys, then presses and releases the key. */
  void press(int key) {
    waitReady();
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    pause(80);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    pause(80);
  }

  void press(int... keys) {
    for (int key : keys) {
      press(key);
    }
  }

  /** Picks 新的游戏 on the title and waits for the town. */
  TownScene newGame() {
    press(FIRE);
    while (!screen().contains("新的游戏")) {
      pause(20);
    }
    ListBox menu = (ListBox) game.getCurrentScene();
    while (menu.getSelectedIndex() != 0) {
      press(UP);
    }
    press(FIRE);
    waitFor(() -> game.getCurrentScene() instanceof TownScene, "the town");
    return Game.townScene;
  }

  /** Presses a direction and waits until the hero stands still on a tile. */
  void walk(int... keys) {
    for (int key : keys) {
      press(key);
      waitFor(() -> standing() && pause(150) && standing(), "the hero to stop");
    }
  }

  private boolean standing() {
    MapActor hero = Game.townScene.hero;
    int x = hero.getPixelX(), y = hero.getPixelY();
    return x == hero.getTileX() * 16 && y == hero.getTileY() * 16;
  }

  String heroAt() {
    return Game.townScene.hero.getTileX() + "," + Game.townScene.hero.getTileY();
  }

  /** Waits until the town shows the map of this height with the hero standing on the tile. */
  void waitOnMap(int height, String tile) {
    waitFor(() -> {
      try {
        return Game.townScene.map.getMapData().length == height && tile.equals(heroAt())
            && game.getCurrentScene() == Game.townScene;
      } catch (NullPointerException mapChanging) {
        return false;
      }
    }, "map of height " + height + " at " + tile);
  }

  /** Presses the key until the text shows; returns how many presses it took. */
  int pressUntil(int key, String text) {
    for (int presses = 1; presses < 10; presses++) {
      press(key);
      waitReady();
      if (screen().contains(text)) {
        return presses;
      }
    }
    fail("no " + text);
    return 0;
  }

  /** The image that the actor draws now. */
  static Image frameOf(MapActor actor) {
    final Image[] drawn = new Image[1];
    actor.paint(new Painter(Image.createImage(1, 1).getGraphics()) {
      public void drawImage(int x, int y, Image image) {
        drawn[0] = image;
      }
    });
    return drawn[0];
  }

  /** Presses the soft key of the shown screen's command with this label, as the phone does. */
  void command(String label) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Vector commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command command = ((CommandUI) commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label)) {
        display.commandAction(command, display.getCurrent());
        return;
      }
    }
    fail("no command " + label);
  }

  private void waitReady() {
    waitFor(() -> ready() && pause(60) && ready(), "a scene that takes keys");
  }

  private boolean ready() {
    Component scene = game.getCurrentScene();
    if (scene instanceof AnimatedWidget) {
      return ((AnimatedWidget) scene).getState() == AnimatedWidget.STATE_SHOWN;
    }
    return scene instanceof TownScene || scene instanceof StartScreen;
  }

  /** All the texts of one painted frame, joined. */
  String screen() {
    final StringBuffer texts = new StringBuffer();
    paint(new Painter(Image.createImage(176, 208).getGraphics()) {
      public void drawText(int x, int y, String text) {
        texts.append(text);
      }
    });
    return texts.toString();
  }

  int pixel(int x, int y) {
    Image image = Image.createImage(176, 208);
    paint(new Painter(image.getGraphics()));
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Paints on this thread while the game runs on its own; a frame caught mid-change is lost. */
  private void paint(Painter painter) {
    try {
      game.paintFrame(painter);
    } catch (RuntimeException changing) {
    }
  }

  /** Waits until the music plays, or is stopped: the music entry offers the other action. */
  void waitMusic(boolean playing) {
    String label = playing ? "关闭音乐" : "打开音乐";
    waitFor(() -> label.equals(game.getMusicLabel()), label);
  }

  void waitText(String text) {
    waitFor(() -> screen().contains(text), text);
  }

  void waitFor(BooleanSupplier condition, String what) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("waited for " + what + (game == null ? ""
            : "; scene " + game.getCurrentScene() + ", screen: " + screen()));
      }
      pause(20);
    }
  }

  static boolean pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return true;
  }
}
