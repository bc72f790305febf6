package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.playw.commandos.Mid;

/** Job 8: a squad member's shot reaches a loaded player only while sound is on. */
public class SoundTest {
    // Fire with the first action: the shot leaves as the member goes from state 2 to 3.
    private static void shoot() throws InterruptedException {
        final Actor member = Game.controlledActor;
        Mid.canvas.keyPressed(Phone.FIRE);
        // FIRE is held until state 3, so the shot has left before the release.
        Phone.waitFor("the shot", new Phone.Check() { public boolean ok() { return member.state == 3; } });
        Mid.canvas.keyReleased(Phone.FIRE);
        Thread.sleep(100);
    }

    @Test
    public void aShotSoundsOnlyWhileSoundIsOn() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        // Sound starts off, so the first shot must not reach the player.
        assertFalse(Mid.soundOn);
        shoot();
        assertFalse(AudioPlayer.playing);

        // Sound on in the pause dialog, then back to the mission.
        Phone.press(Phone.SOFT_LEFT);
        Phone.dialog();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the click plays", AudioPlayer.playing);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        // The flag the click set is cleared, so the assert below sees only the shot.
        AudioPlayer.playing = false;
        shoot();
        assertTrue(AudioPlayer.playing);
    }
}
