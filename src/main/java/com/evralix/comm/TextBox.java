package com.evralix.comm;

import com.evralix.res.Resources;

import java.util.Vector;

/**
 * A message box that shows its text a page of rows at a time, wrapped to its width. A key turns
 * to the next page, and on the last page closes the box.
 */
public class TextBox extends AnimatedWidget {
  private int rows;
  private String[] lines = new String[0];
  private int page;

  public TextBox(int animation, int rows) {
    super(0, 0, 176, 0, animation);
    this.rows = rows;
    setRowCount(rows);
  }

  /** Wraps the text at the box's current width and at line breaks, and shows its first page. */
  public void setText(String text) {
    int width = getWidth() - 2 * Resources.margin;
    Vector wrapped = new Vector();
    int start = 0;
    int lineWidth = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\n') {
        wrapped.addElement(text.substring(start, i));
        start = i + 1;
        lineWidth = 0;
        continue;
      }
      int charWidth = Resources.font.charWidth(c);
      if (lineWidth + charWidth > width && i > start) {
        wrapped.addElement(text.substring(start, i));
        start = i;
        lineWidth = 0;
      }
      lineWidth += charWidth;
    }
    wrapped.addElement(text.substring(start));
    lines = new String[wrapped.size()];
    wrapped.copyInto(lines);
    page = 0;
  }

  protected void paintContent(Painter painter) {
    painter.setColor(0x1850);
    int y = getY() + Resources.margin;
    for (int i = page * rows; i < lines.length && i < (page + 1) * rows; i++) {
      painter.drawText(getX() + Resources.margin, y, lines[i]);
      y += Resources.lineHeight;
    }
  }

  protected void processKey(int action) {
    if ((page + 1) * rows < lines.length) {
      page++;
    } else {
      dismissWith(null);
    }
  }
}
