/*
 * Keeps the game's static level tables, resource paths and shared images, and offers stepwise
 * loading, menu-frame building and bitmap-font text drawing. A loading screen calls loadStep or
 * loadImages with step 0, 1, 2 and so on, and each call returns a progress percent that reaches
 * 100 after the last step. loadLevel fills the level percents and levelRegions from levelParams
 * and levelEntries. buildBoard turns a byte grid, either a frame from buildFrame or a map from
 * NorlevanPets, into a SpriteLayer. Text goes through drawText or drawCenteredText, then drawChar,
 * then drawClipped, which cuts one glyph out of a font strip by clipping and shifts it by the
 * NorlevanPets.mode and speed offsets.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameData {
  // Per level: theme, score goal, hazard rate
  public static final byte[][] levelParams = {
    {0, 100, 10},  {0, 100, 50},  {0, 100, 75},  {0, 100, 75},{0, 100, 20},  {0, 100, 50},  {0, 100, 25},  {0, 100, 90},  {0, 100, 40},  {0, 100, 50},
    {0, 100, 60},  {0, 100, 40},  {0, 100, 50},  {0, 100, 80},  {0, 100, 5},{0, 100, 90},  {0, 100, 70},  {0, 56,  40},  {0, 100, 10},  {0, 100, 20},
    {0, 100, 70},  {0, 100, 30},  {27, 76,  40},  {0, 100, 20},  {0, 100, 90},  {0, 100, 75},  {0, 31,  20},  {0, 100, 50},  {0, 100, 10},  {0, 100, 80},
		{0, 50,  30},  {0, 100, 50},  {25, 76,  65},  {0, 100, 90},  {25, 100, 90},  {0, 100, 90},  {0, 100, 10},  {0, 100, 60},{0, 100, 70},  {20, 82, 60},
		{0, 100, 50},  {0, 100, 10},   {0, 100, 50}
  };

  // { level, then the five values copied into levelRegions }
  public static final byte[][] levelEntries = {
    { 1,  5, 3, 0, 0, 0 },
    { 2,  2, 0, 0, 1, 0 },
    { 2, 11, 0, 0, 1, 0 },
    { 3,  0, 1, 0, 0, 0 },
    { 3, 12, 1, 0, 2, 1 },
    { 4,  0, 0, 0, 0, 1 },
    { 4,  6, 0, 0, 0, 1 },
    { 4, 12, 0, 0, 2, 1 },
    { 5,  3, 2, 1, 0, 0 },
    { 6,  1, 2, 1, 0, 2 },
    { 6,  7, 5, 1, 1, 0 },
    { 6, 14, 1, 1, 2, 2 },
    { 7,  0, 0, 1, 0, 2 },
    { 7,  4, 5, 1, 2, 2 },
    { 7, 12, 0, 1, 2, 2 },
    { 7,  9, 5, 1, 0, 2 },
    { 8,  0, 0, 1, 0, 2 },
    { 8,  3, 0, 1, 0, 2 },
    { 8, 11, 2, 0, 2, 0 },
    { 9,  2, 1, 1, 0, 2 },
    { 9,  8, 0, 1, 0, 2 },
    { 9, 13, 2, 1, 2, 2 },
    { 9, 13, 7, 1, 2, 2 },
    { 10,  3, 3, 1, 0, 2 },
    { 10, 11, 3, 1, 0, 2 },
    { 10,  6, 8, 1, 0, 2 },
    { 10,  8, 8, 1, 2, 2 },
    { 11,  3, 0, 1, 2, 2 },
    { 11, 13, 0, 1, 2, 2 },
    { 11,  4, 4, 0, 0, 1 },
    { 11, 11, 4, 0, 2, 1 },
    { 12,  4, 0, 0, 0, 1 },
    { 12,  8, 0, 0, 0, 1 },
    { 12, 13, 0, 0, 0, 1 },
    { 13,  0, 2, 1, 0, 2 },
    { 13,  7, 1, 1, 0, 2 },
    { 13, 13, 2, 1, 0, 2 },
    { 14,  8, 5, 2, 2, 0 },
    { 15, 0, 1, 0, 0, 1 },
    { 15, 0, 7, 2, 0, 1 },
    { 15, 12, 1, 2, 2, 1 },
    { 16, 1, 0, 2, 0, 1 },
    { 16, 10, 0, 2, 2, 1 },
    { 16, 9, 8, 1, 2, 0 },
    { 17, 0, 1, 2, 1, 1 },
    { 17, 4, 6, 2, 1, 1 },
    { 17, 8, 1, 2, 1, 1 },
    { 17, 12, 5, 2, 1, 1 },
    { 18, 10, 0, 2, 0, 1 },
    { 18, 10, 3, 2, 0, 1 },
    { 19, 7, 0, 2, 1, 0 },
    { 19, 1, 0, 1, 0, 0 },
    { 19, 12, 0, 1, 0, 0 },
    { 20, 5, 3, 2, 2, 1 },
    { 20, 11, 3, 2, 2, 1 },
    { 20, 2, 7, 2, 0, 1 },
    { 21, 7, 4, 4, 2, 0 },
    { 22, 6, 0, 0, 0, 0 },
    { 22, 7, 3, 0, 0, 0 },
    { 22, 6, 6, 0, 0, 0 },
    { 23, 1, 2, 1, 0, 2 },
    { 23, 5, 6, 1, 0, 2 },
    { 23, 13, 2, 1, 2, 2 },
    { 24, 5, 4, 3, 0, 0 },
    { 25, 0, 0, 3, 0, 4 },
   	{ 25, 0, 5, 3, 2, 4 },
   	{ 25, 12, 3, 0, 2, 1 },
    { 26, 0, 0, 1, 2, 0 },
    { 26, 11, 0, 1, 2, 0 },
    { 26, 6, 5, 3, 2, 0 },
    { 27, 5, 6, 2, 0, 1 },
    { 27, 10, 4, 2, 0, 1 },
    { 27, 10, 12, 2, 2, 1 },
    { 28, 0, 3, 0, 0, 0 },
    { 28, 5, 0, 3, 0, 0 },
    { 28, 12, 0, 0, 2, 0 },
    { 29, 4, 4, 2, 0, 0 },
    { 29, 8, 7, 2, 0, 0 },
    { 29, 12, 10, 2, 0, 0 },
    { 30, 1, 2, 0, 0, 0 },
    { 30, 6, 2, 0, 0, 0 },
    { 30, 11, 5, 0, 2, 0 },
    { 30, 1, 8, 2, 0, 1 },
    { 31, 2, 0, 1, 2, 2 },
    { 31, 8, 0, 1, 0, 2 },
    { 31, 13, 0, 1, 2, 2 },
    { 31, 7, 4, 3, 1, 0 },
    { 32, 1, 0, 3, 0, 4 },
    { 32, 1, 6, 3, 0, 4 },
    { 32, 12, 4, 2, 2, 0 },
    { 33, 7, 1, 2, 2, 0 },
    { 33, 0, 11, 3, 0, 4 },
    { 33, 13, 11, 3, 2, 4 },
    { 34, 0, 0, 0, 0, 0 },
    { 34, 0, 7, 3, 0, 0 },
    { 34, 7, 3, 0, 0, 1 },
    { 34, 12, 0, 0, 0, 0 },
    { 35, 4, 4, 1, 2, 0 },
    { 35, 8, 3, 1, 2, 0 },
    { 35, 11, 0, 1, 2, 0 },
    { 35, 12, 9, 3, 2, 4 },
    { 36, 4, 0, 1, 2, 2 },
    { 36, 4, 8, 1, 0, 2 },
    { 36, 11, 4, 1, 2, 2 },
    { 37, 1, 2, 3, 0, 0 },
  	{ 37, 5, 5, 3, 0, 0 },
  	{ 37, 9, 8, 3, 0, 0 },
    { 38, 0, 0, 1, 0, 2 },
    { 38, 4, 0, 1, 0, 2 },
    { 38, 7, 0, 1, 0, 2 },
    { 38, 0, 4, 0, 2, 0 },
    { 38, 4, 4, 0, 2, 0 },
    { 38, 1, 9, 1, 0, 2 },
    { 39, 0, 0, 2, 0, 1 },
    { 39, 6, 0, 2, 0, 1 },
    { 39, 6, 5, 3, 2, 0 },
    { 39, 13, 5, 2, 2, 1 },
    { 40, 2, 1, 2, 0, 0 },
    { 40, 11, 1, 2, 2, 1 },
    { 40, 6, 7, 3, 0, 4 },
    { 41, 1, 11, 2, 0, 1 },
    { 41, 7, 1, 2, 1, 0 },
    { 41, 13, 11, 2, 2, 1 },
    { 42, 7, 4, 5, 0, 0 }
  };

  public static final int boardWidth = 153 * NorlevanPets.maxPets;
  /**
   * Scratch buffer holding the caller's clip (x, y, width, height); drawClipped overwrites it on
   * every glyph and restores the clip from it afterwards.
   */
  public static int[] clipBounds = new int[4];
   
  /**
   * Pixel advance per glyph in drawText and textWidth, and the width of one glyph slot in the font
   * strip; drawCenteredText and the non-primary font use one pixel less.
   */
  private static byte charWidth = 7;
  /**
   * Besides being the source row offset of the main font, it sets the glyph source height (textY +
   * 6 = 15), the strip height passed to drawClipped (textY * 2 = 18) and drawRightText's baseline
   * (176 - 9 = 167).
   */
  public static byte textY = 9;

  public static final String[] musicPaths = {
    "/menu.mid",
    "/lose.mid",
    "/cine.mid",
    "/start.mid",
    "/win.mid"
  };

  /**
   * buildBoard uses it as the tile sheet for the menu frame grids, with tiles of cellSize by
   * tileHeight pixels.
   */
  public static Image boardImage;
  /**
   * backgroundImage, panelImage and frameImage are filled by loadStep steps 1, 2 and 3 from
   * imagePaths ids 56, 39 and 37.
   */
  public static Image backgroundImage;
  public static Image panelImage;
  public static Image frameImage;
  public static Image extraImage;
  public static Image lifeIcon;

  // Level building
  public static byte cellSize = 8;
  public static byte tileHeight = 8;
  /**
   * Set by loadLevel as level / 30 + 1, so levels 1 to 29 give 1 and levels 30 to 43 give 2.
   */
  public static int worldIndex;
  /**
   * These three percents are columns 0, 1 and 2 of levelParams row level - 1; for level 23 they
   * are 27, 76 and 40.
   */
  public static int levelLeftPercent;
  public static int levelRightPercent;
  public static int levelStartPercent;
  /**
   * Rows of {x, y, type, dir, size}, in levelEntries order; loadLevel empties it and then appends
   * one row per matching entry.
   */
  public static int[][] levelRegions;

  /**
   * A position in this array is the id taken by loadImage and createSprite. For the "none" and
   * null entries Image.createImage throws, and loadImage returns null instead.
   */
  public static final String[] imagePaths = {
    "/bloc_hori_expl.png",
    "/bloc_verti_expl.png",
    "/BOSS1_bobo.png",
    "/BOSS1_qui_tourne.png",
    "/BOSS2_coquille.png",
    "/BOSS2_coquille2.png",
    "/BOSS2_poussin.png",
    "/BOSS3_malade.png",
    "/BOSS3_qui_tourne.png",
    "/BOSS3_speed.png",
    "/BOSS4_carapace.png",
    "/BOSS4_patte.png",
    "/BOSS4_tete.png",
    "/cadre.png",
    "/cochon1.png",
    "/cochon2.png",
    "/cochon3.png",
    "/cochon4.png",
    "/decor1.png",				
    "/decor2.png",
    "/vie.png",
    "/vie.png",
    "/vie.png",
    "/explosion.png",
    "/explosion_koala.png",
    "/flatus.png",
    "/gameover.png",
    "/grapin_corde1.png",
    "/grapin_pointe1.png",
    "/grapin_pointe2.png",
    "/koala1.png",
    "/koala2.png",
    "/koala3.png",
    "/koala4.png",
    "/loading.png",
    "/ip4u.png",
    "/mandy.png",
    "/mandy_menu.png",
    "/menuflatus.png",
    "/oeil.png",
    "/poussin1.png",
    "/poussin2.png",
    "/poussin3.png",
    "/poussin4.png",
    "/poussin5.png",
    "/poussin6.png",
    "none",
    "none",
    "/sol.png",
    "none",
    "/theme1.png",
    "/theme2.png",
    null,
    null,
    null,
    "/tir.png",
    "/titre_menu.png",
    "/tortue1.png",				
    "/tortue2.png",
    "/tortue3.png",
    "/tortue4.png",
    "/trame.png",
    "/vie.png",
    "/vomis.png",
    "/youwin.png",
    "/font_large.png",
    "/ready.png",
    "/go.png",
    "/intro.png",
		"/arrows.png",
    null,
    "/youlose.png",
    "/font_small.png"
  };

  // Frame columns and rows of each sprite sheet
  public static final byte[][] spriteGrid = {
    {2,1}, {2,1}, {6,1}, {4,1}, {5,1}, {2,1}, {3,1}, {1,1}, {4,1}, {2,1},
    {4,1}, {4,1}, {1,1}, {13,1}, {2,1}, {2,1}, {2,1}, {1,1}, {1,1}, {1,1},
    {1,1}, {1,1}, {1,1}, {1,1}, {1,1}, {7,1}, {1,1}, {1,1}, {1,1}, {2,1},
    {4,1}, {4,1}, {2,1}, {1,1}, {1,1}, {1,1}, {5,1}, {1,1}, {1,1}, {1,1},
    {1,1}, {2,1}, {1,1}, {2,1}, {1,1}, {1,1}, {1,1}, {1,1}, {1,1}, {1,1},
    {8,4}, {8,4}, {8,4}, {8,4}, {8,4}, {1,1}, {1,1}, {4,1}, {4,1}, {4,1},
    {1,1}, {1,1}, {1,1}, {1,1}, {1,1}
  };

  // Fonts
  public static Image fontImage;
  public static Image fontAltImage;

  /**
   * Performs one loading step per call and returns the percent done: 25, 50, 75, 99, and 100 for
   * any step above 3. Steps 0 and the final one sleep half a second each. Because loadImage
   * returns null instead of throwing, a missing image still lets the step report its percent.
   */
  public static int loadStep(int step) {
    int progress = 0;
    try {
      if (step == 0) {
        // First step to loading
        try {
          Thread.sleep(500);
        } catch (Exception e) {}
        progress = 25;
      } else if (step == 1) {
        backgroundImage = loadImage(56);
        progress = 50;
      } else if (step == 2) {
        panelImage = loadImage(39);
        progress = 75;
      } else if (step == 3) {
        frameImage = loadImage(37);

        progress = 99;

      // Complete loading sequence
      } else {
        try {
          Thread.sleep(500);
        } catch (Exception e) {}
        progress = 100;
      }
    } catch (Exception e) {}
    
    return progress;
  }

  /**
   * Performs one step of gameplay image loading per call and returns its percent, from 10 up to
   * 100. Steps must run in order because step 4 cuts frames from the sheet and frame size set in
   * step 3. A step that throws, for example when getWidth is called on a null image from
   * loadImage, lands in the catch and returns 0 instead of its percent.
   */
  public static int loadImages(int step) {
    int progress = 0;
    try {
      // Loading steps
      if (step == 0) {
        progress = 10;
        
      } else if (step == 1) {
        GameView.roadImage = loadImage(38);
        progress = 20;
        
      } else if (step == 2) {
        GameView.groundImage = loadImage(48);
        progress = 30;
        
      } else if (step == 3) {
        GameView.sheetImage = loadImage(25);
        // The sheet holds seven equal frames side by side; integer division drops any remainder,
        // so a 150-pixel-wide sheet gives 21-pixel frames.
        GameView.frameWidth = GameView.sheetImage.getWidth() / 7;
        GameView.frameHeight = GameView.sheetImage.getHeight();
        GameView.bounceFrameA = Image.createImage(GameView.sheetImage, GameView.frameWidth * 0, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_NONE);
        GameView.bounceFrameB = Image.createImage(GameView.sheetImage, GameView.frameWidth * 1, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_NONE);
        // Same two columns as the bounce frames, but mirrored horizontally.
        GameView.slideFrameA  = Image.createImage(GameView.sheetImage, GameView.frameWidth * 0, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_MIRROR);
        GameView.slideFrameB  = Image.createImage(GameView.sheetImage, GameView.frameWidth * 1, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_MIRROR);
        progress = 40;
      } else if (step == 4) {
        // Relies on sheetImage and frameWidth from step 3; if step 4 runs first, the null sheet
        // throws inside the try and the call returns 0.
        GameView.dropFrameA = Image.createImage(GameView.sheetImage, GameView.frameWidth * 3, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_MIRROR);
        GameView.dropFrameB = Image.createImage(GameView.sheetImage, GameView.frameWidth * 4, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_MIRROR);
        // Column 2 yields two images: loadingFrame unmirrored and dropFrameC mirrored.
        GameView.loadingFrame = Image.createImage(GameView.sheetImage, GameView.frameWidth * 2, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_NONE);
        GameView.dropFrameC = Image.createImage(GameView.sheetImage, GameView.frameWidth * 2, 0, GameView.frameWidth, GameView.frameHeight, Sprite.TRANS_MIRROR);
        progress = 50;
        
      } else if (step == 5) {
        GameView.mandyImage = loadImage(36);
        // The Mandy strip holds five frames, so clipWidth is one fifth of its width.
        GameView.clipWidth = GameView.mandyImage.getWidth() / 5;
        GameView.clipHeight = GameView.mandyImage.getHeight();
        // Mirroring the whole strip also reverses the frame order: original frame k appears,
        // flipped, at column 4 - k of mandyMirrored.
        GameView.mandyMirrored = Image.createImage(GameView.mandyImage, 0, 0, GameView.mandyImage.getWidth(), GameView.mandyImage.getHeight(), Sprite.TRANS_MIRROR);
        progress = 60;
        
      } else if (step == 6) {
        GameView.digitD = loadImage(17);
        GameView.digitC = loadImage(45);
        GameView.digitB = loadImage(60);
        GameView.digitA = loadImage(33);
        progress = 70;
        
      } else if (step == 7) {
        Image pigSheet = loadImage(14);
        Image chickSheet = loadImage(40);
        Image turtleSheet = loadImage(57);
        // The pig sheet is split into its left and right halves.
        GameView.pigImageA = Image.createImage(pigSheet, 0, 0, pigSheet.getWidth() / 2, pigSheet.getHeight(), Sprite.TRANS_NONE);
        GameView.pigImageB = Image.createImage(pigSheet, pigSheet.getWidth() / 2, 0, pigSheet.getWidth() / 2, pigSheet.getHeight(), Sprite.TRANS_NONE);
        // The chick image is a copy of the whole sheet, not a single frame.
        GameView.chickImage = Image.createImage(chickSheet, 0, 0, chickSheet.getWidth(), chickSheet.getHeight(), Sprite.TRANS_NONE);
        // Column 0 of the four-column turtle sheet, unrotated.
        GameView.turtleImageB = Image.createImage(turtleSheet, 0, 0, turtleSheet.getWidth() / 4, turtleSheet.getHeight(), Sprite.TRANS_NONE);
        progress = 80;
      } else if (step == 8) {
        // The turtle sheet is loaded again because images from the earlier step are local
        // variables.
        Image turtleSheet = loadImage(57);
        Image koalaSheet = loadImage(30);
        // Column 1 of the 4-column turtle sheet is turned three ways for the other three turtle
        // images.
        GameView.turtleImageD = Image.createImage(turtleSheet, turtleSheet.getWidth() / 4, 0, turtleSheet.getWidth() / 4, turtleSheet.getHeight(), Sprite.TRANS_ROT180);
        GameView.turtleImageC = Image.createImage(turtleSheet, turtleSheet.getWidth() / 4, 0, turtleSheet.getWidth() / 4, turtleSheet.getHeight(), Sprite.TRANS_ROT270);
        GameView.turtleImageA = Image.createImage(turtleSheet, turtleSheet.getWidth() / 4, 0, turtleSheet.getWidth() / 4, turtleSheet.getHeight(), Sprite.TRANS_ROT90);
        GameView.koalaImage = Image.createImage(koalaSheet, 0, 0, koalaSheet.getWidth() / 4, koalaSheet.getHeight(), Sprite.TRANS_NONE);
        progress = 90;
        
      // Pre-render the level labels
      } else if (step == 9) {
        if (NorlevanPets.speed >= 0) {  
          // The label canvas is 176 pixels wide and 225 + 20 * phase tall; a negative speed adds
          // its magnitude, so phase 2 with speed -10 gives 225 + 40 + 10 = 275.
          GameView.pulseImage = Image.createImage(176, 225 + 20 * NorlevanPets.phase);
        } else {
          GameView.pulseImage = Image.createImage(176, 225 + 20 * NorlevanPets.phase + (-NorlevanPets.speed));
        }
        
        // The graphics object is kept in GameView.cachedGraphics, and the whole canvas is painted
        // black before labels go on it.
        GameView.cachedGraphics = GameView.pulseImage.getGraphics();
        GameView.cachedGraphics.setColor(0x000000);
        GameView.cachedGraphics.fillRect(0, 0, GameView.pulseImage.getWidth(), GameView.pulseImage.getHeight());
        
        int offset = 0;
        // drawClipped adds NorlevanPets.speed to every glyph, so this offset of -speed cancels it
        // and label i lands at 15 * i (minus drawChar's 3 pixels) on the canvas.
        if (NorlevanPets.speed < 0) offset = -NorlevanPets.speed;
        for (int i = 0; i < IntroScreen.levelLabels[GameView.difficultyLevel].length; i++) {
          // x 88 is the middle of the 176-pixel canvas; each label line is 15 pixels below the
          // previous one.
          drawCenteredText(GameView.cachedGraphics, false, IntroScreen.levelLabels[GameView.difficultyLevel][i], 88, 15 * i + offset);
        }
        progress = 99;
        
      } else {
        progress = 100;
        System.gc();
      }
    } catch (Exception e) {}
    
    return progress;
  }

  /**
   * Builds a tile layer for a board: case 3 is the score frame, case 8 is the score frame plus a
   * small right-side panel, and any other value loads a level map. Frame grids use boardImage with
   * 8 by 8 tiles, and level maps use image id 18 with 11 by 11 tiles.
   */
  public static SpriteLayer buildBoard(int selectedLevel) {
    byte[][] grid = null;
    boolean customLevel = false;
    Image tileImage = null;
    byte tileWidth = cellSize;
    byte tileHeight = GameData.tileHeight;
    byte[][] frame;

    switch (selectedLevel) {
      // Score board frame
      case 3:
        System.out.println("MENU_PF_SCORE");
        grid = new byte[18][18];
        for (int y = 0; y < 18; y++) {
          for (int x = 0; x < 18; x++) {
            grid[y][x] = 0;
          }
        }
        // The tab width comes from the label in IntroScreen.texts[6]: a 5-character label gives
        // ((5 + 3) * 7) / 8 = 7 cells, which buildFrame then cuts to 6 because 5 is odd and below
        // 6.
        frame = buildFrame(grid, 0, 7, 15, 10, ((IntroScreen.texts[6].length() + 3) * charWidth) / cellSize, false, false, false, IntroScreen.texts[6].length());
        break;

      // Score board frame with an extra right-side panel
      case 8:
        System.out.println("MENU_PF_SCORE2");
        grid = new byte[22][22];
        for (int y = 0; y < 22; y++) {
          for (int x = 0; x < 22; x++) {
            grid[y][x] = 0;
          }
        }
        // buildFrame writes into the array it is given and returns that same array, so the second
        // frame is drawn onto the first.
        grid = buildFrame(grid, 0, 7, 15, 10, ((IntroScreen.texts[6].length() + 3) * charWidth) / cellSize, false, false, false, IntroScreen.texts[6].length());
        // The x of 16 is replaced inside buildFrame because openRight is set; a width of 4 gives x
        // = (176 - 36) / 8 - 3 = 14.
        frame = buildFrame(grid, 16, 20, ((IntroScreen.texts[30].length() + 1) * charWidth) / cellSize, 3, 0, false, false, true, 2);
        break;

      // Build the regular map
      default:
        tileImage = loadImage(18);
        // The map index passed on is selectedLevel minus 11, so selectedLevel 12 asks for map 1.
        frame = NorlevanPets.instance.loadLevelMap(selectedLevel - 11);
        customLevel = true;
        break;
    }

    SpriteLayer map = new SpriteLayer();
    
    // The layer is sized from the grid's row count and the length of its first row.
    map.setSize(frame.length, frame[0].length);
    // A failure while setting the tile sheet is swallowed and the map is still returned.
    try {
      if (!customLevel) {
        map.setTileSheet(boardImage, tileWidth, tileHeight);
      } else {
        map.setTileSheet(tileImage, 11, 11);
      }
    } catch (Exception e) {}
    
    for (int y = 0; y < frame.length; y++) {
      for (int x = 0; x < frame[y].length; x++) {
        // Grids are indexed [row][column], so frame[x][y] is row x, column y, and setCell receives
        // the column first. Bounding x by frame[y].length matches the row count only for square
        // grids, such as the 18 by 18 and 22 by 22 menu grids. Zero cells are skipped.
        if (frame[x][y] != 0) {
          map.setCell(y, x, frame[x][y]);
        }
      }
    }
    
    return map;
  }

  /**
   * Loads the numbers of the given 1-based level into the static fields and rebuilds levelRegions
   * from every levelEntries row tagged with that level.
   */
  public static void loadLevel(int level) {
    // Levels above 43 (the number of levelParams rows) return before anything is reset. Level 43
    // passes, but no levelEntries row carries it, so levelRegions ends up empty.
    if ((level < 0) || (level > levelParams.length)) return;

    // add blocks from regions
    levelRegions = new int[0][5];
    worldIndex = (level / 30) + 1;
    levelLeftPercent = levelParams[level - 1][0];
    levelRightPercent = levelParams[level - 1][1];
    levelStartPercent = levelParams[level - 1][2];

    // Rows are sorted by level and every level from 1 on has at least one row, so a level's rows
    // start at index level - 1 or later. For example, level 3 scans from index 2 and its rows
    // begin at 3. The scan runs to the end of the table.
    for (int i = level - 1; i < levelEntries.length; i++) {
      if (levelEntries[i][0] == level) {
        addLevelEntry(
          levelEntries[i][1],
          levelEntries[i][2],
          levelEntries[i][3],
          levelEntries[i][4],
          levelEntries[i][5]
        );
      }
    }
  }

  // Appends an entry to levelRegions
  private static void addLevelEntry(int x, int y, int type, int dir, int size) {
    // The five values after a levelEntries row's level number are stored in the order given.
    int[] newEntry = {x, y, type, dir, size};
    // Each append copies the row references into an array one longer, so the rows themselves are
    // shared, not duplicated.
    int[][] newList = new int[levelRegions.length + 1][5];
    for (int k = 0; k < levelRegions.length; k++) {
      newList[k] = levelRegions[k];
    }
    newList[levelRegions.length] = newEntry;
    levelRegions = newList;
  }

  /**
   * Builds a Sprite whose frame size is the sheet size divided by spriteGrid's columns and rows
   * for the same id; for id 13, a 13-by-1 grid, each frame is one thirteenth of the width. It
   * returns null when the image fails or the id lies past spriteGrid's end, since that lookup
   * throws inside the try.
   */
  public static Sprite createSprite(int id) {
    Image sheet = loadImage(id);
    if (sheet == null) return null;
    
    try {
      return new Sprite(sheet, sheet.getWidth() / spriteGrid[id][0], sheet.getHeight() / spriteGrid[id][1]);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns null for an id outside imagePaths or when Image.createImage throws, so callers must
   * handle null. Each call creates a new Image.
   */
  public static Image loadImage(int id) {
    if (id < 0 || id >= imagePaths.length) return null;
    
    try {
      return Image.createImage(imagePaths[id]);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Draws the srcW by srcH cell at (srcX, srcY) of a strip at (destX, destY) by clipping, rather
   * than by copying the region.
   */
  private static void drawClipped(Graphics g, Image image, int imgW, int imgH, int srcX, int srcY, int srcW, int srcH, int destX, int destY) {
    clipBounds[0] = g.getClipX();
    clipBounds[1] = g.getClipY();
    clipBounds[2] = g.getClipWidth();
    clipBounds[3] = g.getClipHeight();

    // The screen offsets NorlevanPets.mode and speed are added to every glyph.
    int x = destX + NorlevanPets.mode;
    int y = destY + NorlevanPets.speed;
    // The new clip is the old clip intersected with the glyph rectangle. With a saved clip from x
    // 0, width 176, and a glyph at x 172 with srcW 7, the clip becomes x 172, width 176 - 172 = 4,
    // so only 4 columns show.
    g.setClip(
      Math.max(x, clipBounds[0]),
      Math.max(y, clipBounds[1]),
      Math.min(clipBounds[0] + clipBounds[2], x + srcW) - Math.max(x, clipBounds[0]),
      Math.min(clipBounds[1] + clipBounds[3], y + srcH) - Math.max(y, clipBounds[1]));

    // With a centre anchor, passing the strip's full size places its top-left corner at (x - srcX,
    // y - srcY), so source pixel (srcX, srcY) falls exactly on (x, y).
    g.drawImage(image, x - srcX + imgW / 2, y - srcY + imgH / 2, Graphics.VCENTER | Graphics.HCENTER);
    // Restoring the saved clip keeps each glyph's clipping from affecting later drawing.
    g.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
  }

  /**
   * Maps one character to its slot in the font strip and draws it; characters with no slot draw
   * nothing, but callers still advance the pen.
   */
  private static void drawChar(Graphics g, char c, boolean useAltFont, int x, int y, boolean primary) {
    int charX = -1;
    int yOffset = 0;
    byte cw = charWidth;

    // The main row is read from textY pixels down the strip, and the alt row from 6 pixels above
    // its top.
    if (!useAltFont) yOffset = textY;
    if (useAltFont) yOffset = -6;
    // The non-primary font uses 6-pixel slots instead of 7.
    if (!primary) cw = (byte)(charWidth - 1);

    // Only ASCII a to z are uppercased by subtracting 32; accented lowercase letters are matched
    // directly in the switch below.
    if (c >= 'a' && c <= 'z') c -= 32;
    // With 7-pixel slots, 'C' starts at 2 * 7 = 14 and digit '3' at 7 * 26 + 3 * 7 = 203, since
    // the digits follow the 26 letters.
    if (c >= 'A' && c <= 'Z') charX = (c - 'A') * cw;
    else if (c >= '0' && c <= '9') charX = cw * 26 + (c - '0') * cw;
    else {
      // Punctuation and accented letters use slots after the 36 letters and digits; idx counts
      // from there.
      int idx = -1;
      switch (c) {
        case '¡':
          idx = 1;
          break;
        case '!':
          idx = 0;
          break;
        case '?':
          idx = 2;
          break;
        case '¿':
          idx = 3;
          break;
        case '@':
          idx = 42;
          break;
        case '/':
          idx = 43;
          break;
        case '\'':
          idx = 4;
          break;
        case '.':
          idx = 6;
          break;
        case ',':
          idx = 5;
          break;
        case '(':
          idx = 9;
          break;
        case ')':
          idx = 10;
          break;
        case '{':
          idx = 27;
          break;
        case '}':
          idx = 29;
          break;
        case ':':
          idx = 7;
          break;
        case '-':
          idx = 8;
          break;
        case '©':
          idx = 11;
          break;
        case 'Á':
        case 'á':
          idx = 12;
          break;
        case 'Ã':
        case 'ã':
          idx = 15;
          break;
        case 'É':
        case 'é':
          idx = 16;
          break;
        case 'Ê':
        case 'ê':
          idx = 17;
          break;
        case 'Í':
        case 'í':
          idx = 18;
          break;
        case 'Ó':
        case 'ó':
          idx = 19;
          break;
        case 'ô':
          idx = 21;
          break;
        case 'õ':
          idx = 22;
          break;
        case 'Ú':
        case 'ú':
          idx = 23;
          break;
        case 'Ü':
        case 'ü':
          idx = 24;
          break;
        case 'ç':
          idx = 25;
          break;
        case 'Ñ':
        case 'ñ':
          idx = 26;
          break;
        case 'à':
          idx = 13;
          break;
        case 'â':
          idx = 14;
          break;
        case 'Ì':
          idx = 39;
          break;
        case 'ò':
          idx = 20;
          break;
        case 'Ä':
          idx = 37;
          break;
        case 'Ö':
          idx = 40;
          break;
        case 'Ù':
          idx = 41;
          break;
        case 'È':
          idx = 38;
          break;
      }
      if (idx != -1) {
        // For example, '!' with idx 0 starts at 36 * 7 = 252, and '@' with idx 42 starts at 78 * 7
        // = 546.
        charX = (36 + idx) * cw;
      }
    }

    // Glyphs are drawn 3 pixels above y and cut 15 pixels tall (textY + 6) from a strip taken as
    // 80 slots wide and 18 pixels high.
    int destY = y - 3;
    if (charX != -1 && primary) {
      drawClipped(g, fontImage, 80 * cw, textY * 2, charX, yOffset, cw, textY + 6, x, destY);
    }
    if (charX != -1 && !primary) {
      drawClipped(g, fontAltImage, 80 * cw, textY * 2, charX, yOffset, cw, textY + 6, x, destY);
    }
  }

  /**
   * Draws a line along the bottom of a 176-pixel-wide screen; the flag only chooses alignment, and
   * the glyphs always come from the main font row.
   */
  public static void drawRightText(Graphics g, boolean altFont, String text) {
    int x = 0;
    
    if (NorlevanPets.ready) {
      text = text.concat("}:");
    }
    // Right-aligned from 176 with NorlevanPets.rightCharWidth pixels per character; without
    // altFont x stays 0, so text starts at the left edge.
    if (altFont) x = 176 - text.length() * NorlevanPets.rightCharWidth;
    
    // The baseline is 176 - textY, which is 167.
    int y = 176 - textY;
    if (altFont) drawText(g, false, text, x - 1, y, false);
    else drawText(g, false, text, x + 1, y, false);
  }

  /**
   * Draws text glyph by glyph at 7-pixel spacing; null text draws nothing.
   */
  public static void drawText(Graphics g, boolean altFont, String text, int x, int y, boolean centered) {
    if (text == null) return;
    
    char[] chars = text.toCharArray();
    // Centering shifts left by half the total width, so 10 characters start 35 pixels left of x.
    if (centered) x -= (chars.length * charWidth) / 2;
    
    for (int i = 0; i < chars.length; i++) {
      drawChar(g, chars[i], altFont, x + i * charWidth, y, true);
    }
  }

  /**
   * Centers text at 6-pixel spacing, one less than charWidth, while each glyph is still cut 7
   * pixels wide; 6 characters start 18 pixels left of x.
   */
  private static void drawCenteredText(Graphics g, boolean altFont, String text, int x, int y) {
    char[] chars = text.toCharArray();
    x -= (chars.length * (charWidth - 1)) / 2;
    
    for (int i = 0; i < chars.length; i++) {
      drawChar(g, chars[i], altFont, x + i * (charWidth - 1), y, true);
    }
  }

  /**
   * Matches drawText's 7-pixel spacing, not the 6-pixel spacing of drawCenteredText.
   */
  public static final int textWidth(String text) { return text.length() * charWidth; }

  public static final int getCharWidth() { return charWidth; }
  public static final int getTextY()     { return textY; }

  /**
   * Writes tile codes for a rectangular frame into grid and returns the same array. Rows y to y +
   * height - 1 and columns x to x + width are filled, with an optional tab of extension columns
   * across the row above. An open side uses edge tiles where corners would be.
   */
  private static byte[][] buildFrame(byte[][] grid, int x, int y, int width, int height, int extension, boolean openBottom, boolean openLeft, boolean openRight, int labelLen) {
    // An odd label shorter than 6 characters trims the tab by one column (7 becomes 6); even
    // labels and odd labels of 6 or more keep it.
    if (extension > 0 && labelLen % 2 != 0) {
      if (labelLen < 6) extension--;
    }
    // Frames with an open side are at least 4 cells wide.
    if (width < 4) {
      if (openRight || openLeft) width = 4;
    }

    if (openRight && openBottom) {
      // x is measured back from the 176-pixel right edge using 9 pixels per cell; width 10 gives
      // (176 - 90) / 8 = 10.
      x = (176 - width * (cellSize + 1)) / cellSize;
    }
    if (openRight && !openBottom) {
      openBottom = true;
      // An open-right frame is always treated as open-bottom, and here it moves 3 more cells left.
      x = (176 - width * (cellSize + 1)) / cellSize;
      x--;
      x -= 2;
    }
    // While NorlevanPets.ready is set, open frames grow by two cells to fit the "}:" suffix that
    // drawRightText adds.
    if (NorlevanPets.ready && openRight) {
      width += 2;
      x -= 2;
    }
    if (NorlevanPets.ready && openLeft) {
      width += 2;
    }

    // Place frame
    for (int py = y; py <= y + height; py++) {
      for (int px = x; px <= x + width; px++) {
        // Top row codes are 1, 2 and 3 (left corner, edge, right corner); middle rows use 5, 6 and
        // 7; the bottom row uses 8, 9 and 10.
        if (py == y) {  // top edge
          if (px == x && !openLeft) grid[py][px] = 1;
          else if (px == x + width && !openRight) grid[py][px] = 3;
          else grid[py][px] = 2;
        } else if (py >= y + height - 1) { // bottom edge
          // Only row y + height - 1 gets bottom tiles, and none when openBottom is set; row y +
          // height is never written.
          if (py == y + height - 1 && !openBottom) {
            if (px == x && !openLeft) grid[py][px] = 8;
            else if (px == x + width && !openRight) grid[py][px] = 10;
            else grid[py][px] = 9;
          }
        } else { // middle rows
          if (px == x && !openLeft) grid[py][px] = 5;
          else if (px == x + width && !openRight) grid[py][px] = 7;
          else grid[py][px] = 6;
        }
      }
    }

    // Tab above the frame
    if (extension > 0) {
      // The tab starts one row above the frame. Its second row overwrites the frame's top row with
      // 5 and 6 and closes with 4, so the tab joins the frame's inside.
      y--;
      for (int py = y; py <= y + 1; py++) {
        for (int px = x; px <= x + extension; px++) {
          if (py == y) {
            if (px == x && !openLeft) grid[py][px] = 1;
            else if (px == x + extension && !openRight) grid[py][px] = 3;
            else grid[py][px] = 2;
          } else if (py == y + 1) {
            if (px == x && !openLeft) grid[py][px] = 5;
            else if (px == x + extension && !openRight) grid[py][px] = 4;
            else grid[py][px] = 6;
          }
        }
      }
    }
    return grid;
  }
}
