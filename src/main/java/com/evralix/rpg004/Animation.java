/*
 * Plays a list of images as a scene, one frame per update, drawing each with a per-frame offset
 * from an anchor at (x, y), where y is the bottom edge. An optional component for a frame runs
 * modally when that frame is reached. After the last frame the animation rewinds and pops the
 * current scene.
 */
package com.evralix.rpg004;

import com.evralix.comm.Component;
import com.evralix.comm.Painter;
import com.evralix.comm.SceneManager;

import javax.microedition.lcdui.Image;

/**
 * A simple sprite-style animation
 *
 */
class Animation extends Component {
  private Image[] frames;
  private short[] frameOffsetX;
  private short[] frameOffsetY;
  private Component[] frameEvents;

  private short frameIndex;
  /**
   * True right after restart, so the first update shows frame 0 instead of skipping to frame 1.
   */
  private boolean startingFrame;
  short x;
  short y;
  private boolean looping;

  public Animation(short x, short y, boolean looping) {
    this.x = x;
    this.y = y;
    this.looping = looping;
  }

  public void setFrames(Image[] frames, short[] offsetX, short[] offsetY) {
    this.frames = frames;
    this.frameOffsetX = offsetX;
    this.frameOffsetY = offsetY;

    restart();
  }

  public void setFrameEvents(Component[] events) {
    this.frameEvents = events;
  }

  private void restart() {
    startingFrame = true;
    frameIndex = 0;
  }

  public void paint(Painter painter) {
    paintNext(painter);

    if (!looping) {
      return;
    }

    drawFrame(painter);
  }

  public void update() {
    if (!startingFrame) {
      frameIndex++;
    } else {
      startingFrame = false;
    }

    // Example: with 14 frames, updates show indexes 0 through 13, and the 15th update reaches 14,
    // rewinds and pops the scene.
    if (frameIndex < frames.length) {
      if (frameEvents != null && frameIndex < frameEvents.length
          && frameEvents[frameIndex] != null) {
        SceneManager.getInstance().runSceneModal(frameEvents[frameIndex]);
      }
    } else {
      restart();
      SceneManager.getInstance().popScene(null);
    }
  }

  public void drawFrame(Painter painter) {
    int height = frames[frameIndex].getHeight();

    // y is the bottom edge, so subtracting each image's height keeps frames of different heights
    // on one baseline.
    painter.drawImage(x + frameOffsetX[frameIndex], y
        + frameOffsetY[frameIndex] - height, frames[frameIndex]);
  }

  int frameWidth() {
    return frames[0].getWidth();
  }

  int frameHeight() {
    return frames[0].getHeight();
  }
}
