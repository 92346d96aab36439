package com.evralix.comm;

/**
 * A grid of tile indexes into an ImageSet, seen through a 176x208 camera. The camera offset is
 * kept inside the map, and at 0 where the map is smaller than the screen.
 */
public class TileMap {
  private ImageSet tiles;
  private byte[][] data;
  private int offsetX;
  private int offsetY;

  public TileMap(ImageSet tiles, byte[][] data, short entrance) {
    this.tiles = tiles;
    this.data = data;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public void setOffset(int x, int y) {
    offsetX = clamp(x, data[0].length * tiles.getFrameWidth() - 176);
    offsetY = clamp(y, data.length * tiles.getFrameHeight() - 208);
  }

  private static int clamp(int value, int max) {
    return Math.max(0, Math.min(value, max));
  }

  public byte[][] getMapData() {
    return data;
  }

  /** Draws the tiles that the camera sees, the partly visible ones at the edges included. */
  public void render(Painter painter) {
    int w = tiles.getFrameWidth();
    int h = tiles.getFrameHeight();
    int lastRow = Math.min(data.length - 1, (offsetY + 207) / h);
    int lastColumn = Math.min(data[0].length - 1, (offsetX + 175) / w);
    for (int row = offsetY / h; row <= lastRow; row++) {
      for (int column = offsetX / w; column <= lastColumn; column++) {
        tiles.draw(column * w - offsetX, row * h - offsetY, painter, data[row][column] & 0xff);
      }
    }
  }
}
