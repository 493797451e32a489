/*
 * Starts the MIDlet and checks the loading bar and the menus by pressing keys, then reading engine
 * fields and painted pixels. The main menu is mode 2, and menu() returns to it before each test.
 */
package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The start-up screens and the menus, through the running MIDlet.
public class StartTest
{
  @Test
  public void loadingBarGrowsWithEachLoad() throws Exception
  {
    menu();
    // Two expected loads, so one load fills part of the bar and leaves the pixel at y 310
    // coloured.
    engine.renderer.startProgress(2);
    engine.gameMode = 14;
    assertEquals(0, pixel(paint(), 100, 310));
    engine.renderer.loadAsset(14);
    assertEquals(13426158, pixel(paint(), 100, 310));
    // mainMenu moves the engine off the loading screen, mode 14.
    engine.mainMenu();
  }

  @Test
  public void mainMenuItemsLeadWhereTheySay() throws Exception
  {
    // Target mode of each main menu item, so item 1, the sound toggle, stays in mode 2.
    int[] modes = { 3, 2, 5, 6, 16 };
    for (int item = 0; item < 5; item++)
    {
      menu();
      boolean sound = engine.soundEnabled;
      for (int i = 0; i < item; i++)
      {
        press(code(Canvas.DOWN));
      }
      press(code(Canvas.FIRE));
      assertEquals(modes[item], engine.gameMode);
      paint();
      if (item == 1)
      {
        assertEquals(!sound, engine.soundEnabled);
        // The label shows the opposite of the new setting, and turning sound off stops the music
        // (-1).
        assertEquals(engine.texts[sound ? 6 : 5], engine.menuItems[1]);
        assertEquals(sound ? -1 : engine.renderer.menuMusic, engine.music);
      }
      else
      {
        // Back, or no on the exit question.
        press(RIGHT_SOFT);
        assertEquals(2, engine.gameMode);
      }
    }
  }

  @Test
  public void modeMenuOffersStoryAndVersus() throws Exception
  {
    menu();
    press(code(Canvas.FIRE));
    assertArrayEquals(new String[] { engine.texts[10], engine.texts[11] }, engine.menuItems);
    // UP from the first item wraps to the last, versus.
    press(code(Canvas.UP));
    assertEquals(1, engine.selection);
    paint();
  }

  @Test
  public void helpPagesWithUpDownAndItsScrollBarMoves() throws Exception
  {
    menu();
    press(code(Canvas.DOWN));
    press(code(Canvas.DOWN));
    press(code(Canvas.FIRE));
    int pages = engine.renderer.helpText.pageCount;
    assertTrue(pages >= 2);
    // The pages share the 256 px track from y 32; the thumb is one page's share of it.
    int step = (256 + pages - 1) / pages;
    assertEquals(16742144, pixel(paint(), 233, 32 + step / 2));
    // One press more than needed shows that paging stops on the last page.
    for (int i = 0; i < pages; i++)
    {
      press(code(Canvas.DOWN));
    }
    assertEquals(pages - 1, GameEngine.scrollLine);
    Image page = paint();
    assertEquals(16742144, pixel(page, 233, 32 + step * (pages - 1) + step / 2));
    // The thumb has left the first page's slot.
    assertNotEquals(16742144, pixel(page, 233, 32 + step / 2));
    press(code(Canvas.UP));
    assertEquals(pages - 2, GameEngine.scrollLine);
  }

  @Test
  public void keysAScreenDoesNotUseChangeNothing() throws Exception
  {
    menu();
    press(code(Canvas.DOWN));
    // The main menu ignores LEFT and RIGHT, so both the mode and the DOWN selection stay.
    press(code(Canvas.LEFT));
    press(code(Canvas.RIGHT));
    assertEquals(2, engine.gameMode);
    assertEquals(1, engine.selection);
  }
}
