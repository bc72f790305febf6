/*
 * Starts a mission, leaves it through the pause dialog so a save exists, continues that save from
 * the menu, then kills actor 2. It checks that the loss screen (4) appears only after 5 s and that
 * record "sv" is gone.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Job 5: a squad member's death loses the mission 5 s later, and the saved mission is gone. */
public class LossTest {
    @Test
    public void deathEndsTheMissionAndClearsTheSave() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.dialog();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.screen(3);
        // Leaving stored the mission, so the menu now holds the continue item, which DOWN then
        // FIRE picks.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        // Timed from the moment of the damage, so the loss dialog must not show before 5000 ms
        // have passed.
        long start = System.currentTimeMillis();
        Game.actors[2].damage((byte) -100);
        Phone.dialog();
        assertEquals(4, Game.screen);
        assertEquals(true, System.currentTimeMillis() - start > 5000);
        // A null reader means the saved mission record was deleted along with the loss.
        assertNull(Mid.openRecordInput("sv"));
    }
}
