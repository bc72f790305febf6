package game;

/*
 * Key events from the canvas, held until the game loop reads them. Each event is a key char (as
 * from Mid.mapKeyCode, or a digit '0'..'9') and a state, 0 for press and 1 for release. The canvas
 * adds events from its key callbacks and the game thread takes them with nextChar, so the queue
 * methods are synchronized. It also holds the text typed into an entry dialog.
 */
public final class KeyQueue {

    // Events kept at most; further events are dropped until some are read.
    private static final int SIZE = 16;

    public StringBuffer buffer;
    public volatile boolean hasKey;
    // State of the event last returned by nextChar, or -100 for none.
    public int keyState;

    private final char[] keys;
    private final int[] states;
    private int first;
    private int count;

    public KeyQueue() {
        buffer = new StringBuffer();
        keys = new char[SIZE];
        states = new int[SIZE];
        // -100 is the no-event state, the same value nextChar and reset set.
        keyState = -100;
    }

    // Queues one event. When the queue is full the new event is dropped.
    public final synchronized void add(final char key, final int state) {
        if (count == SIZE) {
            return;
        }
        // Ring buffer: the next free slot wraps past SIZE, so with first 14 and count 3 the new
        // event goes into slot 1.
        final int slot = (first + count) % SIZE;
        keys[slot] = key;
        states[slot] = state;
        ++count;
        hasKey = true;
    }

    /**
     * Removes the oldest event, sets keyState to its state and returns its key. With no event
     * queued it returns 0 and sets keyState to -100.
     */
    public final synchronized char nextChar() {
        if (count == 0) {
            keyState = -100;
            return 0;
        }
        final char key = keys[first];
        keyState = states[first];
        first = (first + 1) % SIZE;
        --count;
        // hasKey stays true only while events remain, so a reader polling it without the lock sees
        // false once the last event is taken.
        hasKey = count > 0;
        return key;
    }

    // Drops all queued events and sets keyState to -100. The typed text is kept.
    public final synchronized void reset() {
        first = 0;
        count = 0;
        hasKey = false;
        keyState = -100;
    }
}
