/*
 * Walks the main menu. The second item opens a scrollable help dialog (mode 7) that a held DOWN
 * key scrolls and SOFT_RIGHT closes. A later item returns to the language screen, where moving UP
 * from the first entry selects index 4 and switches the text table.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Jobs 3 and 4: the menu's selection moves, help scrolls and goes back, language asks again. */
public class MenuTest {
    @Test
    public void menuOpensHelpAndLanguage() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.dialog();
        MessageBox help = Game.messageBox;
        assertEquals(7, help.mode);
        assertTrue(help.scrollable);
        Phone.hold(Phone.DOWN, 300);
        // Scrolling moves the text up, so the offset drops below 0.
        assertTrue("scrolled by the key", help.scrollOffset < 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.screen(3);
        // Two steps down from the first item reach the item that goes back to screen 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        assertEquals(4, Mid.operatorIndex);
        // Entry 5 of the newly loaded texts shows the switch took effect.
        assertEquals("SALIR", Game.texts[5]);
    }
}
