package com.evralix.comm;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * A scene manager run by the test's own thread, in MicroEmulator's headless device (started once
 * with a MIDlet that does nothing), recording what reaches it.
 */
class Stage extends SceneManager {
  public static class Idle extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
  }

  private static boolean booted;
  Vector events = new Vector();

  static Stage boot() {
    if (!booted) {
      Headless.main(new String[] {"--appclassloader", "system", Idle.class.getName()});
      booted = true;
    }
    return new Stage();
  }

  /** The texts that the component paints, joined by '|'. */
  static String texts(Component component) {
    final StringBuffer texts = new StringBuffer();
    component.paint(new Painter(Image.createImage(176, 208).getGraphics()) {
      public void drawText(int x, int y, String text) {
        texts.append(text).append('|');
      }
    });
    return texts.toString();
  }

  /** Updates the widget until it is fully shown. */
  static void show(AnimatedWidget widget) {
    widget.queueShow();
    while (widget.getState() != AnimatedWidget.STATE_SHOWN) {
      widget.update();
    }
  }

  public void dispatchKey(int key) {
    events.addElement("key " + key);
  }

  public void dispatchPointer(int action) {
    events.addElement("pointer");
  }

  public void tick() {
    getCurrentScene().update();
  }

  public void paintFrame(Painter painter) {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onSceneClosed(Component scene) {
    events.addElement("closed " + scene);
  }
}
