package unnamed;

import com.lemonquest.dots.GameEngine;
import com.lemonquest.dots.TxtShow;

import javax.microedition.lcdui.Graphics;

// The framed message box drawn over a paused match.
public final class PopupView
{
  public String content;

  /**
   * A box in the middle of the screen with the text wrapped inside and a scroll bar at its right
   * edge. The engine is the caller's; the box needs nothing of it.
   */
  public static void draw(Graphics g, String text, GameEngine engine)
  {
    TxtShow lines = new TxtShow(text, 200, ScreenConstants.lineHeight, 7, ScreenConstants.font, false);
    lines.setStyle((byte) 3, 16777215, 0, 0);
    g.setClip(0, 0, 240, 320);
    g.setColor(3355443);
    g.fillRect(4, 92, 232, 136);
    g.setColor(15897600);
    g.drawRect(4, 92, 231, 135);
    lines.draw(g, 16, 104);
    GameRenderer.drawScrollBar(g, lines, 100);
  }
}
