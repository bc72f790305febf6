package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Job 2 and 3: a known country code picks the language with no question; sflags hide more games. */
public class KnownCountryTest {
    @Test
    public void subscriberCountryPicksTheLanguage() throws Exception {
        // With a known country code the language screen is skipped, so the test waits straight for
        // screen 3.
        Phone.start("zedid: 0331234567\nsflags: 100\n");
        Phone.screen(3);
        assertEquals(1, Mid.operatorIndex);
        for (int i = 0; i < Game.menus[0].length; i++) {
            // sflags 100 must keep menu item 10 out of the main menu.
            assertTrue(Game.menus[0][i] != 10);
        }
        assertTrue(Mid.requestUrl.indexOf("&033") > 0);
    }
}
