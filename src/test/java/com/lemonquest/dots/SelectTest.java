/*
 * Drives the running game through the select screens with the Phone helpers and checks the
 * GameEngine fields after each key. choose() brings each test to the select screen (gameMode 7).
 * The story test then follows it through the panel (8), the map (9) and the intro (10) into a
 * match (4). The versus test has both players choose in turn.
 */
package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Character select, the character panel, the story map and the versus intro.
public class SelectTest
{
  // From the main menu to the character select of story (item 0) or versus (item 1).
  private static void choose(int item) throws Exception
  {
    // FIRE on main menu item 0 opens the mode menu, where one DOWN moves from story to versus.
    menu();
    press(code(Canvas.FIRE));
    if (item == 1)
    {
      press(code(Canvas.DOWN));
    }
    press(code(Canvas.FIRE));
    // until polls because the select screen is only reached after the key has been handled.
    until(() -> engine.gameMode == 7);
  }

  @Test
  public void selectMovesOverTheCharactersAndPagesTheirStories() throws Exception
  {
    choose(0);
    assertNotNull(engine.renderer.characterImages);
    assertNotNull(engine.renderer.selectionImage);
    assertEquals(engine.renderer.selecMusic, engine.music);
    press(code(Canvas.LEFT));
    // LEFT from the first character wraps to the last, index 5.
    assertEquals(5, engine.selection);
    assertTrue(engine.texts[78].startsWith(engine.renderer.storyText.lines[0]));
    press(code(Canvas.DOWN));
    // DOWN scrolls the story one line, and changing character resets it to 0.
    assertEquals(1, GameEngine.scrollLine);
    press(code(Canvas.RIGHT));
    assertEquals(0, engine.selection);
    assertEquals(0, GameEngine.scrollLine);
    paint();
    // The right soft key goes back to the mode menu, mode 3.
    press(RIGHT_SOFT);
    assertEquals(3, engine.gameMode);
  }

  @Test
  public void aLockedCharacterCannotBeTaken() throws Exception
  {
    choose(0);
    press(code(Canvas.LEFT));
    press(code(Canvas.FIRE));
    // Character 5 is locked, so FIRE leaves the game on the select screen.
    assertEquals(7, engine.gameMode);
  }

  @Test
  public void storyGoesFromThePanelToTheMapThatScrollsToTheLevelThenTheIntroAndMatch() throws Exception
  {
    choose(0);
    engine.level = 2;
    press(code(Canvas.RIGHT));
    press(code(Canvas.FIRE));
    assertEquals(8, engine.gameMode);
    // The panel takes keys only after it has slid to x 240 and flashed at least three steps.
    until(() -> engine.renderer.panelX >= 240 && engine.renderer.panelSteps >= 3);
    press(code(Canvas.FIRE));
    assertEquals(9, engine.gameMode);
    assertTrue(engine.mapScrolling);
    until(() -> !engine.mapScrolling);
    assertEquals(2, engine.renderer.scrollIndex);
    press(code(Canvas.FIRE));
    assertEquals(10, engine.gameMode);
    // With level 2 the opponent is character 2, facing the player's pick 1.
    assertArrayEquals(new int[] { 1, 2 }, engine.characterIds);
    assertArrayEquals(new int[] { 0, 0 }, engine.characterPalettes);
    assertNotNull(engine.renderer.facePlayer1);
    until(() -> engine.gameMode == 4);
    assertEquals(3, engine.state);
    assertSame(engine.renderer.animPlayer1, engine.renderer.introSpriteB);
    // This story level plays on a 7-column board, while the first versus board has 5.
    assertEquals(7, engine.renderer.board.cols);
  }

  @Test
  public void versusLetsBothPlayersChooseThenFightOnTheFirstBoard() throws Exception
  {
    choose(1);
    press(code(Canvas.FIRE));
    press(code(Canvas.FIRE));
    assertEquals(7, engine.gameMode);
    // These two presses hand the select screen to the second player.
    assertEquals(1, engine.currentPlayer);
    press(code(Canvas.FIRE));
    // The second panel replays its slide and flash.
    assertTrue(engine.renderer.panelSteps < 3);
    press(code(Canvas.FIRE));
    assertEquals(10, engine.gameMode);
    // Both players keep the first character, so the second gets palette 1.
    assertArrayEquals(new int[] { 0, 1 }, engine.characterPalettes);
    press(code(Canvas.FIRE));
    assertEquals(4, engine.gameMode);
    assertEquals(5, engine.renderer.board.cols);
  }
}
