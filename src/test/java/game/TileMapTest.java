package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Level /x/tm_test.map, 6 x 5 cells: a wall down column 3 on layer 0 (row 2 holds value 0x82,
 * tile 2 with bit 7 set) and on layer 1 (row 3), open at row 4; cover (3) on layer 1 at column 5,
 * row 0. The cell table /x/tm_test.bin gives tile n cell type n. Its header packs the states 10
 * and 3 as 0xA3.
 */
public class TileMapTest {

    @BeforeClass
    public static void loadLevel() {
        // No phone yet: a device whose display hands out a blank 256 x 32 sheet (8 tiles)
        final Object display = Proxy.newProxyInstance(DeviceDisplay.class.getClassLoader(),
            new Class[] { DeviceDisplay.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Every display call returns this image, so any image the TileSet loads is the
                    // blank 256 x 32 sheet.
                    return new Image() {
                        public int getWidth() {
                            return 256;
                        }

                        public int getHeight() {
                            return 32;
                        }
                    };
                }
            });
        // DeviceFactory holds one device for the whole JVM, so a running phone's device is kept.
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every Device call answers with the display, whatever is asked.
                        return display;
                    }
                }));
        }
        // With a phone already running (another test) its device loads the shipped sheet
        Game.tileInfo = new TileSet("tiles.png", (byte) 32, (byte) 32);
        TileSet.loadCells("tm_test.bin", Game.tileInfo);
        TileMap.start(LevelData.load("tm_test.map"));
    }

    @Test
    public void cellTypeReadThroughBothLayers() {
        // (101, 101) is column 3, row 3: clear on layer 0 and wall (2) on layer 1.
        assertEquals(0, TileMap.cellType(3 * 32 + 5, 3 * 32 + 5, 0));
        assertEquals(2, TileMap.cellType(3 * 32 + 5, 3 * 32 + 5, 1));
        // Row 2 holds 0x82 and reads as type 2, so bit 7 does not change the cell type.
        assertEquals(2, TileMap.cellType(3 * 32 + 5, 2 * 32 + 5, 0));
        // x 191 is the last pixel of column 5.
        assertEquals(0, TileMap.cellType(5 * 32 + 31, 0, 0));
        assertEquals(3, TileMap.cellType(5 * 32 + 31, 0, 1));
        // Points outside the map read as wall, 2, on either side.
        assertEquals(2, TileMap.cellType(-1, 0, 0));
        // x 192 is column 6, one past the last of the six columns.
        assertEquals(2, TileMap.cellType(6 * 32, 0, 1));
    }

    @Test
    public void headerStatesAreUnsignedNibbles() {
        LevelData level = LevelData.load("tm_test.map");
        // 0xA3 gives 10 from the high nibble and 3 from the low. A signed shift of the byte would
        // give -6.
        assertEquals(10, level.getState((byte) 0));
        assertEquals(3, level.getState((byte) 1));
    }

    @Test
    public void pathGoesAroundTheWall() {
        // Going from cell (1, 1) to (5, 1), the wall down column 3 forces the path through the gap
        // at row 4.
        Vector path = TileMap.findPath(1 * 32 + 16, 1 * 32 + 16, 5 * 32 + 16, 1 * 32 + 16, false);
        assertNotNull(path);
        int last = path.size() - 1;
        // walked from the last element (start cell) down to element 0 (goal cell)
        assertEquals(5, TileMap.pathColumn(path, 0));
        assertEquals(1, TileMap.pathRow(path, 0));
        assertEquals(1, TileMap.pathColumn(path, last));
        assertEquals(1, TileMap.pathRow(path, last));
        boolean throughGap = false;
        for (int i = 0; i <= last; i++) {
            int col = TileMap.pathColumn(path, i);
            int row = TileMap.pathRow(path, i);
            // Every cell on the path must be walkable on both layers and at most one cell from the
            // one before.
            assertTrue(Actor.isWalkable(TileMap.cellType(col * 32, row * 32, 0)));
            assertTrue(Actor.isWalkable(TileMap.cellType(col * 32, row * 32, 1)));
            throughGap |= col == 3 && row == 4;
            if (i > 0) {
                assertTrue(Math.abs(col - TileMap.pathColumn(path, i - 1)) <= 1);
                assertTrue(Math.abs(row - TileMap.pathRow(path, i - 1)) <= 1);
            }
        }
        assertTrue(throughGap);
        // Filling the gap with tile 2 leaves no route, so findPath gives null. clearCell then
        // reopens the gap, because the map is shared by the other tests.
        TileMap.setTile(3 * 32, 4 * 32, 2);
        assertEquals(null, TileMap.findPath(1 * 32 + 16, 1 * 32 + 16, 5 * 32 + 16, 1 * 32 + 16, false));
        TileMap.clearCell(3 * 32, 4 * 32);
    }

    @Test
    public void rayStopsAtTheWall() {
        int[] end = new int[2];
        TileMap.rayEnd(48, 48, 150, 0, end);
        // Going right 150 px from (48, 48), the ray stops before x 96, where the wall column
        // begins.
        assertTrue(end[0] >= 92 && end[0] < 96);
        assertEquals(48, end[1]);
        // Row 4 (y 144) is open at column 3, so the ray runs its full 100 px to x 148.
        TileMap.rayEnd(48, 144, 100, 0, end);
        assertEquals(148, end[0]);
        assertEquals(144, end[1]);
        assertTrue(TileMap.lineHitsRect(0, 0, 100, 100, 40, 50, 10, 10));
        // The line along y 0 passes above the box, so it must not hit it.
        assertTrue(!TileMap.lineHitsRect(0, 0, 100, 0, 40, 50, 10, 10));
    }
}
