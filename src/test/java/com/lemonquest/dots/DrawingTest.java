/*
 * Checks the drawing layer on the emulator's device. It covers TxtShow wrapping and paging,
 * SpriteAnim timing and mirroring, SpriteFont widths, anchors and palettes, and whether every
 * asset and text the renderer asks for loads. Each test draws into a 240 x 320 image cleared to
 * black and reads single pixels back, so any non-zero pixel was drawn. The sprite and font tests
 * share the two-pixel image block from sheet, then append their own tables in the layouts those
 * classes read.
 */
package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.GameRenderer;
import unnamed.ScreenConstants;
import unnamed.SpriteAnim;
import unnamed.SpriteFont;

// The text, sprite and font classes the screens rest on, and the files they read.
public class DrawingTest
{
  private Image image;
  private Graphics g;

  @Before
  public void phone() throws Exception
  {
    // Images and fonts need the emulator's device.
    start();
    image = Image.createImage(240, 320);
    g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
  }

  // An image block 2 x 1: colour 1 red on the left, colour 2 green on the right.
  private static DataOutputStream sheet(ByteArrayOutputStream bytes) throws Exception
  {
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(2);
    out.writeShort(1);
    out.writeByte(1);
    out.writeByte(3);
    // Colour 0 still fills its slot in the table, but toImage maps index 0 to transparent whatever
    // it holds.
    out.writeInt(0);
    out.writeInt(0xFFFF0000);
    out.writeInt(0xFF00FF00);
    out.write(new byte[] { 1, 2 });
    return out;
  }

  @Test
  public void textWrapsAtSpacesOrBetweenChineseCharactersAndPages() throws Exception
  {
    Font font = ScreenConstants.font;
    // The width fits "aaa bbb c" but not "aaa bbb ccc", so the break falls at the last space.
    TxtShow latin = new TxtShow("aaa bbb ccc", font.stringWidth("aaa bbb c"), 16, 2, font, false);
    assertArrayEquals(new String[] { "aaa bbb", "ccc" }, latin.lines);
    // One pixel over two characters' width allows two a line, and three lines at two a page make
    // two pages.
    TxtShow chinese = new TxtShow("一二三四五", font.stringWidth("一二") + 1, 16, 2, font, false);
    assertArrayEquals(new String[] { "一二", "三四", "五" }, chinese.lines);
    assertEquals(2, chinese.pageCount);
    assertEquals(0, new TxtShow(null, 100, 16, 2, font, false).lines.length);
    assertEquals(1, new TxtShow(null, 100, 16, 2, font, false).pageCount);
    // Past the last page the last page shows: its one line, nothing below it.
    chinese.setStyle((byte) 0, 16777215, 0, 0);
    // scrollLine is a static shared with the running engine, so it is put back straight after the
    // draw.
    GameEngine.scrollLine = 5;
    chinese.draw(g, 0, 0);
    GameEngine.scrollLine = 0;
    boolean first = false;
    boolean second = false;
    for (int x = 0; x < 40; x++)
    {
      for (int y = 0; y < 16; y++)
      {
        first |= pixel(image, x, y) != 0;
        second |= pixel(image, x, y + 16) != 0;
      }
    }
    assertTrue(first);
    assertFalse(second);
  }

