/*
 * Loads sound resources into at most 12 realized MMAPI players, held in a static slot array, and
 * starts or stops them by slot index. loadSound maps the file extension to a MIME type and checks
 * it against the content types captured when the single instance was created. It then reads the
 * bytes through ResourceLoader, realizes a player and stores it in the next free slot. play takes
 * a player through realize and prefetch as needed before starting it. stopAll stops and
 * deallocates every started player. The static playing flag is set by play and cleared when a
 * started player is stopped.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer {
    /**
     * Set in play after the start attempt and cleared only in stopPlayer, when a started player is
     * stopped.
     */
    public static boolean playing = false;
    private static AudioPlayer instance;
    private static Player[] players;
    private String[] contentTypes;
    /**
     * Index of the last filled slot, so -1 means empty and the next load goes to playerCount + 1.
     */
    private static byte playerCount;

    private AudioPlayer() {
        players = new Player[12];
        // Passing null asks the platform for the content types of every protocol it supports.
        this.contentTypes = Manager.getSupportedContentTypes(null);
        playerCount = -1;
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Exact, case-sensitive match against the list captured in the constructor.
     */
    private final boolean supportsType(String type) {
        int length = this.contentTypes.length;
        for (int count = 0; count < length; count++) {
            if (type.equals(this.contentTypes[count])) {
                return true;
            }
        }
        return false;
    }

    private static String getMimeType(String fileName) {
        // The substring keeps the dot and is lowercased, so "Theme.MID" gives ".mid".
        String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
        if (extension.equals(".mid")) {
            return "audio/midi";
        }
        if (extension.equals(".wav")) {
            return "audio/wav";
        }
        if (extension.equals(".amr")) {
            return "audio/amr";
        }
        if (extension.equals(".mp3")) {
            return "audio/mp3";
        }
        // Any other extension gives null, which loadSound treats as a failed load.
        return extension.equals(".mp4") ? "audio/mp4" : null;
    }

    // Returns the slot of the new player, or -1 if the sound could not be loaded
    public final byte loadSound(String fileName) {
        byte result = -1;
        if (fileName != null) {
            String mimeType = getMimeType(fileName);
            if (mimeType == null) {
                return result;
            }
            if (supportsType(mimeType)) {
                Player player = createPlayer(fileName, mimeType);
                if (player != null) {
                    // Once all 12 slots are taken, later loads close their player and return -1.
                    if (playerCount < 11) {
                        playerCount++;
                        players[playerCount] = player;
                        // A loop count of 1 makes each start play the sound once.
                        players[playerCount].setLoopCount(1);
                        result = playerCount;
                    } else {
                        player.close();
                    }
                }
            }
        }
        return result;
    }

    private static Player createPlayer(String fileName, String mimeType) {
        Player player = null;
        try {
            // If readResource returns null, the stream constructor throws, and the catch below
            // turns that into a null player.
            byte[] data = ResourceLoader.getInstance().readResource(fileName);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(inputStream, mimeType);
            // Realizing at load time means the player is already past UNREALIZED when play is
            // called.
            player.realize();
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
        }
        return player;
    }

    /**
     * The index must be a slot returned by loadSound, so 0 to 11; an empty slot does nothing.
     */
    public final void play(byte index) {
        startPlayer(players[index]);

        playing = true;
    }

    private static void startPlayer(Player player) {
        if (player != null) {
            try {
                // UNREALIZED needs both realize and prefetch, and REALIZED needs only prefetch. A
                // PREFETCHED or STARTED player goes straight to start. Exceptions are swallowed,
                // so a sound that fails does not reach the caller.
                switch (player.getState()) {
                    case Player.UNREALIZED:
                        player.realize();
                        player.prefetch();
                        break;
                    case Player.REALIZED:
                        player.prefetch();
                        break;
                }
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public final void stopAll() {
        int count = 0;
        // Covers all 12 slots; empty slots are skipped inside stopPlayer.
        while (count < 12) {
            stopPlayer((byte) count);
            count++;
        }
    }

    private static void stopPlayer(byte index) {
        if ((index >= 0) && (index < 12) && (players[index] != null)) {
            if (players[index].getState() == Player.STARTED) {
                try {
                    playing = false;
                    players[index].stop();
                    // deallocate returns the player to REALIZED, so the next play prefetches it
                    // again.
                    players[index].deallocate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
    }
}
