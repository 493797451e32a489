package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A bitmap font read from a .ssf file (big-endian):
 *
 *   image block  as in a .lqa sheet (see SpriteAnim); glyphs lie side by side, full sheet height
 *   u8 height, s8 spacing
 *   u16 glyphCount, each u16 char, u16 x, u16 width   (the glyph's column in the sheet)
 *
 * Characters the font lacks are skipped.
 */
public final class SpriteFont
{
  public int height;
  public int spacing;
  private Image[] images;
  private Image image;
  private char[] chars;
  private int[] glyphX;
  private int[] glyphWidth;

  /**
   * Palette 0 is the file's colours; palette k is those colours with the entries of
   * palettes[k - 1] applied, each (colourIndex << 24) | 0xRRGGBB.
   */
  public SpriteFont(byte[] data, int[][] palettes)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      int[][] block = SpriteAnim.readBlock(in);
      images = new Image[palettes == null ? 1 : palettes.length + 1];
      images[0] = SpriteAnim.toImage(block, block[2]);
      for (int k = 1; k < images.length; k++)
      {
        int[] colours = new int[block[2].length];
        System.arraycopy(block[2], 0, colours, 0, colours.length);
        for (int i = 0; i < palettes[k - 1].length; i++)
        {
          colours[palettes[k - 1][i] >>> 24] = 0xFF000000 | palettes[k - 1][i];
        }
        images[k] = SpriteAnim.toImage(block, colours);
      }
      image = images[0];
      height = in.readUnsignedByte();
      spacing = in.readByte();
      chars = new char[in.readUnsignedShort()];
      glyphX = new int[chars.length];
      glyphWidth = new int[chars.length];
      for (int i = 0; i < chars.length; i++)
      {
        chars[i] = in.readChar();
        glyphX[i] = in.readUnsignedShort();
        glyphWidth[i] = in.readUnsignedShort();
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException("bad font data");
    }
  }

  public void setPalette(int palette)
  {
    image = images[palette];
  }

  private int glyph(char c)
  {
    for (int i = 0; i < chars.length; i++)
    {
      if (chars[i] == c)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * The glyphs' widths with spacing between them, not after the last.
   */
  public int charsWidth(char[] text)
  {
    int w = 0;
    for (int i = 0; i < text.length; i++)
    {
      int k = glyph(text[i]);
      if (k >= 0)
      {
        w += glyphWidth[k] + spacing;
      }
    }
    return w > 0 ? w - spacing : 0;
  }

  /**
   * anchor is a Graphics anchor: HCENTER or RIGHT move x, BOTTOM moves y by the font height.
   */
  public void drawChars(Graphics g, char[] text, int x, int y, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0)
    {
      x -= charsWidth(text) / 2;
    }
    else if ((anchor & Graphics.RIGHT) != 0)
    {
      x -= charsWidth(text);
    }
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      y -= height;
    }
    for (int i = 0; i < text.length; i++)
    {
      int k = glyph(text[i]);
      if (k >= 0)
      {
        g.drawRegion(image, glyphX[k], 0, glyphWidth[k], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        x += glyphWidth[k] + spacing;
      }
    }
  }
}
