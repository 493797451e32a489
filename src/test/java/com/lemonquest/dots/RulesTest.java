package com.lemonquest.dots;

import static com.lemonquest.dots.GameEngine.toLine;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// The match's rules on an engine of its own that no thread runs, so each step is taken by hand.
public class RulesTest
{
  private GameEngine rules;

  @Before
  public void versusMatch() throws Exception
  {
    Phone.start();
    rules = new GameEngine(null);
    // What the start-up and the intro load before a match: the menu font, the tiles, the faces.
    rules.renderer.loadAsset(1);
    rules.renderer.loadAsset(4);
    rules.renderer.loadAsset(8);
    rules.startMatch();
    rules.state = 0;
  }

  // Lets the current state's time run out, then takes one frame.
  private void later()
  {
    rules.stateTime -= 2000;
    rules.stateEndTime -= 2000;
    rules.update();
  }

  @Test
  public void linesAreKeptFromTheirTopOrLeftDot()
  {
    assertEquals(toLine(2, 1, 3), toLine(2, 2, 1));
    assertEquals(toLine(1, 2, 2), toLine(2, 2, 4));
    assertEquals(-1, toLine(0, 2, 4));
  }

  @Test
  public void oneLineClosesTwoBoxes()
  {
    // Boxes (0, 0) and (1, 0) lack only the side between them; six open lines leave player 1 on.
    int[] lines = { toLine(0, 0, 2), toLine(1, 0, 2), toLine(0, 1, 2), toLine(1, 1, 2), toLine(0, 0, 3), toLine(2, 0, 3) };
    for (int i = 0; i < lines.length; i++)
    {
      rules.drawLine(lines[i]);
    }
    rules.drawLine(toLine(1, 0, 3));
    assertEquals(5, rules.state);
    assertEquals(0, rules.currentPlayer);
    assertArrayEquals(new int[] { 2, 2, 30, 80, 50 }, new int[] { rules.boxCount[0], rules.comboCount[0], rules.scores[0], rules.health[1], rules.getEnergy(0) });
  }

  @Test
  public void aDrawnLineIsRefusedAndAnOpenOnePassesTheTurn()
  {
    rules.cursorX[0] = 0;
    rules.cursorY[0] = 0;
    rules.comboCount[0] = 2;
    rules.drawLine(toLine(0, 0, 2));
    assertArrayEquals(new int[] { 1, 2, 0 }, new int[] { rules.currentPlayer, rules.state, rules.comboCount[0] });
    rules.currentPlayer = 0;
    rules.state = 0;
    assertFalse(rules.canMove(2));
    assertTrue(rules.canMove(3));
    rules.drawLine(toLine(0, 0, 3));
    rules.currentPlayer = 0;
    rules.state = 0;
    // The corner dot has no free line left, so fire does not open the direction choice.
    rules.keyed(rules.getKeyCode(Canvas.FIRE));
    assertEquals(0, rules.state);
  }

  @Test
  public void theRoundGoesToMoreHealthWhenAHealthIsGoneOrNoLineIsLeft()
  {
    rules.health[1] = 0;
    rules.state = 5;
    later();
    assertEquals(12, rules.state);
    assertEquals(1, rules.roundWins[0]);
    for (int line = rules.chooseLine(); line >= 0; line = rules.chooseLine())
    {
      rules.drawLine(line);
    }
    rules.health[0] = 40;
    rules.health[1] = 60;
    rules.state = 5;
    later();
    assertEquals(12, rules.state);
    assertEquals(1, rules.roundWins[1]);
    // The next round, the final one, starts on a cleared board with its own banner.
    rules.round = 2;
    later();
    assertEquals(8, rules.state);
    later();
    assertArrayEquals(new int[] { 9, 3, -1, 100 }, new int[] { rules.state, rules.round, rules.lineX[0], rules.health[1] });
    later();
    assertEquals(11, rules.state);
    assertEquals(rules.texts[17], rules.renderer.message);
  }

  @Test
  public void theCpuClosesABoxElsePlaysSafeElseTakesAnyLine()
  {
    // Every box but those in column 0 has its top and bottom: only lines at x 0 are safe.
    for (int i = 0; i < 15; i++)
    {
      rules.drawLine(toLine(1 + i % 3, i / 3, 2));
    }
    for (int i = 0; i < 10; i++)
    {
      assertEquals(0, rules.chooseLine() & 255);
    }
    for (int y = 0; y < 5; y++)
    {
      rules.drawLine(toLine(0, y, 2));
    }
    // Now each line gives some box a third side; one is taken all the same.
    assertEquals(3, rules.chooseLine() >> 16);
    rules.drawLine(toLine(0, 0, 3));
    assertEquals(toLine(1, 0, 3), rules.chooseLine());
    rules.storyMode = true;
    rules.currentPlayer = 1;
    rules.drawLine(rules.chooseLine());
    assertTrue(rules.cpuAttacks());
    assertFalse(rules.playerAttacks());
  }

  @Test
  public void theSpecialWaitsForAHundredEnergy()
  {
    rules.energy[0] = 99;
    rules.keyed(Phone.LEFT_SOFT);
    assertEquals(0, rules.state);
  }

  @Test
  public void everyMatchStatePaintsWithoutTheCatchLine()
  {
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out));
    Image image = Image.createImage(240, 320);
    rules.energy[0] = 100;
    rules.comboCount[0] = 3;
    for (int s = 0; s <= 13; s++)
    {
      rules.state = s % 13;
      rules.popupVisible = s == 13;
      rules.paint(image.getGraphics());
    }
    System.setOut(console);
    assertEquals("", out.toString());
  }
}
