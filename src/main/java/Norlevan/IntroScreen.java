package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: loads the texts of the saved language, then the menu images one step a tick
 * behind the publisher logo and a progress bar; once loaded, a key opens the main menu. It also
 * holds the game's texts, which NorlevanPets.loadText fills.
 */
public final class IntroScreen {
   // The label table: menu items, dialogs, prompts, and the help, about and story pages
   public static String[] texts = new String[41];
   // The three story groups that the world intro scenes scroll
   public static String[][] levelLabels;
   public static String[] storyLines;
   public static String[] helpLines;
   public static String[] aboutLines;
   // Resource base name of each language's texts
   public static String[] fileNames = new String[]{"english", "french"};
   public static String[] languageNames = new String[]{"ENGLISH", "FRANCAIS"};
   public static int languageCount = 2;
   // 0 while loading, 1 once loaded
   public static int state = 0;
   private static Image logo;
   private static int step = 0;
   private static int progress = 0;

   public static boolean load() {
      // The texts of the saved language load before the logo that paint shows.
      NorlevanPets.instance.loadAllText();
      logo = GameData.loadImage(35);
      return true;
   }

   public final void update() {
      if (state == 0) {
         // One loading step per tick; the value loadStep returns is the percent done, which
         // drawBar shows.
         progress = GameData.loadStep(step);
         ++step;
         // At 100, state 1 stops further steps; step is never reset here.
         if (progress >= 100) {
            state = 1;
         }
      }
   }

   public final void paint(Graphics g) {
      g.setColor(0);
      // Clears the 176 by 176 play area; 88 is its centre, where the logo goes.
      g.fillRect(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
      if (logo != null) {
         g.drawImage(logo, 88 + NorlevanPets.mode, 88 + NorlevanPets.speed, Graphics.HCENTER | Graphics.VCENTER);
      }

      drawBar(g, 22, LayoutConstants.barMargin, 132, 7, progress, 16373098, 0, 14981663);
   }

   public final void onKey(int keyCode) {
      // world.reset(1) opens the menu, the same call Game.toMenu uses.
      NorlevanPets.instance.world.reset(1);
   }

   public static void release() {
      // Drops the logo so it is not held once the intro is done.
      logo = null;
   }

   /**
    * Draws a progress bar at (x, y) of the play area, filled to percent.
    */
   public static void drawBar(Graphics g, int x, int y, int width, int height, int percent, int frameColour, int backColour, int fillColour) {
      x += NorlevanPets.mode;
      y += NorlevanPets.speed;
      g.setColor(backColour);
      g.fillRect(x, y, width, height);
      g.setColor(fillColour);
      // The fill sits inside the 1 px frame and is (width - 2) * percent / 100 wide: 132 wide at
      // 50 gives 65 px.
      g.fillRect(x + 1, y + 1, (width - 2) * percent / 100, height - 2);
      g.setColor(frameColour);
      // drawRect covers width + 1 pixels, so width - 1 keeps the frame on the filled box.
      g.drawRect(x, y, width - 1, height - 1);
   }
}
