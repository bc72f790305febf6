/*
 * Gives access to resources under the "/x/" path. loadImage builds an Image, and readResource
 * copies a whole resource into a byte array. Both print the error and return null on failure.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public static Image loadImage(String fileName) {
        Image image = null;
        try {
            // Only IOException is caught; it leaves image null.
            image = Image.createImage("/x/" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    public final byte[] readResource(String fileName) {
        try {
            // A missing resource gives a null stream, so the first read throws and the catch below
            // returns null.
            DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/x/" + fileName));
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int bytesRead;
            // Copies in 100-byte chunks until read returns -1 at end of stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            return outputStream.toByteArray();
        } catch (Exception e) {
            // Callers receive null and must handle it.
            System.out.println("Err loading " + fileName + ": " + e.getMessage());
            return null;
        }
    }
}
