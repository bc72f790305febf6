/*
 * Stand-in for the phone's media player: MIDP's javax.microedition.media.Manager, with only the
 * members the game calls. MicroEmulator 2.0.4's own Manager lists no content types and plays
 * through an audio device that these machines don't have; this one takes WAV sounds and hands
 * them to WavPlayer, which plays them silently. The build puts it ahead of MicroEmulator's jar.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {
    private static final String[] contentTypes = { "audio/wav", "audio/x-wav" };

    // The content types WavPlayer takes, whatever the protocol.
    public static String[] getSupportedContentTypes(String protocol) {
        return (String[]) contentTypes.clone();
    }

    // Reads the whole sound; the player parses it when it is realized.
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        for (int i = 0; i < contentTypes.length; i++) {
            if (contentTypes[i].equals(type)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = stream.read(buffer); n != -1; n = stream.read(buffer)) {
                    data.write(buffer, 0, n);
                }
                return new WavPlayer(data.toByteArray(), type);
            }
        }
        // A null type throws here; MIDP's Manager instead tries to detect the type.
        throw new MediaException("cannot play " + type);
    }
}
