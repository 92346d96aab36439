/*
 * Wraps one Graphics so that every text and image is anchored at its top left corner and every
 * string is drawn in the shared font.
 */
package com.evralix.comm;

import com.evralix.res.Resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on the canvas' Graphics: text in Resources.font, images by their top left corner.
 */
public class Painter {
  /**
   * The Graphics passed to the canvas' paint; SceneManager.paint wraps each one in a new Painter
   * every frame.
   */
  private Graphics graphics;

  public Painter(Graphics graphics) {
    this.graphics = graphics;
  }

  public void setColor(int color) {
    graphics.setColor(color);
  }

  public void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  public void drawText(int x, int y, String text) {
    // Set on every call so that drawn text matches widths measured with Resources.font, as TextBox
    // measures them when wrapping.
    graphics.setFont(Resources.font);
    graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawImage(int x, int y, Image image) {
    graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
