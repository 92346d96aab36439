/*
 * Drives list boxes, an animated box and a text box by calling handleKey and update directly, and
 * reads their painted strings through Stage.texts. The tests cover scrolling and wrapping, results
 * and cancelling, shown and hidden states, and paging.
 */
package com.evralix.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evralix.res.Resources;

import org.junit.Test;

public class WidgetRulesTest {
  private static final String[] TEN = {"a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9"};

  private static ListBox list(StringListModel model, int rows) {
    ListBox box = new ListBox(AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER, model, (short) 1);
    box.autoSize(rows, 0);
    Stage.show(box);
    return box;
  }

  private static void keys(ListBox box, int key, int times) {
    for (int i = 0; i < times; i++) {
      box.handleKey(key);
    }
  }

  @Test
  public void listScrollsToKeepTheSelectionInViewAndWraps() {
    Stage.boot();
    ListBox box = list(new StringListModel(TEN), 4);
    assertEquals("a0|a1|a2|a3|", Stage.texts(box));
    // Five downs select a5, and the four-row view scrolls only enough to keep a5 on its last row,
    // showing a2 to a5.
    keys(box, KeyEventQueue.KEY_DOWN, 5);
    assertEquals(5, box.getSelectedIndex());
    assertEquals("a2|a3|a4|a5|", Stage.texts(box));
    // Six ups go from a5 past a0 and wrap to a9, moving the view to the last four items.
    keys(box, KeyEventQueue.KEY_UP, 6);
    assertEquals(9, box.getSelectedIndex());
    assertEquals("a6|a7|a8|a9|", Stage.texts(box));
    // One down from a9 wraps to a0 and returns the view to the top.
    keys(box, KeyEventQueue.KEY_DOWN, 1);
    assertEquals("a0|a1|a2|a3|", Stage.texts(box));
  }

  @Test
  public void aListWhoseModelShrinksShowsOnlyItemsStillInIt() {
    Stage.boot();
    final int[] size = {10};
    ListBox box = list(new StringListModel(TEN) {
      public int size() {
        return size[0];
      }
    }, 4);
    // One up wraps the selection to a9, an index that shrinking the model to eight items leaves
    // out of range.
    keys(box, KeyEventQueue.KEY_UP, 1);
    size[0] = 8;
    box.refreshLayout();
    assertEquals("a7|", Stage.texts(box));
  }

  @Test
  public void aShownBoxStaysShownWhenMovedAndABoxWithoutEffectsHides() {
    Stage.boot();
    AnimatedWidget box = new AnimatedWidget(0, 0, 60, 40,
        AnimatedWidget.H_CENTER | AnimatedWidget.V_CENTER);
    box.setItems(new String[][] {{"x", null, null}});
    Stage.show(box);
    // Realigning a box that is already shown must keep it shown and still drawing its item.
    box.align(AnimatedWidget.H_RIGHT | AnimatedWidget.V_BOTTOM, 0, 0);
    assertEquals("x|", Stage.texts(box));

    // A box with neither alignment animates nothing, so one update after hide is enough to reach
    // the hidden state.
    box = new AnimatedWidget(0, 0, 60, 40, AnimatedWidget.H_NONE | AnimatedWidget.V_NONE);
    Stage.show(box);
    box.hide();
    box.update();
    assertEquals(AnimatedWidget.STATE_HIDDEN, box.getState());
  }

  @Test
  public void pickingGivesTheLabelAndCancellingGivesNull() {
    Stage stage = Stage.boot();
    stage.pushScene(new SceneManagerTest.Scene("base", 0, null));
    ListBox box = list(new StringListModel(TEN), 3);
    // The choice is made before the box runs modally; runSceneModal then returns the label the box
    // is popped with.
    box.handleKey(KeyEventQueue.KEY_DOWN);
    box.handleKey(KeyEventQueue.KEY_FIRE);
    assertEquals("a1", stage.runSceneModal(box));

    box = list(new StringListModel(TEN), 3);
    box.handleKey(KeyEventQueue.KEY_GAME_B);
    assertEquals(null, stage.runSceneModal(box));
  }

  @Test
  public void aListThatMustBeAnsweredIgnoresCancel() {
    Stage.boot();
    ListBox box = list(new StringListModel(TEN, false, false), 3);
    // With cancelling off, the right soft key leaves the box shown, while the left soft key picks
    // a label and starts hiding it.
    box.handleKey(KeyEventQueue.KEY_GAME_B);
    assertEquals(AnimatedWidget.STATE_SHOWN, box.getState());
    box.handleKey(KeyEventQueue.KEY_GAME_A);
    assertEquals(AnimatedWidget.STATE_HIDING, box.getState());
  }

  @Test
  public void aListThatStaysOpenIsPoppedStillShown() {
    Stage stage = Stage.boot();
    SceneManagerTest.Scene base = new SceneManagerTest.Scene("base", 0, null);
    stage.pushScene(base);
    ListBox box = list(new StringListModel(TEN, true, true), 3);
    stage.pushScene(box);
    // A list that stays open pops itself directly with the label, so base receives source=a0
    // through attachSource while the box stays shown.
    box.handleKey(KeyEventQueue.KEY_FIRE);
    assertEquals(base, stage.getCurrentScene());
    assertTrue(base.log.endsWith("=a0;"));
    assertEquals(AnimatedWidget.STATE_SHOWN, box.getState());
  }

  @Test
  public void textBoxTurnsPagesThenCloses() {
    Stage.boot();
    TextBox box = new TextBox(0x201, 2);
    // The wrap width is 168 minus both margins; line is as many wide characters as fit in that
    // width, so each copy fills exactly one row and the next character wraps.
    box.setWidth(168);
    String line = new String(new char[(168 - 2 * Resources.margin) / Resources.cjkCharWidth])
        .replace('\0', '中');
    // Three full rows plus one character give four rows. With two rows a page, the first page
    // shows two full rows, and the second page shows the third row and the last character.
    box.setText(line + line + line + "尾");
    Stage.show(box);
    assertEquals(line + "|" + line + "|", Stage.texts(box));
    // The first key turns to the second page; the second key, pressed on the last page, starts
    // hiding the box.
    box.handleKey(KeyEventQueue.KEY_FIRE);
    assertEquals(line + "|尾|", Stage.texts(box));
    box.handleKey(KeyEventQueue.KEY_FIRE);
    assertEquals(AnimatedWidget.STATE_HIDING, box.getState());
  }
}
