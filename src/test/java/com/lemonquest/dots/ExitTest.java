package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void yesOnTheExitQuestionEndsTheMidlet() throws Exception
  {
    menu();
    press(code(Canvas.UP));
    press(code(Canvas.FIRE));
    assertEquals(16, engine.gameMode);
    press(LEFT_SOFT);
    // The emulator goes back to its launcher once the MIDlet is destroyed.
    until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof DotsMIDlet));
  }
}
