package com.lemonquest.dots;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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
  private int[] energy = new int[2];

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
    scrollLine = 0;
    messageId = left;
    extraMessageId = right;
    stateTime = System.currentTimeMillis();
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
    playMusic(renderer.menuMusic);
  }

  private void showPage(int mode, int text)
  {
    TxtShow page = new TxtShow(texts[text], 240 - 8 - 2 * ScreenConstants.sideMargin, ScreenConstants.lineHeight, (320 - 2 * ScreenConstants.topMargin) / ScreenConstants.lineHeight, ScreenConstants.font, false);
    page.setStyle((byte) 0, 16777215, 0, 0);
    if (mode == 6)
    {
      renderer.titleText = page;
    }
    else
    {
      renderer.helpText = page;
    }
    setScreen(mode, -1, 1);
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
    playerNames[0] = texts[20 + characterIds[0]];
    playerNames[1] = texts[20 + characterIds[1]];
    faceFrame[0] = 0;
    faceFrame[1] = 0;
    faceTime[0] = System.currentTimeMillis();
    faceTime[1] = faceTime[0];
    introOffset = 160;
    setScreen(10, -1, 5);
  }

  private void startMatch()
  {
    load(new int[] { 2, 6, 7, 9 }, storyMode ? level : 0);
    renderer.introSpriteA = renderer.animPlayer0;
    renderer.introSpriteB = renderer.animPlayer1;
    setScreen(4, -1, 4);
    state = 3;
    playMusic(renderer.magicMusic);
  }

  private void update()
  {
    long now = System.currentTimeMillis();
    if (gameMode == 0 && now - stateTime >= 3000)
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

  private void keyed(int key)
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
          turnPage(action, gameMode == 6 ? renderer.titleText : renderer.helpText);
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
        renderer.drawProgress(g);
        break;
      case 3:
        renderer.drawRoundStart(g);
        break;
      case 5:
        renderer.drawHelpPage(g);
        break;
      case 6:
        renderer.drawTitlePage(g);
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

  public boolean canMove(int direction)
  {
    return false;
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
