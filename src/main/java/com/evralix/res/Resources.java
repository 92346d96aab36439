/*
 * Builds the shared font, the sizes derived from it, and the list cursor and box corner images
 * once, when the class is first used. An image that fails to load throws a RuntimeException from
 * that initialisation.
 */
package com.evralix.res;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared font, layout sizes and the small images of boxes and lists.
 */
public class Resources {
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
      Font.SIZE_MEDIUM);
  public static final int margin = 4;
  /**
   * Text rows are stepped by the font's height plus two pixels.
   */
  public static final int lineHeight = font.getHeight() + 2;
  public static final int cjkCharWidth = font.charWidth('中');
  /** 列表光标 */
  public static final Image handImage = load("hand");
  /** 框的四角 */
  public static final Image cornerTopLeft = load("tl");
  public static final Image cornerTopRight = load("tr");
  public static final Image cornerBottomLeft = load("bl");
  public static final Image cornerBottomRight = load("br");

  private static Image load(String name) {
    try {
      // For example, "tl" loads /img/tl.png.
      return Image.createImage("/img/" + name + ".png");
    } catch (IOException e) {
      throw new RuntimeException("Resources.load " + name);
    }
  }
}
