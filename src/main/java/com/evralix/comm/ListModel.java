package com.evralix.comm;

/**
 * The items of a ListBox and what its keys do. The box registers itself through setListener.
 */
public interface ListModel {
  void setListener(ListBox box);

  int size();

  String getItem(int index);

  /** Any key other than up and down, with the selected index. */
  void handleKey(int index, int key);

  void onItemChanged(int index);

  /** A scene pushed over the box was popped with this result. */
  void onSceneReturn(Component source, Object data);
}
