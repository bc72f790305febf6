/*
 * Represents a sprite sheet cut into a grid of equal tiles, plus one byte per tile loaded from a
 * data resource. The constructor loads the image and derives the columns and rows by integer
 * division. loadCells must run after construction, because cellCount comes from the image size.
 * draw picks a tile by row-major index. Unrotated tiles are drawn by clipping the whole sheet, and
 * rotated ones through drawRegion with the given transform.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet {
    private byte columns;
    private byte rows;
    public byte tileWidth;
    public byte tileHeight;
    private int cellCount;
    private byte[] cells;
    private Image image;

    public TileSet(String name, byte cellWidth, byte cellHeight) {
        this.tileWidth = cellWidth;
        this.tileHeight = cellHeight;
        ResourceLoader.getInstance();
        this.image = ResourceLoader.loadImage(name);
        // Integer division drops partial tiles, so a sheet 100 px wide with 16 px tiles has 6
        // columns.
        this.columns = (byte) (this.image.getWidth() / this.tileWidth);
        this.rows = (byte) (this.image.getHeight() / this.tileHeight);
        this.cellCount = this.columns * this.rows;
        this.cells = new byte[this.cellCount];
    }

    private void setCell(int index, byte value) {
        // A negative value is reported but still stored.
        if (value < 0) {
            System.out.println("Información no válida");
        }
        // An index past the end is ignored here, and getCell returns 0 for it.
        if (index < this.cells.length) {
            this.cells[index] = value;
        }
    }

    public final byte getCell(int index) {
        if (index < this.cells.length) {
            return this.cells[index];
        }
        return 0;
    }

    public final void draw(Graphics gfx, int offsetX, int offsetY, int index, byte rotation) {
        drawCell(gfx, offsetX, offsetY, index, rotation);
    }

    private final void drawCell(Graphics gfx, int offsetX, int offsetY, int index, byte rotation) {
        // Row-major: with 6 columns, index 13 is row 2, column 1.
        int row = index / this.columns;
        int col = index % this.columns;
        // For column 1, 16 px tiles and offsetX 50, the sheet is drawn at 34, so source x 16 lands
        // at 50.
        int x = offsetX - col * this.tileWidth;
        int y = offsetY - row * this.tileHeight;
        int srcX = col * this.tileWidth;
        int srcY = row * this.tileHeight;
        if (rotation != 0) {
            // The clip is widened first so a clip left by an earlier unrotated draw does not cut
            // off this one.
            gfx.setClip(0, 0, 1000, 1000);
            gfx.setColor(22015);
            try {
                // The top-left anchor puts the cell's corner at the offset.
                gfx.drawRegion(this.image, srcX, srcY, this.tileWidth, this.tileHeight, rotation, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(16733525);
            } catch (Exception e) {
                // Exceptions from drawRegion, such as an unsupported transform, are only printed.
                System.out.println("error");
            }
        } else {
            // Clip to the cell and draw the whole sheet shifted so the cell lands at the offset
            gfx.setClip(offsetX, offsetY, this.tileWidth, this.tileHeight);
            gfx.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final void loadCells(String dataName, TileSet tileMap) {
        try {
            byte[] data = ResourceLoader.getInstance().readResource(dataName);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            // Reads exactly cellCount bytes; if the data is shorter, the exception leaves the
            // remaining cells at 0.
            for (int i = 0; i < tileMap.cellCount; i++) {
                tileMap.setCell(i, input.readByte());
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
