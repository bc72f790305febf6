/*
 * Stand-in for the phone's player of a WAV sound (see Manager): it keeps the MIDP player states
 * and timing but has no audio device, so a started sound prints one line on the console instead
 * of being heard, stays STARTED for as long as it lasts and then goes back to PREFETCHED.
 * It sends no events to listeners and has no controls.
 */
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;

final class WavPlayer implements Player {
    // Ends the sounds that run out; one daemon thread for all players.
    private static final Timer clock = new Timer(true);
    private final byte[] data;
    private final String type;
    private int state = UNREALIZED;
    private int loops = 1;
    // Length of one play in ms, read from the WAV header when realized.
    private long length;
    // What is left of the current run in ms: 0 once it has run out, -1 while it loops until stopped.
    private long left;
    private long startedAt;
    private TimerTask end;

    WavPlayer(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    private final void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    // Little-endian 32-bit value at offset.
    private final long readInt(int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xffL) << 24;
    }

    // Walks the RIFF chunks for the byte rate ("fmt ") and the size of the samples ("data").
    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) {
            return;
        }
        long byteRate = 0;
        long size = -1;
        if (data.length >= 12 && new String(data, 0, 4).equals("RIFF") && new String(data, 8, 4).equals("WAVE")) {
            for (int at = 12; at + 8 <= data.length; at += 8 + ((readInt(at + 4) + 1) & ~1)) {
                String id = new String(data, at, 4);
                if (id.equals("fmt ") && at + 20 <= data.length) {
                    byteRate = readInt(at + 16);
                } else if (id.equals("data")) {
                    size = readInt(at + 4);
                }
            }
        }
        if (byteRate == 0 || size < 0) {
            throw new MediaException("not a WAV sound");
        }
        length = size * 1000 / byteRate;
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    // Goes on from where stop left it, or from the beginning once the sound has run out.
    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (left == 0) {
            left = loops < 0 ? -1 : loops * length;
            System.out.println("sound: " + type + ", " + length + " ms" + (loops < 0 ? ", looping" : ""));
        }
        startedAt = System.currentTimeMillis();
        state = STARTED;
        if (left >= 0) {
            end = new TimerTask() {
                public void run() {
                    ended(this);
                }
            };
            clock.schedule(end, left);
        }
    }

    private synchronized void ended(TimerTask task) {
        if (task == end && state == STARTED) {
            left = 0;
            state = PREFETCHED;
        }
    }

    // Keeps what is left of a started sound for the next start.
    private final void pause() {
        if (state == STARTED && left >= 0) {
            end.cancel();
            left = Math.max(0, left - (System.currentTimeMillis() - startedAt));
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        pause();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    // Stops a started sound and gives back what prefetch took.
    public synchronized void deallocate() {
        checkOpen();
        pause();
        if (state > REALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        pause();
        state = CLOSED;
    }

    // -1 loops until stopped; 0 is not a count, and a started player keeps the count it started with.
    public synchronized void setLoopCount(int count) {
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        checkOpen();
        if (state == STARTED) {
            throw new IllegalStateException("started");
        }
        loops = count;
    }

    public int getState() {
        return state;
    }

    public String getContentType() {
        checkOpen();
        return type;
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("cannot seek");
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /**
     * Listeners are ignored here, so none gets STARTED or END_OF_MEDIA events, which MIDP players
     * deliver.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String controlType) {
        return null;
    }
}
