package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a mission on the shipped level, from the menu's new game to the goal. */
public class MissionTest {
    private static GameObject guard(int index) {
        return (GameObject) Game.objects.elementAt(index);
    }

    @Test
    public void guardsShootTheSniperKillsAndTheGoalWins() throws Exception {
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        Phone.screen(2);
        assertEquals(3, Game.guardCount);
        final Actor green = Game.actors[0];
        Phone.hold(Phone.RIGHT, 500);
        assertTrue("walks right", green.getX() > 110);

        // The sniper aims at the first guard along its row and shoots it.
        Phone.press('1');
        final Actor blue = Game.actors[1];
        assertEquals(blue, Game.controlledActor);
        Phone.press('3');
        assertEquals(29, blue.state);
        final GameObject target = guard(0);
        // The sniper stands 120 px from the guard in its row: to its right when the guard is left
        // of x 300, otherwise to its left.
        int side = target.getX() < 300 ? 120 : -120;
        blue.spawnAt(target.getX() + side, target.getY());
        blue.targetX = target.getX();
        blue.targetY = target.getY() - 20;
        blue.steer((byte) 0);
        Phone.press(Phone.FIRE);
        // State 12 is the dead state, and each such death adds to killCount.
        Phone.waitFor("the guard dies", new Phone.Check() { public boolean ok() { return target.state == 12; } });
        assertEquals(1, Game.killCount);

        // A guard that sees a squad member raises the alert, comes after him and shoots.
        final GameObject watcher = guard(1);
        // 40 px from the watcher puts green where that guard sees him.
        green.spawnAt(watcher.getX() + 40, watcher.getY());
        Phone.waitFor("a shot hits", new Phone.Check() { public boolean ok() { return green.health < 100; } });
        assertTrue(Game.alertedGuard != null);

        // The goal trigger ends the mission as won.
        Game.controlledActor = green;
        GameObject goal = null;
        for (int i = 0; i < Game.entities.length; i++) {
            if (Game.entities[i].kind == 3 && Game.entities[i].subKind == 6) {
                goal = Game.entities[i];
            }
        }
        // The offset of 16 places green inside the goal cell rather than on its corner.
        green.spawnAt(goal.getX() + 16, goal.getY() + 16);
        Phone.dialog();
        // Screen 5 follows a win; LossTest expects 4 after a loss.
        assertEquals(5, Game.screen);
    }
}
