package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

// Layout constants shared by the screens, the system font, and the text table.
public final class ScreenConstants
{
  public static final int lineHeight = 16;
  public static final int topMargin = 32;
  public static final int sideMargin = 8;
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  /**
   * The text table from /texts.txt (UTF-8), one entry a line; the index is the line number.
   */
  public static final String[] strings = loadStrings("texts.txt");

  private static String[] loadStrings(String name)
  {
    String text;
    try
    {
      text = new String(new ResourceLoader().loadData(name), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e.toString());
    }
    // CLDC has no String.split, so the lines are cut by hand.
    Vector lines = new Vector();
    int start = 0;
    for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start))
    {
      lines.addElement(text.substring(start, end));
      start = end + 1;
    }
    lines.addElement(text.substring(start));
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
