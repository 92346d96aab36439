/*
 * A scrolling list drawn on the animated box, showing a ListModel's items with a hand cursor on
 * the selected row and a thumb on the right when not all rows fit. Up and down move the selection
 * with wrap-around and scroll the visible window; other keys go to the model. updateScrollThumb
 * recomputes the window and the thumb after each key, resize, show and refreshLayout.
 */
package com.evralix.comm;

import com.evralix.res.Resources;

public class ListBox extends AnimatedWidget {
  private short padding = (short) Resources.margin;
  public static final short ALIGN_LEFT = 1;
  public static final short ALIGN_CENTER = 2;
  public static final short ALIGN_RIGHT = 3;
  public static final short NONE = -1;
  private short labelAlign = ALIGN_LEFT;
  private ListModel model;
  /**
   * An absolute model index; topIndex is the first visible one.
   */
  private short selectedIndex = 0;
  private short topIndex = 0;
  private short thumbTop;
  /**
   * -1 means no thumb is drawn.
   */
  private short thumbLength = -1;

  /**
   * For example, height 100, padding 4, lineHeight 16 and 12 items give 6 visible rows, a track of
   * 92 and a thumb of 46; with row 6 selected the thumb top is 23. If the model has shrunk below
   * the selection, both the selection and the top jump to its last item.
   */
  private void updateScrollThumb() {
    int modelSize = model.size();
    if (selectedIndex >= modelSize && modelSize !=0) {
      topIndex = selectedIndex = (short) (modelSize - 1);
    }
    visibleRows = (short) ((getHeight() - padding) / Resources.lineHeight);
    if (visibleRows > model.size()) {
      visibleRows = (short) model.size();
    }
    short bottom = (short) (model.size() - topIndex);
    if (visibleRows > bottom) {
      visibleRows = bottom;
    }
    if (getHeight() > 0 && visibleRows < modelSize) {
      int trackHeight = getHeight() - 2 * padding;
      thumbLength = (short) (trackHeight * visibleRows / modelSize);
      thumbTop = (short) ((trackHeight - thumbLength) * selectedIndex / modelSize);
    } else {
      thumbLength = -1;
    }
  }

  /**
   * Unknown alignments throw IllegalArgumentException.
   */
  private int labelX(String text, short align) {
    int width = Resources.font.stringWidth(text);
    switch (align) {
      case ALIGN_LEFT:
        return getX() + padding;
      case ALIGN_CENTER:
        return getX() + ((getWidth() - width) >> 1);
      case ALIGN_RIGHT:
        return getX() + getWidth() - width - padding;
      default: {
        throw new IllegalArgumentException("labelX()");
      }
    }
  }

  /**
   * Starts at 1x1 and lets autoSize fit the height to every item and the width to the widest.
   */
  public ListBox(int animation, ListModel model, short labelAlign) {
    super(0, 0, 1, 1, animation);
    this.model = model;
    this.model.setListener(this);
    this.labelAlign = labelAlign;
    autoSize(NONE, 0);
  }

  // Splits a left-aligned "left--right" label into its two parts.
  private boolean splitLabel(String label, String[] parts) {
    // Fills the shared splitParts array, which each call overwrites.
    if (labelAlign != ALIGN_LEFT) {
      return false;
    }
    int pos = label.indexOf("--");
    if (pos == -1) {
      return false;
    }
    parts[0] = label.substring(0, pos);
    parts[1] = label.substring(pos + 2);
    return true;
  }

  protected void paintContent(Painter painter) {
    int labelY = getY() + padding;
    for (short i = 0; i < visibleRows; ++i) {
      int index = i + topIndex;
      String label = model.getItem(index);
      int labelX = labelX(label, labelAlign);
      if (index != selectedIndex) {
        painter.setColor(0x1850);
      } else {
        painter.setColor(0x282828);
      }
      if (!splitLabel(label, splitParts)) {
        painter.drawText(labelX, labelY, label);
      } else {
        painter.drawText(labelX, labelY, splitParts[0]);
        painter.drawText(labelX(splitParts[1], ALIGN_RIGHT), labelY, splitParts[1]);
      }
      if (index == selectedIndex) {
        // cursorFrame cycles 0..7, so the hand sits 2 pixels further left for four updates out of
        // eight.
        int x = labelX - Resources.handImage.getWidth() + (cursorFrame <= 3 ? -2 : 0);
        painter.drawImage(x, labelY, Resources.handImage);
      }

      labelY += Resources.lineHeight;
    }
    if (thumbLength == -1) {
      return;
    }
    painter.setColor(0xffffff);
    painter.fillRect(getX() + getWidth() - 2, getY() + padding + thumbTop, 2, thumbLength);
  }

  private short cursorFrame = 0;

  protected void tick() {
    if (cursorFrame != 7) {
      ++cursorFrame;
    } else {
      cursorFrame = 0;
    }
  }

  /**
   * Replaces the base dismiss-on-any-key behaviour. With 6 visible rows and top 0, moving down to
   * 6 sets top 1, and wrapping up from 0 to 11 sets top 6. The thumb is refreshed after every key,
   * including keys the model handles.
   */
  protected void processKey(int action) {
    boolean changed = false;
    switch (action) {
      case KeyEventQueue.KEY_UP:
        selectedIndex--;
        if (selectedIndex < 0) {
          selectedIndex = (short) (model.size() - 1);
        }
        model.onItemChanged(selectedIndex);
        changed = true;
        break;
      case KeyEventQueue.KEY_DOWN:
        selectedIndex++;
        if (selectedIndex == model.size()) {
          selectedIndex = 0;
        }
        model.onItemChanged(selectedIndex);
        changed = true;
        break;
      default:
        model.handleKey(selectedIndex, action);
    }
    if (changed) {
      if (selectedIndex < topIndex) {
        topIndex = selectedIndex;
      } else if (selectedIndex >= topIndex + visibleRows) {
        topIndex = (short) (selectedIndex - visibleRows + 1);
      }
    }
    updateScrollThumb();
  }

  private short visibleRows;

  public void setHeight(int height) {
    super.setHeight(height);
    updateScrollThumb();
  }

  /**
   * Refreshed so that a model changed while hidden is reflected.
   */
  public void show() {
    super.show();
    updateScrollThumb();
  }

  /**
   * NONE sizes to all items and 0 to one row. Height is capped in whole lines to 208 - maxHeight:
   * 20 rows with maxHeight 50 give 4 + 9*16 = 148 at padding 4 and lineHeight 16. Width is 40 if
   * no item has width. Throws while animating.
   */
  public void autoSize(int rows, int maxHeight) {
    if (rows == NONE) {
      rows = model.size();
    }
    if (rows == 0) {
      rows = 1;
    }
    setHeight(padding + rows * Resources.lineHeight);
    if (getHeight() > 208 - maxHeight) {
      setHeight(padding + ((208 - maxHeight) / Resources.lineHeight) *
          Resources.lineHeight);
    }
    int max = 0;
    for (int i = 0; i < model.size(); ++i) {
      if (Resources.font.stringWidth(model.getItem(i)) > max) {
        max = Resources.font.stringWidth(model.getItem(i));
      }
    }
    if (max == 0) {
      max = 40;
    }
    setWidth(max + padding * 2);
  }

  /**
   * Hands the returned scene's data to the model.
   */
  public void attachSource(Component source, Object data) {
    model.onSceneReturn(source, data);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  private String[] splitParts = new String[2];

  public void refreshLayout() {
    updateScrollThumb();
  }
}
