/*
 * Decodes a packed animation resource and draws its frames on a MIDP Graphics. The constructor
 * reads a format byte. Format 5 builds a composite whose groups point into sub-sprites loaded by
 * name. Other formats read part layouts and timed animation sequences. They also read either one
 * prebuilt Image per entry (negative format) or a palette with run-length index data, which
 * drawCachedFrame expands on demand into the shared pixelCache. drawFrame first calls
 * resolveFrame, which maps an animation and a time to a frame and sets finished and currentIndex;
 * drawSequence then places each part and paint draws it.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    /**
     * Selects the palette row used for colours, and in the negative format the slot spliced into
     * every entry's image bytes.
     */
    public byte frameIndex = 0;
    public int bitDepth;
    public int columns;
    /**
     * Equals 2 to the power bitDepth; each palette colour is stored this many times in a row, so
     * one arraycopy of up to repeat ints yields a run of one colour.
     */
    public int repeat;
    public byte rows;
    public int[] pixels;
    /**
     * Each byte holds a palette position in its low (8 - bitDepth) bits and a run length minus one
     * in its top bitDepth bits.
     */
    public byte[] indexData;
    /**
     * frameStarts[k]..frameStarts[k + 1] bounds entry k in indexData.
     */
    public int[] frameStarts;
    public int mask;
    public byte shift;
    private static int[] crcTable;
    public int cacheSize;
    public int[] pixelCache = null;
    public int[] drawBuffer;
    /**
     * Width and height of entry k sit at slots 2k and 2k + 1, read unsigned.
     */
    public short[] frameBounds = null;
    public int entryCount;
    public Image[] images;
    /**
     * Start of each decoded entry in pixelCache, indexed by entryCount * frameIndex + entry, or -1
     * when not cached.
     */
    public int[] cacheOffsets;
    /**
     * frameOffsets[k]..frameOffsets[k + 1] is the byte range of frame k in frameData, four bytes
     * per part.
     */
    public short[] frameOffsets;
    public int currentIndex;
    public byte[] frameData;
    private AnimatedSprite[] subSprites;
    private String[] names;
    private byte nameCount;
    private byte[] counts;
    private byte[] subIndices;
    private short[] subOffsets;
    private byte groupCount;
    private byte[] partCounts;
    private short[] parts;
    private byte[] groupIndex;
    private byte[] groupOffsets;
    /**
     * Pairs of (frame id, duration) bytes; animation m spans packedOffsets[m]..packedOffsets[m +
     * 1].
     */
    public byte[] packedData;
    /**
     * Total duration of each animation; resolveFrame compares it with the given time divided by
     * 10.
     */
    public int[] frameTotals;
    public short count;
    public short[] packedOffsets;
    public boolean finished;
    private int format;
    public int cacheUsed;

    /**
     * The first and third header bytes are read and ignored. On any exception the stack trace is
     * printed and the object keeps only the fields read so far.
     */
    public AnimatedSprite(byte[] data, int frame, int cacheSize, boolean flag) {
        try {
            frameIndex = (byte) frame;
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream input = new DataInputStream(stream);
            input.readByte();
            format = input.readByte();
            input.readByte();
            if (format == 5) {
                readGroups(input);
                return;
            }
            readLayout(cacheSize, input);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    private void readLayout(int cacheSize, DataInputStream stream) throws IOException {
        // When the flag is set, skipHeader passes over a header block before the entry count.
        if (stream.readBoolean()) {
            skipHeader(stream);
        }
        entryCount = stream.readShort();
        this.cacheSize = cacheSize;
        readFrameTable(stream, entryCount);
        short frameCount = stream.readShort();
        frameOffsets = new short[frameCount + 1];
        frameOffsets[0] = 0;
        int k;
        for (k = 0; k < frameCount; k++) {
            // Stored values count four-byte part records and act as running end offsets rather
            // than lengths, so frameOffsets[frameCount] is the size of frameData.
            frameOffsets[k + 1] = (short) (stream.readShort() * 4);
        }
        frameData = new byte[frameOffsets[k]];
        stream.read(frameData);
        count = stream.readShort();
        packedOffsets = new short[count + 1];
        packedOffsets[0] = 0;
        int j;
        for (j = 0; j < count; j++) {
            // Values count two-byte pairs; as with frameOffsets, the last one sizes packedData.
            packedOffsets[j + 1] = (short) (stream.readShort() * 2);
        }
        packedData = new byte[packedOffsets[j]];
        stream.read(packedData);
        frameTotals = new int[packedOffsets.length - 1];
        // Adds the second, duration byte of each pair as unsigned; pairs (3, 5) and (4, 10) give a
        // total of 15.
        for (int m = 0; m < frameTotals.length; m++) {
            frameTotals[m] = 0;
            int n = (packedOffsets[m + 1] - packedOffsets[m]) / 2;
            for (int p = 0; p < n; p++) {
                frameTotals[m] += 0xff & packedData[packedOffsets[m] + p * 2 + 1];
            }
        }
        System.gc();
    }

    public final int getFrameWidth(int index) {
        return readUnsigned(frameBounds, index << 1);
    }

    public final int computeWidth(int index) {
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        // This spans the decodeX offsets together with the part widths, giving the
        // horizontal extent of the frame.
        for (int k = frameOffsets[index]; k < frameOffsets[index + 1]; k += 4) {
            byte[] bytes = readFrameBytes(k);
            short off = decodeX(bytes);
            int size = getFrameWidth(decodePart(bytes));
            low = Math.min(low, off);
            high = Math.max(high, off + size);
        }
        return high - low;
    }

    /**
     * Same span as computeWidth on the vertical axis, from decodeY offsets and part heights.
     */
    public final int computeHeight(int index) {
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int k = frameOffsets[index]; k < frameOffsets[index + 1]; k += 4) {
            byte[] bytes = readFrameBytes(k);
            short off = decodeY(bytes);
            int size = getFrameHeight(decodePart(bytes));
            low = Math.min(low, off);
            high = Math.max(high, off + size);
        }
        return high - low;
    }

    private static void skipHeader(DataInputStream stream) throws IOException {
        // Skips four bytes, then a count followed by count records of four bytes each.
        stream.skipBytes(4);
        stream.skipBytes(stream.readShort() * 2 * 2);
    }

    /**
     * Combines two bytes big-endian; the result is a short, so callers mask with 0xffff where the
     * value can reach 0x8000.
     */
    private static short readUnsignedShort(byte[] bytes, int i) {
        return (short) ((0xff & bytes[i]) << 8 | 0xff & bytes[i + 1]);
    }

    /**
     * Builds a 10-bit signed value from a low byte at i and two high bits at i + 1. Bit 1 of the
     * high byte is the sign; when set, the XOR with 0xfc fills bits 2 to 7 to sign-extend. Low
     * 0xF6 with high 3 gives 0xFFF6, that is -10; low 0x05 with high 1 gives 261.
     */
    private static short readSignedShort(byte[] bytes, int i) {
        int sign = (bytes[i + 1] & 2) == 0 ? 0 : -1;
        return (short) ((byte) (bytes[i + 1] ^ sign & 0xfc) << 8 & 0xff00 | (byte) (0xff & bytes[i]) & 0xff);
    }

    private void readFrameTable(DataInputStream stream, int entries) throws IOException {
        // Negative format: every entry becomes a ready-made Image instead of palette data.
        if (format < 0) {
            frameBounds = new short[entries << 2];
            for (int k = 0; k < entries; k++) {
                readFrameBounds(stream, k);
            }
            // Only the slot at frameIndex is kept and the rest are skipped, so the stream then
            // lands on the head block.
            int slots = stream.read();
            int slotSize = stream.readInt();
            byte[] selected = new byte[slotSize];
            for (int k = 0; k < slots; k++) {
                if (k == frameIndex) {
                    stream.read(selected);
                    stream.skip((slots - k - 1) * slotSize);
                    break;
                } else {
                    stream.skip(slotSize);
                }
            }
            byte[] head = new byte[stream.readInt()];
            stream.read(head);
            byte[] tail = new byte[stream.readInt()];
            stream.read(tail);
            // merged holds head, selected, tail and a further length read from the stream, which
            // must cover each entry's data chunk. head and selected are copied once because every
            // entry reuses them unchanged.
            byte[] merged = new byte[stream.readInt() + head.length + selected.length + tail.length];
            System.arraycopy(head, 0, merged, 0, head.length);
            System.arraycopy(selected, 0, merged, head.length, selected.length);
            images = new Image[entries];
            for (int k = 0; k < entries; k++) {
                int offset = k << 1;
                // The entry's two bounds values are passed as x and y and patched into its image
                // bytes.
                images[k] = createFrameImage(stream, merged, head, selected, tail, readUnsigned(frameBounds, offset), readUnsigned(frameBounds, offset + 1));
            }
            return;
        }
        // Palette format: the largest entry area is kept so the cache can always hold one whole
        // entry.
        frameBounds = new short[entries << 1];
        int total = 0;
        for (int k = 0; k < entries; k++) {
            readFrameBounds(stream, k);
            int area = (0xffff & frameBounds[k << 1]) * (0xffff & frameBounds[(k << 1) + 1]);
            total = area > total ? area : total;
        }
        rows = stream.readByte();
        columns = 0xff & stream.readByte();
        bitDepth = 0xff & stream.readByte();
        // 2 << bitDepth - 1 parses as 2 << (bitDepth - 1), so bitDepth 2 gives 4 copies per colour
        // and bitDepth 0 gives 1.
        repeat = bitDepth == 0 ? 1 : 2 << bitDepth - 1;
        byte[] raw = new byte[rows * columns * 2];
        stream.read(raw);
        pixels = new int[rows * columns * repeat];
        // Colour x of palette row k fills pixels[repeat * (columns * k + x)] and the next repeat -
        // 1 slots.
        for (int k = 0; k < rows; k++) {
            int pos = k * columns * 2;
            int x = 0;
            while (x < columns) {
                int color = unpackColor(raw, pos);
                for (int r = 0; r < repeat; r++) {
                    pixels[repeat * columns * k + (repeat * x + r)] = color;
                }
                x++;
                pos += 2;
            }
        }
        int indexSize = stream.readInt();
        frameStarts = new int[entries + 1];
        for (int k = 0; k < entries; k++) {
            frameStarts[k] = stream.readInt();
        }
        // Sentinel end so frameStarts[k + 1] also bounds the last entry.
        frameStarts[entries] = indexSize;
        indexData = new byte[indexSize];
        for (int k = 0; k < indexSize; k++) {
            indexData[k] = stream.readByte();
        }
        // With bitDepth 2, shift is 6 and mask 63, so index byte 0xC5 means palette position 5 and
        // a run of (0xC5 >>> 6) + 1 = 4 pixels, matching repeat of 4.
        shift = (byte) (8 - bitDepth);
        mask = 255 >>> bitDepth;
        // Keeping the cache at least as large as the biggest entry lets any single entry fit after
        // a clear.
        cacheSize = total > cacheSize ? total : cacheSize;
        pixelCache = new int[cacheSize];
        cacheOffsets = new int[entries * rows << 1];
        clearCache();
        System.gc();
    }

    /**
     * Three bytes hold two 12-bit sizes: the high nibble of the first byte with the second byte is
     * the width, the low nibble with the third is the height. Bytes 0x12, 0x34, 0x56 give width
     * 308 and height 598.
     */
    private void readFrameBounds(DataInputStream stream, int index) throws IOException {
        byte[] bytes = new byte[3];
        stream.read(bytes, 0, 3);
        byte hi = (byte) (bytes[0] >> 4 & 0xf);
        byte lo = (byte) (bytes[0] & 0xf);
        short width = readUnsignedShort(new byte[]{hi, bytes[1]}, 0);
        short height = readUnsignedShort(new byte[]{lo, bytes[2]}, 0);
        frameBounds[index << 1] = width;
        frameBounds[(index << 1) + 1] = height;
    }

    /**
     * Appends this entry's chunk after head and selected, then the tail. It writes the two values
     * big-endian at offsets 16 and 20 (Graphics.TOP | Graphics.LEFT is 16 | 4 = 20) and stores a
     * CRC-32 of the 17 bytes from offset 12 at offset 29. It then decodes the used length with
     * Image.createImage.
     */
    private static Image createFrameImage(DataInputStream stream, byte[] merged, byte[] head, byte[] selected, byte[] tail, int x, int y) throws IOException {
        int base = head.length + selected.length;
        int dataLen = stream.readInt();
        stream.read(merged, base, dataLen);
        System.arraycopy(tail, 0, merged, base + dataLen, tail.length);
        writeBigEndian(x, merged, 16);
        writeBigEndian(y, merged, Graphics.TOP | Graphics.LEFT);
        writeBigEndian((int) crc32(merged, 12, 17), merged, 29);
        return Image.createImage(merged, 0, dataLen + base + tail.length);
    }

    private static void writeBigEndian(int value, byte[] target, int offset) {
        target[offset] = (byte) ((value & -16777216) >> 24);
        target[offset + 1] = (byte) ((value & 16711680) >> 16);
        target[offset + 2] = (byte) ((value & 65280) >> 8);
        target[offset + 3] = (byte) (value & 255);
    }

    /**
     * Table-driven CRC-32; the 256-entry table is built on first call and shared through the
     * static crcTable. The register starts at all ones and is inverted at the end, and the result
     * is returned as an unsigned 32-bit value in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                int bit = 8;
                while (--bit >= 0) {
                    if ((c & 1) != 0) {
                        c = -306674912 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        while (true) {
            int prev = crc;
            if (--length < 0) {
                return ~prev & 0xffffffffL;
            }
            crc = crcTable[(prev ^ data[offset++]) & 255] ^ (prev >>> 8);
        }
    }

    /**
     * Exceptions are caught and printed here too, leaving later tables unset.
     */
    private void readGroups(DataInputStream stream) {
        try {
            nameCount = stream.readByte();
            names = new String[nameCount];
            subSprites = new AnimatedSprite[nameCount];
            for (int k = 0; k < nameCount; k++) {
                byte nameLen = stream.readByte();
                char[] chars = new char[nameLen];
                for (int j = 0; j < nameLen; j++) {
                    chars[j] = stream.readChar();
                }
                names[k] = new String(chars);
                // Each name is a resource loaded as its own sprite with palette row 0 and a cache
                // request of 10000 pixels.
                subSprites[k] = new AnimatedSprite(ResourceLoader.getInstance().readResource(names[k]), 0, 10000, true);
            }
            groupCount = stream.readByte();
            counts = new byte[groupCount];
            stream.read(counts);
            int total = 0;
            for (int j = 0; j < groupCount; j++) {
                total += counts[j];
            }
            subIndices = new byte[total];
            subOffsets = new short[total];
            // Each group element is a sub-sprite index plus the frame that sub-sprite draws.
            for (int j = 0; j < total; j++) {
                subIndices[j] = stream.readByte();
                subOffsets[j] = stream.readShort();
            }
            count = (short) stream.readByte();
            partCounts = new byte[count];
            stream.read(partCounts);
            int partTotal = 0;
            for (int k = 0; k < count; k++) {
                partTotal += partCounts[k];
            }
            // Pairs of (duration, group) per animation step, stored flat at parts[2k] and parts[2k
            // + 1].
            parts = new short[partTotal * 2];
            for (int k = 0; k < partTotal; k++) {
                parts[k * 2] = stream.readShort();
                parts[k * 2 + 1] = stream.readShort();
            }
            // Prefix sums of counts give the first element of each group in subIndices and
            // subOffsets.
            groupOffsets = new byte[groupCount];
            for (int k = 0; k < groupCount; k++) {
                groupOffsets[k] = (byte) (k == 0 ? 0 : groupOffsets[k - 1] + counts[k - 1]);
            }
            frameTotals = new int[count];
            groupIndex = new byte[count];
            int p = 0;
            for (int k = 0; k < count; k++) {
                int sum = 0;
                for (int m = 0; m < partCounts[k]; m++) {
                    sum += parts[p++ * 2];
                }
                frameTotals[k] = sum;
                // Prefix sums of partCounts give each animation's first step in parts; with
                // partCounts 3 and 2, the second animation starts at step 3.
                groupIndex[k] = k == 0 ? (byte) 0 : (byte) (partCounts[k - 1] + groupIndex[k - 1]);
            }
            System.gc();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Runs resolveFrame without looping only for its finished flag; this also overwrites
     * currentIndex.
     */
    public final boolean isFinished(int frame, long tick) {
        resolveFrame(frame, tick, false);
        return finished;
    }

    /**
     * Returns -1 once a non-looping animation has passed its total, else the step from
     * resolveFrame. Outside format 5, the first byte of the resolved pair is the frame drawn.
     */
    public final int drawFrame(Graphics graphics, int frame, long tick, int x, int y, int transform, boolean wrap) {
        int id = resolveFrame(frame, tick, wrap);
        if (format == 5) {
            drawSequence(graphics, id, x, y, transform);
        } else {
            drawSequence(graphics, packedData[id] & 255, x, y, transform);
        }
        if (finished) {
            return -1;
        }
        return currentIndex;
    }

    /**
     * Looping wraps the scaled time by the total; otherwise it is clamped to the total and
     * finished is set.
     */
    public final int resolveFrame(int index, long time, boolean loop) {
        finished = false;
        long frameTime = time / 10;
        if (loop) {
            frameTime %= frameTotals[index];
        } else if (frameTime >= frameTotals[index]) {
            finished = true;
            frameTime = frameTotals[index];
        }
        int elapsed = 0;
        int cursor = 0;
        if (format == 5) {
            cursor = groupIndex[index];
        }
        // With durations 5 and 10 and time 120, frameTime is 12: after 5 the cursor moves to 1,
        // and after 15 it stays, giving step 1. At exactly 5 the cursor stays 0, and a frameTime
        // of 0 skips the loop.
        while (elapsed < frameTime) {
            if ((elapsed += format == 5 ? parts[cursor * 2] : packedData[packedOffsets[index] + cursor * 2 + 1] & 255) < frameTime) {
                cursor++;
            }
        }
        // For format 5 currentIndex is an absolute step in parts; otherwise it is relative to the
        // animation's start.
        currentIndex = cursor;
        if (format == 5) {
            // Format 5 returns the group id; others return the resolved pair's byte offset in
            // packedData.
            return parts[cursor * 2 + 1];
        }
        return packedOffsets[index] + cursor * 2;
    }

    public final void drawSequence(Graphics graphics, int index, int x, int y, int transform) {
        // A composite draws each element of the group through its sub-sprite at the same position
        // and transform.
        if (format == 5) {
            byte start = groupOffsets[index];
            for (int j = 0; j < counts[index]; j++) {
                short subOff = subOffsets[start + j];
                byte subIdx = subIndices[start + j];
                subSprites[subIdx].drawSequence(graphics, subOff, x, y, transform);
            }
            return;
        }
        for (int j = frameOffsets[index]; j < frameOffsets[index + 1]; j += 4) {
            // Byte 0 packs the part index high bit (bit 7), x high bits (5-6), y high bits (3-4)
            // and the part transform (0-2); bytes 1 to 3 are the part index, x and y low bytes.
            byte[] bytes = readFrameBytes(j);
            short part = decodePart(bytes);
            short xCode = decodeX(bytes);
            short yCode = decodeY(bytes);
            int fw = getFrameWidth(part);
            // Offset 10 with width 20 under transform 2 becomes -30, so the part covers -30 to -10
            // instead of 10 to 30.
            int px = mirrorX(transform, fw, xCode);
            int fh = getFrameHeight(part);
            int py = mirrorY(transform, fh, yCode);
            byte frameTransform = readTransform(j);
            // Transforms 4 to 7 swap the axes in MIDP, so the offsets are swapped too.
            if (transform == 5 || transform == 6 || transform == 7 || transform == 4) {
                int tmp = px;
                px = py;
                py = tmp;
            }
            // A part rotated by its own transform swaps width and height around a fixed centre: px
            // 0, fw 20, fh 10 becomes px 5, and py 0 becomes py -5.
            if (frameTransform == 5 || frameTransform == 6 || frameTransform == 7 || frameTransform == 4) {
                int cx = px + fw / 2;
                int cy = py + fh / 2;
                px = cx - fh / 2;
                py = cy - fw / 2;
            }
            // Sprite and part transforms are merged by XOR.
            paint(graphics, part, x + px, y + py, transform ^ frameTransform);
        }
    }

    private byte[] readFrameBytes(int i) {
        byte[] bytes = new byte[4];
        System.arraycopy(frameData, i, bytes, 0, 4);
        return bytes;
    }

    private static short decodeY(byte[] bytes) {
        byte hi = (byte) (3 & (byte) (bytes[0] >> 3));
        return readSignedShort(new byte[]{bytes[3], hi}, 0);
    }

    private static short decodeX(byte[] bytes) {
        byte hi = (byte) (3 & (byte) (bytes[0] >> 5));
        return readSignedShort(new byte[]{bytes[2], hi}, 0);
    }

    private byte readTransform(int i) {
        return (byte) (7 & frameData[i]);
    }

    private static short decodePart(byte[] bytes) {
        byte hi = (byte) (bytes[0] >>> 7 & 1);
        return readUnsignedShort(new byte[]{hi, bytes[1]}, 0);
    }

    private static int mirrorY(int transform, int size, int pos) {
        int result = pos;
        // Transforms 1, 3, 5 and 7 flip vertically; mirrorX handles 2, 3, 6 and 7 horizontally.
        if (transform == 1 || transform == 3 || transform == 5 || transform == 7) {
            result = -pos - size;
        }
        return result;
    }

    private static int mirrorX(int transform, int size, int pos) {
        int result = pos;
        if (transform == 2 || transform == 3 || transform == 6 || transform == 7) {
            result = -pos - size;
        }
        return result;
    }

    public final void paint(Graphics graphics, int index, int x, int y, int transform) {
        if (format < 0) {
            drawImageFrame(graphics, index, x, y, transform);
            return;
        }
        drawCachedFrame(graphics, index, x, y, transform);
    }

    public final void drawImageFrame(Graphics graphics, int index, int x, int y, int transform) {
        if (transform != 0) {
            graphics.drawRegion(images[index], 0, 0, images[index].getWidth(), images[index].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawImage(images[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * On a cache miss the entry is expanded from run-length data. If the entry would pass
     * cacheSize, every cached entry is dropped and decoding restarts at 0, which has room because
     * cacheSize is at least the largest entry area.
     */
    private void drawCachedFrame(Graphics graphics, int index, int x, int y, int transform) {
        int slot = index << 1;
        int boxW = frameBounds[slot];
        int boxH = frameBounds[slot + 1];
        int cached = cacheOffsets[entryCount * frameIndex + index];
        if (cached == -1) {
            int used = cacheUsed;
            if ((cacheSize - (used + boxW * boxH)) < 0) {
                clearCache();
                used = 0;
            }
            cacheOffsets[entryCount * frameIndex + index] = used;
            cached = used;
            for (int k = frameStarts[index]; k < frameStarts[index + 1]; k++) {
                int pos = mask & indexData[k];
                int run = ((0xff & indexData[k]) >>> shift) + 1;
                // Copies run ints from this palette row starting at the colour's first copy; since
                // each colour is stored repeat times, the whole run is one colour.
                System.arraycopy(pixels, frameIndex * repeat * columns + pos * repeat, pixelCache, used, run);
                used += run;
            }
            cacheUsed = used;
        }
        // A transformed draw needs a standalone boxW * boxH array for createRGBImage; an
        // untransformed one reads pixelCache in place from offset cached.
        if (transform != 0) {
            drawBuffer = new int[boxW * boxH];
            System.arraycopy(pixelCache, cached, drawBuffer, 0, boxW * boxH);
        } else {
            drawBuffer = pixelCache;
        }
        // Negative x or y crops the part lying left of or above zero. With boxW 20 and x -5, 15
        // columns per row are copied from cached + 5 with stride 20; a crop leaving no width or
        // height draws nothing.
        if (transform == 0) {
            int offX = 0;
            int offY = 0;
            if (x < 0) {
                offX = -x;
                x = 0;
            }
            if (y < 0) {
                offY = -y;
                y = 0;
            }
            if (offX != 0 || offY != 0) {
                int cw = boxW - offX;
                int ch = boxH - offY;
                if (cw <= 0 || ch <= 0) {
                    return;
                }
                int area = cw * ch;
                int[] clipped = new int[area];
                int src = cached + (offY * boxW + offX);
                int dst = 0;
                while (true) {
                    int next = dst;
                    if (dst >= area) {
                        break;
                    }
                    System.arraycopy(pixelCache, src, clipped, next, cw);
                    src += boxW;
                    dst = next + cw;
                }
                drawBuffer = clipped;
                boxW = cw;
                boxH = ch;
                cached = 0;
            }
        }
        int tx = 0;
        int ty = 0;
        // After cropping, only a transformed draw can still be at a negative position. The origin
        // is moved there, the image drawn at 0, 0, and the translation undone so later draws are
        // unaffected.
        boolean moved = x < 0 || y < 0;
        if (moved) {
            tx = x;
            ty = y;
            x = 0;
            y = 0;
            graphics.translate(tx, ty);
        }
        if (transform != 0) {
            graphics.drawRegion(Image.createRGBImage(drawBuffer, boxW, boxH, true), 0, 0, boxW, boxH, transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // drawRGB uses boxW as scan length, so a cropped buffer is dense from offset 0.
            graphics.drawRGB(drawBuffer, cached, boxW, x, y, boxW, boxH, true);
        }
        if (moved) {
            graphics.translate(-tx, -ty);
        }
    }

    public final int getFrameHeight(int index) {
        return readUnsigned(frameBounds, (index << 1) + 1);
    }

    private static int readUnsigned(short[] values, int i) {
        return 0xffff & values[i];
    }

    /**
     * Expands 4 bits per channel to ARGB: alpha, red, green, blue in nibble order, each nibble
     * times 17 so 0xF becomes 0xFF. Bytes 0xF8, 0x4C give 0xFF8844CC.
     */
    private static int unpackColor(byte[] bytes, int i) {
        return (0xf0 & bytes[i]) * 17 << 20 | (0xf & bytes[i]) * 17 << 16 | (0xf0 & bytes[i + 1]) * 17 << 4 | (0xf & bytes[i + 1]) * 17;
    }

    /**
     * Marks every entry uncached; the caller resets cacheUsed.
     */
    private void clearCache() {
        int length = cacheOffsets.length;
        for (int i = 0; i < length; i++) {
            cacheOffsets[i] = -1;
        }
    }
}
