package com.lemonquest.dots;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's entry point on the phone.
public final class DotsMIDlet extends MIDlet
{
  private GameEngine engine;

  /**
   * startApp runs again after every pause; the engine and its thread are made only the first
   * time.
   */
  protected void startApp()
  {
    if (engine == null)
    {
      engine = new GameEngine(this);
      Display.getDisplay(this).setCurrent(engine);
      new Thread(engine).start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  void exit()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
