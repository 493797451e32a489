package com.lemonquest.dots;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.BoardMap;
import unnamed.GameRenderer;
import unnamed.PopupView;
import unnamed.ScreenConstants;

// Owns the screens, the frame loop and the rules of the game; GameRenderer draws what it holds.
public final class GameEngine extends Canvas implements Runnable
{
  public static final int characterCount = 6;
  /**
   * The page shown by every TxtShow.
   */
  public static int scrollLine;
  public int gameMode;
  public int state;
  public int round;
  public int level;
  public int currentPlayer;
  public int fighterOffset;
  public int hitFlash;
  public int direction;
  public int cursorState;
  public int introOffset;
  public int unlockedCount = 3;
  public int menuCount;
  public int selection;
  public int messageId = -1;
  public int extraMessageId = -1;
  public long stateTime;
  public long stateEndTime;
  public long turnTime;
  public boolean soundEnabled;
  public boolean popupVisible;
  public boolean storyMode;
  public boolean storyComplete;
  public boolean mapScrolling;
  public String[] texts = ScreenConstants.strings;
  public String[] menuItems;
  public String[] playerNames = new String[2];
  public PopupView popup = new PopupView();
  public int[] characterIds = new int[2];
  public int[] characterPalettes = new int[2];
  public int[] cursorX = new int[2];
  public int[] cursorY = new int[2];
  public int[] comboCount = new int[2];
  public int[] health = new int[2];
  public int[] scores = new int[2];
  public int[] roundWins = new int[2];
  public int[] boxCount = new int[2];
  public int[] faceFrame = new int[2];
  public long[] faceTime = new long[2];
  public int[] lineX = new int[280];
  public int[] lineY = new int[280];
  public int[] lineFlags = new int[280];
  public long[] lineTime = new long[280];
  public int[] diamondX = new int[200];
  public int[] diamondY = new int[200];
  public int[] diamondKind = new int[200];
  public long[] diamondTime = new long[200];
  GameRenderer renderer;
  private DotsMIDlet midlet;
  private boolean running = true;
  private Random random = new Random();
  /**
   * Keys arrive on the display's thread and wait here for the engine's, in the order pressed.
   */
  Vector keys = new Vector();
  int music = -1;
  int[] energy = new int[2];
  private long pausedAt;
  private int winner;

  public GameEngine(DotsMIDlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    renderer = new GameRenderer(this);
    // The loading screen divides by the step count, so it is set before the first paint.
    renderer.startProgress(7);
    gameMode = 14;
  }

