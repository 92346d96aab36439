package com.evralix.comm;

/**
 * A list of fixed labels. Fire or the left soft key picks the selected label, which becomes the
 * list's result; the right soft key cancels with null. A list that must be answered ignores the
 * cancel. A list that stays open is popped without hiding, so its owner can keep drawing it and
 * push it again.
 */
public class StringListModel implements ListModel {
  private String[] items;
  private boolean cancelable;
  private boolean stayOpen;
  private ListBox box;

  public StringListModel(String[] items) {
    this(items, true, false);
  }

  public StringListModel(String[] items, boolean cancelable, boolean stayOpen) {
    this.items = items;
    this.cancelable = cancelable;
    this.stayOpen = stayOpen;
  }

  public void setListener(ListBox box) {
    this.box = box;
  }

  public int size() {
    return items.length;
  }

  public String getItem(int index) {
    return items[index];
  }

  public void handleKey(int index, int key) {
    if (key == KeyEventQueue.KEY_FIRE || key == KeyEventQueue.KEY_GAME_A) {
      if (stayOpen) {
        SceneManager.getInstance().popScene(items[index]);
      } else {
        box.dismissWith(items[index]);
      }
    } else if (key == KeyEventQueue.KEY_GAME_B && cancelable) {
      box.dismissWith(null);
    }
  }

  public void onItemChanged(int index) {
  }

  public void onSceneReturn(Component source, Object data) {
  }
}
