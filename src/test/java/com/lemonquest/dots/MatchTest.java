package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// A versus match on the 5 x 5 board, two players on one phone, through the running MIDlet.
public class MatchTest
{
  // From the main menu through both selects and panels and the intro into the match.
  private static void versus() throws Exception
  {
    menu();
    press(code(Canvas.FIRE));
    press(code(Canvas.DOWN));
    for (int i = 0; i < 6; i++)
    {
      press(code(Canvas.FIRE));
    }
    until(() -> engine.gameMode == 4);
    assertEquals(engine.renderer.magicMusic, engine.music);
  }

  // Three sides of the box right of and below dot (2, 2), as if drawn; the cursor's player then
  // closes it with the line down from (3, 2).
  private static void closeBox() throws Exception
  {
    until(() -> engine.state == 0);
    int[] lines = { GameEngine.toLine(2, 2, 2), GameEngine.toLine(2, 2, 3), GameEngine.toLine(2, 3, 2) };
    for (int i = 0; i < 3; i++)
    {
      engine.lineFlags[i] = lines[i] >> 16;
      engine.lineY[i] = lines[i] >> 8 & 255;
      engine.lineX[i] = lines[i] & 255;
    }
    press(code(Canvas.RIGHT));
    press(code(Canvas.FIRE));
    press(code(Canvas.DOWN));
    press(code(Canvas.FIRE));
  }

  @Test
  public void theMatchOpensThenTheCursorMovesOverTheDots() throws Exception
  {
    versus();
    StringBuffer seen = new StringBuffer("d");
    until(() -> {
      if (seen.charAt(seen.length() - 1) != 'a' + engine.state)
      {
        seen.append((char) ('a' + engine.state));
      }
      return engine.state == 0;
    });
    assertEquals("degla", seen.toString());
    for (int i = 0; i < 3; i++)
    {
      press(code(Canvas.RIGHT));
    }
    // The right edge stops the cursor.
    assertEquals(4, engine.cursorX[0]);
    press(code(Canvas.UP));
    assertEquals(1, engine.cursorY[0]);
  }

  @Test
  public void aLineGoesOnlyWhereOneIsFreeAndThenTheTurnPasses() throws Exception
  {
    versus();
    until(() -> engine.state == 0);
    press(code(Canvas.RIGHT));
    press(code(Canvas.RIGHT));
    press(code(Canvas.FIRE));
    assertEquals(1, engine.state);
    assertEquals(1, engine.direction);
    press(code(Canvas.RIGHT));
    assertEquals(1, engine.direction);
    press(code(Canvas.LEFT));
    assertEquals(4, engine.direction);
    press(RIGHT_SOFT);
    assertEquals(0, engine.state);
    press(code(Canvas.FIRE));
    press(code(Canvas.LEFT));
    press(code(Canvas.FIRE));
    // The line left of (4, 2) is kept from its left dot.
    assertArrayEquals(new int[] { 3, 2, 2 }, new int[] { engine.lineX[0], engine.lineY[0], engine.lineFlags[0] });
    assertEquals(2, engine.state);
    assertEquals(1, engine.currentPlayer);
    until(() -> engine.state == 0);
  }

  @Test
  public void closingABoxAttacksAndThePlayerGoesAgain() throws Exception
  {
    versus();
    closeBox();
    assertEquals(5, engine.state);
    assertTrue(engine.playerAttacks());
    assertArrayEquals(new int[] { 2, 2, 0 }, new int[] { engine.diamondX[0], engine.diamondY[0], engine.diamondKind[0] });
    assertArrayEquals(new int[] { 1, 10, 90, 25, 1, 2 }, new int[] { engine.boxCount[0], engine.scores[0], engine.health[1], engine.getEnergy(0), engine.faceFrame[0], engine.faceFrame[1] });
    until(() -> engine.state == 0);
    assertEquals(0, engine.currentPlayer);
  }

  @Test
  public void theSpecialCostsAHundredEnergyAndHitsForThirty() throws Exception
  {
    versus();
    until(() -> engine.state == 0);
    engine.energy[0] = 100;
    press(LEFT_SOFT);
    assertEquals(7, engine.state);
    until(() -> engine.state == 0);
    assertEquals(70, engine.health[1]);
    assertEquals(0, engine.getEnergy(0));
  }

  @Test
  public void roundsEndOnHealthAndASecondWinEndsTheMatch() throws Exception
  {
    versus();
    for (int round = 1; round <= 2; round++)
    {
      closeBox();
      assertEquals(-1, engine.lineX[4]);
      engine.health[1] = 0;
      until(() -> engine.state == 12);
      assertEquals(round, engine.roundWins[0]);
      // After the reset the halves open from closed to the next round's board: paused, the clock
      // is set to state 9's start and end. That spot is below the popup.
      if (round == 1)
      {
        until(() -> engine.state == 9);
        press(RIGHT_SOFT);
        engine.stateTime = System.currentTimeMillis();
        int closed = pixel(paint(), 20, 250);
        engine.stateTime -= 500;
        int open = pixel(paint(), 20, 250);
        assertNotEquals(closed, open);
        press(LEFT_SOFT);
        until(() -> engine.state == 11);
        assertEquals(open, pixel(paint(), 20, 250));
      }
    }
    until(() -> engine.gameMode == 11);
    assertNotNull(engine.renderer.smallFont);
    paint();
    press(code(Canvas.FIRE));
    assertEquals(2, engine.gameMode);
    assertNull(engine.renderer.cursorAnim);
  }

  @Test
  public void pauseFreezesTheMatchAndOffersTheRulesResumeAndQuit() throws Exception
  {
    versus();
    press(RIGHT_SOFT);
    assertTrue(engine.popupVisible);
    assertEquals(engine.texts[18], engine.popup.content);
    Thread.sleep(1500);
    assertEquals(3, engine.state);
    press(code(Canvas.FIRE));
    assertEquals(13, engine.gameMode);
    press(RIGHT_SOFT);
    assertEquals(4, engine.gameMode);
    assertTrue(engine.popupVisible);
    press(LEFT_SOFT);
    assertFalse(engine.popupVisible);
    until(() -> engine.state == 4);
    press(RIGHT_SOFT);
    press(RIGHT_SOFT);
    assertEquals(2, engine.gameMode);
    assertNull(engine.renderer.nameFonts);
  }
}