  public void run()
  {
    load(new int[] { 1, 0, 17, 4, 11, 15, 16 }, -1);
    setScreen(0, -1, -1);
    while (running)
    {
      long frameStart = System.currentTimeMillis();
      while (!keys.isEmpty())
      {
        int key = ((Integer) keys.elementAt(0)).intValue();
        keys.removeElementAt(0);
        keyed(key);
      }
      update();
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - frameStart)));
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  protected void keyPressed(int keyCode)
  {
    keys.addElement(new Integer(keyCode));
  }

  /**
   * Loads asset groups, and the board of that level unless it is -1, behind the loading screen;
   * each load repaints it one step further.
   */
  private void load(int[] groups, int board)
  {
    renderer.startProgress(groups.length + (board < 0 ? 0 : 1));
    gameMode = 14;
    for (int i = 0; i < groups.length; i++)
    {
      renderer.loadAsset(groups[i]);
    }
    if (board >= 0)
    {
      renderer.loadBoard(board);
      renderer.layoutBoard();
    }
  }

  /**
   * left and right are the soft-key labels (drawMarkers ids), -1 for none.
   */
  private void setScreen(int mode, int left, int right)
  {
    stateTime = System.currentTimeMillis();
    showScreen(mode, left, right);
  }

  // setScreen without the clock, for the pause and the rules page, which keep the match's time.
  private void showScreen(int mode, int left, int right)
  {
    scrollLine = 0;
    messageId = left;
    extraMessageId = right;
    gameMode = mode;
  }

  private void showMenu(int mode, String[] items)
  {
    menuItems = items;
    menuCount = items.length;
    selection = 0;
    setScreen(mode, 2, mode == 3 ? 1 : -1);
  }

  private void modeMenu()
  {
    showMenu(3, new String[] { texts[10], texts[11] });
  }

  void mainMenu()
  {
    showMenu(2, new String[] { texts[4], texts[soundEnabled ? 5 : 6], texts[7], texts[8], texts[9] });
    popupVisible = false;
    // A game always began with the select's pictures; only then is there anything to free.
    if (renderer.characterImages != null)
    {
      if (renderer.nameFonts != null)
      {
        renderer.unloadAsset(2);
      }
      int[] groups = { 6, 7, 8, 9, 12, 13, 14, 18, 19 };
      for (int i = 0; i < groups.length; i++)
      {
        renderer.unloadAsset(groups[i]);
      }
    }
    playMusic(renderer.menuMusic);
  }

  private void showPage(int mode, int text)
  {
    TxtShow page = new TxtShow(texts[text], 240 - 8 - 2 * ScreenConstants.sideMargin, ScreenConstants.lineHeight, (320 - 2 * ScreenConstants.topMargin) / ScreenConstants.lineHeight, ScreenConstants.font, false);
    page.setStyle((byte) 0, 16777215, 0, 0);
    if (mode == 6)
    {
      renderer.aboutText = page;
    }
    else
    {
      renderer.helpText = page;
    }
    showScreen(mode, -1, 1);
  }

  /**
   * Character select for currentPlayer, its pictures loaded first.
   */
  private void chooseCharacter()
  {
    load(new int[] { 13, 12 }, -1);
    selection = 0;
    renderer.prepareStory();
    setScreen(7, 2, 1);
    playMusic(renderer.selecMusic);
  }

  /**
   * Scrolls up from the level before to this one; the first level needs no scroll.
   */
  private void showMap()
  {
    renderer.scrollIndex = Math.max(0, level - 1);
    mapScrolling = level > 0;
    if (mapScrolling)
    {
      renderer.scrollY = 0;
    }
    setScreen(9, 0, -1);
  }

  private void showIntro()
  {
    if (storyMode)
    {
      characterIds[1] = level;
    }
    // Two of the same fighter are told apart by the second palette.
    characterPalettes[1] = characterIds[0] == characterIds[1] ? 1 : 0;
    load(new int[] { 8 }, -1);
    showFaces(0, 0, 0);
    introOffset = 160;
    setScreen(10, -1, 5);
  }

  void startMatch()
  {
    load(new int[] { 2, 6, 7, 9 }, storyMode ? level : 0);
    renderer.introSpriteA = renderer.animPlayer0;
    renderer.introSpriteB = renderer.animPlayer1;
    for (int p = 0; p < 2; p++)
    {
      roundWins[p] = 0;
      scores[p] = 0;
      boxCount[p] = 0;
      energy[p] = 0;
    }
    playerNames[0] = texts[20 + characterIds[0]];
    playerNames[1] = texts[20 + characterIds[1]];
    round = 1;
    newRound();
    setScreen(4, -1, 4);
    setState(3);
    playMusic(renderer.magicMusic);
  }

  /**
   * Clears the board for a round: no lines or diamonds, full health, no combos, player 1 to
   * move, the cursors on the middle dot.
   */
  private void newRound()
  {
    for (int i = 0; i < 280; i++)
    {
      lineX[i] = -1;
      lineY[i] = -1;
    }
    for (int i = 0; i < 200; i++)
    {
      diamondX[i] = -1;
      diamondY[i] = -1;
    }
    for (int p = 0; p < 2; p++)
    {
      health[p] = 100;
      comboCount[p] = 0;
      faceFrame[p] = 0;
      cursorX[p] = renderer.board.cols / 2;
      cursorY[p] = renderer.board.rows / 2;
    }
    currentPlayer = 0;
  }

  /**
   * Gives the player one face and the other player another, both animations starting now.
   */
  private void showFaces(int player, int frame, int otherFrame)
  {
    faceFrame[player] = frame;
    faceFrame[1 - player] = otherFrame;
    faceTime[0] = System.currentTimeMillis();
    faceTime[1] = faceTime[0];
  }

  private void setState(int s)
  {
    state = s;
    stateTime = System.currentTimeMillis();
    extraMessageId = s == 1 ? 1 : 4;
    cursorState = isCpuTurn() ? 1 : 0;
  }

  private void updateMatch(long now)
  {
    long t = now - stateTime;
    switch (state)
    {
      case 3:
      case 4:
        // Each fighter's intro lasts a second.
        if (t >= 1000 && state == 3)
        {
          setState(4);
        }
        else if (t >= 1000)
        {
          setState(6);
          stateEndTime = stateTime + 600;
          turnTime = stateTime;
        }
        break;
      case 6:
        // The halves close until stateEndTime and open again as long after.
        if (now >= stateEndTime + 600)
        {
          showRound();
        }
        break;
      case 9:
        if (t >= 500)
        {
          showRound();
        }
        break;
      case 11:
        if (t >= 1500)
        {
          setState(0);
        }
        break;
      case 2:
        if (t >= 1000)
        {
          setState(0);
        }
        break;
      case 5:
        if (t >= 800)
        {
          faceFrame[0] = 0;
          faceFrame[1] = 0;
          nextMove();
        }
        break;
      case 7:
        fighterOffset = interpolate(100, 0, t, 500);
        // Once the fighters meet, the screen flashes for three frames, then the blow lands.
        if (fighterOffset == 0 && ++hitFlash > 3)
        {
          hitFlash = 0;
          health[1 - currentPlayer] = Math.max(0, health[1 - currentPlayer] - 30);
          energy[currentPlayer] -= 100;
          nextMove();
        }
        break;
      case 12:
        if (t >= 1500 && (round == 3 || roundWins[0] == 2 || roundWins[1] == 2))
        {
          endMatch();
        }
        else if (t >= 1500)
        {
          round++;
          setState(8);
          stateEndTime = stateTime + 500;
        }
        break;
      case 0:
        // The CPU thinks for a moment, then uses its special or moves to its line.
        if (isCpuTurn() && t >= 600 && energy[1] >= 100)
        {
          startSpecial();
        }
        else if (isCpuTurn() && t >= 600)
        {
          int line = chooseLine();
          cursorX[1] = line & 255;
          cursorY[1] = line >> 8 & 255;
          direction = line >> 16;
          setState(1);
        }
        break;
      case 1:
        // The CPU's line is shown before it is drawn.
        if (isCpuTurn() && t >= 400)
        {
          drawLine(toLine(cursorX[1], cursorY[1], direction));
        }
        break;
      case 8:
        // The board is reset while the halves cover it.
        if (now >= stateEndTime)
        {
          newRound();
          setState(9);
        }
        break;
    }
  }

  private void showRound()
  {
    if (round == 3)
    {
      renderer.message = texts[17];
    }
    setState(11);
  }

  /**
   * The same player moves again, unless a health is gone or no line is left: then the round ends
   * and the fighter with more health takes it.
   */
  private void nextMove()
  {
    if (health[0] > 0 && health[1] > 0 && chooseLine() >= 0)
    {
      setState(0);
      return;
    }
    int w = health[0] > health[1] ? 0 : health[1] > health[0] ? 1 : -1;
    if (w >= 0)
    {
      roundWins[w]++;
      showFaces(w, 6, 4);
    }
    setState(12);
  }

  /**
   * More round wins take the match, then the higher score; anything else goes to player 2.
   */
  private void endMatch()
  {
    winner = roundWins[0] > roundWins[1] || roundWins[0] == roundWins[1] && scores[0] > scores[1] ? 0 : 1;
    load(new int[] { 14 }, -1);
    setScreen(11, 0, -1);
  }

  /**
   * A story win unlocks the beaten fighter and leads to the next level on the map, or after the
   * last to the endgame; a loss ends the story there.
   */
  private void storyGoesOn()
  {
    if (winner == 0)
    {
      unlockedCount = Math.max(unlockedCount, level + 1);
    }
    if (winner == 0 && level < characterCount - 1)
    {
      level++;
      showMap();
      return;
    }
    storyComplete = winner == 0;
    load(new int[] { 18 }, -1);
    setScreen(12, -1, -1);
  }

  /**
   * A line is packed as x | y << 8 | kind << 16: from dot (x, y) to the right (kind 2) or down
   * (kind 3). A line up or left is stored from its other end, the top or left dot. -1 is off the
   * board.
   */
  static int toLine(int x, int y, int direction)
  {
    if (direction == 1)
    {
      y--;
      direction = 3;
    }
    else if (direction == 4)
    {
      x--;
      direction = 2;
    }
    return x < 0 || y < 0 ? -1 : x | y << 8 | direction << 16;
  }

  private int findLine(int line)
  {
    for (int i = 0; i < 280; i++)
    {
      if (lineX[i] == (line & 255) && lineY[i] == (line >> 8 & 255) && (lineFlags[i] & 3) == line >> 16)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * A line can be drawn when it borders a box in play and is not drawn yet.
   */
  private boolean free(int line)
  {
    int x = line & 255;
    int y = line >> 8 & 255;
    BoardMap board = renderer.board;
    return line >= 0 && (board.inPlay(x, y) || (line >> 16 == 2 ? board.inPlay(x, y - 1) : board.inPlay(x - 1, y))) && findLine(line) < 0;
  }

  /**
   * The drawn sides of a box; a hole has none.
   */
  private int sides(int x, int y)
  {
    if (!renderer.board.inPlay(x, y))
    {
      return 0;
    }
    int n = 0;
    int[] edges = { toLine(x, y, 2), toLine(x, y + 1, 2), toLine(x, y, 3), toLine(x + 1, y, 3) };
    for (int i = 0; i < 4; i++)
    {
      n += findLine(edges[i]) >= 0 ? 1 : 0;
    }
    return n;
  }

  /**
   * The CPU's line: one that closes a box, else one that leaves no box with three sides, else any
   * free line, picked at random among the best. -1 when no line is free.
   */
  int chooseLine()
  {
    int best = -1;
    int bestRank = -1;
    int ties = 0;
    for (int i = 0; i < renderer.board.cols * renderer.board.rows * 2; i++)
    {
      int x = i / 2 % renderer.board.cols;
      int y = i / 2 / renderer.board.cols;
      int line = toLine(x, y, 2 + i % 2);
      if (free(line))
      {
        int a = sides(x, y);
        int b = i % 2 == 0 ? sides(x, y - 1) : sides(x - 1, y);
        int rank = a == 3 || b == 3 ? 2 : a == 2 || b == 2 ? 0 : 1;
        if (rank > bestRank)
        {
          best = line;
          bestRank = rank;
          ties = 1;
        }
        else if (rank == bestRank && random(0, ties++) == 0)
        {
          best = line;
        }
      }
    }
    return best;
  }

  /**
   * Draws a line for the current player. Each box it closes holds a diamond, scores, hurts the
   * other fighter and charges energy, and the player attacks and moves again; a line that closes
   * nothing hands the turn over.
   */
  void drawLine(int line)
  {
    long now = System.currentTimeMillis();
    int p = currentPlayer;
    int x = line & 255;
    int y = line >> 8 & 255;
    int slot = 0;
    while (lineX[slot] != -1)
    {
      slot++;
    }
    lineFlags[slot] = line >> 16 | p << 6;
    lineTime[slot] = now;
    lineY[slot] = y;
    lineX[slot] = x;
    playSound(renderer.drawSound);
    int[] boxes = { x, y, line >> 16 == 2 ? x : x - 1, line >> 16 == 2 ? y - 1 : y };
    boolean closed = false;
    for (int i = 0; i < 4; i += 2)
    {
      if (sides(boxes[i], boxes[i + 1]) == 4)
      {
        int d = 0;
        while (diamondX[d] != -1)
        {
          d++;
        }
        diamondKind[d] = p;
        diamondTime[d] = now;
        diamondY[d] = boxes[i + 1];
        diamondX[d] = boxes[i];
        comboCount[p]++;
        scores[p] += 10 * comboCount[p];
        boxCount[p]++;
        health[1 - p] = Math.max(0, health[1 - p] - 10);
        energy[p] = Math.min(200, energy[p] + 25);
        closed = true;
      }
    }
    if (closed)
    {
      showFaces(p, 1, 2);
      playSound(renderer.boxSound);
      setState(5);
    }
    else
    {
      comboCount[p] = 0;
      currentPlayer = 1 - p;
      turnTime = now;
      setState(2);
    }
  }

  private void startSpecial()
  {
    fighterOffset = 100;
    hitFlash = 0;
    turnTime = System.currentTimeMillis();
    setState(7);
  }

  private void matchKey(int key, int action)
  {
    long now = System.currentTimeMillis();
    int p = currentPlayer;
    int dir = action == UP ? 1 : action == RIGHT ? 2 : action == DOWN ? 3 : action == LEFT ? 4 : 0;
    if (popupVisible && key == -6)
    {
      // The match's clocks skip the pause, so nothing in it has moved on.
      stateTime += now - pausedAt;
      stateEndTime += now - pausedAt;
      turnTime += now - pausedAt;
      popupVisible = false;
      messageId = -1;
      extraMessageId = state == 1 ? 1 : 4;
    }
    else if (popupVisible && key == -7)
    {
      mainMenu();
    }
    else if (popupVisible && action == FIRE)
    {
      showPage(13, 14);
    }
    else if (!popupVisible && key == -7 && state != 1)
    {
      popupVisible = true;
      pausedAt = now;
      popup.content = texts[18];
      showScreen(4, 0, 3);
    }
    else if (popupVisible || isCpuTurn())
    {
      return;
    }
    else if (state == 0 && dir > 0)
    {
      int x = cursorX[p] + (dir == 2 ? 1 : 0) - (dir == 4 ? 1 : 0);
      int y = cursorY[p] + (dir == 3 ? 1 : 0) - (dir == 1 ? 1 : 0);
      if (x >= 0 && y >= 0 && x < renderer.board.cols && y < renderer.board.rows)
      {
        cursorX[p] = x;
        cursorY[p] = y;
        playSound(renderer.moveSound);
      }
    }
    else if (state == 0 && action == FIRE)
    {
      for (int d = 1; d <= 4 && state == 0; d++)
      {
        if (canMove(d))
        {
          direction = d;
          setState(1);
        }
      }
    }
    else if (state == 0 && key == -6 && energy[p] >= 100)
    {
      startSpecial();
    }
    else if (state == 1 && dir > 0 && canMove(dir))
    {
      direction = dir;
    }
    else if (state == 1 && action == FIRE)
    {
      drawLine(toLine(cursorX[p], cursorY[p], direction));
    }
    else if (state == 1 && key == -7)
    {
      setState(0);
    }
  }

  void update()
  {
    long now = System.currentTimeMillis();
    if (gameMode == 4 && !popupVisible)
    {
      updateMatch(now);
    }
    else if (gameMode == 12 && now - stateTime >= 11000)
    {
      mainMenu();
    }
    else if (gameMode == 0 && now - stateTime >= 3000)
    {
      setScreen(15, 0, 1);
    }
    else if (gameMode == 10)
    {
      // The faces slide in 8 px a frame; the names then show for a second.
      if (introOffset > 0)
      {
        introOffset -= 8;
        stateEndTime = now + 1000;
      }
      else if (now >= stateEndTime)
      {
        startMatch();
      }
    }
  }

  void keyed(int key)
  {
    int action = key == -6 || key == -7 ? 0 : getGameAction(key);
    // The left soft key is labelled ok or select wherever it has a use, and does what fire does.
    boolean fire = action == FIRE || key == -6;
    switch (gameMode)
    {
      case 0:
        setScreen(15, 0, 1);
        break;
      case 15:
        if (key == -6 || key == -7)
        {
          soundEnabled = key == -6;
          setScreen(1, -1, -1);
        }
        break;
      case 1:
        mainMenu();
        break;
      case 2:
      case 3:
        if (action == UP || action == DOWN)
        {
          selection = (selection + menuCount + (action == UP ? -1 : 1)) % menuCount;
          playSound(renderer.moveSound);
        }
        else if (fire)
        {
          playSound(renderer.selecSound);
          menuChosen();
        }
        else if (key == -7 && gameMode == 3)
        {
          mainMenu();
        }
        break;
      case 5:
      case 6:
        if (action == UP || action == DOWN)
        {
          turnPage(action, gameMode == 6 ? renderer.aboutText : renderer.helpText);
        }
        else if (key == -7)
        {
          mainMenu();
        }
        break;
      case 7:
        if (action == LEFT || action == RIGHT)
        {
          selection = (selection + characterCount + (action == LEFT ? -1 : 1)) % characterCount;
          renderer.prepareStory();
          playSound(renderer.moveSound);
        }
        else if (action == UP || action == DOWN)
        {
          turnPage(action, renderer.storyText);
        }
        else if (fire && selection < unlockedCount)
        {
          playSound(renderer.selecSound);
          characterIds[currentPlayer] = selection;
          // The panel's slide, flash and sparks replay from the start.
          renderer.panelX = 0;
          renderer.panelSteps = 0;
          setScreen(8, 0, -1);
        }
        else if (key == -7)
        {
          modeMenu();
        }
        break;
      case 8:
        if (fire && storyMode)
        {
          showMap();
        }
        else if (fire && currentPlayer == 0)
        {
          currentPlayer = 1;
          chooseCharacter();
        }
        else if (fire)
        {
          showIntro();
        }
        break;
      case 9:
        if (fire)
        {
          showIntro();
        }
        break;
      case 10:
        if (fire || key == -7)
        {
          startMatch();
        }
        break;
      case 4:
        matchKey(key, action);
        break;
      case 13:
        if (action == UP || action == DOWN)
        {
          turnPage(action, renderer.helpText);
        }
        else if (key == -7)
        {
          // Back to the match, still paused.
          showScreen(4, 0, 3);
        }
        break;
      case 11:
        if (fire && !storyMode)
        {
          mainMenu();
        }
        else if (fire)
        {
          storyGoesOn();
        }
        break;
      case 12:
        if (fire)
        {
          mainMenu();
        }
        break;
      case 16:
        if (key == -6)
        {
          running = false;
          midlet.exit();
        }
        else if (key == -7)
        {
          mainMenu();
        }
        break;
    }
  }

  private void turnPage(int action, TxtShow text)
  {
    if (action == UP && scrollLine > 0)
    {
      scrollLine--;
    }
    else if (action == DOWN && scrollLine < text.pageCount - 1)
    {
      scrollLine++;
    }
  }

  private void menuChosen()
  {
    if (gameMode == 3)
    {
      storyMode = selection == 0;
      storyComplete = false;
      level = 0;
      currentPlayer = 0;
      chooseCharacter();
      return;
    }
    switch (selection)
    {
      case 0:
        modeMenu();
        break;
      case 1:
        soundEnabled = !soundEnabled;
        menuItems[1] = texts[soundEnabled ? 5 : 6];
        if (soundEnabled)
        {
          playMusic(renderer.menuMusic);
        }
        else
        {
          renderer.sound.stop(music);
          music = -1;
        }
        break;
      case 2:
        showPage(5, 14);
        break;
      case 3:
        showPage(6, 15);
        break;
      case 4:
        renderer.message = texts[13];
        setScreen(16, 0, 1);
        break;
    }
  }

  protected void paint(Graphics g)
  {
    switch (gameMode)
    {
      case 14:
        renderer.drawLoading(g);
        break;
      case 0:
        renderer.drawLogoAnim(g);
        break;
      case 15:
        renderer.drawHeaderText(g, texts[12]);
        break;
      case 1:
        renderer.drawPressKey(g);
        break;
      case 2:
        renderer.drawMainMenu(g);
        break;
      case 3:
        renderer.drawModeMenu(g);
        break;
      case 5:
        renderer.drawHelpPage(g);
        break;
      case 6:
        renderer.drawAboutPage(g);
        break;
      case 7:
        renderer.drawCharacterDetails(g);
        break;
      case 8:
        renderer.drawCharacterPanel(g);
        break;
      case 9:
        renderer.drawMap(g);
        break;
      case 10:
        renderer.drawVersusIntro(g);
        break;
      case 16:
        renderer.drawBackground(g);
        renderer.drawMessage(g);
        break;
      case 4:
        renderer.drawGame(g);
        break;
      case 13:
        renderer.drawInfoPage(g);
        break;
      case 11:
        renderer.drawResult(g, !storyMode, winner == 0);
        break;
      case 12:
        renderer.drawEndgame(g);
        break;
    }
    renderer.drawMarkers(g);
  }

  /**
   * Music goes on across screens that share it; a new piece stops the last.
   */
  private void playMusic(int handle)
  {
    if (soundEnabled && handle != music)
    {
      if (music >= 0)
      {
        renderer.sound.stop(music);
      }
      music = handle;
      renderer.sound.play(handle);
    }
  }

  public void playSound(int handle)
  {
    if (soundEnabled)
    {
      renderer.sound.play(handle);
    }
  }

  public boolean isCpuTurn()
  {
    return storyMode && currentPlayer == 1;
  }

  public boolean playerAttacks()
  {
    return state == 5 && !isCpuTurn();
  }

  public boolean cpuAttacks()
  {
    return state == 5 && isCpuTurn();
  }

  /**
   * Whether the current player's cursor has a free line up (1), right (2), down (3) or left (4).
   */
  public boolean canMove(int direction)
  {
    return free(toLine(cursorX[currentPlayer], cursorY[currentPlayer], direction));
  }

  public int getEnergy(int player)
  {
    return energy[player];
  }

  /**
   * Both ends are included.
   */
  public int random(int from, int to)
  {
    return from + random.nextInt(to - from + 1);
  }

  /**
   * from at t 0, to at t duration, in a straight line; t is held within 0 to duration.
   */
  public static int interpolate(int from, int to, long t, long duration)
  {
    t = Math.max(0, Math.min(t, duration));
    return (int) (from + (to - from) * t / duration);
  }

  /**
   * Hue 0 to 360, saturation and brightness 0 to 100, to 0xRRGGBB.
   */
  public static int hsbColor(int h, int s, int b)
  {
    int v = b * 255 / 100;
    int f = h % 60;
    int p = v * (100 - s) / 100;
    int q = v * (6000 - s * f) / 6000;
    int t = v * (6000 - s * (60 - f)) / 6000;
    switch (h / 60 % 6)
    {
      case 0:
        return v << 16 | t << 8 | p;
      case 1:
        return q << 16 | v << 8 | p;
      case 2:
        return p << 16 | v << 8 | t;
      case 3:
        return p << 16 | q << 8 | v;
      case 4:
        return t << 16 | p << 8 | v;
      default:
        return v << 16 | p << 8 | q;
    }
  }

  /**
   * The integer square root; 0 for numbers below 1.
   */
  public static int sqrt(int n)
  {
    int root = 0;
    while ((long) (root + 1) * (root + 1) <= n)
    {
      root++;
    }
    return root;
  }
}
