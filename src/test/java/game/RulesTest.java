/*
 * Checks cell rules on the shipped level. A held DOWN stops the green member at a wall, pressing
 * '3' three times then FIRE on a clear cell hides him, and the member in actors[3] walking onto
 * the mine dies, which removes the mine.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cell rules a mission rests on: walls stop a walk, clear cells hide, a mine kills once. */
public class RulesTest {
    @Test
    public void wallsHidingSpotsAndMines() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        final Actor green = Game.actors[0];
        green.spawnAt(80, 150);
        Phone.hold(Phone.DOWN, 1000);
        // Row 6 begins at y 192 (6 x 32), so a walk from row 4 must end above it.
        assertTrue("stops at the wall of row 6", green.getY() > 170 && green.getY() < 192);

        // Cell (7, 7) is a clear cell, the only kind that lets a member hide.
        green.spawnAt(240, 240);
        Phone.press('3');
        Phone.press('3');
        Phone.press('3');
        Phone.press(Phone.FIRE);
        Phone.waitFor("hidden", new Phone.Check() { public boolean ok() { return green.state == 11; } });
        assertFalse(green.isVisible());

        final Actor ghost = Game.actors[3];
        ghost.spawnAt(48, 250);
        // Key '1' cycles the controlled member, and looping covers however many presses reach
        // actors[3].
        while (Game.controlledActor != ghost) {
            Phone.press('1');
        }
        // (48, 272) is column 1, row 8, where layer 1 holds the mine (type 7). It reads 0 after it
        // goes off, so it kills once.
        assertEquals(7, TileMap.cellType(48, 272, 1));
        Phone.hold(Phone.DOWN, 500);
        Phone.waitFor("the mine kills", new Phone.Check() { public boolean ok() { return ghost.state == 4 || ghost.state == 6; } });
        assertEquals(0, TileMap.cellType(48, 272, 1));
        assertEquals("switching keeps the hidden member hidden", 11, green.state);
    }
}
