package com.evralix.comm;

import com.evralix.rpg004.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it creates the Game once, shows it and starts its loop.
 * Pausing the MIDlet hides the game, starting it again shows it.
 */
public class GameMIDlet extends MIDlet {
  private static GameMIDlet instance;
  private Game game;

  public GameMIDlet() {
    instance = this;
  }

  public static GameMIDlet getInstance() {
    return instance;
  }

  protected void startApp() {
    if (game == null) {
      game = new Game();
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    } else {
      game.showNotify();
    }
  }

  protected void pauseApp() {
    game.hideNotify();
  }

  protected void destroyApp(boolean unconditional) {
    game.onStop();
  }

  public void finish() {
    destroyApp(true);
    notifyDestroyed();
  }
}
