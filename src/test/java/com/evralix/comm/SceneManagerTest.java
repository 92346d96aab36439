/*
 * Checks key mapping, the scene stack and nested modal loops on a Stage. Each test scene pops
 * itself after a set number of updates, and the assertions read what the Stage and the scenes
 * recorded.
 */
package com.evralix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SceneManagerTest {
  /** A scene that records what it is told and pops itself after some updates. */
  static class Scene extends Component {
    String name;
    int updatesLeft;
    Object result;
    String log = "";

    Scene(String name, int updates, Object result) {
      this.name = name;
      this.updatesLeft = updates;
      this.result = result;
    }

    public void requestShow() {
      log += "shown;";
    }

    public void attachSource(Component source, Object data) {
      log += source + "=" + data + ";";
    }

    public void update() {
      // The decrement comes first, so with 3 updates the scene pops on the third, while with 0 the
      // count goes to -1 and the scene never pops itself.
      if (--updatesLeft == 0) {
        SceneManager.getInstance().popScene(result);
      }
    }

    public String toString() {
      return name;
    }
  }

  @Test
  public void keysMapToTheGameKeys() {
    // The keypad code is tried before the game action, so 2 and 5 map to up and fire even with
    // action 0.
    assertEquals(KeyEventQueue.KEY_UP, SceneManager.toKey(Canvas.KEY_NUM2, 0));
    assertEquals(KeyEventQueue.KEY_FIRE, SceneManager.toKey(Canvas.KEY_NUM5, 0));
    assertEquals(KeyEventQueue.KEY_1, SceneManager.toKey(Canvas.KEY_NUM1, 0));
    // -6 and -7 are the soft keys; -3 and -5 fall through to their game actions.
    assertEquals(KeyEventQueue.KEY_GAME_A, SceneManager.toKey(-6, 0));
    assertEquals(KeyEventQueue.KEY_GAME_B, SceneManager.toKey(-7, 0));
    assertEquals(KeyEventQueue.KEY_LEFT, SceneManager.toKey(-3, Canvas.LEFT));
    assertEquals(KeyEventQueue.KEY_FIRE, SceneManager.toKey(-5, Canvas.FIRE));
    // A code no branch matches, with no game action, gives -1, which keyPressed drops without
    // queuing.
    assertEquals(-1, SceneManager.toKey(-20, 0));
  }

  @Test
  public void popReturnsToTheSceneUnderneath() {
    Stage stage = Stage.boot();
    Scene base = new Scene("base", 0, null);
    Scene top = new Scene("top", 0, null);
    stage.pushScene(base);
    stage.pushScene(top);
    assertSame(base, top.next);
    assertEquals("shown;", top.log);

    stage.popScene("done");
    assertSame(base, stage.getCurrentScene());
    assertNull(top.next);
    assertEquals("shown;top=done;", base.log);
    assertEquals("closed top", stage.events.lastElement());
  }

  @Test
  public void modalRunsNestAndReturnTheirOwnResults() {
    final Stage stage = Stage.boot();
    stage.pushScene(new Scene("base", 0, null));
    final Scene inner = new Scene("inner", 3, "x");
    Scene outer = new Scene("outer", 0, null) {
      public void update() {
        // Runs a second loop nested inside the outer loop's update. The inner scene pops with "x"
        // on its third update, then the outer scene pops itself with "x!", which ends the outer
        // run.
        SceneManager.getInstance().popScene(stage.runSceneModal(inner) + "!");
      }
    };
    assertEquals("x!", stage.runSceneModal(outer));
    // The nested loop stops at the first step after its scene is popped, so the inner scene gets
    // exactly three updates.
    assertEquals(0, inner.updatesLeft);
  }

  @Test
  public void queuedKeysReachTheLoopOneAFrame() {
    Stage stage = Stage.boot();
    stage.pushScene(new Scene("base", 0, null));
    stage.keyPressed(Canvas.KEY_NUM8);
    stage.keyReleased(Canvas.KEY_NUM8);
    stage.keyPressed(-6);
    Scene waiting = new Scene("waiting", 2, null);
    stage.runSceneModal(waiting);
    // Events come out one a frame. The waiting scene pops on its second update, so only the press
    // of 8 (key 15) and its release (pointer) have been dispatched.
    assertEquals("[key 15, pointer]", stage.events.subList(0, 2).toString());
    stage.runSceneModal(new Scene("next", 1, null));
    // The left soft key, queued third, is dispatched in the single frame of the next run; index 2
    // holds the closing of the waiting scene.
    assertEquals("key 12", stage.events.elementAt(3));
  }
}
