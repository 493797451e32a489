package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The screens a freshly started MIDlet shows, in a JVM of its own.
public class BootTest
{
  @Test
  public void startsThroughLogoSoundQuestionAndCover() throws Exception
  {
    start();
    until(() -> engine.gameMode == 0);
    assertNotNull(engine.renderer.logoAnim);
    press(code(Canvas.FIRE));
    assertEquals(15, engine.gameMode);
    // The sound question takes only the soft keys.
    press(code(Canvas.FIRE));
    assertEquals(15, engine.gameMode);
    press(LEFT_SOFT);
    assertTrue(engine.soundEnabled);
    assertEquals(1, engine.gameMode);
    press(code(Canvas.UP));
    assertEquals(2, engine.gameMode);
    assertEquals(engine.renderer.menuMusic, engine.music);
  }
}
