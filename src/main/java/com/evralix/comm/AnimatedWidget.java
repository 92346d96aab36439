/*
 * A box that opens and closes with a stepped animation and can hold text rows, an image and child
 * boxes. The constructor and show() seed the drawn bounds from the base bounds through
 * applyTransition. Each update() call then moves the drawn bounds one step toward the base bounds
 * while showing, or back away while hiding, which drives the HIDDEN, SHOWING, SHOWN, HIDING cycle.
 * Show and hide requests can be queued and run on a later update once the state allows, and
 * children are queued along with their parent. Closing with dismissWith pops the current scene
 * with a result once the box has shrunk away.
 */
package com.evralix.comm;

import com.evralix.res.Resources;
import javax.microedition.lcdui.Image;

public class AnimatedWidget extends Component {
  /**
   * Horizontal effects use the low byte and vertical ones the second byte, so one int can carry
   * both, for example H_CENTER | V_BOTTOM = 0x402.
   */
  public static final short H_NONE = 1;
  public static final short H_CENTER = 2;
  public static final short H_LEFT = 3;
  public static final short H_RIGHT = 4;

  public static final short V_NONE = 1 << 8;
  public static final short V_CENTER = 2 << 8;
  public static final short V_TOP = 3 << 8;
  public static final short V_BOTTOM = 4 << 8;

  /**
   * 显示中
   */
  public static final short STATE_SHOWING = 1;
  /**
   * 隐藏中
   */
  public static final short STATE_HIDING = 2;
  /**
   * 显示稳定态
   */
  public static final short STATE_SHOWN = 4;
  /**
   * 隐藏稳定态
   */
  public static final short STATE_HIDDEN = 5;

  /**
   * Values of pendingAction; NONE means nothing is queued.
   */
  private static final short FLAG_NONE = 0;
  private static final short FLAG_SHOW = 1;
  private static final short FLAG_HIDE = 1 << 1;

  /**
   * 动画采样点
   */
  private short steps = 4;
  /**
   * Target bounds: where the box sits when fully shown, and what the getters return.
   */
  private short baseX, baseY, baseWidth, baseHeight;
  /**
   * Bounds as drawn right now; they equal the base bounds while SHOWN.
   */
  private short curX, curY, curWidth, curHeight;
  /**
   * Per-update change, added while showing and subtracted while hiding.
   */
  private short dX, dY, dWidth, dHeight;

  /**
   * Set only by dismissWith; hide() clears it, so hiding without a result leaves the scene in
   * place.
   */
  private boolean hasResult;
  private Object result;
  private short state = STATE_HIDDEN;
  private Object content;
  private short rowHeight, contentTop;
  private AnimatedWidget[] children;
  /**
   * Packed H_* | V_* effect, reused by every show() and setter.
   */
  private int animation;

  // Low byte selects the horizontal effect, second byte the vertical one.
  private void applyTransition(int animation) {
    int hAnimation = animation & 0xFF;
    int vAnimation = animation & 0xFF00;

    switch (hAnimation) {
      case H_NONE:
        dX = dWidth = 0;
        curX = baseX;
        curWidth = baseWidth;
        break;
      case H_CENTER:
        // With baseX 10, baseWidth 100 and 4 steps, this starts at x 56 with width 0. Each update
        // adds dX -12 and dWidth 25, and on the fourth update x 8 is clamped to 10 and the width
        // reaches 100.
        curX = (short) (baseX + baseWidth / 2 - baseWidth % (2 * steps));
        dX = (short) -(baseWidth / (2 * steps));
        curWidth = 0;
        // Integer division: a width of 102 grows by 25 per update and needs a fifth update, which
        // the clamp in update() caps at 102.
        dWidth = (short) (baseWidth / steps);
        break;
      case H_LEFT:
        curX = baseX;
        dX = 0;
        curWidth = 0;
        dWidth = (short) (baseWidth / steps);
        break;
      case H_RIGHT:
        // Starts at the right edge and moves left by as much as it widens, so the right edge stays
        // fixed.
        curX = (short) (baseX + baseWidth);
        dX = (short) -(baseWidth / steps);
        curWidth = 0;
        dWidth = (short) (baseWidth / steps);
        break;
      default: {
        // A low byte of 0 ends here, so a value holding only a V_* effect throws.
        throw new IllegalArgumentException("水平效果无效");
      }
    }

    switch (vAnimation) {
      case V_NONE:
        dY = dHeight = 0;
        curY = baseY;
        curHeight = baseHeight;
        break;
      case V_CENTER:
        curY = (short) (baseY + baseHeight / 2 - baseHeight % (2 * steps));
        dY = (short) -(baseHeight / (2 * steps));
        curHeight = 0;
        dHeight = (short) (baseHeight / steps);
        break;
      case V_TOP:
        curY = 0;
        dY = 0;
        curHeight = 0;
        dHeight = (short) (baseHeight / steps);
        break;
      case V_BOTTOM:
        curY = (short) (baseY + baseHeight);
        dY = (short) -(baseHeight / steps);
        curHeight = 0;
        dHeight = (short) (baseHeight / steps);
        break;
      default: {
        // An H_* value alone has second byte 0 and throws here.
        throw new IllegalArgumentException("垂直效果无效");
      }
    }
    // A box already shown takes its new bounds at once instead of the animation start.
    if (state == STATE_SHOWN) {
      curX = baseX;
      curY = baseY;
      curWidth = baseWidth;
      curHeight = baseHeight;
    }
  }

