/*
 * Holds a level grid decoded from a binary resource. The resource has a five-byte header (width,
 * height, layers, variant and a packed state byte), followed by two layers of width × height
 * big-endian shorts. The two state values come from the nibbles of the fifth header byte. Static
 * helpers split a short cell value into a 7-bit low part and upper bits, or combine them.
 * loadEntities reads a separate resource: a count byte, then typed records, each decoded by a
 * GameObject reader. Both loaders print the error and return null on failure.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class LevelData {
    public byte width;
    public byte height;
    public byte layers;
    public byte variant;
    /**
     * Cells per layer; each of the two layers holds exactly this many shorts.
     */
    private int cellCount;
    private byte[] states;
    private short[][] data;

    private LevelData(byte width, byte height, byte layers, byte variant) {
        this.width = width;
        this.height = height;
        this.layers = layers;
        this.variant = variant;
        this.cellCount = this.width * this.height;
        // States start at -1, so a depth whose value setState rejected still reads as -1.
        this.states = new byte[2];
        for (int count = 0; count < 2; count++) {
            this.states[count] = -1;
        }
        // Two layers are allocated whatever the layers header byte says.
        this.data = new short[2][this.cellCount];
    }

    /**
     * Any depth other than 0 or 1 returns -1.
     */
    public final byte getState(byte depth) {
        switch (depth) {
            case 0:
                return this.states[0];
            case 1:
                return this.states[1];
            default:
                return -1;
        }
    }

    private void setState(byte depth, byte value) {
        // The value is stored only when both Validator.checkRange calls accept it; otherwise the
        // state keeps its previous value.
        if (Validator.checkRange(0, 2, depth) && Validator.checkRange(0, 16, value)) {
            this.states[depth] = value;
        }
    }

    public final short getData(int layer, int index) {
        // An index past the end of the layer gives 0 instead of throwing; the layer must still be
        // 0 or 1.
        return (index < this.data[layer].length) ? this.data[layer][index] : 0;
    }

    public final void setData(int layer, int index, short value) {
        this.data[layer][index] = value;
    }

    // Mode 0 shifts the high four bits down, mode 1 masks the low four bits
    private static byte extractNibble(byte value, byte mode) {
        byte nibble;
        switch (mode) {
            case 0:
                // The byte is masked to 0..255 before the shift, so 0xA3 gives 10.
                nibble = (byte) ((value & 0xFF) >>> 4);
                break;
            case 1:
                // Only the low four bits are kept, so 0xA3 gives 3.
                nibble = (byte) (value & 0xF);
                break;
            default:
                nibble = -1;
        }
        return nibble;
    }

    public static final byte upperBits(short value) {
        // Bits 7 and up are shifted down and 8 of them kept, so 453 (binary 1 1100 0101) gives 3.
        return (byte) (value >>> 7 & 0xFF);
    }

    // Moves bit 1 of high to bit 8 and adds low
    public static final short combine(short high, short low) {
        // Only that one bit of high survives the mask. For example, high 3 gives 384 & 256 = 256,
        // and with low 69 the result is 325.
        return (short) ((high << 7 & 0x100) + low);
    }

    public static final short lowBits(short i) {
        // Keeps the low seven bits, so 453 gives 69.
        return (short) (i & 0x7F);
    }

    public static final LevelData load(String dataName) {
        try {
            byte[] data = ResourceLoader.getInstance().readResource(dataName);

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);
            // Header fields are read in file order; each is a signed byte.
            byte width = input.readByte();
            byte height = input.readByte();
            byte layers = input.readByte();
            byte variant = input.readByte();
            byte states = input.readByte();

            LevelData levelData = new LevelData(width, height, layers, variant);
            // The high nibble becomes state 0 and the low nibble state 1, so 0x21 gives 2 and 1.
            levelData.setState((byte) 0, extractNibble(states, (byte) 0));
            levelData.setState((byte) 1, extractNibble(states, (byte) 1));

            // All of layer 0 is read before layer 1, so the body must hold 4 × cellCount bytes
            // after the 5-byte header. A shorter body raises an exception and the method returns
            // null.
            for (byte i = 0; i < 2; i++) {
                for (int j = 0; j < levelData.cellCount; j++) {
                    levelData.setData(i, j, input.readShort());
                }
            }
            input.close();
            Validator.validate();

            return levelData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final GameObject[] loadEntities(String dataName) {
        try {
            byte[] data = ResourceLoader.getInstance().readResource(dataName);

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(stream);

            int entityCount = input.readByte();
            int index = 0;
            // The count is stored as an unsigned byte
            if (entityCount < 0) {
                entityCount = 256 + entityCount;
            }

            GameObject[] entities = new GameObject[entityCount];

            // index advances only when a record produced an object. An unrecognized type leaves
            // the slot for the next record, so trailing entries of the array can stay null.
            while (entityCount > 0) {
                byte type = input.readByte();
                switch (type) {
                    case 3:
                        entities[index] = GameObject.readSpawner(input);
                        break;
                    case 5:
                        entities[index] = GameObject.readPickup(input);
                        break;
                    case 6:
                        entities[index] = GameObject.readMissionItem(input);
                        break;
                    case 7:
                        entities[index] = GameObject.readGuard(input);
                        // A guard records its position among the kept entries.
                        entities[index].recordType = (byte) index;
                        break;
                    default:
                        entities[index] = null;
                }

                if (entities[index] != null) {
                    index++;
                }

                entityCount--;
            }
            input.close();
            return entities;
        } catch (Exception e) {
            System.out.println("ERROR A LA HORA DE LECTURA");
            e.printStackTrace();
            return null;
        }
    }
}
