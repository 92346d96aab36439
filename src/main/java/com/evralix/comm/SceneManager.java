package com.evralix.comm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop. Scenes form a stack through Component.next, the top
 * being the current scene. Keys, pointer presses and show/hide notices are queued on the event
 * thread and handled by the loop, one a frame, so every scene runs on the loop's thread.
 * runSceneModal runs the same loop, nested, until its scene is popped.
 */
public abstract class SceneManager extends Canvas implements Runnable {
  private static final int FRAME_MILLIS = 50;
  /** The high half of a queued event; the low half is the key. */
  private static final int EVENT_KEY = 0;
  private static final int EVENT_POINTER = 1;
  private static final int EVENT_SHOW = 2;
  private static final int EVENT_HIDE = 3;
  private static final int SOFT_LEFT = -6;
  private static final int SOFT_RIGHT = -7;

  private static SceneManager instance;
  private KeyEventQueue events = new KeyEventQueue();
  private Component current;
  private boolean running = true;
  /** The scene of the innermost runSceneModal, null once it is popped. */
  private Component modalScene;
  private Object modalResult;

  protected SceneManager() {
    instance = this;
    setFullScreenMode(true);
  }

  public static SceneManager getInstance() {
    return instance;
  }

  public Component getCurrentScene() {
    return current;
  }

  public void pushScene(Component scene) {
    scene.next = current;
    current = scene;
    scene.requestShow();
  }

  /** Pops the current scene, then reports it to onSceneClosed and to the scene under it. */
  public void popScene(Object result) {
    Component popped = current;
    current = popped.next;
    popped.next = null;
    if (popped == modalScene) {
      modalScene = null;
      modalResult = result;
    }
    onSceneClosed(popped);
    if (current != null) {
      current.attachSource(popped, result);
    }
  }

  /** Pushes the scene and runs the loop until it is popped; returns the result it was popped with. */
  public Object runSceneModal(Component scene) {
    Component outer = modalScene;
    modalScene = scene;
    pushScene(scene);
    while (running && modalScene == scene) {
      step();
    }
    modalScene = outer;
    return modalResult;
  }

  public void run() {
    while (running) {
      step();
    }
  }

  private void step() {
    long start = System.currentTimeMillis();
    int event = events.pop();
    switch (KeyEventQueue.getHigh(event)) {
      case EVENT_KEY:
        dispatchKey(KeyEventQueue.getLow(event));
        break;
      case EVENT_POINTER:
        dispatchPointer(KeyEventQueue.getLow(event));
        break;
      case EVENT_SHOW:
        onResume();
        break;
      case EVENT_HIDE:
        onPause();
        break;
    }
    tick();
    repaint();
    serviceRepaints();
    long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
    if (rest > 0) {
      try {
        Thread.sleep(rest);
      } catch (InterruptedException ignored) {
      }
    }
  }

  /** Ends the loop and the MIDlet. */
  public void finish() {
    running = false;
    GameMIDlet.getInstance().finish();
  }

  /**
   * Keypad keys by mapKeyCode, the soft keys as GAME_A (menu) and GAME_B (back), other keys by
   * their game action; -1 for any other key.
   */
  static int toKey(int keyCode, int gameAction) {
    int key = KeyEventQueue.mapKeyCode(keyCode);
    if (key != -1) {
      return key;
    }
    if (keyCode == SOFT_LEFT) {
      return KeyEventQueue.KEY_GAME_A;
    }
    if (keyCode == SOFT_RIGHT) {
      return KeyEventQueue.KEY_GAME_B;
    }
    switch (gameAction) {
      case UP:
        return KeyEventQueue.KEY_UP;
      case DOWN:
        return KeyEventQueue.KEY_DOWN;
      case LEFT:
        return KeyEventQueue.KEY_LEFT;
      case RIGHT:
        return KeyEventQueue.KEY_RIGHT;
      case FIRE:
        return KeyEventQueue.KEY_FIRE;
    }
    return -1;
  }

  protected void keyPressed(int keyCode) {
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    } catch (IllegalArgumentException ignored) {
    }
    int key = toKey(keyCode, gameAction);
    if (key != -1) {
      events.push(KeyEventQueue.pack(EVENT_KEY, key));
    }
  }

  /** A released key stops what it started, as a pointer press does (the hero's walk). */
  protected void keyReleased(int keyCode) {
    events.push(KeyEventQueue.pack(EVENT_POINTER, 0));
  }

  protected void pointerPressed(int x, int y) {
    events.push(KeyEventQueue.pack(EVENT_POINTER, 0));
  }

  protected void showNotify() {
    events.push(KeyEventQueue.pack(EVENT_SHOW, 0));
  }

  protected void hideNotify() {
    events.push(KeyEventQueue.pack(EVENT_HIDE, 0));
  }

  protected void paint(Graphics g) {
    paintFrame(new Painter(g));
  }

  public abstract void dispatchKey(int key);

  public abstract void dispatchPointer(int action);

  public abstract void tick();

  public abstract void paintFrame(Painter painter);

  public abstract void onResume();

  public abstract void onPause();

  public abstract void onStop();

  public abstract void onSceneClosed(Component scene);
}
