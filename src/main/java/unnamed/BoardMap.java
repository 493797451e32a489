package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A level's board, read from a .dts file:
 *
 *   u8 cols, u8 rows              the dots, at most 9 x 9
 *   (cols - 1) x (rows - 1) u8    the boxes row by row: 1 = in play, 0 = a hole
 *
 * Dot (col, row) has its top-left corner at 19 + col * 24, 19 + row * 24 of the board, and its
 * centre 5 px further.
 */
public final class BoardMap
{
  /**
   * The dot is frame 69 of the tile sheet and the empty socket frame 2 of the diamond sheet, both
   * drawn at a dot's centre; the socket's frame places it in the box below and right of that dot.
   */
  private static final int dotFrame = 69;
  private static final int socketFrame = 2;
  public SpriteAnim tiles;
  public SpriteAnim diamonds;
  public int cols;
  public int rows;
  public byte[] boxes;
  public int width;
  public int height;
  public int offsetX;
  private Image image;

  public BoardMap(byte[] data)
  {
    cols = data[0];
    rows = data[1];
    boxes = new byte[(cols - 1) * (rows - 1)];
    System.arraycopy(data, 2, boxes, 0, boxes.length);
  }

  // A box outside the grid counts as a hole.
  public boolean inPlay(int col, int row)
  {
    return col >= 0 && row >= 0 && col < cols - 1 && row < rows - 1 && boxes[row * (cols - 1) + col] == 1;
  }

  /**
   * Needs tiles and diamonds. Only dots at the corner of some box in play are drawn.
   */
  public void prepare()
  {
    width = 2 * 19 + (cols - 1) * 24 + 10;
    height = 2 * 19 + (rows - 1) * 24 + 10;
    offsetX = (240 - width) / 2;
    image = Image.createImage(width, height);
    Graphics g = image.getGraphics();
    g.setColor(1976376);
    g.fillRect(0, 0, width, height);
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        int x = 19 + col * 24 + 5;
        int y = 19 + row * 24 + 5;
        if (inPlay(col, row))
        {
          diamonds.drawFrame(g, socketFrame, x, y, 0);
        }
        if (inPlay(col, row) || inPlay(col - 1, row) || inPlay(col, row - 1) || inPlay(col - 1, row - 1))
        {
          tiles.drawFrame(g, dotFrame, x, y, 0);
        }
      }
    }
  }

  public void draw(Graphics g, int x, int y)
  {
    g.drawImage(image, x + offsetX, y, Graphics.TOP | Graphics.LEFT);
  }
}
