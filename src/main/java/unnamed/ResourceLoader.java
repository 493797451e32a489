package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// Reads the game's files from the jar. Names are relative to the classpath root, as "star.png".
public final class ResourceLoader
{
  public byte[] loadData(String name)
  {
    try
    {
      InputStream in = loadStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n = in.read(buffer); n > 0; n = in.read(buffer))
      {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    }
    catch (IOException e)
    {
      // A file missing from the jar is a packaging fault the game cannot play around.
      throw new RuntimeException(name);
    }
  }

  public static Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/" + name);
    }
    catch (IOException e)
    {
      throw new RuntimeException(name);
    }
  }

  public static InputStream loadStream(String name)
  {
    InputStream in = ResourceLoader.class.getResourceAsStream("/" + name);
    if (in == null)
    {
      throw new RuntimeException(name);
    }
    return in;
  }
}
