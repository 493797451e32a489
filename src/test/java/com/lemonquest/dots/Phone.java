package com.lemonquest.dots;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in MicroEmulator's headless mode, once a JVM, and drives its engine.
class Phone
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static GameEngine engine;

  static GameEngine start() throws Exception
  {
    if (engine == null)
    {
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.lemonquest.dots.DotsMIDlet" });
      // startApp runs on another thread, so the engine is polled for.
      engine = (GameEngine) until(() -> {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
      });
    }
    return engine;
  }

  // Brings the game to the main menu: through the start screens the first time (sound on),
  // straight there after.
  static GameEngine menu() throws Exception
  {
    start();
    until(() -> engine.gameMode != 14);
    if (engine.gameMode == 0 || engine.gameMode == 15 || engine.gameMode == 1)
    {
      press(LEFT_SOFT);
      press(LEFT_SOFT);
      press(LEFT_SOFT);
    }
    else
    {
      // A match is paused first, so that it stands still while the menu frees its assets.
      while (engine.gameMode == 4 && !engine.popupVisible)
      {
        press(RIGHT_SOFT);
      }
      engine.mainMenu();
    }
    until(() -> engine.gameMode == 2);
    return engine;
  }

  // Polls until the answer is neither null nor false; fails after 30 s.
  static Object until(Callable<Object> test) throws Exception
  {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20))
    {
      Object answer = test.call();
      if (answer != null && !Boolean.FALSE.equals(answer))
      {
        return answer;
      }
    }
    throw new AssertionError("timed out");
  }

  // Presses a key and waits two frames past the one that takes it.
  static void press(int key) throws Exception
  {
    engine.keyPressed(key);
    until(() -> engine.keys.isEmpty());
    Thread.sleep(100);
  }

  static int code(int gameAction)
  {
    return engine.getKeyCode(gameAction);
  }

  static Image paint()
  {
    Image image = Image.createImage(240, 320);
    engine.paint(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