  /**
   * Any other content, including null, draws nothing; subclasses replace this to draw their own
   * content.
   */
  protected void paintContent(Painter painter) {
    if (content instanceof String[][]) {
      paintItems(painter, (String[][]) content);
    } else if (content instanceof Image) {
      paintImage(painter, (Image) content);
    }
  }

  /**
   * Hook called once per update while SHOWN, before any queued hide runs.
   */
  protected void tick() {

  }

  /**
   * Any key closes the box with a null result, which pops the scene once hiding ends.
   */
  protected void processKey(int action) {
    dismissWith(null);
  }

  protected void onPointer(int action) {

  }

  /**
   * Starts HIDDEN, so the drawn bounds sit at the animation start and nothing shows until a show
   * runs. Sizes are narrowed to short.
   */
  public AnimatedWidget(int x, int y, int width, int height, int animation) {
    baseX = (short) x;
    baseY = (short) y;
    baseWidth = (short) width;
    baseHeight = (short) height;
    this.animation = animation;
    applyTransition(this.animation);
  }

  /**
   * Paint order is the next component, then the children, then this box's fill, outline and
   * corners over them. Content is drawn only when SHOWN, so text never appears on a half-open box.
   */
  public void paint(Painter painter) {
    if (next != null) {
      next.paint(painter);
    }
    if (state == STATE_HIDDEN) {
      return;
    }
    if (curHeight == 0 || curWidth == 0) {
      return; // background invisible
    }
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        children[i].paint(painter);
      }
    }

    painter.setColor(0xFFFFB9);
    painter.fillRect(curX, curY, curWidth, curHeight);
    painter.setColor(0x383060);
    painter.drawRect(curX, curY, curWidth, curHeight);

    paintBorder(painter);
    if (state == STATE_SHOWN) {
      paintContent(painter);
    }
  }

  /**
   * Corner images follow the current rectangle, offset slightly outside it, so they track the box
   * as it grows and shrinks.
   */
  private void paintBorder(Painter painter) {
    painter.drawImage(curX - 1, curY - 2, Resources.cornerTopLeft);
    painter.drawImage(curX - 1, curY + 3 + curHeight
            - Resources.cornerBottomLeft.getHeight(),
        Resources.cornerBottomLeft);
    painter.drawImage(curX + curWidth + 2 - Resources.cornerTopRight.getWidth(),
        curY - 2,
        Resources.cornerTopRight);
    painter.drawImage(curX + curWidth + 2 - Resources.cornerBottomRight.getWidth(),
        curY + curHeight - Resources.cornerBottomRight.getHeight() + 3,
        Resources.cornerBottomRight);
  }

  /**
   * update() consumes a request only in the matching stable state. A hide asked for while SHOWING
   * waits until SHOWN, and a show asked for while not HIDDEN waits until HIDDEN.
   */
  private short pendingAction = 0;

  /**
   * Children are updated after this box, so children queued by show() or hide() here begin their
   * own transitions in this same call.
   */
  public void update() {
    if (state == STATE_SHOWN) {
      tick();
      if (pendingAction == FLAG_HIDE) {
        pendingAction = FLAG_NONE;
        hide();
      }
    } else if (state == STATE_HIDDEN) {
      if (pendingAction == FLAG_SHOW) {
        pendingAction = FLAG_NONE;
        show();
      }
    } else if (state == STATE_SHOWING) {
      // Positions may not drop below base and sizes may not exceed it, so overshooting steps land
      // exactly on the target and the equality check can succeed.
      curX += dX;
      if (curX < baseX) {
        curX = baseX;
      }
      curY += dY;
      if (curY < baseY) {
        curY = baseY;
      }
      curWidth += dWidth;
      if (curWidth >= baseWidth) {
        curWidth = baseWidth;
      }
      curHeight += dHeight;
      if (curHeight >= baseHeight) {
        curHeight = baseHeight;
      }
      if (curX == baseX && curY == baseY
          && curWidth == baseWidth && curHeight == baseHeight) {
        state = STATE_SHOWN;
      }
    } else if (state == STATE_HIDING) {
      // Zero size is checked before shrinking, so HIDDEN is reached one update after the box
      // vanishes, or at once when neither side shrinks. Only dismissWith sets hasResult, so only
      // it pops the scene.
      if (curWidth == 0 || curHeight == 0 || dWidth == 0 && dHeight == 0) {
        state = STATE_HIDDEN;
        if (hasResult) {
          SceneManager.getInstance().popScene(result);
        }
      }
      // Shrinking undoes the showing steps: positions move back by the same deltas and sizes stop
      // at zero.
      curX -= dX;
      curY -= dY;
      curWidth -= dWidth;
      if (curWidth < 0) {
        curWidth = 0;
      }
      curHeight -= dHeight;
      if (curHeight < 0) {
        curHeight = 0;
      }
    }
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        children[i].update();
      }
    }
  }

  /**
   * Pointer and key input are dropped unless SHOWN.
   */
  public void handlePointer(int action) {
    if (state == STATE_SHOWN) {
      onPointer(action);
    }
  }

  public void handleKey(int action) {
    if (state == STATE_SHOWN) {
      processKey(action);
    }
  }

  public void requestShow() {
    queueShow();
  }

  /**
   * Throws IllegalStateException naming the current state.
   */
  private void checkState(short state) {
    if (this.state != state) {
      throw new IllegalStateException("state=" + this.state);
    }
  }

  private void checkStateOneOf(short s1, short s2) {
    if (state != s1 && state != s2) {
      throw new IllegalStateException("state=" + this.state);
    }
  }

  /**
   * Throws unless HIDDEN. Re-running applyTransition restarts from the animation start even if the
   * bounds changed.
   */
  public void show() {
    checkState(STATE_HIDDEN);
    applyTransition(animation);
    state = STATE_SHOWING;
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        children[i].queueShow();
      }
    }
  }

  public void queueShow() {
    pendingAction = FLAG_SHOW;
  }

  private void hideChildren() {
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        children[i].queueHide();
      }
    }
  }

  /**
   * Throws unless SHOWN. Closes without a result, so no scene is popped.
   */
  public void hide() {
    checkState(STATE_SHOWN);
    hasResult = false;
    state = STATE_HIDING;
    hideChildren();
  }

  public void queueHide() {
    pendingAction = FLAG_HIDE;
  }

  /**
   * Throws unless SHOWN. The result may be null and is passed to popScene once HIDDEN is reached.
   */
  public void dismissWith(Object result) {
    checkState(STATE_SHOWN);
    hasResult = true;
    this.result = result;
    state = STATE_HIDING;
    hideChildren();
  }

  /**
   * Places the box in a 176 by 208 area; x and y are offsets from the chosen edge and are ignored
   * when centring. NONE or unknown codes leave that axis alone. For example, width 100 with
   * H_RIGHT and x 6 gives setX(70). Uses the setters, so it throws while animating.
   */
  public void align(int alignment, int x, int y) {
    int hAlign = alignment & 0xFF;
    int vAlign = alignment & 0xFF00;

    switch (hAlign) {
      case H_CENTER:
        this.setX((176 - this.getWidth()) / 2);
        break;
      case H_LEFT:
        this.setX(x);
        break;
      case H_RIGHT:
        this.setX(176 - this.getWidth() - x);
        break;
    }

    switch (vAlign) {
      case V_CENTER:
        this.setY((208 - this.getHeight()) / 2);
        break;
      case V_TOP:
        this.setY(y);
        break;
      case V_BOTTOM:
        this.setY(208 - this.getHeight() - y);
        break;
    }
  }

  /**
   * Getters return the base bounds, not the animated ones.
   */
  public int getX() {
    return baseX;
  }

  /**
   * The setters throw while the box is animating, and re-derive the animation start from the new
   * bounds. A shown box moves to the new bounds.
   */
  public void setX(int x) {
    checkStateOneOf(STATE_SHOWN, STATE_HIDDEN);
    baseX = (short) x;
    applyTransition(animation);
  }

  public int getY() {
    return baseY;
  }

  public void setY(int y) {
    checkStateOneOf(STATE_SHOWN, STATE_HIDDEN);
    baseY = (short) y;
    applyTransition(animation);
  }

  public int getWidth() {
    return baseWidth;
  }

  public void setWidth(int width) {
    checkStateOneOf(STATE_SHOWN, STATE_HIDDEN);
    baseWidth = (short) width;
    applyTransition(animation);
  }

  public int getHeight() {
    return baseHeight;
  }

  public void setHeight(int height) {
    checkStateOneOf(STATE_SHOWN, STATE_HIDDEN);
    baseHeight = (short) height;
    applyTransition(animation);
    // Row spacing depends on the height, so text rows are re-spread.
    updateRows();
  }

  /**
   * Each row needs at least three entries (left, centred and right text), and any of them may be
   * null.
   */
  public void setItems(String[][] items) {
    content = items;
    updateRows();
  }

  public void setImage(Image img) {
    content = img;
  }

  /**
   * Base bounds match the drawn bounds here, because content is painted only when SHOWN.
   */
  private void paintItems(Painter painter, String[][] items) {
    int y = getY() + contentTop;
    painter.setColor(0x1850);
    for (int i = 0; i < items.length; ++i) {
      if (items[i][0] != null) {
        painter.drawText(getX() + Resources.margin, y, items[i][0]);
      }

      if (items[i][1] != null) {
        // Halving the spare width centres the text; the left and right columns sit one margin in
        // from the edges.
        int x = getX() + ((getWidth() - Resources.font.stringWidth(items[i][1])) >> 1);
        painter.drawText(x, y, items[i][1]);

      }

      if (items[i][2] != null) {
        painter.drawText(getX() + getWidth() -
            Resources.font.stringWidth(items[i][2]) - Resources.margin, y, items[i][2]);
      }
      y += rowHeight;
    }
  }

  private void paintImage(Painter painter, Image image) {
    painter.drawImage(getX() + ((getWidth() - image.getWidth()) >> 1),
        getY() + ((getHeight() - image.getHeight()) >> 1), image);
  }

  /**
   * The first row starts one margin below the top and the last ends one margin above the bottom.
   * For example, height 100, margin 4, lineHeight 16 and 3 rows give (100-8-16)/2 = 38, so rows
   * sit at 4, 42 and 80. A single row gets spacing 0.
   */
  private void updateRows() {
    if (content == null || !(content instanceof String[][])) {
      return;
    }
    String[][] items = (String[][]) content;
    if (items.length > 1) {
      rowHeight = (short) ((getHeight() - 2 * Resources.margin
          - Resources.lineHeight) / (items.length - 1));
    } else {
      rowHeight = 0;
    }
    contentTop = (short) Resources.margin;
  }

  public void setChildren(AnimatedWidget[] children) {
    this.children = children;
  }

  /**
   * With as many items as rows, updateRows then spaces them exactly one lineHeight apart.
   */
  public void setRowCount(int rows) {
    setHeight(Resources.lineHeight * rows + 2 * Resources.margin);
  }

  public short getState() {
    return state;
  }


}
