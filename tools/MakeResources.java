import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the placeholder binary resources the game opens into src/main/resources/x/.
 * Run from the repository root: java tools/MakeResources.java (Java 17 source launch).
 *
 * - *.spr: AnimatedSprite sheets, format -1: N images (one PNG each, cut into signature+IHDR,
 *   PLTE slot, IDAT per image, IEND), N frames (frame k = image k, anchored at its bottom
 *   centre, or top-left for bar.spr and fx.spr), N sequences (sequence k = steps of frame k,
 *   100 ms each). Every image of a sheet is the same plain rectangle in the sheet's colour.
 * - tiles.png: 8 x 2 cells of 32 px, tile n < 8 in the colour of cell type n, the rest floor;
 *   tiles.bin: the cell type of each tile (TileSet.loadCells).
 * - l0.map: LevelData (16 x 24 cells, 2 layers of shorts); l0.ent: the entity list
 *   (LevelData.loadEntities: guards, items, triggers, a mission item).
 * - s0, s1, s6, s10, s11, s13 and click.wav: 0.1 s of silence, 8 kHz 8-bit mono PCM.
 * The text tables (en/fr/de/it/es.txt) are kept by hand beside these files.
 */
public class MakeResources {
    static final String DIR = "src/main/resources/x/";
    // Images, frames and sequences per sheet: above the highest index any caller uses (233).
    static final int N = 240;
    static ByteArrayOutputStream buf = new ByteArrayOutputStream();
    static DataOutputStream out = new DataOutputStream(buf);

    public static void main(String[] args) throws IOException {
        new File(DIR).mkdirs();
        // name, width, height, colour, top-left anchor, steps per sequence
        sheet("actors.spr", 20, 6, 0x202020, false, 2);
        sheet("green.spr", 20, 35, 0x30A030, false, 2);
        sheet("blue.spr", 20, 35, 0x3050D0, false, 2);
        sheet("dog.spr", 26, 20, 0x906030, false, 2);
        sheet("cat.spr", 20, 20, 0xE08020, false, 2);
        sheet("ghost.spr", 20, 35, 0xC0C0C0, false, 2);
        sheet("guard.spr", 24, 36, 0xB02020, false, 2);
        sheet("items.spr", 16, 16, 0xE0D020, false, 2);
        sheet("props.spr", 24, 24, 0x20C0C0, false, 2);
        sheet("traps.spr", 16, 16, 0xA030C0, false, 2);
        sheet("boom.spr", 32, 32, 0xFF8000, false, 8);
        sheet("bar.spr", 240, 20, 0x203060, true, 2);
        sheet("fx.spr", 10, 6, 0xFFFF00, true, 2);
        tiles();
        level();
        entities();
        String[] sounds = { "s0", "s1", "s6", "s10", "s11", "s13", "click" };
        for (int i = 0; i < sounds.length; i++) {
            wav(sounds[i]);
        }
    }

    static void save(String name) throws IOException {
        FileOutputStream file = new FileOutputStream(DIR + name);
        buf.writeTo(file);
        file.close();
        // Every writer appends to this one buffer, so each file must be complete before save, and
        // the reset keeps its bytes out of the next file.
        buf.reset();
    }

    // A PNG chunk: length, type, data, CRC over type and data.
    static byte[] chunk(String type, byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        CRC32 crc = new CRC32();
        // The CRC skips the 4-byte length and covers the type and data only, so an IEND chunk's
        // CRC is over its 4 type bytes.
        crc.update(b.toByteArray(), 4, data.length + 4);
        o.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    // PNG signature and IHDR of a w x h image of 8-bit palette indices (width at byte 16, height at 20).
    static byte[] head(int w, int h) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(w);
        o.writeInt(h);
        o.write(new byte[] { 8, 3, 0, 0, 0 });
        byte[] ihdr = chunk("IHDR", b.toByteArray());
        b.reset();
        // -119 is the signed byte 0x89 that opens the PNG signature.
        o.write(new byte[] { -119, 'P', 'N', 'G', 13, 10, 26, 10 });
        o.write(ihdr);
        return b.toByteArray();
    }