  @Test
  public void animationsLoopOrHoldTheirLastFrameAndMirror() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = sheet(bytes);
    // Parts: 0 the red pixel, 1 the green one.
    out.writeShort(2);
    out.write(new byte[] { 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1 });
    // Frames: 0 red, 1 green, 2 red 3 px right of the origin.
    out.writeShort(3);
    out.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 3, 0, 0 });
    // Animations: 0 red then green for 100 ms each, 1 frame 2.
    out.writeShort(2);
    out.write(new byte[] { 2, 0, 0, 0, 100, 0, 1, 0, 100, 1, 0, 2, 0, 100 });
    SpriteAnim anim = new SpriteAnim(bytes.toByteArray());
    // Anim 0 lasts 200 ms, so at 50 ms frame 0 shows. At 250 ms unlooped the walk stops on the
    // last step, frame 1. Looped, 250 % 200 = 50 gives frame 0 again.
    anim.drawAnim(g, 0, 50, 10, 10, false, 0);
    assertEquals(0xFF0000, pixel(image, 10, 10));
    anim.drawAnim(g, 0, 250, 10, 10, false, 0);
    assertEquals(0x00FF00, pixel(image, 10, 10));
    anim.drawAnim(g, 0, 250, 10, 10, true, 0);
    assertEquals(0xFF0000, pixel(image, 10, 10));
    anim.drawAnim(g, 1, 0, 20, 10, false, 0);
    assertEquals(0xFF0000, pixel(image, 23, 10));
    // Transform 2 is Sprite.TRANS_MIRROR, so dx becomes -3 - 1 = -4 and the red pixel lands at 20
    // - 4 = 16.
    anim.drawAnim(g, 1, 0, 20, 20, false, 2);
    assertEquals(0xFF0000, pixel(image, 16, 20));
    // The extent runs from the leftmost offset, 3, to 3 + 1, so the width is 1 and is not counted
    // from the origin.
    assertEquals(4, anim.frameWidth(2) + 3);
  }

  @Test
  public void fontWidthsSkipMissingGlyphsAndPalettesRecolour() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = sheet(bytes);
    out.writeByte(1);
    out.writeByte(2);
    out.writeShort(2);
    out.write(new byte[] { 0, 'a', 0, 0, 0, 1, 0, 'b', 0, 1, 0, 1 });
    SpriteFont font = new SpriteFont(bytes.toByteArray(), new int[][] { { 2 << 24 | 0x0000FF } });
    // Widths 1 and 1 plus spacing 2 between them give 4; the '?' adds nothing.
    assertEquals(4, font.charsWidth("a?b".toCharArray()));
    assertEquals(0, font.charsWidth("?".toCharArray()));
    // Bottom-right anchored at (20, 10): 'a' at x 16, 'b' at x 19, on row 9.
    font.drawChars(g, "ab".toCharArray(), 20, 10, 40);
    assertEquals(0xFF0000, pixel(image, 16, 9));
    assertEquals(0x00FF00, pixel(image, 19, 9));
    font.setPalette(1);
    // Anchor 17 is TOP | HCENTER, so x = 120 - 4 / 2 = 118. Under palette 1, 'b' at 121 takes blue
    // for colour 2, while colour 1 keeps the file's red.
    font.drawChars(g, "ab".toCharArray(), 120, 10, 17);
    assertEquals(0xFF0000, pixel(image, 118, 10));
    assertEquals(0x0000FF, pixel(image, 121, 10));
  }

  @Test
  public void everyAssetAndTextTheGameUsesIsShipped() throws Exception
  {
    GameRenderer renderer = new GameRenderer(engine);
    // ResourceLoader throws on any missing file, so one failed load ends the test.
    for (int id = 0; id <= 18; id++)
    {
      renderer.loadAsset(id);
    }
    for (int c = 0; c < GameEngine.characterCount; c++)
    {
      // Assets 8 and 9 and the board are loaded for this character in both seats, with palettes 0
      // and 1.
      engine.characterIds = new int[] { c, c };
      engine.characterPalettes = new int[] { 0, 1 };
      renderer.loadAsset(8);
      renderer.loadAsset(9);
      renderer.loadBoard(c);
      renderer.layoutBoard();
    }
    // The renderer's own indices and the engine's.
    int[] first = { 0, 2, 20, 27, 37, 41, 43, 48, 73, 86 };
    int[] last = { 0, 18, 25, 34, 39, 41, 43, 66, 81, 96 };
    for (int i = 0; i < first.length; i++)
    {
      for (int t = first[i]; t <= last[i]; t++)
      {
        assertTrue("text " + t, engine.texts[t].length() > 0);
      }
    }
  }
}
