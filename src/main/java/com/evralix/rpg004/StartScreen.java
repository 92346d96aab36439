/*
 * Drives the title flow: timed splash images, a blinking press-any-key prompt, the main menu, an
 * about image and a help form. update moves through the states, loading each splash image on the
 * state's first tick and clearing it when the state's time runs out. Music starts after the logo
 * splash. Any key at the prompt pushes the menu, and its chosen label comes back through
 * attachSource to start a game, load one, toggle music, show help or about, or quit.
 */
package com.evralix.rpg004;

import com.evralix.res.Resources;
import com.evralix.comm.AnimatedWidget;
import com.evralix.comm.Component;
import com.evralix.comm.GameMIDlet;
import com.evralix.comm.KeyEventQueue;
import com.evralix.comm.ListBox;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;
import com.evralix.comm.StringListModel;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class StartScreen extends Component implements CommandListener {
  private static final short STATE_SPLASH_MUSIC = 1;
  private static final short STATE_SPLASH_LOGO = 2;
  private static final short STATE_SPLASH_CREDIT = 3;
  private static final short STATE_MENU = 4;
  private static final short STATE_ABOUT = 5;
  /**
   * Slot 2 is replaced with the game's music label each time the menu opens.
   */
  private String[] menuItems = { "新的游戏", "读取进度", "空空空空", "帮助", "关于",
      "退出" };
  private String message = "请按任意键";
  private short blinkCounter = 0;
  private Image splashImage = null;
  private Displayable previousScreen;
  private String[] credits = { "发行", "示例互动娱乐","工作室","www.publisher.example","客服电话:000-00000000","email", "support@publisher.example"};
  private int creditColors[] = { 0xffffff, 0xffffff, 0xffffff,0xffffff,0xffffff,0xffffff,0xffffff};
  int lineGap = 10;
  int pendingAction = 1;
  /**
   * Starts with the music splash, then moves to the logo and then the prompt; the about state is
   * entered from the menu.
   */
  private short state = STATE_SPLASH_MUSIC;
  ListBox menu = new ListBox(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER,
      new StringListModel(menuItems), ListBox.ALIGN_CENTER);
  long stateStartTime;

  public StartScreen() {
    menu.autoSize(6, 0);
    menu.align(AnimatedWidget.H_CENTER | AnimatedWidget.V_BOTTOM, 0, 8);
  }

  private void drawCenteredText(Painter painter, String s, int y) {
    int width = Resources.font.stringWidth(s);
    // Subtraction binds before the shift, so this is (176 - width) / 2; width 60 gives x 58.
    painter.drawText(176 - width >> 1, y, s);
  }

  public void paint(Painter painter) {
    switch (state) {
    case STATE_SPLASH_MUSIC:
    case STATE_SPLASH_LOGO:
    case STATE_SPLASH_CREDIT:
      if (splashImage != null) {
        painter.drawImage(0, 0, splashImage);
      }
      break;

    case STATE_MENU:
      drawSplashPrompt(painter);
      break;

    case STATE_ABOUT:
      drawAboutScreen(painter);
      break;
    }
  }

  private void drawSplashPrompt(Painter painter) {
    loadSplashImage();
    painter.drawImage(0, 0, splashImage);
    // blinkCounter cycles through 0 to 14, so the prompt shows for 8 of every 15 updates.
    if (blinkCounter < 8) {
      drawCenteredText(painter, message, 156);
    }
  }

  public void drawAboutScreen(Painter painter) {
    painter.drawImage(0, 0, splashImage);
    Game.drawBottomBar("", "返回", painter);
  }

  public void handleKey(int keyCode) {
    switch (state) {

    case STATE_MENU:
      // Any key in the prompt state opens the main menu.
      enterMenu();
      break;

    case STATE_ABOUT:
      switch (keyCode) {
      // The right soft key reloads the prompt background and leaves the about view. Other keys
      // only set pendingAction.
      case KeyEventQueue.KEY_GAME_B:
        loadImage("s");
        state = STATE_MENU;
        break;

      default:
        pendingAction = STATE_MENU;
        break;
      }
      break;
    }
  }

  public void handlePointer(int pointer) {
    pendingAction = STATE_SPLASH_MUSIC;
  }

  private void enterMenu() {
    message = "";
    Game game = (Game) SceneManager.getInstance();
    // Refreshes the music entry before the menu is pushed, so it shows the game's current label.
    menuItems[2] = game.getMusicLabel();
    SceneManager.getInstance().pushScene(menu);
  }

  public void update() {
    switch (state) {
    case STATE_SPLASH_MUSIC:
      // A null image marks a state's first tick: load its image and record the start time.
      // Clearing it on timeout lets the next state load its own image.
      if (splashImage == null) {
        loadImage("m");
        stateStartTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - stateStartTime > 1500) {
        splashImage = null;
        state = STATE_SPLASH_LOGO;
      }
      break;

    case STATE_SPLASH_LOGO:
      if (splashImage == null) {
        loadImage("sp");
        stateStartTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - stateStartTime > 2000) {
        splashImage = null;
        state = STATE_MENU;

        Game game = (Game) SceneManager.getInstance();
        // Playback starts only once the logo splash has finished.
        game.startPlayback();
      }
      break;

    case STATE_SPLASH_CREDIT:
      if (splashImage == null) {
        loadImage("c");
        stateStartTime = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - stateStartTime > 2000) {
        splashImage = null;
        state = STATE_MENU;
      }
      break;

    case STATE_MENU:
      tickBlink();
      break;
    case STATE_ABOUT:
      updateAbout();
      break;
    }
  }

  private void tickBlink() {
    blinkCounter++;
    if (blinkCounter == 15) {
      blinkCounter = 0;
    }
  }

  private void updateAbout() {
  }

  private void showAbout() {
    loadImage("abt");
    state = STATE_ABOUT;
  }

  private String readHelpText() {
    StringBuffer text = new StringBuffer(128);
    // Reads the UTF-8 resource in 32-character chunks until read returns -1.
    char[] buffer = new char[32];
    InputStreamReader reader = null;
    int count;
    try {
      reader = new InputStreamReader(getClass().getResourceAsStream(
          "/help.txt"), "UTF-8");
    } catch (IOException e) {
      // Failures return an error text for the form to show instead of throwing.
      return "无法获得资源help.txt";
    }
    try {
      for (count = reader.read(buffer, 0, buffer.length); count != -1; count = reader
          .read(buffer, 0, buffer.length)) {
        text.append(buffer, 0, count);
      }

    } catch (IOException e) {
      return "无法读取帮助信息";
    } finally {
      try {
        reader.close();
      } catch (IOException ignored) {
      }
    }
    return text.toString();
  }

  private void showHelp() {
    Form helpForm = new Form("帮助");
    helpForm.append(readHelpText());
    helpForm.addCommand(new Command("返回", Command.BACK, 1));
    helpForm.setCommandListener(this);
    // Saves the current screen so commandAction can return to it.
    previousScreen = Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    Display.getDisplay(GameMIDlet.getInstance()).setCurrent(helpForm);
  }

  public void attachSource(Component source, Object event) {
    // Matches the chosen label text. The new-game test stands alone, and the remaining tests form
    // one else-if chain.
    if (source == menu && event != null) {
      if (event.equals("新的游戏")) {
        splashImage = null;
        TownScene town = new TownScene();
        town.enterTown();
        SceneManager.getInstance().pushScene(town);
      }

      if (event.equals("读取进度")) {
        splashImage = null;
        TownScene town = new TownScene();
        // With no saved game, the town's message box is pushed instead of the town.
        if (town.loadGame()) {
          SceneManager.getInstance().pushScene(town);
        } else {
          town.messageBox.setText("没有游戏进度。");
          SceneManager.getInstance().pushScene(town.messageBox);
        }
      } else if (((String) event).endsWith("音乐")) {
        Game game = (Game) SceneManager.getInstance();
        game.toggleMusic();
      } else if (event.equals("帮助")) {
        showHelp();
      } else if (event.equals("关于")) {
        showAbout();
      } else if (event.equals("退出")) {
        SceneManager.getInstance().finish();
      }
    }
    // Restores the prompt text that enterMenu cleared.
    message = "请按任意键";
  }

  public void requestShow() {
  }

  private void loadSplashImage() {
    // Loaded once and kept across prompt redraws.
    if (splashImage != null) {
      return;
    }

    try {
      splashImage = Image.createImage("/img/s.png");
    } catch (IOException e) {
      throw new RuntimeException("Start.loadImg()");
    }
  }

  private void loadImage(String imgname) {
    try {
      splashImage = null;
      splashImage = Image.createImage("/img/" + imgname + ".png");
    } catch (IOException e) {
      throw new RuntimeException("Start.loadImg(String)" + e.getMessage());
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    // Any command on the help form, including its back command, restores the saved screen.
    Display.getDisplay(GameMIDlet.getInstance()).setCurrent(previousScreen);
  }
}
