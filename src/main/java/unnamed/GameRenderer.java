/*
 * Draws every screen of a two-player dots-and-boxes style game on a fixed 240 by 320 canvas,
 * reading the public fields of the GameEngine it is given: state, current player, cursors, placed
 * lines, diamonds, scores and timestamps. Assets are loaded by numeric id through loadAsset and
 * released through unloadAsset. Each load bumps the progress counter that drawLoading turns into a
 * bar, so startProgress must set a non-zero total first. loadBoard hands the already loaded tile
 * and diamond sprites to a new BoardMap, and layoutBoard must then set boardTop, which every
 * board-space draw uses. Animations are timed by subtracting engine timestamps from
 * System.currentTimeMillis, and text is wrapped into a fresh TxtShow on every call.
 */
package unnamed;

import com.lemonquest.dots.GameEngine;
import com.lemonquest.dots.TxtShow;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws every screen of the game and loads and frees the assets they use.
public final class GameRenderer
{
  /**
   * Source of all game state read while drawing; its repaint and serviceRepaints are also what
   * push each loading step to the screen.
   */
  private GameEngine engine;
  public SpriteFont menuFont;
  public SpriteFont reserveFont;
  /**
   * Indexed by player, 0 and 1; loaded together by id 2 and used for the score digits and the
   * combo counter, so they must be loaded before the in-game screens draw.
   */
  public SpriteFont[] nameFonts;
  public SpriteFont smallFont;
  public SpriteFont turnFont;
  /**
   * Loaded by id 17 and drawn only by drawPressKey.
   */
  private Image coverImage;
  public Image logoImage;
  public Image selectionImage;
  /**
   * One portrait per character, filled by id 13 and indexed by engine.selection on the character
   * screens.
   */
  public Image[] characterImages;
  public Image endgameImage;
  public Image starImage;
  /**
   * Shared sprite sheet behind almost every screen: background tiles, board frames, HUD frames and
   * slide edges. Id 4 must load it before loadBoard, layoutBoard or any menu or game draw.
   */
  public SpriteAnim tileAnim;
  public SpriteAnim introSpriteA;
  public SpriteAnim introSpriteB;
  public SpriteAnim diamondAnim;
  /**
   * Per-character fighter animations for the two players, chosen by id 9 from engine.characterIds
   * and tinted with engine.characterPalettes.
   */
  public SpriteAnim animPlayer0;
  public SpriteAnim animPlayer1;
  public SpriteAnim cursorAnim;
  public SpriteAnim turnsAnim;
  /**
   * Per-character face animations, loaded by id 8 the same way as the fighter animations.
   */
  public SpriteAnim facePlayer0;
  public SpriteAnim facePlayer1;
  public SpriteAnim logoAnim;
  /**
   * Handles returned by SoundPlayer.load for the music files of id 15; they are what
   * engine.playSound receives.
   */
  public int menuMusic;
  public int magicMusic;
  public int selecMusic;
  /**
   * Handles returned by SoundPlayer.load for the effect files of id 16; punchSound is the one
   * played when an attack is drawn.
   */
  public int boxSound;
  public int moveSound;
  public int drawSound;
  public int punchSound;
  public int selecSound;
  public SoundPlayer sound;
  /**
   * Loading steps finished so far; raised once by every loadAsset and loadBoard call and reset by
   * startProgress.
   */
  private int progressDone;
  /**
   * Loading steps expected; drawLoading divides by it, so it must be non-zero whenever the loading
   * screen is painted.
   */
  private int progressTotal;
  public BoardMap board;
  /**
   * Set by fillTiles; drawBoardTiles only repaints the board backdrop once some earlier fillTiles
   * call has set it.
   */
  public boolean backdropDrawn;
  /**
   * Screen y of the board's top edge, computed by layoutBoard; every cell position adds it,
   * together with 19 + 5 and 24 px per row.
   */
  private int boardTop;
  public ResourceLoader resources;
  /**
   * Top of the logo in the menu header; drawHeader and drawWipe both measure downward from it, so
   * moving it moves the whole header layout.
   */
  public byte logoY = 10;
  /**
   * Start of the menu list region relative to the screen centre, two text lines up; for example, a
   * lineHeight of 16 gives -32, so the region starts at y 128.
   */
  private static final int listOffset = -(ScreenConstants.lineHeight << 1);
  /**
   * Free text shown by drawMessage and used as the banner in round 3.
   */
  public String message = null;
  /**
   * Frame counter for the press-key colour cycle; drawPressKey wraps it from 15 back to 0.
   */
  public int animTick;
  /**
   * Released on the first drawLogoAnim frame.
   */
  public Image cachedImage;
  /**
   * Current x of the sliding character panel; drawCharacterPanel raises it by slideSpeed each
   * frame until it reaches 240.
   */
  public int panelX;
  /**
   * Counts the white flash frames shown after the panel finishes sliding; sparks replace the flash
   * once it reaches 3.
   */
  public int panelSteps;
  /**
   * Gap in px between the 36 px slots of the character strip, so slot i starts at x 5 + i * 39.
   */
  private static int slotSpacing = 3;
  private static int extraHeight = 0;
  private static int slideSpeed = 30;
  public static int p1Offset = -15;
  public static int p0Offset = 65;
  public static int winOffsetY = -8;
  /**
   * Static phase of the scrolling side strips on the map, cycling 0 to 44; the period of 45
   * matches the strip spacing, so the wrap does not show.
   */
  public static int scrollPhase;
  /**
   * Pixel offset added to every map row; it runs up to 95 and resets to 0 each time scrollIndex
   * advances.
   */
  public int scrollY;
  /**
   * Level index drawn in the map's main row (offset 4); rows above show higher levels, the row
   * below shows the previous one.
   */
  public int scrollIndex;
  /**
   * Horizontal inset of the map's side strips from each screen edge.
   */
  private static int panelInset = 60;
  /**
   * Gap between the bottom of a map row's frame and its level title.
   */
  private int textGap = 24;
  /**
   * Distance from the screen bottom to the hint and marker text.
   */
  private int hudBottomPad = ScreenConstants.lineHeight;
  private static int titleY = 5;

  /**
   * Page size handed to every wrapped text; for example, a topMargin of 40 gives 320 / 40 = 8
   * lines.
   */
  public static final int linesPerPage = 320 / ScreenConstants.topMargin;
  /**
   * Height of one menu row, one and a half text lines; a lineHeight of 16 gives 24.
   */
  public static final int rowHeight = ScreenConstants.lineHeight + ScreenConstants.lineHeight / 2;
  /**
   * Shifts bind looser than + and -, so this is (rowHeight + 6 - lineHeight) / 2, the inset that
   * centres text in a menu row; with lineHeight 16 it is (24 + 6 - 16) >> 1 = 7.
   */
  public final int textOffset = GameRenderer.rowHeight + 6 - ScreenConstants.lineHeight >> 1;
  /**
   * Help text read by drawHelpPage and drawInfoPage; it has to be assigned before those pages are
   * drawn.
   */
  public TxtShow helpText;
  public TxtShow aboutText;
  /**
   * Built by prepareStory for the selected character and drawn by drawCharacterDetails.
   */
  public TxtShow storyText;

  /**
   * Clears all asset references so that loadAsset's null checks load each one on first request.
   * The star image is loaded here rather than by an id, because drawMarkers uses it without any
   * load step.
   */
  public GameRenderer(GameEngine g)
  {
    this.scrollY = ScreenConstants.lineHeight;
    this.scrollIndex = 0;
    this.progressDone = 0;
    this.progressTotal = 0;
    this.backdropDrawn = false;
    this.animTick = 0;
    this.menuFont = null;
    this.reserveFont = null;
    this.smallFont = null;
    this.turnFont = null;
    this.coverImage = null;
    this.logoImage = null;
    this.selectionImage = null;
    this.characterImages = null;
    this.endgameImage = null;
    this.starImage = null;
    this.tileAnim = null;
    this.introSpriteA = null;
    this.introSpriteB = null;
    this.diamondAnim = null;
    this.animPlayer0 = null;
    this.animPlayer1 = null;
    this.cursorAnim = null;
    this.turnsAnim = null;
    this.facePlayer0 = null;
    this.facePlayer1 = null;
    this.logoAnim = null;
    this.engine = g;
    this.resources = new ResourceLoader();
    this.sound = new SoundPlayer();
    this.starImage = ResourceLoader.loadImage("star.png");
  }

  /**
   * Begins a loading sequence of max steps; call it before the loads it counts, with max above
   * zero, since drawLoading divides by it.
   */
  public final void startProgress(int max)
  {
    this.progressTotal = max;
    this.progressDone = 0;
  }

  /**
   * Builds the board from the file named after the level, for example level 3 reads "3.dts". The
   * sprites are attached before prepare, so ids 4 and 7 must already be loaded, or the board
   * receives null sprites.
   */
  public final void loadBoard(int level)
  {
    this.board = new BoardMap(this.resources.loadData(new StringBuffer().append(level).append(".dts").toString()));
    this.board.tiles = this.tileAnim;
    this.board.diamonds = this.diamondAnim;
    this.board.prepare();
    // Counts as one loading step and paints it at once.
    this.repaintCanvas();
  }