    static byte[] palette(int[] rgb) throws IOException {
        byte[] data = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            data[i * 3] = (byte) (rgb[i] >> 16);
            data[i * 3 + 1] = (byte) (rgb[i] >> 8);
            data[i * 3 + 2] = (byte) rgb[i];
        }
        return chunk("PLTE", data);
    }

    // IDAT of w x h palette indices: each row starts with filter byte 0, then deflated.
    static byte[] pixels(int w, int h, byte[] index) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(b);
        for (int y = 0; y < h; y++) {
            z.write(0);
            z.write(index, y * w, w);
        }
        // Closing finishes the deflate stream; without it the IDAT data would be cut short.
        z.close();
        return chunk("IDAT", b.toByteArray());
    }

    // A rectangle of colour 0 with a one-pixel border of colour 1.
    static byte[] box(int w, int h) {
        byte[] index = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                index[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        return index;
    }

    static void sheet(String name, int w, int h, int rgb, boolean topLeft, int steps) throws IOException {
        // ignored byte, format -1 (one PNG per image), ignored byte, no header
        out.write(new byte[] { 0, -1, 0, 0 });
        out.writeShort(N);
        // The bars' frames 0, 10 and 16 have the heights that MessageBox's layout 5 is laid out for.
        int[] hs = new int[N];
        byte[][] data = new byte[N][];
        int most = 0;
        for (int k = 0; k < N; k++) {
            // Only bar.spr varies by frame; every other sheet uses its given height.
            hs[k] = !name.equals("bar.spr") ? h : k == 16 ? 100 : k == 10 ? 40 : 60;
            data[k] = pixels(w, hs[k], box(w, hs[k]));
            most = Math.max(most, data[k].length);
            // two 12-bit sizes: high nibbles in the first byte
            out.write(w >> 8 << 4 | hs[k] >> 8);
            out.write(w);
            out.write(hs[k]);
        }
        // Border colour is the sheet colour at half brightness; the mask drops the bit each
        // channel shifts into its neighbour, so 0xFF8000 gives 0x7F4000, not 0x7FC000.
        byte[] slot = palette(new int[] { rgb, rgb >> 1 & 0x7F7F7F });
        out.write(1);
        out.writeInt(slot.length);
        out.write(slot);
        // One signature+IHDR and one IEND are shared by every image of the sheet; only the IDAT
        // chunks are per image.
        byte[] head = head(w, h);
        byte[] tail = chunk("IEND", new byte[0]);
        out.writeInt(head.length);
        out.write(head);
        out.writeInt(tail.length);
        out.write(tail);
        // This is the longest IDAT chunk of the sheet, so no chunk that follows is longer.
        out.writeInt(most);
        for (int k = 0; k < N; k++) {
            out.writeInt(data[k].length);
            out.write(data[k]);
        }
        // frames: running part counts, then 4 bytes a part (image index bit 8, x and y offset
        // bits 8-9, transform 0; image index, x offset, y offset low bytes)
        int x = topLeft ? 0 : -w / 2;
        out.writeShort(N);
        for (int k = 0; k < N; k++) {
            out.writeShort(k + 1);
        }
        for (int k = 0; k < N; k++) {
            int y = topLeft ? 0 : -hs[k];
            // Offsets are 10-bit two's complement: for guard.spr x = -12 gives bits 3 in the first
            // byte and 0xF4 as the low byte. Indices stay below 256 here, so bit 8 is 0.
            out.write(k >> 8 << 7 | (x >> 8 & 3) << 5 | (y >> 8 & 3) << 3);
            out.write(k);
            out.write(x);
            out.write(y);
        }
        // sequences: running step counts, then (frame id, duration in 10 ms) a step
        out.writeShort(N);
        for (int k = 0; k < N; k++) {
            // The counts are cumulative. boom.spr's sequence 0 ends at step 8 and sequence 239 at
            // 1920, which still fits a short.
            out.writeShort((k + 1) * steps);
        }
        for (int k = 0; k < N; k++) {
            for (int s = 0; s < steps; s++) {
                // Frame ids are one byte each, so N must stay at or below 256.
                out.write(k);
                out.write(10);
            }
        }
        save(name);
    }

    static void tiles() throws IOException {
        // colours of cell types 0 clear, 1 floor, 2 wall, 3 cover, 4 rope, 5 clear (bush), 6 water, 7 mine; 8 grid
        int[] rgb = { 0x909090, 0x808080, 0x303040, 0x208020, 0x8B5A2B, 0x70B070, 0x3060C0, 0xC02020, 0x606060 };
        byte[] index = new byte[256 * 64];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 256; x++) {
                // Tiles 0-7 fill the top row of cells and 8-15 the bottom. For example, x 100, y
                // 40 is tile 11.
                int tile = y / 32 * 8 + x / 32;
                index[y * 256 + x] = (byte) (x % 32 == 0 || y % 32 == 0 ? 8 : tile < 8 ? tile : 0);
            }
        }
        out.write(head(256, 64));
        out.write(palette(rgb));
        out.write(pixels(256, 64, index));
        out.write(chunk("IEND", new byte[0]));
        save("tiles.png");
        for (int tile = 0; tile < 16; tile++) {
            // This is one byte per tile, in the same order as the image.
            out.write(tile < 8 ? tile : 0);
        }
        save("tiles.bin");
    }

    static void level() throws IOException {
        // # wall, . floor, ~ water, v clear (hiding spot); on floor: c cover, m mine, x wall (rope or door)
        String[] map = {
            "################",
            "#..............#",
            "#.......c......#",
            "#....v.........#",
            "#............c.#",
            "#..............#",
            "#########..#####",
            "#......v.......#",
            "#m.............#",
            "#..............#",
            "#..c.......c...#",
            "#..............#",
            "####x##..###x###",
            "#......vv......#",
            "#..............#",
            "#..............#",
            "#.....~~.......#",
            "#.....~~..c....#",
            "#..............#",
            "#..............#",
            "#..c...........#",
            "#...v......v...#",
            "#..............#",
            "################" };
        out.write(new byte[] { 16, 24, 2, 0, 0 });
        for (int layer = 0; layer < 2; layer++) {
            for (int row = 0; row < 24; row++) {
                for (int col = 0; col < 16; col++) {
                    // Every row must be exactly 16 characters and there must be 24 rows to match
                    // the header.
                    char c = map[row].charAt(col);
                    if (layer == 0) {
                        // floor is passable (1); only clear cells (v) let a squad member hide
                        out.writeShort(c == '#' ? 2 : c == '~' ? 6 : c == 'v' ? 5 : 1);
                    } else {
                        out.writeShort(c == 'c' ? 3 : c == 'm' ? 7 : c == 'x' ? 2 : 0);
                    }
                }
            }
        }
        save("l0.map");
    }

    // Guard record (tag 7): ignored, skipped, wait (x 100 ms), health, reload (x 1.5 s), x, y in
    // pixels, then per patrol point: column, row, look-at column, look-at row.
    static void guard(int x, int y, int[] points) throws IOException {
        out.write(new byte[] { 7, 0, 0, 10, 3, 1 });
        // 144, 304 is the centre of column 4, row 9 with 32-pixel cells, which is this guard's
        // first patrol point.
        out.writeInt(x);
        out.writeInt(y);
        // Each point takes 4 values written as single bytes, so the array length must be a
        // multiple of 4.
        out.write(points.length / 4);
        for (int i = 0; i < points.length; i++) {
            out.write(points[i]);
        }
    }

    // Item record (tag 5): kind (0 barrel, 1 prop, 2 charge, 3 decoy), x, y.
    static void item(int kind, int x, int y) throws IOException {
        out.write(5);
        out.write(kind);
        out.writeInt(x);
        out.writeInt(y);
    }

    static void entities() throws IOException {
        // This count must match the records that follow: 3 guards, 4 items, 2 triggers and 1
        // mission item.
        out.write(10);
        guard(144, 304, new int[] { 4, 9, 4, 11, 11, 9, 11, 7 });
        guard(112, 496, new int[] { 3, 15, 6, 15, 12, 15, 12, 13, 12, 19, 14, 19, 3, 19, 3, 21 });
        guard(336, 688, new int[] { 10, 21, 13, 21, 10, 18, 13, 18 });
        item(0, 210, 128);
        item(1, 240, 176);
        item(2, 250, 112);
        item(3, 200, 176);
        // Trigger (tag 3): ignored, payload {kind, who (5 anyone), size in cells, -, -, chain (-1
        // none), message id, mission item id}, x, y of the top-left corner.
        // Message 0 at the way out of the first room; it also opens mission item 1.
        out.write(new byte[] { 3, 0, 1, 5, 2, 0, 0, -1, 0, 1 });
        // 288, 128 is column 9, row 4.
        out.writeInt(288);
        out.writeInt(128);
        // Goal, bottom right.
        out.write(new byte[] { 3, 0, 6, 5, 1, 0, 0, -1, 0, 0 });
        out.writeInt(416);
        out.writeInt(672);
        // Mission item (tag 6): ignored, {1 clear its cells, id 1, width, height in cells, -}:
        // the door wall at column 12, row 12.
        out.write(new byte[] { 6, 0, 1, 1, 1, 1, 0 });
        // 384 = 12 * 32, which is the 'x' at column 12 of map row 12.
        out.writeInt(384);
        out.writeInt(384);
        save("l0.ent");
    }

    // RIFF header of 8 kHz 8-bit mono PCM, then 800 samples of silence (128).
    static void wav(String name) throws IOException {
        out.writeBytes("RIFF");
        // DataOutputStream writes big-endian, so WAV fields are byte-reversed. 36 + 800 is the
        // file size less 8.
        out.writeInt(Integer.reverseBytes(36 + 800));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // This packs two little-endian shorts: format 1 (PCM) and 1 channel.
        out.writeInt(Integer.reverseBytes(1 | 1 << 16));
        out.writeInt(Integer.reverseBytes(8000));
        // The byte rate equals the sample rate with one 1-byte channel.
        out.writeInt(Integer.reverseBytes(8000));
        // Block align 1, 8 bits per sample.
        out.writeInt(Integer.reverseBytes(1 | 8 << 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(800));
        for (int i = 0; i < 800; i++) {
            // 8-bit PCM is unsigned, so 128 is the zero level. 800 samples last 0.1 s at 8 kHz.
            out.write(128);
        }
        save(name + ".wav");
    }
}
