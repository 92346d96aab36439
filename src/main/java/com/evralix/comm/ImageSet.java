package com.evralix.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Equal-sized frames cut from images. A .bsu file holds a short frame width, a short frame height
 * and then one PNG whose frames lie left to right. A tileset is cut from PNGs, left to right then
 * top to bottom, the tiles of each PNG following those of the one before.
 */
public class ImageSet {
  private Image[] frames;
  private int frameWidth;
  private int frameHeight;

  public ImageSet(String path) {
    InputStream in = getClass().getResourceAsStream(path);
    if (in == null) {
      throw new RuntimeException("ImageSet " + path);
    }
    DataInputStream data = new DataInputStream(in);
    try {
      frameWidth = data.readShort();
      frameHeight = data.readShort();
      Vector cut = new Vector();
      cutFrames(Image.createImage(data), cut);
      frames = toArray(cut);
    } catch (IOException e) {
      throw new RuntimeException("ImageSet " + path);
    } finally {
      try {
        data.close();
      } catch (IOException ignored) {
      }
    }
  }

  public ImageSet(String[] pngPaths, int width, int height) {
    frameWidth = width;
    frameHeight = height;
    Vector cut = new Vector();
    for (int i = 0; i < pngPaths.length; i++) {
      try {
        cutFrames(Image.createImage(pngPaths[i]), cut);
      } catch (IOException e) {
        throw new RuntimeException("ImageSet " + pngPaths[i]);
      }
    }
    frames = toArray(cut);
  }

  private void cutFrames(Image image, Vector cut) {
    for (int y = 0; y + frameHeight <= image.getHeight(); y += frameHeight) {
      for (int x = 0; x + frameWidth <= image.getWidth(); x += frameWidth) {
        cut.addElement(Image.createImage(image, x, y, frameWidth, frameHeight,
            Sprite.TRANS_NONE));
      }
    }
  }

  private static Image[] toArray(Vector cut) {
    Image[] result = new Image[cut.size()];
    cut.copyInto(result);
    return result;
  }

  public Image[] getFrames() {
    return frames;
  }

  public int getFrameWidth() {
    return frameWidth;
  }

  public int getFrameHeight() {
    return frameHeight;
  }

  public int getFrameCount() {
    return frames.length;
  }

  public void draw(int x, int y, Painter painter, int frame) {
    painter.drawImage(x, y, frames[frame]);
  }
}
