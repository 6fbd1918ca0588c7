package Norlevan;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Leaving the game ends the MIDlet, so this test has a MIDlet of its own.
 */
public class ExitTest {

   @Test
   public void job13ExitAsksThenEndsTheMidlet() throws Exception {
      // The exit dialog is reached through the menu item labelled 25.
      Game.toMenu();
      Game.menuTo(25);
      Game.waitFor("the exit dialog", 2000, () -> DialogScreen.screenState == 9);
      // The MIDlet still has a context before the key, so the later null shows that this key ended
      // it.
      assertNotNull(MIDletBridge.getMIDletContext(NorlevanPets.instance));
      Game.press(53);
      Game.waitFor("the MIDlet to end", 3000, () -> !NorlevanPets.running && MIDletBridge.getMIDletContext(NorlevanPets.instance) == null);
   }
}
