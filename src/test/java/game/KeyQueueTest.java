/*
 * Checks that KeyQueue hands back events oldest first, each with its state in keyState, and that
 * reset empties it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class KeyQueueTest {

    @Test
    public void eventsComeOutInOrderWithTheirStates() {
        KeyQueue queue = new KeyQueue();
        queue.add('\005', 0);
        // A press and a release of one key are two separate events.
        queue.add('\005', 1);
        queue.add('7', 0);
        assertEquals('\005', queue.nextChar());
        assertEquals(0, queue.keyState);
        assertEquals('\005', queue.nextChar());
        assertEquals(1, queue.keyState);
        assertEquals('7', queue.nextChar());
        // Taking the last event sets hasKey false.
        assertFalse(queue.hasKey);
    }

    @Test
    public void resetDropsQueuedEvents() {
        KeyQueue queue = new KeyQueue();
        queue.add('\002', 0);
        queue.reset();
        assertFalse(queue.hasKey);
        assertEquals(-100, queue.keyState);
    }
}
