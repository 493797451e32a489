package com.lemonquest.dots;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A text wrapped to a width and cut into pages; draw shows the page GameEngine.scrollLine.
public final class TxtShow
{
  public String[] lines;
  public int pageCount;
  private int width;
  private int lineHeight;
  private int linesPerPage;
  private Font font;
  private byte align;
  private int color;
  private int outlineColor;
  private int outline;

  /**
   * Lines break at the last space that fits or, where there is none (Chinese has no spaces),
   * between characters. flag has no use in this game: every caller passes false.
   */
  public TxtShow(String text, int width, int lineHeight, int linesPerPage, Font font, boolean flag)
  {
    this.width = width;
    this.lineHeight = lineHeight;
    this.linesPerPage = linesPerPage;
    this.font = font;
    Vector wrapped = new Vector();
    int start = 0;
    while (text != null && start < text.length())
    {
      int end = start + 1;
      int space = -1;
      while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= width)
      {
        if (text.charAt(end) == ' ')
        {
          space = end;
        }
        end++;
      }
      if (end < text.length() && text.charAt(end) != ' ' && space > start)
      {
        end = space;
      }
      wrapped.addElement(text.substring(start, end));
      start = end;
      // The space a line breaks at starts no line.
      while (start < text.length() && text.charAt(start) == ' ')
      {
        start++;
      }
    }
    lines = new String[wrapped.size()];
    wrapped.copyInto(lines);
    pageCount = Math.max(1, (lines.length + linesPerPage - 1) / linesPerPage);
  }

  /**
   * align 0 is left, 1 right, 3 centred in the width. An outline above 0 draws the text that
   * many px around in outlineColor first.
   */
  public void setStyle(byte align, int color, int outlineColor, int outline)
  {
    this.align = align;
    this.color = color;
    this.outlineColor = outlineColor;
    this.outline = outline;
  }

  public void draw(Graphics g, int x, int y)
  {
    g.setFont(font);
    int first = Math.min(GameEngine.scrollLine, pageCount - 1) * linesPerPage;
    for (int i = first; i < lines.length && i < first + linesPerPage; i++)
    {
      int lx = x;
      if (align == 1)
      {
        lx += width - font.stringWidth(lines[i]);
      }
      else if (align == 3)
      {
        lx += (width - font.stringWidth(lines[i])) / 2;
      }
      if (outline > 0)
      {
        g.setColor(outlineColor);
        // d = 0 to 3 shifts left, up, right and down.
        for (int d = 0; d < 4; d++)
        {
          g.drawString(lines[i], lx + (d - 1) % 2 * outline, y + (d - 2) % 2 * outline, Graphics.TOP | Graphics.LEFT);
        }
      }
      g.setColor(color);
      g.drawString(lines[i], lx, y, Graphics.TOP | Graphics.LEFT);
      y += lineHeight;
    }
  }
}