  /**
   * Loads the asset group for an id. Most ids load only when their field is still null, so
   * repeating them is harmless. Ids 8, 9, 15 and 16 always load again. Any id, even one with no
   * case, still advances the progress bar.
   */
  public final void loadAsset(int id)
  {
    switch(id)
    {
      case 0:
        if(this.logoAnim == null)
        {
          this.logoAnim = new SpriteAnim(this.resources.loadData("logo_anim.lqa"));
        }
        break;
      case 1:
        if(this.menuFont == null)
        {
          this.menuFont = new SpriteFont(this.resources.loadData("fontMenu.ssf"), new int[][] {
            {
              29600382
            }, {
              33535232
            }
          });
        }
        break;
      case 2:
        // Id 2 also brings in the turn font and turn animation, guarded by turnFont only, so an
        // earlier id 13 load is not repeated.
        if(this.nameFonts == null)
        {
          this.nameFonts = new SpriteFont[2];
          this.nameFonts[0] = new SpriteFont(this.resources.loadData("ngreen.ssf"), null);
          this.nameFonts[1] = new SpriteFont(this.resources.loadData("npink.ssf"), null);
        }
        if(this.turnFont == null)
        {
          this.turnFont = new SpriteFont(this.resources.loadData("turnos.ssf"), null);
          this.turnsAnim = new SpriteAnim(this.resources.loadData("turns.lqa"));
        }
        break;
      case 4:
        if(this.tileAnim == null)
        {
          this.tileAnim = new SpriteAnim(this.resources.loadData("tiles.lqa"));
        }
        break;
      case 6:
        if(this.cursorAnim == null)
        {
          this.cursorAnim = new SpriteAnim(this.resources.loadData("cursor.lqa"));
        }
        break;
      case 7:
        if(this.diamondAnim == null)
        {
          this.diamondAnim = new SpriteAnim(this.resources.loadData("diamonds.lqa"));
        }
        break;
      case 11:
        if(this.logoImage == null)
        {
          this.logoImage = ResourceLoader.loadImage("logo.png");
        }
        break;
      case 12:
        if(this.selectionImage == null)
        {
          this.selectionImage = ResourceLoader.loadImage("caras_seleccion.png");
        }
        break;
      case 13:
        // Each turn asset gets its own null check here, so this id completes whatever id 2 has not
        // already loaded.
        if(this.turnFont == null)
        {
          this.turnFont = new SpriteFont(this.resources.loadData("turnos.ssf"), null);
        }
        if(this.turnsAnim == null)
        {
          this.turnsAnim = new SpriteAnim(this.resources.loadData("turns.lqa"));
        }
        if(this.characterImages == null)
        {
          // One image per character, named by index, so six characters read character0.png to
          // character5.png.
          this.characterImages = new Image[GameEngine.characterCount];
          for(int j = 0; j < GameEngine.characterCount; ++j)
          {
            this.characterImages[j] = ResourceLoader.loadImage(new StringBuffer().append("character").append(j).append(".png").toString());
          }
        }
        break;
      case 14:
        if(this.smallFont == null)
        {
          this.smallFont = new SpriteFont(this.resources.loadData("font_small.ssf"), null);
        }
        break;
      case 17:
        if(this.coverImage == null)
        {
          this.coverImage = ResourceLoader.loadImage("portada.png");
        }
        break;
      case 18:
        if(this.endgameImage == null)
        {
          this.endgameImage = ResourceLoader.loadImage("endgame.png");
        }
        break;
      case 8:
        // Picks the face sheet for player 0's character; an id outside 0 to 5 leaves facePlayer0
        // as it was.
        switch(this.engine.characterIds[0])
        {
          case 0:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("tboy_caras.lqa"), this.engine.characterPalettes[0]);
            break;
          case 1:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("sara_caras.lqa"), this.engine.characterPalettes[0]);
            break;
          case 2:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("pochi_caras.lqa"), this.engine.characterPalettes[0]);
            break;
          case 3:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("ninja_caras.lqa"), this.engine.characterPalettes[0]);
            break;
          case 4:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("tank_caras.lqa"), this.engine.characterPalettes[0]);
            break;
          case 5:
            this.facePlayer0 = new SpriteAnim(this.resources.loadData("mala_caras.lqa"), this.engine.characterPalettes[0]);
            break;
        }
        // The same choice for player 1, with player 1's palette, so both players can share one
        // character in different colours.
        switch(this.engine.characterIds[1])
        {
          case 0:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("tboy_caras.lqa"), this.engine.characterPalettes[1]);
            break;
          case 1:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("sara_caras.lqa"), this.engine.characterPalettes[1]);
            break;
          case 2:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("pochi_caras.lqa"), this.engine.characterPalettes[1]);
            break;
          case 3:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("ninja_caras.lqa"), this.engine.characterPalettes[1]);
            break;
          case 4:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("tank_caras.lqa"), this.engine.characterPalettes[1]);
            break;
          case 5:
            this.facePlayer1 = new SpriteAnim(this.resources.loadData("mala_caras.lqa"), this.engine.characterPalettes[1]);
            break;
        }
        break;
      case 9:
        // Same id-to-file mapping as the faces, with the full fighter animations instead.
        switch(this.engine.characterIds[0])
        {
          case 0:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("tboy_anim.lqa"), this.engine.characterPalettes[0]);
            break;
          case 1:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("sara_anim.lqa"), this.engine.characterPalettes[0]);
            break;
          case 2:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("pochi_anim.lqa"), this.engine.characterPalettes[0]);
            break;
          case 3:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("ninja_anim.lqa"), this.engine.characterPalettes[0]);
            break;
          case 4:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("tank_anim.lqa"), this.engine.characterPalettes[0]);
            break;
          case 5:
            this.animPlayer0 = new SpriteAnim(this.resources.loadData("mala_anim.lqa"), this.engine.characterPalettes[0]);
            break;
        }
        switch(this.engine.characterIds[1])
        {
          case 0:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("tboy_anim.lqa"), this.engine.characterPalettes[1]);
            break;
          case 1:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("sara_anim.lqa"), this.engine.characterPalettes[1]);
            break;
          case 2:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("pochi_anim.lqa"), this.engine.characterPalettes[1]);
            break;
          case 3:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("ninja_anim.lqa"), this.engine.characterPalettes[1]);
            break;
          case 4:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("tank_anim.lqa"), this.engine.characterPalettes[1]);
            break;
          case 5:
            this.animPlayer1 = new SpriteAnim(this.resources.loadData("mala_anim.lqa"), this.engine.characterPalettes[1]);
            break;
        }
        break;
      case 15:
        // Music is loaded with mode 0 and the effects of id 16 with mode 3; the returned handles
        // are kept for playSound.
        this.menuMusic = this.sound.load(ResourceLoader.loadStream("menu.mid"), 0);
        this.magicMusic = this.sound.load(ResourceLoader.loadStream("magic.mid"), 0);
        this.selecMusic = this.sound.load(ResourceLoader.loadStream("selec.mid"), 0);
        break;
      case 16:
        this.boxSound = this.sound.load(ResourceLoader.loadStream("box.wav"), 3);
        this.moveSound = this.sound.load(ResourceLoader.loadStream("move.wav"), 3);
        this.drawSound = this.sound.load(ResourceLoader.loadStream("draw.wav"), 3);
        this.selecSound = this.sound.load(ResourceLoader.loadStream("selec.wav"), 3);
        this.punchSound = this.sound.load(ResourceLoader.loadStream("punch.wav"), 3);
        break;
    }
    // Every id, loaded or not, counts one step toward the loading bar.
    this.repaintCanvas();
  }

  // Advances the loading progress and repaints at once.
  private void repaintCanvas()
  {
    // serviceRepaints makes the pending paint run before this returns, so the bar visibly grows
    // between blocking loads.
    this.progressDone++;
    this.engine.repaint();
    this.engine.serviceRepaints();
  }

  /**
   * Drops the references an id loaded so memory can be reclaimed. The turn assets are released by
   * id 19 rather than 2 or 13. Ids 11, 15 and 16 have no case here. Id 2 requires nameFonts to be
   * loaded, because it clears its slots before dropping the array. Unlike loading, unloading does
   * not advance the progress counter.
   */
  public final void unloadAsset(int id)
  {
    switch(id)
    {
      case 1:
        this.menuFont = null;
        break;
      case 2:
        this.nameFonts[0] = null;
        this.nameFonts[1] = null;
        this.nameFonts = null;
        break;
      case 14:
        this.smallFont = null;
        break;
      case 4:
        this.tileAnim = null;
        break;
      case 6:
        this.cursorAnim = null;
        break;
      case 7:
        this.diamondAnim = null;
        break;
      case 19:
        if(this.turnFont != null)
        {
          this.turnFont = null;
          this.turnsAnim = null;
        }
        break;
      case 0:
        this.logoAnim = null;
        break;
      case 12:
        this.selectionImage = null;
        break;
      case 13:
        if(this.characterImages != null)
        {
          // The slots are cleared one by one before the array itself is dropped.
          for(int i = 0; i < GameEngine.characterCount; ++i)
          {
            this.characterImages[i] = null;
          }
          this.characterImages = null;
        }
        break;
      case 17:
        this.coverImage = null;
        break;
      case 18:
        this.endgameImage = null;
        break;
      case 8:
        this.facePlayer0 = null;
        this.facePlayer1 = null;
        break;
      case 9:
        this.animPlayer0 = null;
        this.animPlayer1 = null;
        break;
    }
    // Asks for a collection right away so the freed images are reclaimed before the next screen
    // loads more.
    System.gc();
    this.engine.repaint();
    this.engine.serviceRepaints();
  }

  /**
   * Draws the cover centred (anchor 3, horizontal and vertical centre) and a blinking prompt two
   * lines above the bottom. The prompt colour steps every five frames: ticks 0 to 4 use the first
   * colour, 5 to 9 the second and 10 to 14 the third. At tick 15 the counter resets to 0 and the
   * first colour is shown again.
   */
  public final void drawPressKey(Graphics g)
  {
    int pick = 16733440;
    
    // Clip to the whole screen, since earlier draws may have left a smaller clip.
    clipScreen(g);
    g.drawImage(this.coverImage, 120, 160, 3);
    
    if (animTick >= 5 && animTick < 10) {
      pick = 16742144;
    } else if (animTick >= 10 && animTick < 15) {
      pick = 16750848;
    } else if (animTick >= 15) {
      animTick = 0;
    }
    
    drawText(g, "按确定键继续", 8, 320 - (ScreenConstants.lineHeight << 1), 16777215, pick, 0, (byte) 3, false);
    animTick++;
  }

  private static void clipScreen(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Paints the whole screen white.
   */
  public final void drawBackground(Graphics g)
  {
    fillScreen(g, 16777215, 240, 320);
  }

  /**
   * Releases cachedImage on the first frame, so that memory is reclaimed before the logo animation
   * runs. The animation is drawn on black, centred, timed from the engine's state start, and
   * skipped entirely while id 0 has not been loaded.
   */
  public final void drawLogoAnim(Graphics g)
  {
    if(this.cachedImage != null)
    {
      this.cachedImage = null;
      System.gc();
    }
    if(this.logoAnim != null)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      this.logoAnim.drawAnim(g, 0, System.currentTimeMillis() - this.engine.stateTime, 120, 160, false, 0);
    }
  }

  /**
   * Chooses the banner by state: state 12 shows texts[48]. In state 11, round 3 shows message, and
   * other rounds show texts[43] with the round number, for example round 2 gives "<texts[43]> 2".
   * The text is drawn only between 200 and 1200 ms into the state and is centred vertically. The
   * turn animation plays every frame regardless.
   */
  private void drawBanner(Graphics g)
  {
    String banner = null;
    
    if (engine.state == 12) {
      banner = engine.texts[48];
    } else if (engine.state == 11) {
      if (engine.round == 3) {
        banner = message;
      } else {
        banner = engine.texts[43] + " " + engine.round;
      }
    }
    
    long elapsed = System.currentTimeMillis() - engine.stateTime;
    
    // Outside this window only the animation shows, which makes the text pop in after it starts
    // and vanish before it ends.
    if (elapsed >= 200 && elapsed <= 1200)
    {
      drawText(g, banner, 8, 0, 3355443, 15897600, 0, (byte) 3, true);
    }
    
    turnsAnim.drawAnim(g, 0, elapsed, 120, 160, false, 0);
  }

  /**
   * Draws the attack exchange. A random shaded band fills y 107 to 213, and the pinned slide
   * halves cover everything else. The two fighters are drawn inside the band, and a white frame
   * flashes on hit.
   */
  private void drawVersus(Graphics g)
  {
    fillShaded(g, 0, 107, 240, 106, 0, false, 0, 0);
    
    // Elapsed equal to duration fixes the halves where the animated calls end. The end arguments
    // are 160 - 53 = 107 and 160 + 53 = 213, exactly the band shaded above.
    drawSlideIn(g, 0, 0, 240, 320, 160, 106, 1, 1);
    
    turnsAnim.drawAnim(g, 2, System.currentTimeMillis() - engine.turnTime, 120, 267, false, 0);
    
    // player avatars, the current player on the left
    
    SpriteAnim player0 = animPlayer0;
    SpriteAnim player1 = animPlayer1;
    
    // Swapping puts the current player's animation on the left with frame 0 and the other on the
    // right with frame 1, whichever side they own.
    if (engine.currentPlayer != 0) {
      SpriteAnim ref = player0;
      player0 = player1;
      player1 = ref;
    }
    
    // hitFlash is added only to the defender's x, so it shakes while the attacker stays put.
    player1.drawAnim(g, 1, System.currentTimeMillis() - engine.stateTime, 120 + engine.fighterOffset + engine.hitFlash, 213, false, 0);
    player0.drawAnim(g, 0, System.currentTimeMillis() - engine.stateTime, 120 - engine.fighterOffset, 213, false, 0);
    
    // The white full-screen flash covers the fighters only while hitFlash is 1 to 3.
    if (engine.hitFlash > 0 && engine.hitFlash <= 3)
    {
      clipScreen(g);
      
      g.setColor(16777215);
      
      g.fillRect(0, 0, 240, 320);
    }
  }

  /**
   * Draws the message text inside 8 px margins, starting at the vertical centre.
   */
  public final void drawMessage(Graphics g)
  {
    drawText(g, message, 8, 160, 3355443, 15897600, 0, (byte) 3, false);
  }

  /**
   * Paints one game frame by engine state: state 6 is the opening slide over the board, 7 the
   * attack scene, 3 and 4 the intro. Every other state draws the full board. Any exception inside
   * a frame is caught and printed, leaving that frame partly drawn.
   */
  public final void drawGame(Graphics g)
  {
    try
    {
      switch(this.engine.state)
      {
        case 6:
        {
          // The slide runs from stateTime to stateEndTime, so the halves close over the freshly
          // drawn board during state 6.
          this.drawBoardTiles(g);
          this.drawSlideIn(g, 0, 0, 240, 320, 160, 106, System.currentTimeMillis() - this.engine.stateTime, this.engine.stateEndTime - this.engine.stateTime);
          this.turnsAnim.drawAnim(g, 2, System.currentTimeMillis() - this.engine.turnTime, 120, 267, false, 0);
          return;
        }
        case 7:
        {
          this.drawVersus(g);
          return;
        }
        case 3:
        case 4:
        {
          this.drawIntro(g);
          return;
        }
        default:
        {
          // Draw order sets what overlaps what: panel, board, diamonds, lines, then the cursor on
          // top.
          this.drawPlayerPanel(g, 0);
          this.drawBoardTiles(g);
          this.drawDiamonds(g);
          this.drawPlacedPieces(g);
          
          this.drawPlayerSprite(g, this.engine.cursorX[this.engine.currentPlayer], this.engine.cursorY[this.engine.currentPlayer], this.engine.currentPlayer);

          // Banners appear only in states 2, 11 and 12.
          if(this.engine.state == 2 || this.engine.state == 12 || this.engine.state == 11) this.drawBanner(g);
          
          // On the CPU's turn cpuAttacks decides whether bolts are drawn, otherwise playerAttacks;
          // each frame where it reports an attack draws bolts and requests the punch sound.
          if(this.engine.isCpuTurn())
          {
            if (this.engine.cpuAttacks())
            {
              this.drawAttackBolts(g);
              if (this.engine.soundEnabled)
              {
                this.engine.playSound(this.punchSound);
              }
            }
          }
          else
          {
            if (this.engine.playerAttacks())
            {
              this.drawAttackBolts(g);
              if (this.engine.soundEnabled)
              {
                this.engine.playSound(this.punchSound);
              }
            }
          }
          // The combo counter appears once the current player's combo reaches 3.
          if (this.engine.comboCount[this.engine.currentPlayer] >= 3)
          {
            // The label ends 6 px left of the count, which sits flush right. Its x is 240 minus
            // the label width, minus 6, minus the digit width, and it is placed half a line above
            // boardTop.
            this.drawTextAt(g, new StringBuffer().append(this.engine.texts[37]).append(" x").toString(), 240 - ScreenConstants.font.stringWidth(new StringBuffer().append(this.engine.texts[37]).append(" x").toString()) - 6 - this.nameFonts[this.engine.currentPlayer].charsWidth(String.valueOf(this.engine.comboCount[this.engine.currentPlayer]).toCharArray()), this.boardTop - ScreenConstants.lineHeight / 2 - 2, ScreenConstants.font.stringWidth(new StringBuffer().append(this.engine.texts[37]).append(" x").toString()), 3355443, 15897600, 0, (byte) 0, false);
            this.nameFonts[this.engine.currentPlayer].drawChars(g, String.valueOf(this.engine.comboCount[this.engine.currentPlayer]).toCharArray(), 240 - this.nameFonts[this.engine.currentPlayer].charsWidth(String.valueOf(this.engine.comboCount[this.engine.currentPlayer]).toCharArray()), this.boardTop, 36);
          }
          
          if (this.engine.state == 8)
          {
            // A negative bar height makes the end arguments cross, 160 + 10 = 170 for the top half
            // and 160 - 10 = 150 for the bottom, so the closed halves overlap by 20 px and leave
            // no gap.
            drawSlideIn(g, 0, 0, 240, 320, 160, -20, System.currentTimeMillis() - this.engine.stateTime, this.engine.stateEndTime - this.engine.stateTime);
          }
          else
          {
            if (this.engine.state == 9)
            {
              // State 9 goes on from state 8's closed end, so the mirrored time opens the halves.
              drawSlideIn(g, 0, 0, 240, 320, 160, -20, System.currentTimeMillis() - this.engine.stateTime + 500, 500);
            }
          }
          // The popup is drawn last so it sits above everything else on the board.
          if (this.engine.popupVisible)
          {
            PopupView.draw(g, this.engine.popup.content, this.engine);
          }
          return;
        }
      }
    }
    catch (Exception ex)
    {
      System.out.println("wrong wrong");
    }
  }

  /**
   * Draws two bolts from the centre of the attacker's cursor cell. The first goes to the current
   * end of the opponent's health bar at y 68; the second goes to the end of the attacker's own
   * energy bar at y 76. These x values track the edges that drawEnergyBars leaves visible.
   */
  private void drawAttackBolts(Graphics g)
  {
    int x;
    int y;
    int x2;
    int color;
    
    // Cell centre: 19 + 5 px of inset plus 24 px per column, so column 2 gives offsetX + 72.
    x = 19 + board.offsetX + engine.cursorX[engine.currentPlayer] * 24 + 5;
    y = 19 + boardTop + engine.cursorY[engine.currentPlayer] * 24 + 5;
    
    if (engine.currentPlayer == 0)
    {
      // Player 1's health bar runs left from x 232 over 96 px; health 50 gives 232 - 48 = 184.
      x2 = 232 - (96 - (engine.health[1] * 96 / 100));
      color = 51455;
    }
    else
    {
      // Player 0's bar starts at x 7; health 50 gives 7 + 96 - 48 = 55.
      x2 = 7 + 96 - (engine.health[0] * 96 / 100);
      color = 51455;
    }
    
    drawLightning(g, x, y, x2, 68, 6, 8, 1, color);
    
    if (engine.currentPlayer == 1)
    {
      // The energy bars are 58 px; energy 50 puts player 1's target at 232 - 29 = 203 and player
      // 0's at 7 + 29 = 36.
      x2 = 232 - (engine.getEnergy(1) * 58) / 100;
      color = 16711776;
    }
    else
    {
      x2 = 7 + (engine.getEnergy(0) * 58) / 100;
      color = 13106944;
    }
    
    drawLightning(g, x, y, x2, 76, 6, 8, 1, color);
  }

  /**
   * Overlays one arrow frame for each of directions 1 to 4 that the engine says the current cursor
   * can move in, offset by the player's frame base, so player 1 uses frames 8 to 11.
   */
  private void drawMoveArrows(Graphics g, int base, int x, int y)
  {
    if(this.engine.canMove(1))
    {
      this.cursorAnim.drawAnim(g, base + 1, System.currentTimeMillis() - this.engine.stateTime, x, y, false, 0);
    }
    if(this.engine.canMove(2))
    {
      this.cursorAnim.drawAnim(g, base + 2, System.currentTimeMillis() - this.engine.stateTime, x, y, false, 0);
    }
    if(this.engine.canMove(3))
    {
      this.cursorAnim.drawAnim(g, base + 3, System.currentTimeMillis() - this.engine.stateTime, x, y, false, 0);
    }
    if(this.engine.canMove(4))
    {
      this.cursorAnim.drawAnim(g, base + 4, System.currentTimeMillis() - this.engine.stateTime, x, y, false, 0);
    }
  }

  /**
   * Blinks a preview of the line about to be placed, offset half a cell (12 px) from the cursor
   * toward engine.direction. Directions 1 and 3 shift y and use the vertical frame (+3); 2 and 4
   * shift x and use the horizontal frame (+1). Any other direction draws the base frame on the
   * cursor.
   */
  private void drawHighlight(Graphics g, int player, int x, int y)
  {
    int frame = player == 0 ? 2 : 6;

    if (this.engine.direction == 1)
    {
      y -= 12;
      frame += 3;
    }
    else if (this.engine.direction == 2)
    {
      x += 12;
      frame += 1;
    }
    else if (this.engine.direction == 3)
    {
      y += 12;
      frame += 3;
    }
    else if (this.engine.direction == 4)
    {
      x -= 12;
      frame += 1;
    }

    // Drawn only in the first 100 ms of every 200 ms, giving a 5 Hz blink.
    if (System.currentTimeMillis() % 200 < 100)
    {
      this.tileAnim.drawAnim(g, frame, System.currentTimeMillis() - this.engine.stateTime, x, y, true, 0);
    }
  }

  /**
   * Walks all 280 line slots and draws each placed line, a -1 coordinate marking an empty slot.
   * Bit 6 of the flags picks the player's frame set (6 when set, 2 when clear). Low bits 3 mark a
   * vertical line, shifted 12 px down with frame +2; anything else is horizontal, shifted 12 px
   * right. Each line animates from its own lineTime.
   */
  private void drawPlacedPieces(Graphics g)
  {
    int frame;
    int x;
    int y;
    int i;

    for (i = 0; i < 280; i++)
    {
      if (this.engine.lineX[i] != -1 && this.engine.lineY[i] != -1)
      {
        frame = 6;
        if ((this.engine.lineFlags[i] >> 6 & 1) == 0)
        {
          frame = 2;
        }
        x = 19 + (this.board.offsetX) + (this.engine.lineX[i]) * 24 + 5;
        y = 19 + (this.boardTop) + (this.engine.lineY[i]) * 24 + 5;
        
        if ((this.engine.lineFlags[i] & 3) == 3)
        {
          y += 12;
          frame += 2;
        }
        else
        {
          x += 12;
        }
        tileAnim.drawAnim(g, frame, System.currentTimeMillis() - engine.lineTime[i], x, y, false, 0);
      }
    }
  }

  /**
   * Draws each of the 200 diamond slots that holds a cell, -1 meaning empty. The kind picks the
   * frame, and each diamond animates from its own diamondTime.
   */
  private void drawDiamonds(Graphics g)
  {
    for (int i = 0; i < 200; i++)
    {
      if (engine.diamondX[i] != -1 && engine.diamondY[i] != -1)
      {
        int x = 19 + (board.offsetX) + (engine.diamondX[i]) * 24 + 5;
        int y = 19 + boardTop + (engine.diamondY[i]) * 24 + 5;
        diamondAnim.drawAnim(g, engine.diamondKind[i], System.currentTimeMillis() - engine.diamondTime[i], x, y, false, 0);
      }
    }
  }

  /**
   * Player 1's cursor frames start at 7.
   */
  private void drawPlayerSprite(Graphics g, int column, int row, int player)
  {
    // Cell coordinates become screen coordinates with the same 24 px grid used for lines and
    // diamonds.
    int x = 19 + (board.offsetX) + (column) * 24 + 5;
    int y = 19 + boardTop + (row) * 24 + 5;
    int base = player == 0 ? 0 : 7;
    
    // State 0 shows the possible moves, state 1 the blinking line preview; other states show only
    // the cursor.
    if (engine.state == 0)
    {
      drawMoveArrows(g, base, x, y);
    }
    else
    {
      if (engine.state == 1)
      {
        drawHighlight(g, engine.currentPlayer, x, y);
      }
    }
    // When cursorState is 0 an extra frame (base + 5) is drawn under the cursor itself.
    if (engine.cursorState == 0)
    {
      // Timed from the wall clock rather than a state start, so the cursor keeps one steady phase
      // across state changes.
      cursorAnim.drawAnim(g, base + 5, System.currentTimeMillis(), x, y, true, 0);
    }

    cursorAnim.drawAnim(g, base, System.currentTimeMillis(), x, y, true, 0);
  }

  /**
   * Repaints the tiled backdrop below y 60 (only after an earlier fillTiles), then the board at
   * boardTop, then the status bars at y 60 on top.
   */
  private void drawBoardTiles(Graphics g)
  {
    if (backdropDrawn)
    {
      fillTiles(g, 60, 30);
    }
    board.draw(g, 0, boardTop);
    drawStatusBars(g, 60);
  }

  /**
   * Centres the board in the space below the HUD. For example, frame 34 being 20 px tall and a
   * board height of 200 give topMargin 80 and boardTop 80 + (320 - 80 - 200) / 2 = 100. Call it
   * after loadBoard and before drawing the board.
   */
  public final void layoutBoard()
  {
    int topMargin = 60 + tileAnim.frameHeight(34);
    boardTop = topMargin + (320 - topMargin - board.height) / 2;
  }

  /**
   * State 3 plays introSpriteA, any other state reaching here plays introSpriteB, over a random
   * shaded screen. The spark box starts at x -40 with width 320, which centres the burst at 120,
   * 160.
   */
  private void drawIntro(Graphics g)
  {
    fillShaded(g, 0, 0, 240, 320, 0, false, 0, 0);
    
    drawSparks(g, -40, 0, 320, 320);
    
    (engine.state == 3 ? introSpriteA : introSpriteB).drawAnim(g, 0, System.currentTimeMillis() - engine.stateTime, 120, 160, true, 0);
  }

  /**
   * Covers everything from y downward with 24 px tiles across the full width, reusing y as the row
   * cursor, and records that a backdrop has been painted.
   */
  private void fillTiles(Graphics g, int y, int tileIndex)
  {
    for (int x; y < 320; y += 24)
    {
      for (x=0; x < 240; x += 24)
      {
        tileAnim.drawTile(g, tileIndex, x, y, 0);
      }
    }
    backdropDrawn = true;
  }

  /**
   * Tiles a rectangle on the same 24 px grid; the last row and column start inside the rectangle
   * and may reach past it.
   */
  private void fillTileRect(Graphics g, int x0, int y0, int w, int h, int tileIndex)
  {
    for (int y = y0; y < y0 + h; y += 24)
    {
      for (int x = x0; x < x0 + w; x += 24)
      {
        tileAnim.drawTile(g, tileIndex, x, y, 0);
      }
    }
  }

  /**
   * In state 5 the top 60 px either get a random shaded band (combo of 3 or more) or a white flash
   * for the first 100 ms of the state. Both faces are then drawn at 120, 60, player 0's last so it
   * lies on top.
   */
  private void drawTopBar(Graphics g, int y)
  {
    if (this.engine.state == 5)
    {
      if (this.engine.comboCount[this.engine.currentPlayer] >= 3)
      {
        fillShaded(g, 0, y, 240, 60, 0, false, 0, 0);
      }
      else
      {
        if (System.currentTimeMillis() - this.engine.stateTime < 100)
        {
          clipScreen(g);
          g.setColor(16777215);
          g.fillRect(0, y, 240, 60);
        }
      }
    }

    this.facePlayer1.drawAnim(g, this.engine.faceFrame[1], System.currentTimeMillis() - this.engine.faceTime[0], 120, 60, true, 2);
    
    this.facePlayer0.drawAnim(g, this.engine.faceFrame[0], System.currentTimeMillis() - this.engine.faceTime[1], 120, 60, true, 0);
  }

  /**
   * Draws the top HUD: tiled background, frame 37, faces, the highlight behind the current
   * player's name, scores, round pips and the turn indicator. State 5 stops after the faces, which
   * leaves the flash or combo band clear.
   */
  private void drawPlayerPanel(Graphics g, int y)
  {
    int barW;
    int highlightX0;

    fillTileRect(g, 0, 0, 240, 60, 30);
    tileAnim.drawFrame(g, 37, 0, y, 0);
    
    drawTopBar(g, y);
    
    if (engine.state == 5)
    {
      return;
    }
    
    clipScreen(g);
    
    // The highlight is as wide as the current player's name in menuFont: flush left at x 6 for
    // player 0, ending at x 234 for player 1.
    if (engine.currentPlayer == 0)
    {
      g.setColor(13106944);
      highlightX0 = 6;
      barW = menuFont.charsWidth(engine.playerNames[0].toCharArray());
    }
    else
    {
      barW = menuFont.charsWidth(engine.playerNames[engine.currentPlayer].toCharArray());
      highlightX0 = 234 - barW;
      g.setColor(16711776);
    }
    
    g.fillRect(highlightX0, 3, barW, menuFont.height + 2);
    
    // scores
    
    nameFonts[0].drawChars(g, String.valueOf(engine.scores[0]).toCharArray(),   6, 57, 36);
    nameFonts[1].drawChars(g, String.valueOf(engine.scores[1]).toCharArray(), 234, 57, 40);
    
    tileAnim.drawFrame(g, 43,  6 + tileAnim.frameWidth(43) / 2, 57 - nameFonts[0].height - tileAnim.frameHeight(43), 0);
    tileAnim.drawFrame(g, 43, 240 - (6 + tileAnim.frameWidth(43) / 2), 57 - nameFonts[1].height - tileAnim.frameHeight(43), 0);
    
    // Two pips per player light up as roundWins passes 0 and 1; roundWins[0] = 1 lights the pip at
    // x 6 and leaves x 16 dark.
    tileAnim.drawAnim(g, (engine.roundWins[0] <= 0) ? 14 : 15, System.currentTimeMillis(),   6, 3 + nameFonts[0].height, false, 0);
    tileAnim.drawAnim(g, (engine.roundWins[0] <= 1) ? 14 : 15, System.currentTimeMillis(),  16, 3 + nameFonts[0].height, false, 0);
    tileAnim.drawAnim(g, (engine.roundWins[1] <= 0) ? 14 : 16, System.currentTimeMillis(), 226, 3 + nameFonts[0].height, false, 0);
    tileAnim.drawAnim(g, (engine.roundWins[1] <= 1) ? 14 : 16, System.currentTimeMillis(), 216, 3 + nameFonts[0].height, false, 0);

    // Frame 25 is a static base at the top centre, and the current player's indicator (26 or 27)
    // animates over it.
    tileAnim.drawAnim(g, 25, 0L, 120, 0, false, 0);
    tileAnim.drawAnim(g, 26 + engine.currentPlayer, System.currentTimeMillis(), 120, 0, true, 0);
  }

  /**
   * Blacks out the empty part of each bar: health is 96 px at y0 + 7 and energy is 58 px at y0 +
   * 15. Health 75 covers 96 - 72 = 24 px. Energy is taken modulo 100, so 130 covers 58 - 17 = 41
   * px. The overlay frames 19 and 18 are drawn only while a player's energy is below 100.
   */
  private void drawEnergyBars(Graphics g, int y0)
  {
    int p0ShadedW = 96 - (engine.health[0] * 96) / 100;
    int p0EnergyW = 58 - ((engine.getEnergy(0) % 100) * 58) / 100;

    clipScreen(g);
    g.setColor(0);

    // player 0
    g.fillRect(      7, y0 +  7, p0ShadedW, 3);
    // Player 0's blacked energy ends at x 65, so the remaining energy shows from x 7 to the point
    // the second bolt targets.
    g.fillRect(65 - p0EnergyW, y0 + 15, p0EnergyW, 3);

    if (engine.getEnergy(0) < 100)
    {
      tileAnim.drawAnim(g, 19, 0L, 0, y0, false, 0);
    }
    
    int p1ShadedW = 96 - (engine.health[1] * 96) / 100;
    int p1EnergyW = 58 - ((engine.getEnergy(1) % 100) * 58) / 100;
    
    clipScreen(g);

    // player 1
    g.setColor(0);
    // Player 1's bars mirror player 0's, with health cut from the left of x 232 and energy blacked
    // from x 174 rightward.
    g.fillRect(232 - p1ShadedW,  y0 +  7, p1ShadedW, 3);
    g.fillRect(174,  y0 + 15, p1EnergyW, 3);

    if (engine.getEnergy(1) < 100)
    {
      tileAnim.drawAnim(g, 18, 0L, 0, y0, false, 0);
    }
  }

  /**
   * Frame 35 is the bar frame; the warning animation 13 plays while either player's health is 10
   * or less, then the bars are cut to the current values.
   */
  private void drawStatusBars(Graphics g, int y0)
  {
    tileAnim.drawFrame(g, 35, 0, y0, 0);
    
    if (engine.health[0] <= 10 || engine.health[1] <= 10)
    {
      tileAnim.drawAnim(g, 13, System.currentTimeMillis(), 0, y0, true, 0);
    }
    
    drawEnergyBars(g, y0);
  }

  /**
   * Fills a row-high block in colorA, then strips of h1 px in colorB at the block's top and just
   * below its bottom.
   */
  private void fillStripes(Graphics g, int x, int y, int w, int h1, int colorA, int colorB)
  {
    g.setColor(colorA);
    g.fillRect(x, y, w, rowHeight);
    g.setColor(colorB);
    g.fillRect(x, y, w, h1);
    g.fillRect(x, y + rowHeight, w, h1);
  }

  /**
   * Resets text scrolling, draws the header, then centres the list between two lines above the
   * screen centre and the footer. The centring uses menuItems.length - 1 gaps of twice the font
   * height plus spacing, while the rows drawn are menuCount, each rowHeight apart. The wipe is
   * drawn last, over the list.
   */
  public final void drawMainMenu(Graphics g)
  {
    GameEngine.scrollLine = 0;
    
    drawHeader(g);
    
    clipScreen(g);
    menuFont.setPalette(0);
    
    short listStartY = (short)(160 + listOffset);
    short footerY = (short)(320 - 4 * tileAnim.frameHeight(67));
    // Example: listStartY 128, footer 280, font height 12, spacing 2 and 4 items give 128 + (280 -
    // 128 - 3 * 26) / 2 = 165.
    short listY = (short)(listStartY + (footerY - listStartY - (engine.menuItems.length - 1) * (menuFont.height * 2 + menuFont.spacing)) / 2);

    for (int i = 0; i < engine.menuCount; i++)
    {
      if (engine.selection == i)
      {
        // The stripe starts at x -10 and is 250 wide, so it overhangs both screen edges.
        fillStripes(g, -10, listY + i * rowHeight, 250, 3, 7498072, 15897600);
        drawText(g, engine.menuItems[i], 8, listY + i * rowHeight + textOffset, 3355443, 15897600, 1, (byte) 3, false);
      }
      else
      {
        drawText(g, engine.menuItems[i], 8, listY + i * rowHeight + textOffset, 16777215, 16777215, 1, (byte) 3, false);
      }
    }
    
    drawWipe(g);
  }

  /**
   * Runs the two slide halves over the menu area below the header for 250 ms. The top half opens
   * from just under the header toward a split near the middle, and the bottom half from the footer
   * line. The 125 ms pause shortens the interpolation span to 250 - 62 = 188 ms.
   */
  private void drawWipe(Graphics g)
  {
    int topY = logoY + logoImage.getHeight() + 5 + tileAnim.frameHeight(67);
    int bottomY = 320 - 3 * tileAnim.frameHeight(67);
    int splitY = topY + tileAnim.frameHeight(34) / 2 + (bottomY - topY) / 2;
    int startY = topY + tileAnim.frameHeight(34);
    drawSlideSplit(g, 0, topY, 240, 320 - topY, splitY, 0, startY, bottomY, 500 / 4, System.currentTimeMillis() - engine.stateTime, 250);
  }

  /**
   * Same layout as the main menu, without the wipe; the selected row switches menuFont to palette
   * 2 only while it draws, then back to 0.
   */
  public final void drawModeMenu(Graphics g)
  {
    GameEngine.scrollLine = 0;
    drawHeader(g);
    menuFont.setPalette(0);

    short listStartY = (short)(160 + listOffset);
    short footerY = (short)(320 - 4 * tileAnim.frameHeight(67));
    short listY = (short)(listStartY + (footerY - listStartY - (engine.menuItems.length - 1) * (menuFont.height * 2 + menuFont.spacing)) / 2);

    for (int i = 0; i < engine.menuCount; i++)
    {
      if (engine.selection == i)
      {
        menuFont.setPalette(2);
        fillStripes(g, -10, listY + i * rowHeight, 250, 3, 7498072, 15897600);
        drawText(g, engine.menuItems[i], 8, listY + i * rowHeight + textOffset, 16777215, 15897600, 1, (byte) 3, false);
        menuFont.setPalette(0);
      }
      else
      {
        drawText(g, engine.menuItems[i], 8, listY + i * rowHeight + textOffset, 16777215, 16777215, 1, (byte) 3, false);
      }
    }
  }

  /**
   * Builds the menu header in layers: tile 12 over the whole screen, frame 37, the logo hanging
   * from logoY (anchor 17, horizontal centre and top), tile 30 from 5 px below the logo, and frame
   * 67 as the divider. The clip is reset between steps so each layer covers the full screen. The
   * colour set at the end is left for the caller.
   */
  public final void drawHeader(Graphics g)
  {
    clipScreen(g);
    fillTiles(g, 0, 12);
    tileAnim.drawFrame(g, 37, 0, 5, 0);
    clipScreen(g);
    g.drawImage(logoImage, 120, logoY, 17);
    fillTiles(g, logoY + logoImage.getHeight() + 5, 30);
    clipScreen(g);
    tileAnim.drawFrame(g, 67, 0, logoY + logoImage.getHeight() + 5, 0);
    clipScreen(g);
    g.setColor(7498072);
  }

  /**
   * Tiles the whole screen and centres the title vertically; the y of 0 is overridden by centring.
   */
  public final void drawHeaderText(Graphics g, String title)
  {
    fillTiles(g, 0, 30);
    drawText(g, title, 8, 0, 3355443, 15897600, 0, (byte) 3, true);
  }

  /**
   * Animates the character card across frames. The black panel is revealed as panelX climbs by 30
   * per frame, so eight frames take it from 0 to 240. Three white flash frames follow, then sparks
   * fill the panel. The portrait is centred at panelX - 120, reaching the centre when panelX is
   * 240. The caption and turn animation appear only after both stages end. The caller must reset
   * panelX and panelSteps to replay the slide.
   */
  public final void drawCharacterPanel(Graphics g)
  {
    fillTiles(g, 0, 12);
    clipScreen(g);
    g.setColor(0);
    g.fillRect(0, 20, 240, 268 + GameRenderer.extraHeight);
    if(this.panelX < 240)
    {
      this.panelX += GameRenderer.slideSpeed;
    }
    else if(this.panelSteps < 3)
    {
      g.setColor(16777215);
      ++this.panelSteps;
      g.fillRect(0, 20, 240, 268 + GameRenderer.extraHeight);
    }
    else
    {
      this.drawSparks(g, 0, 20, 240, 268 + GameRenderer.extraHeight);
    }
    g.drawImage(this.characterImages[this.engine.selection], this.panelX - 120, 160, 3);
    this.tileAnim.drawFrame(g, 68, 0, 20, 0);
    if(this.panelX >= 240 && this.panelSteps >= 3)
    {
      this.turnsAnim.drawAnim(g, 0, System.currentTimeMillis(), 120, 256, true, 0);
      this.drawText(g, ScreenConstants.strings[20 + this.engine.selection], 0, 256, 3355443, 15897600, 0, (byte) 3, false);
    }
    // Text lines stack one lineHeight apart, starting two lines below y 64, each wrapped to the
    // width left beside the portrait.
    int y = 64 + (ScreenConstants.lineHeight << 1);
    this.drawTextAt(g, this.engine.texts[79], this.panelX, y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[49 + this.engine.selection], this.panelX, y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, new StringBuffer().append(this.engine.texts[80]).append(this.engine.texts[55 + this.engine.selection]).toString(), this.panelX, y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[81], this.panelX, y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[61 + this.engine.selection], this.panelX, y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    clipScreen(g);
    this.menuFont.setPalette(0);
    this.tileAnim.drawFrame(g, 37, 0, 288, 0);
  }

  /**
   * Shows the chosen character's portrait at x 60 with its info lines and story text beside it,
   * then the selection strip. Each slot shows one 36 px cell of selectionImage through a clip:
   * unlocked slots 0 to 2 show sheet row 0, unlocked slots 3 and up show row 1 (image drawn 36 px
   * higher at 214), and locked slots show column 1 of row 4 (drawn at 250 - 144 = 106).
   */
  public final void drawCharacterDetails(Graphics g)
  {
    fillTiles(g, 0, 12);
    clipScreen(g);
    g.setColor(0);
    g.fillRect(0, 20, 240, 220);
    g.drawImage(this.characterImages[this.engine.selection], 240 / 4, 160, 3);
    fillTiles(g, 240, 12);
    this.tileAnim.drawFrame(g, 37, 0, 5, 0);
    this.tileAnim.drawFrame(g, 37, 0, 240, 0);
    this.tileAnim.drawFrame(g, 68, 0, 20, 0);
    this.drawText(g, this.engine.texts[27 + this.engine.currentPlayer], 0, 20 - this.menuFont.height, 3355443, 15897600, 0, (byte) 3, false);
    this.drawTextAt(g, this.engine.texts[20 + this.engine.selection], this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin, 64, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    int y = 64 + ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[79], this.characterImages[this.engine.selection].getWidth(), y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[49 + this.engine.selection], this.characterImages[this.engine.selection].getWidth(), y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, new StringBuffer().append(this.engine.texts[80]).append(this.engine.texts[55 + this.engine.selection]).toString(), this.characterImages[this.engine.selection].getWidth(), y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[81], this.characterImages[this.engine.selection].getWidth(), y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    this.drawTextAt(g, this.engine.texts[61 + this.engine.selection], this.characterImages[this.engine.selection].getWidth(), y, 240 - (this.characterImages[this.engine.selection].getWidth() + ScreenConstants.sideMargin), 3355443, 15897600, 0, (byte) 0, false);
    y += ScreenConstants.lineHeight;
    // The scroll bar is drawn before the story, and prepareStory must have built storyText first.
    drawScrollBarLight(g, this.storyText);
    this.storyText.draw(g, this.characterImages[this.engine.selection].getWidth(), y);
    clipScreen(g);
    this.menuFont.setPalette(0);
    int bestSlot = 0;
    for(int i = 0; i < GameEngine.characterCount; ++i)
    {
      g.setClip(5 + i * (36 + GameRenderer.slotSpacing), 250, 36, 36);
      if(i < this.engine.unlockedCount)
      {
        if(i < 3)
        {
          // For i below 3 this subtracts i * 36, which moves the sheet so column i falls inside
          // the slot; slot 2 clips at x 83 and draws the sheet at 11.
          g.drawImage(this.selectionImage, 5 + i * (36 + GameRenderer.slotSpacing) - i * 36, 250, 20);
        }
        else
        {
          // Slot 4 clips at x 161 and draws the sheet at 125 with top 214, exposing column 1 of
          // row 1.
          g.drawImage(this.selectionImage, 5 + i * (36 + GameRenderer.slotSpacing) - i % 3 * 36, 214, 20);
        }
      }
      else
      {
        g.drawImage(this.selectionImage, 5 + i * (36 + GameRenderer.slotSpacing) - 36, 106, 20);
      }
      if(i != this.engine.selection)
      {
        continue;
      }
      // Remembers the slot of the current selection; if selection lies past the strip, the frame
      // stays on slot 0.
      bestSlot = i;
    }
    clipScreen(g);
    if(this.engine.currentPlayer == 0)
    {
      g.setColor(13368576);
    }
    else
    {
      g.setColor(16711778);
    }
    // Two nested rectangles, 1 px and 2 px outside the 36 px slot, form a 2 px frame in the
    // current player's colour.
    g.drawRect(5 + bestSlot * (36 + GameRenderer.slotSpacing) - 1, 249, 37, 37);
    g.drawRect(5 + bestSlot * (36 + GameRenderer.slotSpacing) - 2, 248, 39, 39);
    this.tileAnim.drawFrame(g, 37, 0, 288, 0);
  }

  /**
   * Draws the versus intro from engine.introOffset. Offsets 1 to 63 flash the screen white.
   * Offsets 33 to 63 are already taken by the flash, so the face branch runs from 64 up, sliding
   * the faces in from opposite sides. At 0 or below, four crossing lightning bolts, both faces and
   * both character names appear. The pinned halves leave the band 80 to 240 that is shaded here.
   */
  public final void drawVersusIntro(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    fillShaded(g, 0, 80, 240, 160, 0, false, 0, 0);
    long elapsed = System.currentTimeMillis() - this.engine.stateTime;
    this.turnsAnim.drawAnim(g, 0, elapsed, 120, 160, true, 0);
    // Adding half the wall clock makes the second layer run at a different speed from the first.
    this.turnsAnim.drawAnim(g, 1, elapsed + System.currentTimeMillis() / 2, 120, 160, true, 0);
    if(this.engine.introOffset > 0 && this.engine.introOffset < 64)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 240, 320);
    }
    else if(this.engine.introOffset > 32)
    {
      this.facePlayer1.drawAnim(g, this.engine.faceFrame[1], System.currentTimeMillis() - this.engine.faceTime[0], 120 - this.engine.introOffset, 215, true, 2);
      this.facePlayer0.drawAnim(g, this.engine.faceFrame[0], System.currentTimeMillis() - this.engine.faceTime[1], 120 + this.engine.introOffset, 145, true, 0);
    }
    else if(this.engine.introOffset <= 0)
    {
      g.setColor(16777215);
      // Each bolt runs from near x 240 at the top to near x 0 at the bottom, two per player
      // colour, 2 bolts per call.
      this.drawLightning(g, 248, 0, 8, 320, 6, 8, 2, 16711776);
      this.drawLightning(g, 232, 0, -8, 320, 6, 8, 2, 13106944);
      this.drawLightning(g, 238, 0, -2, 320, 6, 8, 2, 13106944);
      this.drawLightning(g, 242, 0, 2, 320, 6, 8, 2, 16711776);
      this.menuFont.setPalette(2);
      this.facePlayer1.drawAnim(g, 1, System.currentTimeMillis() - this.engine.faceTime[0], 120 - this.engine.introOffset, 160 + GameRenderer.p0Offset, true, 2);
      // Player 0's name sits at x 8 on the centre line, wrapped to exactly its own width so it
      // stays on one line.
      this.drawTextAt(g, this.engine.texts[20 + this.engine.characterIds[0]], 8, 160, ScreenConstants.font.stringWidth(this.engine.texts[20 + this.engine.characterIds[0]]), 3355443, 15897600, 0, (byte) 0, false);
      this.facePlayer0.drawAnim(g, 1, System.currentTimeMillis() - this.engine.faceTime[1], 120 + this.engine.introOffset, 160 + GameRenderer.p1Offset, true, 0);
      // Player 1's name is right-aligned 8 px from the edge, one line above centre.
      this.drawTextAt(g, this.engine.texts[20 + this.engine.characterIds[1]], 240 - ScreenConstants.font.stringWidth(this.engine.texts[20 + this.engine.characterIds[1]]) - 8, 160 - ScreenConstants.lineHeight, ScreenConstants.font.stringWidth(this.engine.texts[20 + this.engine.characterIds[1]]) * 2, 3355443, 15897600, 0, (byte) 0, false);
      this.menuFont.setPalette(0);
    }
    drawSlideIn(g, 0, 0, 240, 320, 160, 161, 1, 1);
    if(this.engine.storyMode)
    {
      // In story mode the stage number is shown 1-based, so level 0 reads as 1.
      this.drawText(g, new StringBuffer().append(this.engine.texts[43]).append(" ").append(this.engine.level + 1).toString(), 0, 5, 3355443, 15897600, 0, (byte) 3, false);
    }
  }

  /**
   * Both versus branches show the same table and differ only in face and title. The table rows sit
   * 2, 4 and 6 font lines below the centre, with columns at x 96 and 192.
   */
  public final void drawResult(Graphics g, boolean versus, boolean winner)
  {
    // Both flags are logged to standard output on every frame.
    System.out.println(new StringBuffer().append("win : ").append(versus).toString());
    System.out.println(new StringBuffer().append("winner : ").append(winner).toString());
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    // Non-versus results show player 0's face in both outcomes; a loss uses face frame 4, sits on
    // the centre line rather than winOffsetY, and shows texts[41].
    if(versus)
    {
      if(winner)
      {
        this.facePlayer0.drawAnim(g, 6, System.currentTimeMillis() - this.engine.faceTime[1], 120 + 50, 160 + GameRenderer.winOffsetY, true, 0);
        this.drawText(g, this.engine.texts[38], 8, 40, 3355443, 15897600, 0, (byte) 3, false);
        // With a menuFont height of 12 and spacing 2, the label rows land at y 188, 216 and 244.
        this.drawText(g, this.engine.texts[86], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 3355443, 15897600, 0, (byte) 0, false);
        this.drawText(g, this.engine.texts[87], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 3355443, 15897600, 0, (byte) 0, false);
        this.drawText(g, this.engine.texts[88], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 3355443, 15897600, 0, (byte) 0, false);
        // Boxes, score and round wins for player 0 go in the x 96 column, and player 1's values in
        // the x 192 column, at the same rows as the labels.
        this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.scores[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.scores[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
        this.drawTextAt(g, this.engine.texts[89], 96 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
        this.drawTextAt(g, this.engine.texts[90], 192 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
      }
      else
      {
        this.facePlayer1.drawAnim(g, 6, System.currentTimeMillis() - this.engine.faceTime[1], 120 + 50, 160 + GameRenderer.winOffsetY, true, 0);
        this.drawText(g, this.engine.texts[39], 10, 40, 3355443, 15897600, 0, (byte) 3, false);
        this.drawText(g, this.engine.texts[86], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 3355443, 15897600, 0, (byte) 0, false);
        this.drawText(g, this.engine.texts[87], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 3355443, 15897600, 0, (byte) 0, false);
        this.drawText(g, this.engine.texts[88], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 3355443, 15897600, 0, (byte) 0, false);
        this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.scores[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.scores[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
        this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
        this.drawTextAt(g, this.engine.texts[89], 96 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
        this.drawTextAt(g, this.engine.texts[90], 192 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
      }
    }
    else if(winner)
    {
      this.facePlayer0.drawAnim(g, 6, System.currentTimeMillis() - this.engine.faceTime[1], 120 + 50, 160 + GameRenderer.winOffsetY, true, 0);
      this.drawText(g, this.engine.texts[38], 8, 40, 3355443, 15897600, 0, (byte) 3, false);
      this.drawText(g, this.engine.texts[86], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 3355443, 15897600, 0, (byte) 0, false);
      this.drawText(g, this.engine.texts[87], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 3355443, 15897600, 0, (byte) 0, false);
      this.drawText(g, this.engine.texts[88], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 3355443, 15897600, 0, (byte) 0, false);
      this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.scores[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.scores[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
      this.drawTextAt(g, this.engine.texts[89], 96 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
      // Outside versus the second column heading is texts[91] instead of texts[90].
      this.drawTextAt(g, this.engine.texts[91], 192 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
    }
    else
    {
      this.facePlayer0.drawAnim(g, 4, System.currentTimeMillis() - this.engine.faceTime[1], 120 + 50, 160, true, 0);
      this.drawText(g, this.engine.texts[41], 8, 40, 3355443, 15897600, 0, (byte) 3, false);
      this.drawText(g, this.engine.texts[86], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 3355443, 15897600, 0, (byte) 0, false);
      this.drawText(g, this.engine.texts[87], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 3355443, 15897600, 0, (byte) 0, false);
      this.drawText(g, this.engine.texts[88], 2, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 3355443, 15897600, 0, (byte) 0, false);
      this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.scores[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[0]).toCharArray(), 96, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.boxCount[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 2, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.scores[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 4, 17);
      this.smallFont.drawChars(g, String.valueOf(this.engine.roundWins[1]).toCharArray(), 192, 160 + (this.menuFont.height + this.menuFont.spacing) * 6, 17);
      this.drawTextAt(g, this.engine.texts[89], 96 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
      this.drawTextAt(g, this.engine.texts[91], 192 - ScreenConstants.sideMargin, 160, 240, 3355443, 15897600, 0, (byte) 0, false);
    }
    // The halves are pinned to end arguments 160 - 120 = 40 and 160 + 120 = 280, framing the
    // table.
    this.drawSlideIn(g, 0, 0, 240, 320, 160, 240, 1, 1);
  }

  /**
   * Shows the ending image (anchor 6, left edge, vertically centred) under pinned halves with a
   * title. When the story is complete, a rank line follows in two windows: texts[93] from 200 to
   * 4800 ms, then from 6000 to 10800 ms texts[94] below level 3 or texts[95] from level 3 up.
   * Between or after the windows, and whenever storyComplete is false, the method returns before
   * drawing the rank box.
   */
  public final void drawEndgame(Graphics g)
  {
    g.drawImage(this.endgameImage, 0, 160, 6);
    drawSlideIn(g, 0, 0, 240, 320, 160, 240, 1, 1);
    drawText(g, ScreenConstants.strings[96], 0, 10, 3355443, 15897600, 0, (byte) 3, false);
    long elapsed = System.currentTimeMillis() - this.engine.stateTime;
    String rankText = "";
    if(this.engine.storyComplete && elapsed >= 200 && elapsed <= 4800)
    {
      rankText = this.engine.texts[93];
    }
    else if(this.engine.storyComplete && elapsed >= 6000 && elapsed <= 10800)
    {
      if (this.engine.level < 3)
      {
        rankText = this.engine.texts[94];
      }
      else
      {
        rankText = this.engine.texts[95];
      }
    }
    else
    {
      return;
    }
    this.menuFont.setPalette(2);
    this.turnsAnim.drawAnim(g, 0, elapsed, 120, 246, true, 0);
    this.drawText(g, rankText, 8, 240, 3355443, 15897600, 0, (byte) 3, false);
    this.menuFont.setPalette(0);
  }

  /**
   * Draws the scrolling stage map: a centre column of tiles, two side strips that drift downward,
   * up to four level rows, and the header and footer frames over them. While engine.mapScrolling
   * is set, each frame moves rows down 1 px up to 95, then advances scrollIndex. Scrolling stops
   * once scrollIndex had reached level - 1, so level 2 from index 0 ends with index 2.
   */
  public final void drawMap(Graphics g)
  {
    int mapY1;
    int mapX1;

    clipScreen(g);
    g.setColor(3881284);
    g.fillRect(0, 20, 240, 300);
    
    for (mapY1 = 20; mapY1 < 320; mapY1 += 24)
    {
      // Columns run from x 78 to at most 136 in 24 px steps, which gives tiles at 78, 102 and 126.
      for (mapX1 = panelInset + 20 - 2; mapX1 <= 240 - panelInset - 20 - 24; mapX1 += 24)
      {
        tileAnim.drawTile(g, 30, mapX1, mapY1, 0);
      }
    }
    // Strips repeat every 45 px starting at 8 + scrollPhase, at x 60 on the left and x 160 on the
    // right.
    for (mapY1 = 8 + scrollPhase; mapY1 < 320; mapY1 += 45)
    {
      tileAnim.drawTile(g, 60, panelInset, mapY1, 0);
      tileAnim.drawTile(g, 61, 240 - panelInset - 20, mapY1, 0);
    }
    
    if (engine.mapScrolling)
    {
      scrollPhase = scrollPhase < 44 ? scrollPhase + 1 : 0;
    }
    
    // Each row is drawn only if its level exists: two ahead needs scrollIndex below characterCount
    // - 2, one ahead below characterCount - 1, and the previous one needs scrollIndex above 0.
    if (scrollIndex < GameEngine.characterCount - 2)
    {
      drawMapRow(g, -2, scrollIndex + 2);
    }
    if (scrollIndex < GameEngine.characterCount - 1)
    {
      drawMapRow(g, 1, scrollIndex + 1);
    }
    drawMapRow(g, 4, scrollIndex);
    if (scrollIndex > 0)
    {
      drawMapRow(g, 7, scrollIndex - 1);
    }
    
    if (engine.mapScrolling)
    {
      if (scrollY < 95)
      {
        scrollY++;
      }
      else
      {
        if (scrollIndex >= engine.level - 1)
        {
          engine.mapScrolling = false;
        }
        scrollIndex++;
        scrollY = 0;
      }
    }
    
    // The header and footer are painted after the rows so rows scrolled under them are hidden.
    fillTileRect(g, 0, 0, 240, 20, 12);
    fillTiles(g, 288, 12);
    
    tileAnim.drawFrame(g, 37, 0, 5, 0);
    tileAnim.drawFrame(g, 37, 0, 288, 0);
    tileAnim.drawFrame(g, 68, 0, 20, 0);
    
    drawText(g, engine.texts[33], 0, 20 - menuFont.height, 3355443, 15897600, 0, (byte) 3, false);
    
    clipScreen(g);
    menuFont.setPalette(0);
  }

  // Draws one level entry of the map; levels after the current one show "???".
  private void drawMapRow(Graphics g, int offset, int levelIndex)
  {
    final int rowPitch = 40;
    // Offsets are in 40 px steps, so offsets -2, 1, 4 and 7 place rows 120 px apart before scrollY
    // is added.
    int rowY = offset * rowPitch + this.scrollY;
    int avatarFrame = 0;
    int levelNumber;
    
    // Frames 0 to 7 assemble the box around the portrait from three columns (x 90, 102, 126) and
    // three rows (rowY, +24, +36).
    tileAnim.drawFrame(g, 0, 90, rowY, 0);
    tileAnim.drawFrame(g, 1, 102, rowY, 0);
    tileAnim.drawFrame(g, 2, 126, rowY, 0);
    tileAnim.drawFrame(g, 3, 90, rowY + 24, 0);
    tileAnim.drawFrame(g, 4, 126, rowY + 24, 0);
    tileAnim.drawFrame(g, 5, 90, rowY + 36, 0);
    tileAnim.drawFrame(g, 6, 102, rowY + 36, 0);
    tileAnim.drawFrame(g, 7, 126, rowY + 36, 0);

    // Only a 36 px square at 101, rowY + 12 shows, cutting one portrait cell from selectionImage.
    g.setClip(101, rowY + 12, 36, 36);
    
    // Past levels use sheet row 2 (72 px down) and the current level row 0, with the column taken
    // from the level index. Future levels are forced to column 1 of row 4 (144 px), the same
    // locked cell the character strip uses. levelNumber keeps the real index for the title.
    if (levelIndex < engine.level)
    {
      avatarFrame = 72;
      levelNumber = levelIndex;
    }
    else if (levelIndex > engine.level)
    {
      levelNumber = levelIndex;
      levelIndex = 1;
      avatarFrame = 144;
    }
    else
    {
      levelNumber = levelIndex;
    }
    if (levelIndex < 3)
    {
      g.drawImage(selectionImage, 101 - levelIndex * 36, rowY + 12 - avatarFrame, 20);
    }
    else
    {
      g.drawImage(selectionImage, 101 - levelIndex % 3 * 36, (rowY + 12) - 36 - avatarFrame, 20);
    }
    
    clipScreen(g);
    // An avatarFrame of 144 marks a future level, which gets the "???" name instead of a character
    // name.
    if (avatarFrame != 144)
    {
      menuFont.setPalette(2);
      drawText(g, new StringBuffer().append(engine.texts[43]).append(" ").append(levelNumber + 1).toString(), 0, rowY + 36 + textGap, 3355443, 15897600, 0, (byte) 3, false);
      menuFont.setPalette(0);
      drawText(g, engine.texts[20 + levelIndex], 0, rowY + 36 + textGap + ScreenConstants.lineHeight + menuFont.spacing, 3355443, 15897600, 0, (byte) 3, false);
      return;
    }
    menuFont.setPalette(2);
    // The future row's title uses a fixed 24 where the other rows add textGap, so the two differ
    // only if textGap changes.
    drawText(g, new StringBuffer().append(engine.texts[43]).append(" ").append(levelNumber + 1).toString(), 0, rowY + 36 + 24, 3355443, 15897600, 0, (byte) 3, false);
    menuFont.setPalette(0);
    menuFont.drawChars(g, "???".toCharArray(), 120, rowY + 36 + textGap + ScreenConstants.lineHeight + menuFont.spacing, 17);
  }

  /**
   * Shows the current message marker, or in mode 4 the energy-ready hint when no message is set,
   * then any extra marker at the same spot, drawn over the first. Mode 4 also shows the star
   * centred at the bottom edge.
   */
  public final void drawMarkers(Graphics g)
  {
    if (engine.messageId != -1)
    {
      drawMarker(g, 1, 320 - hudBottomPad, engine.messageId);
    }
    else
    {
      if (engine.gameMode == 4 && engine.state == 0 && engine.getEnergy(engine.currentPlayer) >= 100)
      {
        drawText(g, ScreenConstants.strings[16], 0, 320 - hudBottomPad, 3355443, 15897600, 0, (byte) 0, false);
      }
    }

    if (engine.extraMessageId != -1)
    {
      drawMarker(g, 1, 320 - hudBottomPad, engine.extraMessageId);
    }
    
    if (engine.gameMode == 4)
    {
      // Precedence makes this (240 - width) >> 1, so a 40 px star sits at x 100; anchor 0 is read
      // as top and left.
      g.drawImage(starImage, 240 - starImage.getWidth() >> 1, 320 - starImage.getHeight(), 0);
    }
  }

  /**
   * Ids outside 0 to 5 draw nothing.
   */
  private void drawMarker(Graphics g, int x, int y, int markerIndex)
  {
    // Ids 0 to 5 map to strings 32, 31, 30, 29, 34 and 92; ids 0 and 2 use alignment 0, the rest
    // alignment 1.
    if (markerIndex == 0)
    {
      drawText(g, ScreenConstants.strings[32], x, y, 3355443, 15897600, 0, (byte) 0, false);
    }
    else
    {
      if (markerIndex == 1)
      {
        drawText(g, ScreenConstants.strings[31], x, y, 3355443, 15897600, 0, (byte) 1, false);
      }
      else
      {
        if (markerIndex == 2)
        {
          drawText(g, ScreenConstants.strings[30], x, y, 3355443, 15897600, 0, (byte) 0, false);
        }
        else
        {
          if (markerIndex == 3)
          {
            drawText(g, ScreenConstants.strings[29], x, y, 3355443, 15897600, 0, (byte) 1, false);
          }
          else
          {
            if (markerIndex == 4)
            {
              drawText(g, ScreenConstants.strings[34], x, y, 3355443, 15897600, 0, (byte) 1, false);
            }
            else
            {
              if (markerIndex == 5)
              {
                drawText(g, ScreenConstants.strings[92], x, y, 3355443, 15897600, 0, (byte) 1, false);
                return;
              }
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Draws the loading screen: a black background, the loading text two lines above the bottom, and
   * a progress bar whose fill is progressDone * 238 / progressTotal, so 5 of 20 gives 59 px. The
   * bar takes menuFont's height. Before id 1 is loaded that height is 0 and the outline and fill
   * get negative sizes, which Graphics does not draw, so only the text shows.
   */
  public final void drawLoading(Graphics g)
  {
    int barH = 0;
    if (menuFont != null)
    {
      barH = menuFont.height;
    }
    int barY = 320 - barH - 1;
    clipScreen(g);
    g.setColor(0);
    g.fillRect(0, 0, 320, 320);
    drawText(g, engine.texts[0], 8, 320 - ScreenConstants.lineHeight * 2, 3355443, 15897600, 0, (byte) 3, false);
    clipScreen(g);
    g.setColor(0);
    g.drawRect(0, barY, 239, barH - 1);
    g.setColor(13426158);
    g.fillRect(1, barY + 1, progressDone * 238 / progressTotal, barH - 2);
  }

  /**
   * Tiles the page, centres the title in 8 px margins at titleY, and draws the scroll bar before
   * the text so the text lies on top.
   */
  public final void drawAboutPage(Graphics g)
  {
    fillTiles(g, 0, 12);
    clipScreen(g);
    
    drawText(g, ScreenConstants.strings[3], 8, titleY, 3355443, 15897600, 0, (byte) 3, false);
    drawScrollBarAccent(g, this.aboutText);
    
    int y = ScreenConstants.topMargin;
    this.aboutText.draw(g, 8, y);
  }

  /**
   * The help page draws its text from topMargin, 8 px in from the left.
   */
  public final void drawHelpPage(Graphics g)
  {
    fillTiles(g, 0, 12);
    
    drawText(g, ScreenConstants.strings[2], 8, titleY, 3355443, 15897600, 0, (byte) 3, false);
    drawScrollBarAccent(g, helpText);
    
    int listY = ScreenConstants.topMargin;
    this.helpText.draw(g, 8, listY);
  }

  /**
   * Draws the same title, scroll bar and helpText as drawHelpPage.
   */
  public final void drawInfoPage(Graphics g)
  {
    fillTiles(g, 0, 12);
    
    drawText(g, ScreenConstants.strings[2], 8, titleY, 3355443, 15897600, 0, (byte) 3, false);
    drawScrollBarAccent(g, helpText);
    
    int listY = ScreenConstants.topMargin;
    this.helpText.draw(g, 8, listY);
  }

  // Fills the area with a random-brightness colour and random horizontal streaks.
  private void fillShaded(Graphics g, int x, int y, int w, int h, int marginPct, boolean flip, long t, long max)
  {
    // The hue stays 193; saturation is random, and brightness is random between 90 and 100 unless
    // flip asks for interpolate to set it.
    int saturation = engine.random(0, 100);
    int brightness = flip ? GameEngine.interpolate(100, 0, max, t) : engine.random(90, 100);
    
    clipScreen(g);
    
    g.setColor(GameEngine.hsbColor(193, saturation, brightness));
    g.fillRect(x, y, w, h);
    
    // Seven thin streaks fall within 40 px of the top, then four within the last 40 px of the
    // area, all re-randomised every frame so the band flickers.
    for (int i = 0; i < 7; i++)
    {
      g.setColor(GameEngine.hsbColor(193, engine.random(0, 100),
          flip ? GameEngine.interpolate(100, 0, max, t) : engine.random(90, 100)));
      g.fillRect(x, y + engine.random(0, 40), w, engine.random(1, 10));
    }
    
    for (int i = 0; i < 4; i++)
    {
      g.setColor(GameEngine.hsbColor(193, engine.random(0, 100),
          flip ? GameEngine.interpolate(100, 0, max, t) : engine.random(90, 100)));
      g.fillRect(x, y + engine.random(h - 40, h), w, engine.random(1, 5));
    }
  }

  /**
   * Draws five random rays, each mirrored into all four quadrants around the area's centre. A ray
   * joins a point on an outer circle, twice the half of the larger side, to a point on a smaller
   * random inner circle, both taken at the same fraction of their radius. The clip keeps rays that
   * reach past the area inside it.
   */
  private void drawSparks(Graphics g, int x, int y, int w, int h)
  {
    int radius = (w / 2 > h / 2 ? w : h) / 2;
    g.setColor(GameEngine.hsbColor(44, 0, 100));
    int cx = x + w / 2;
    int cy = y + h / 2;
    int outer = radius * 2;
    g.setClip(x, y, w, h);
    
    for (int i = 0; i < 5; i++)
    {
      int inner = engine.random(15, outer / 2);
      int pct = engine.random(0, 100);
      int ox = GameEngine.interpolate(outer, 0, pct, 100);
      int oy = ellipseY(ox, outer, 0, 0);
      int ix = GameEngine.interpolate(inner, 0, pct, 100);
      int iy = ellipseY(ix, inner, 0, 0);
      
      g.drawLine(cx - ox, cy - oy, cx - ix, cy - iy);
      g.drawLine(cx - ox, cy + oy, cx - ix, cy + iy);
      g.drawLine(cx + ox, cy - oy, cx + ix, cy - iy);
      g.drawLine(cx + ox, cy + oy, cx + ix, cy + iy);
    }
  }

  /**
   * With both offsets 0 this is the circle height sqrt(r * r - x * x); r 320 and x 192 give
   * sqrt(65536) = 256.
   */
  private int ellipseY(int x, int radius, int offsetA, int offsetB)
  {
    int r2 = radius * radius;
    return GameEngine.sqrt(r2 + 2 * offsetA + 2 * offsetB - offsetB * offsetB - offsetA * offsetA - x * x);
  }

  // Draws bolts from x1, y1 to x2, y2, each bent at segments points that move up to jitter px.
  private void drawLightning(Graphics g, int x1, int y1, int x2, int y2, int segments, int jitter, int bolts, int color)
  {
    // Each bolt restarts from x1, y1 and its last segment joins exactly at x2, y2. The ends stay
    // fixed while the jittered middle changes every frame. Two white lines flanked by two coloured
    // ones make each bolt 4 px wide.
    clipScreen(g);

    int dx = x2 - x1;
    int dy = y2 - y1;
    
    for (int bolt = 0; bolt < bolts; bolt++)
    {
      int x = x1;
      int y = y1;
      
      for (int segment = 1; segment < segments + 1; segment++)
      {
        // 10 bit fixed point position along the line
        int along = 1024 / (segments + 1) * segment;
        // 1024 / (segments + 1) is the step per segment. With 6 segments it is 146, so point 3 lies
        // 438/1024 of the way (about 43 %), then moves up to ±jitter px at random.
        int nextX = x1 + (along * dx >> 10) + engine.random(-jitter, jitter);
        int nextY = y1 + (along * dy >> 10) + engine.random(-jitter, jitter);
        
        // white bolt
        
        g.setColor(16777215);
        g.drawLine(x    , y , nextX    , nextY);
        g.drawLine(x + 1, y , nextX + 1, nextY);

        // colored bolt
        
        g.setColor(color);
        g.drawLine(x - 1, y , nextX - 1, nextY);
        g.drawLine(x + 2, y , nextX + 2, nextY);

        x = nextX;
        y = nextY;
      }
      
      g.setColor(16777215);
      g.drawLine(x    , y , x2, y2);
      g.drawLine(x + 1, y , x2 + 1, y2);
      
      g.setColor(color);
      g.drawLine(x - 1, y , x2 - 1, y2);
      g.drawLine(x + 2, y , x2 + 2, y2);
    }
  }

  /**
   * A slide with no pause whose halves start at the area's top and bottom edges and move toward
   * splitY, leaving a gap of barH.
   */
  private void drawSlideIn(Graphics g, int x, int y, int w, int h, int splitY, int barH, long elapsed, long duration)
  {
    drawSlideSplit(g, x, y, w, h, splitY, barH, y, y + h, 0L, elapsed, duration);
  }

  /**
   * Positions both halves of a slide. The top half's height is interpolated from topStart toward
   * splitY - barH / 2, and the bottom half's top from bottomStart toward splitY + barH / 2, over
   * duration minus half the pause. The bottom half always has height (y + h) - splitY. Once
   * elapsed passes that span, it is mirrored as 2 * duration - elapsed, so with no pause a time
   * 100 ms past the end maps to 100 ms before it and the halves move back.
   */
  private void drawSlideSplit(Graphics g, int x, int y, int w, int h, int splitY, int barH, int topStart, int bottomStart, long pause, long elapsed, long duration)
  {
    // past the midpoint the halves move back
    if (elapsed > duration - pause / 2)
    {
      elapsed = duration - (elapsed - duration);
    }
    
    int topHeight = GameEngine.interpolate(topStart, splitY - (barH >> 1), elapsed, duration - pause / 2) - y;

    fillSlideHalf(g, x, y, w, topHeight, true);

    int bottomTop = GameEngine.interpolate(bottomStart, splitY + (barH >> 1), elapsed, duration - pause / 2);
    int bottomHeight = (y + h) - splitY;

    fillSlideHalf(g, x, bottomTop, w, bottomHeight, false);
  }

  /**
   * Fills one half with tile 12 on a 24 px grid, resetting the clip to the half before each tile
   * so nothing spills outside it. The top half then gets a row of part 59 along its bottom edge.
   * The bottom half gets rows of parts 1 and 47 along its top edge.
   */
  private void fillSlideHalf(Graphics g, int x, int y, int w, int h, boolean topEdge)
  {
    for (int k = y; k < y + h; k += 24)
    {
      for (int i = x; i < x + w; i += 24)
      {
        g.setClip(x, y, w, h);
        tileAnim.drawClipped(g, 12, i, k, 0);
      }
    }
    
    if (topEdge)
    {
      int l = tileAnim.partWidth(59);
      int k = tileAnim.partHeight(59);
      
      for (int i = x; i < x + w; i += l)
      {
        g.setClip(x, y, w, h);
        tileAnim.drawClipped(g, 59, i, y + h - k, 0);
      }
      return;
    }
    
    int l = tileAnim.partWidth(1);
    for (int i = x; i < x + w; i += l)
    {
      g.setClip(x, y, w, h);
      tileAnim.drawClipped(g, 1, i, y, 0);
    }
    
    l = tileAnim.partWidth(47);
    for (int i = x; i < x + w; i += l)
    {
      g.setClip(x, y, w, h);
      tileAnim.drawClipped(g, 47, i, y, 0);
    }
  }

  /**
   * Wraps text to the screen width minus x on both sides, so the margins are symmetric. When
   * center is set, y is replaced by (320 - lines * lineHeight) >> 1, so three lines of 16 start at
   * 136.
   */
  private void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int outline, byte align, boolean center)
  {
    g.setClip(0, 0, 240, 320);
    TxtShow wrapped = new TxtShow(text, 240 - x * 2, ScreenConstants.lineHeight, linesPerPage, ScreenConstants.font, false);
    wrapped.setStyle(align, color, outlineColor, outline);
    if (center)
    {
      y = 320 - wrapped.lines.length * ScreenConstants.lineHeight >> 1;
    }
    wrapped.draw(g, x, y);
  }

  /**
   * Same as drawText but with a caller-given wrap width and a free left edge, used for columns and
   * labels placed beside images.
   */
  private void drawTextAt(Graphics g, String text, int x, int y, int width, int color, int outlineColor, int outline, byte align, boolean center)
  {
    g.setClip(0, 0, 240, 320);
    TxtShow wrapped = new TxtShow(text, width, ScreenConstants.lineHeight, linesPerPage, ScreenConstants.font, false);
    wrapped.setStyle(align, color, outlineColor, outline);
    if (center)
    {
      y = 320 - wrapped.lines.length * ScreenConstants.lineHeight >> 1;
    }
    wrapped.draw(g, x, y);
  }

  /**
   * Clips to and fills the w by h area at the origin with one colour.
   */
  private static void fillScreen(Graphics g, int color, int w, int h)
  {
    g.setClip(0, 0, w, h);
    g.setColor(color);
    g.fillRect(0, 0, w, h);
  }

  /**
   * Sizes a thumb for pageCount pages along a track that leaves two lines free at top and bottom.
   * The step is the track length divided by pages, rounded up, and the track is rounded up to a
   * whole number of steps. If that still leaves fewer steps than pages, the track is lengthened by
   * one step instead. pageCount must be at least 1, since it divides the track. For example, with
   * lineHeight 16 and 3 pages, the track of 256 gives step 86 and range 258, centred at y 31.
   */
  private static void drawScrollBarAccent(Graphics g, TxtShow t)
  {
    int startY = ScreenConstants.lineHeight << 1;
    int range = 320 - (startY << 1);
    int pages = t.pageCount;
    int step = range % pages == 0 ? range / pages : range / pages + 1;
    if (range % step != 0)
    {
      range = (range / step + 1) * step;
    }
    if (range / step < pages)
    {
      range = 320 - (startY << 1) + step;
    }
    int baseY = 320 - range >> 1;
    
    g.setColor(16742144);
    g.setClip(0, 0, 240, 320);
    // The thumb moves one step per scrollLine, so page 1 of that example starts at y 117.
    g.fillRect(240 - ScreenConstants.sideMargin, baseY + step * GameEngine.scrollLine, 4, step);
    
    g.setClip(0, 0, 240, 320);
    g.drawRect(240 - ScreenConstants.sideMargin, baseY, 4, range);
  }

  /**
   * Resets scrolling and wraps the selected character's story to the width beside its portrait,
   * two lines per page. drawCharacterDetails draws it, and id 13 must have loaded the portraits
   * first.
   */
  public final void prepareStory()
  {
    GameEngine.scrollLine = 0;

    int w = 240 - (characterImages[engine.selection].getWidth() + ScreenConstants.sideMargin);
    storyText = new TxtShow(engine.texts[73 + engine.selection], w, ScreenConstants.lineHeight, 2, ScreenConstants.font, false);

    byte align = 0;
    int fore = 3355443;
    int back = 16777215;
    int extra = 1;

    storyText.setStyle(align, fore, back, extra);
  }

  /**
   * Same sizing as drawScrollBarAccent with six lines of margin at each end, so a lineHeight of 16
   * leaves a 128 px track; used for the short story text.
   */
  private static void drawScrollBarLight(Graphics g, TxtShow text)
  {
    int margin = ScreenConstants.lineHeight * 6;
    int range = 320 - (margin << 1);
    int pages = text.pageCount;
    int step = range % pages == 0 ? range / pages : range / pages + 1;
    if (range % step != 0)
    {
      range = (range / step + 1) * step;
    }
    if (range / step < pages)
    {
      range = 320 - (margin << 1) + step;
    }
    int baseY = 320 - range >> 1;

    g.setColor(16777215);
    g.setClip(0, 0, 240, 320);
    g.fillRect(240 - ScreenConstants.sideMargin, baseY + step * GameEngine.scrollLine, 4, step);
    g.setClip(0, 0, 240, 320);
    g.drawRect(240 - ScreenConstants.sideMargin, baseY, 4, range);
  }

  /**
   * Same sizing with the end padding chosen by the caller, for screens outside this class.
   */
  public static void drawScrollBar(Graphics g, TxtShow text, int paddingPx)
  {
    int range = 320 - (paddingPx << 1);
    int pages = text.pageCount;
    int step = range % pages == 0 ? range / pages : range / pages + 1;
    if (range % step != 0)
    {
      range = (range / step + 1) * step;
    }
    if (range / step < pages)
    {
      range = 320 - (paddingPx << 1) + step;
    }
    int baseY = 320 - range >> 1;

    g.setColor(15897600);
    g.setClip(0, 0, 240, 320);
    g.fillRect(240 - ScreenConstants.sideMargin, baseY + step * GameEngine.scrollLine, 4, step);
    g.setClip(0, 0, 240, 320);
    g.drawRect(240 - ScreenConstants.sideMargin, baseY, 4, range);
  }
}
