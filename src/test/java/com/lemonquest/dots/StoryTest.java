package com.lemonquest.dots;

import static com.lemonquest.dots.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.SoundPlayer;

// Story matches against the CPU, the result screen, story progress and the endgame.
public class StoryTest
{
  // From the main menu through select, panel, map and intro into a story match at this level.
  private static void story(int level) throws Exception
  {
    menu();
    press(code(Canvas.FIRE));
    press(code(Canvas.FIRE));
    engine.level = level;
    for (int i = 0; i < 4; i++)
    {
      press(code(Canvas.FIRE));
    }
    until(() -> engine.gameMode == 4 && engine.state == 0);
  }

  // Player 1 takes the match with a special that ends its second round.
  private static void win() throws Exception
  {
    engine.roundWins[0] = 1;
    engine.health[1] = 30;
    engine.energy[0] = 100;
    press(LEFT_SOFT);
    until(() -> engine.gameMode == 11);
    paint();
    press(code(Canvas.FIRE));
  }

  @Test
  public void theCpuTakesItsTurnWhileKeysWait() throws Exception
  {
    story(0);
    // A player that counts its starts takes the punch sound's place; no line here closes a box.
    int[] punches = new int[1];
    Field players = SoundPlayer.class.getDeclaredField("players");
    players.setAccessible(true);
    ((Vector) players.get(engine.renderer.sound)).setElementAt(Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (proxy, method, args) -> {
      punches[0] += method.getName().equals("start") ? 1 : 0;
      return method.getReturnType() == long.class ? (Object) 0L : method.getReturnType() == int.class ? (Object) 0 : null;
    }), engine.renderer.punchSound);
    press(code(Canvas.FIRE));
    press(code(Canvas.FIRE));
    until(() -> engine.isCpuTurn() && engine.state == 1);
    assertEquals(1, engine.cursorState);
    press(code(Canvas.FIRE));
    press(code(Canvas.LEFT));
    until(() -> !engine.isCpuTurn() && engine.state == 0);
    assertEquals(0, engine.cursorState);
    assertEquals(-1, engine.lineX[2]);
    assertEquals(1, engine.lineFlags[1] >> 6);
    assertEquals(0, punches[0]);
  }

  @Test
  public void theCpuSpecialWinsAndTheLostStoryEndsWithoutRank() throws Exception
  {
    story(0);
    press(code(Canvas.FIRE));
    press(code(Canvas.FIRE));
    engine.roundWins[1] = 1;
    engine.health[0] = 30;
    engine.energy[1] = 100;
    until(() -> engine.gameMode == 11);
    assertEquals(0, engine.health[0]);
    press(code(Canvas.FIRE));
    assertEquals(12, engine.gameMode);
    assertFalse(engine.storyComplete);
    paint();
    press(code(Canvas.FIRE));
    assertEquals(2, engine.gameMode);
  }

  @Test
  public void storyWinsUnlockTheBeatenAndTheLastLeadsToTheRankedEndgame() throws Exception
  {
    story(4);
    win();
    assertArrayEquals(new int[] { 5, 5, 9 }, new int[] { engine.unlockedCount, engine.level, engine.gameMode });
    assertTrue(engine.mapScrolling);
    press(code(Canvas.FIRE));
    press(code(Canvas.FIRE));
    until(() -> engine.gameMode == 4 && engine.state == 0);
    assertEquals(5, engine.characterIds[1]);
    win();
    assertEquals(12, engine.gameMode);
    assertTrue(engine.storyComplete);
    assertNotNull(engine.renderer.endgameImage);
    press(code(Canvas.FIRE));
    assertEquals(2, engine.gameMode);
    // The menu music starts once the game's assets are freed.
    until(() -> engine.music == engine.renderer.menuMusic);
    assertNull(engine.renderer.characterImages);
  }
}
