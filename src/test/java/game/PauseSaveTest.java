package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Jobs 6, 7 and 8: the pause dialog toggles sound and leaves; continue restores the mission. */
public class PauseSaveTest {
    @Test
    public void leavingKeepsTheMissionAndContinueRestoresIt() throws Exception {
        Phone.toMenu();
        assertEquals("no continue item without a saved mission", 5, Game.menus[0].length - 1);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        Phone.hold(Phone.RIGHT, 600);
        int x = Game.actors[0].getX();
        GameObject guard = (GameObject) Game.objects.elementAt(1);
        // Taking away the guard's whole health kills it at once, before the mission is left.
        guard.changeHealth(-guard.health);
        Phone.waitFor("the guard dies", new Phone.Check() { public boolean ok() { return Game.killCount == 1; } });

        // The phone pausing the MIDlet opens the pause dialog; fire on resume goes on.
        Mid.instance.pauseApp();
        Phone.dialog();
        assertEquals(4, Game.messageBox.mode);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.dialog();
        // A guard kept while searching (state 3) is restored without an exception.
        GameObject searcher = (GameObject) Game.objects.elementAt(2);
        assertEquals(7, searcher.kind);
        // Forcing state 3 makes the save hold a guard that is searching.
        searcher.state = 3;
        // Any stack trace printed while saving or restoring lands in console, which must stay
        // empty.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(console, true));
        boolean sound = Mid.soundOn;
        // The first down and fire toggle sound; the second down and fire leave for the menu and
        // keep the mission.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Mid.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(3);

        // The menu now holds continue, second after new game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        // This gives the restored mission a few ticks before its objects are read.
        Thread.sleep(200);
        // System.err is restored before the asserts, so a failing one does not leave it
        // redirected.
        System.setErr(err);
        assertEquals("", console.toString());
        assertEquals(x, Game.actors[0].getX());
        // The guard killed before leaving is restored dead.
        assertEquals(12, ((GameObject) Game.objects.elementAt(1)).state);
        assertEquals(1, Game.killCount);
        assertTrue(Game.playing);
        assertFalse(Game.paused);
    }
}
