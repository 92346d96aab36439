package com.evralix.rpg004;

import static org.junit.Assert.fail;

import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.GameMIDlet;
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

  /** Starts the game on the given record stores, or on new ones. */
  static Phone boot(RecordStoreManager records) {
    SceneManager before = SceneManager.getInstance();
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
    RecordStoreManager records = MIDletBridge.getRecordStoreManager();
    game.finish();
    return boot(records).toTitle();
  }

  Phone toTitle() {
    waitFor(() -> game.getCurrentScene() instanceof StartScreen && pixel(0, 0) == TITLE,
        "the title");
    return this;
  }

  /** Waits until the scene on top takes keys, then presses and releases the key. */
  void press(int key) {
    waitFor(() -> ready() && pause(60) && ready(), "a scene that takes keys");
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
