package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A sprite sheet with its parts, frames and animations, read from a .lqa file (big-endian):
 *
 *   image block  u16 width, u16 height, u8 paletteCount, u8 colourCount,
 *                paletteCount x colourCount s32 ARGB colours,
 *                width x height u8 colour indices (colour 0 is transparent)
 *   u16 partCount,  each u16 x, u16 y, u16 w, u16 h            (a rectangle of the sheet)
 *   u16 frameCount, each u8 n, then n x (u16 part, s16 dx, s16 dy)  (offsets from the origin)
 *   u16 animCount,  each u8 n, then n x (u16 frame, u16 durationMs)
 */
public final class SpriteAnim
{
  private Image sheet;
  private int[][] parts;
  private int[][] frames;
  private int[][] anims;

  public SpriteAnim(byte[] data)
  {
    this(data, 0);
  }

  /**
   * palette picks one of the sheet's colour tables, so one file serves both players.
   */
  public SpriteAnim(byte[] data, int palette)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int[][] block = readBlock(in);
      sheet = toImage(block, block[2 + palette]);
      parts = new int[in.readUnsignedShort()][4];
      for (int i = 0; i < parts.length; i++)
      {
        for (int j = 0; j < 4; j++)
        {
          parts[i][j] = in.readUnsignedShort();
        }
      }
      frames = new int[in.readUnsignedShort()][];
      for (int i = 0; i < frames.length; i++)
      {
        frames[i] = new int[in.readUnsignedByte() * 3];
        for (int j = 0; j < frames[i].length; j += 3)
        {
          frames[i][j] = in.readUnsignedShort();
          frames[i][j + 1] = in.readShort();
          frames[i][j + 2] = in.readShort();
        }
      }
      anims = new int[in.readUnsignedShort()][];
      for (int i = 0; i < anims.length; i++)
      {
        anims[i] = new int[in.readUnsignedByte() * 2];
        for (int j = 0; j < anims[i].length; j++)
        {
          anims[i][j] = in.readUnsignedShort();
        }
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("bad sprite data");
    }
  }

  /**
   * Returns { {width, height}, colour indices, palette 0, palette 1, ... }. SpriteFont reads the
   * same block.
   */
  static int[][] readBlock(DataInputStream in) throws IOException
  {
    int w = in.readUnsignedShort();
    int h = in.readUnsignedShort();
    int paletteCount = in.readUnsignedByte();
    int colourCount = in.readUnsignedByte();
    int[][] block = new int[2 + paletteCount][];
    block[0] = new int[] { w, h };
    for (int p = 0; p < paletteCount; p++)
    {
      block[2 + p] = new int[colourCount];
      for (int c = 0; c < colourCount; c++)
      {
        block[2 + p][c] = in.readInt();
      }
    }
    block[1] = new int[w * h];
    for (int i = 0; i < block[1].length; i++)
    {
      block[1][i] = in.readUnsignedByte();
    }
    return block;
  }

  static Image toImage(int[][] block, int[] colours)
  {
    int[] argb = new int[block[1].length];
    for (int i = 0; i < argb.length; i++)
    {
      argb[i] = block[1][i] == 0 ? 0 : colours[block[1][i]];
    }
    return Image.createRGBImage(argb, block[0][0], block[0][1], true);
  }

  /**
   * loop repeats the animation; otherwise it holds its last frame once elapsedMs passes its
   * length.
   */
  public void drawAnim(Graphics g, int anim, long elapsedMs, int x, int y, boolean loop, int transform)
  {
    int[] steps = anims[anim];
    long total = 0;
    for (int i = 1; i < steps.length; i += 2)
    {
      total += steps[i];
    }
    if (loop && total > 0)
    {
      elapsedMs %= total;
    }
    int i = 0;
    while (i < steps.length - 2 && elapsedMs >= steps[i + 1])
    {
      elapsedMs -= steps[i + 1];
      i += 2;
    }
    drawFrame(g, steps[i], x, y, transform);
  }

  /**
   * A mirrored frame (transform Sprite.TRANS_MIRROR) is flipped about the origin's x.
   */
  public void drawFrame(Graphics g, int frame, int x, int y, int transform)
  {
    int[] f = frames[frame];
    for (int i = 0; i < f.length; i += 3)
    {
      int dx = transform == Sprite.TRANS_MIRROR ? -f[i + 1] - parts[f[i]][2] : f[i + 1];
      drawTile(g, f[i], x + dx, y + f[i + 2], transform);
    }
  }

  public void drawTile(Graphics g, int part, int x, int y, int transform)
  {
    int[] p = parts[part];
    g.drawRegion(sheet, p[0], p[1], p[2], p[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Narrows the clip to the part and draws the sheet behind it; callers reset the clip after.
   * The renderer passes transform 0 only.
   */
  public void drawClipped(Graphics g, int part, int x, int y, int transform)
  {
    int[] p = parts[part];
    g.clipRect(x, y, p[2], p[3]);
    g.drawImage(sheet, x - p[0], y - p[1], Graphics.TOP | Graphics.LEFT);
  }

  public int frameWidth(int frame)
  {
    return frameExtent(frame, 1, 2);
  }

  public int frameHeight(int frame)
  {
    return frameExtent(frame, 2, 3);
  }

  // The span of the frame's parts along one axis: offset at index o, size at index s of a part.
  private int frameExtent(int frame, int o, int s)
  {
    int[] f = frames[frame];
    if (f.length == 0)
    {
      return 0;
    }
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int i = 0; i < f.length; i += 3)
    {
      min = Math.min(min, f[i + o]);
      max = Math.max(max, f[i + o] + parts[f[i]][s]);
    }
    return max - min;
  }

  public int partWidth(int part)
  {
    return parts[part][2];
  }

  public int partHeight(int part)
  {
    return parts[part][3];
  }
}
