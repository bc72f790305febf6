package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level in play: the two layers of a LevelData read through the tile sheet's cell types
 * (Game.tileInfo), the game clock, the camera, the guards' sight marks and their paths. Cells are
 * 32 x 32 pixels (the tile sheet's size, also written as 32 in GameObject's path code). Outside
 * the map counts as wall (cell type 2). Game calls start after loading a level, tick once per 40 ms
 * world tick, and draw then drawSight each frame.
 */
public final class TileMap {
    // Pixels to cells: x >> 5 is x / 32 rounded down, also for negative x.
    private static final int CELL_SHIFT = 5;
    private static final int MAX_MARKS = 64;
    // The 8 neighbour steps of a cell, straight ones first so that paths prefer them.
    private static final int[] STEP_COL = { 1, -1, 0, 0, 1, 1, -1, -1 };
    private static final int[] STEP_ROW = { 0, 0, 1, -1, 1, -1, 1, -1 };

    private static LevelData level;
    private static long time;
    private static int cameraX;
    private static int cameraY;
    /**
     * 240 x 378 is the view until setArea is called; start restores it.
     */
    private static int viewWidth = 240;
    private static int viewHeight = 378;
    // x, y and bound flag (1 or 0) of each sight mark since the last drawSight
    private static int[] marks = new int[MAX_MARKS * 3];
    private static int markCount;
    // Path search: for each cell the cell it was reached from plus 1 (0 = not reached), and the queue
    private static short[] reachedFrom;
    private static short[] queue;

    /** True when the map needs a repaint; set by redraw and by changed cells, cleared by draw. */
    public static boolean dirty;
    /** Squad members standing on an all-actors trigger in this tick (Actor.checkStep). */
    public static int count;
    /** Where the rope drop appears, left here by Actor.findDropSpot. */
    public static int dropX;
    public static int dropY;

    /** Puts a loaded level in play: the clock, camera, trigger count and sight marks start over. */
    public static final void start(LevelData data) {
        level = data;
        time = 0L;
        cameraX = 0;
        cameraY = 0;
        viewWidth = 240;
        viewHeight = 378;
        count = 0;
        markCount = 0;
        dirty = true;
        // Both arrays have one entry per cell; the queue cannot overflow because a cell is marked
        // reached before it is queued, so each cell enters at most once.
        int cells = data.width * data.height;
        reachedFrom = new short[cells];
        queue = new short[cells];
    }

    /** One 40 ms world tick: the clock advances and the all-actors trigger count starts at 0. */
    public static final void tick() {
        // The clock counts milliseconds, 40 per tick.
        time += 40L;
        count = 0;
    }

    public static final long currentTime() {
        return time;
    }

    public static final int toCol(int x) {
        return x >> CELL_SHIFT;
    }

    public static final int toRow(int y) {
        return y >> CELL_SHIFT;
    }

    public static final int mapWidth() {
        // 0 before any level is loaded; a level 20 cells wide is 640 pixels.
        return level == null ? 0 : level.width << CELL_SHIFT;
    }

    public static final int mapHeight() {
        return level == null ? 0 : level.height << CELL_SHIFT;
    }

    // Index of cell (col, row) in the level's layers, or -1 outside the map.
    private static int cellIndex(int col, int row) {
        if (level == null || col < 0 || row < 0 || col >= level.width || row >= level.height) {
            return -1;
        }
        // Row by row: with width 20, cell (3, 2) is index 43.
        return row * level.width + col;
    }

    // Tile index held by a cell value: bit 8 and the low 7 bits.
    private static int tileAt(int layer, int index) {
        short value = level.getData(layer, index);
        return LevelData.combine(LevelData.upperBits(value), LevelData.lowBits(value));
    }

    /** Cell type of the given layer (0 or 1) at pixel (x, y): 0, 4, 5 clear, 1 and 7 passable, 3 cover, 6 walkable only, 2 wall. */
    public static final byte cellType(int x, int y, int layer) {
        int index = cellIndex(toCol(x), toRow(y));
        if (index < 0) {
            // Wall outside the map stops rays, shots and paths at its edge.
            return 2;
        }
        return Game.tileInfo.getCell(tileAt(layer, index));
    }

    // True when guards, shots and sight pass the cell at pixel (x, y) on both layers.
    private static boolean isOpen(int x, int y) {
        return Actor.isWalkable(cellType(x, y, 0)) && Actor.isWalkable(cellType(x, y, 1));
    }

    /** True when the layer-1 cell at pixel (x, y) is in the map and blocks the squad: the kind a rope drop (tile 4) replaces. */
    public static final boolean isSolid(int x, int y) {
        // Unlike cellType, a point outside the map is not solid here.
        return cellIndex(toCol(x), toRow(y)) >= 0 && !Actor.isPassable(cellType(x, y, 1));
    }

    /** Writes tile kind into layer 1 at the cell holding pixel (x, y); outside the map nothing happens. */
    public static final void setTile(int x, int y, int kind) {
        int index = cellIndex(toCol(x), toRow(y));
        if (index >= 0) {
            level.setData(1, index, (short) kind);
            dirty = true;
        }
    }

    /** The layer-1 cell at pixel (x, y) becomes tile 0 (plain floor). */
    public static final void clearCell(int x, int y) {
        setTile(x, y, 0);
    }

    /** Centres a w x h view on (x, y), kept inside the map (at 0 where the map is smaller). */
    public static final void setArea(int x, int y, int w, int h) {
        viewWidth = w;
        viewHeight = h;
        // A map 640 wide with w 240 and x 600 gives min(480, 400) = 400; where the map is narrower
        // than the view, mapWidth() - w is negative and the outer max gives 0.
        cameraX = Math.max(0, Math.min(x - (w >> 1), mapWidth() - w));
        cameraY = Math.max(0, Math.min(y - (h >> 1), mapHeight() - h));
    }

    public static final void redraw() {
        dirty = true;
    }

    public static final int cameraX() {
        return cameraX;
    }

    public static final int cameraY() {
        return cameraY;
    }

    /** True when the rectangle (x, y, w, h) in map pixels shares some area with the view. */
    public static final boolean isOnScreen(int x, int y, int w, int h) {
        return Validator.overlaps(x, y, w, h, cameraX, cameraY, viewWidth, viewHeight);
    }

    /**
     * Casts a ray from (x, y) at angle degrees (0 right, 90 down) in 4-pixel steps. out gets the
     * last point before the first cell that blocks sight (not walkable on a layer: wall 2 or cover
     * 3, or outside the map), or the point at length when nothing blocks.
     */
    public static final void rayEnd(int x, int y, int length, int angle, int[] out) {
        double radians = angle * Math.PI / 180.0;
        // Direction as fixed point scaled by 1024: angle 90 gives stepX 0 and stepY 1024.
        int stepX = (int) (Math.cos(radians) * 1024.0);
        int stepY = (int) (Math.sin(radians) * 1024.0);
        int endX = x;
        int endY = y;
        int distance = 0;
        while (distance < length) {
            // The last step is cut to length, so an unblocked ray ends exactly at length.
            distance = Math.min(distance + 4, length);
            // Distance 100 at angle 0 gives 100 * 1024 >> 10 = 100 pixels to the right.
            int px = x + (distance * stepX >> 10);
            int py = y + (distance * stepY >> 10);
            // The starting point is never tested; when the first step is blocked out gets (x, y)
            // itself.
            if (!isOpen(px, py)) {
                break;
            }
            endX = px;
            endY = py;
        }
        out[0] = endX;
        out[1] = endY;
    }

    /** The aimed shot's end: a ray as long as the square root of distanceSquared, stopped like rayEnd. */
    public static final void findTarget(int x, int y, int distanceSquared, int angle, int[] out) {
        // The square root is truncated: distanceSquared 1000 gives a ray of 31.
        rayEnd(x, y, (int) Math.sqrt(distanceSquared), angle, out);
    }

    /** True when the segment (x1, y1)-(x2, y2) touches the rectangle (rx, ry, rw, rh). */
    public static final boolean lineHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        int right = rx + rw;
        int bottom = ry + rh;
        // An end inside the rectangle, or the segment crossing one of its four sides
        return (x1 >= rx && x1 <= right && y1 >= ry && y1 <= bottom)
            || (x2 >= rx && x2 <= right && y2 >= ry && y2 <= bottom)
            || crosses(x1, y1, x2, y2, rx, ry, right, ry)
            || crosses(x1, y1, x2, y2, rx, bottom, right, bottom)
            || crosses(x1, y1, x2, y2, rx, ry, rx, bottom)
            || crosses(x1, y1, x2, y2, right, ry, right, bottom);
    }

    // True when segments a-b and c-d cross or touch: each one's ends lie on both sides of the other.
    private static boolean crosses(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy) {
        long d1 = side(cx, cy, dx, dy, ax, ay);
        long d2 = side(cx, cy, dx, dy, bx, by);
        long d3 = side(ax, ay, bx, by, cx, cy);
        long d4 = side(ax, ay, bx, by, dx, dy);
        // A zero counts for either side, so an end lying on the other segment counts as a
        // crossing.
        return ((d1 <= 0 && d2 >= 0) || (d1 >= 0 && d2 <= 0)) && ((d3 <= 0 && d4 >= 0) || (d3 >= 0 && d4 <= 0));
    }

    // Sign of the cross product: which side of the line a-b point p lies on (0 on the line).
    private static long side(int ax, int ay, int bx, int by, int px, int py) {
        // long keeps the two products from overflowing int for large coordinates.
        long cross = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
    }

    /** Keeps the end of a guard's view ray for drawSight; atBound marks the ends of its sweep. */
    public static final void markSight(int x, int y, boolean atBound) {
        if (markCount < MAX_MARKS) {
            marks[markCount * 3] = x;
            marks[markCount * 3 + 1] = y;
            marks[markCount * 3 + 2] = atBound ? 1 : 0;
            markCount++;
        }
    }

    // True when guards may walk the cell (col, row): walkable on both layers (0, 1, 4, 5, 6, 7).
    private static boolean isWalkableCell(int col, int row) {
        // Only the cell's top-left pixel is tested; the type is the same for every pixel of the
        // cell.
        return isOpen(col << CELL_SHIFT, row << CELL_SHIFT);
    }

    /**
     * Shortest way over walkable cells from the cell of (x, y) to the cell of (tx, ty), straight or
     * diagonal (a diagonal step only past two open side cells). The Vector holds PathNodes from the
     * goal (element 0) back to the start cell (last element), both included, so GameObject walks it
     * from the last element down to 0; start and goal in one cell give one node. A goal cell that
     * is not walkable (e.g. a squad member in cover) is reached but not entered: the path ends next
     * to it. Returns null when there is no way. ignored is not used (the caller passes false).
     */
    public static final Vector findPath(int x, int y, int tx, int ty, boolean ignored) {
        int start = cellIndex(toCol(x), toRow(y));
        int goal = cellIndex(toCol(tx), toRow(ty));
        if (start < 0 || goal < 0) {
            return null;
        }
        int width = level.width;
        // Cleared on every call, so the cost of a search grows with the size of the whole map.
        for (int i = 0; i < reachedFrom.length; i++) {
            reachedFrom[i] = 0;
        }
        // The start marks itself as reached, so it is never queued twice and the walk back stops
        // there; it is expanded even when not walkable.
        reachedFrom[start] = (short) (start + 1);
        queue[0] = (short) start;
        int head = 0;
        int tail = 1;
        // Breadth first: cells leave the queue in order of their step count from the start
        while (head < tail && reachedFrom[goal] == 0) {
            int cell = queue[head++];
            int col = cell % width;
            int row = cell / width;
            for (int i = 0; i < 8; i++) {
                int nextCol = col + STEP_COL[i];
                int nextRow = row + STEP_ROW[i];
                int next = cellIndex(nextCol, nextRow);
                if (next < 0 || reachedFrom[next] != 0
                    || (i >= 4 && (!isWalkableCell(nextCol, row) || !isWalkableCell(col, nextRow)))) {
                    continue;
                }
                // The goal is marked even when not walkable; the loop then ends, so nothing is
                // expanded from it.
                if (next == goal || isWalkableCell(nextCol, nextRow)) {
                    reachedFrom[next] = (short) (cell + 1);
                    queue[tail++] = (short) next;
                }
            }
        }
        if (reachedFrom[goal] == 0) {
            return null;
        }
        int cell = goal;
        // A goal that cannot be entered is left off, and the path begins at the cell it was
        // reached from.
        if (goal != start && !isWalkableCell(goal % width, goal / width)) {
            cell = reachedFrom[goal] - 1;
        }
        Vector path = new Vector();
        while (true) {
            // Nodes are added from the goal back, so element 0 is the goal end.
            path.addElement(new PathNode(cell % width, cell / width));
            if (cell == start) {
                return path;
            }
            cell = reachedFrom[cell] - 1;
        }
    }

    /** Column of path node i; -1 for no path or an index outside it. */
    public static final int pathColumn(Vector path, int i) {
        if (path == null || i < 0 || i >= path.size()) {
            return -1;
        }
        return ((PathNode) path.elementAt(i)).column;
    }

    /** Row of path node i; -1 for no path or an index outside it. */
    public static final int pathRow(Vector path, int i) {
        if (path == null || i < 0 || i >= path.size()) {
            return -1;
        }
        return ((PathNode) path.elementAt(i)).row;
    }

    /** Takes the object out of play: out of Game.objects, and no longer shown. */
    public static final void removeObject(GameObject object) {
        if (object == null) {
            return;
        }
        if (Game.objects != null) {
            Game.objects.removeElement(object);
        }
        // shown is cleared even when Game.objects is null.
        object.shown = false;
    }

    /**
     * Whether the thing for action what can be done in front of the actor. Each caller then puts
     * something at (x + boxWidth, y) facing 3, else at (x - boxWidth, y) (it turns to 2 itself), so
     * that cell must be passable on both layers. 0 (state 16, carrying a body): actor.target must
     * also be a guard body (kind 7, dead); 1 (state 21, carrying a barrel): actor.target must
     * also be a barrel (kind 5, kind 0); 2 (action 7, the timed charge) and 3 (action 2, the
     * decoy) need only the free cell. actor.target is read, never changed.
     */
    public static final boolean canCatch(Actor actor, byte what) {
        // Direction 3 looks right, so the spot lies one box width right of the actor; any other
        // direction puts it one box width to the left.
        int x = actor.getX() + (actor.direction == 3 ? actor.boxWidth : -actor.boxWidth);
        int y = actor.getY();
        if (!Actor.isPassable(cellType(x, y, 0)) || !Actor.isPassable(cellType(x, y, 1))) {
            return false;
        }
        GameObject carried = actor.target;
        switch (what) {
            case 0:
                return carried != null && carried.kind == 7 && carried.isDead();
            case 1:
                return carried != null && carried.kind == 5 && carried.subKind == 0;
            default:
                return true;
        }
    }

    /** The mission goal is reached: Game shows screen 5, mission won. */
    public static final void winMission() {
        Game.screen = 5;
    }

    public static final void showMessage(int id) {
        Game.showText(Game.texts[id]);
    }

    /** The HUD strip is to be drawn again. */
    public static final void updateHud() {
        Game.bottomDirty = true;
    }

    /** Paints both layers in the view at the camera (tile 0 on layer 1 is left out). */
    public static final void draw(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (level != null) {
            // Clamped to the map, so a view larger than the map draws no cells past its edge.
            int lastCol = Math.min(level.width - 1, toCol(cameraX + viewWidth - 1));
            int lastRow = Math.min(level.height - 1, toRow(cameraY + viewHeight - 1));
            for (int row = toRow(cameraY); row <= lastRow; row++) {
                for (int col = toCol(cameraX); col <= lastCol; col++) {
                    int index = row * level.width + col;
                    int x = (col << CELL_SHIFT) - cameraX;
                    int y = (row << CELL_SHIFT) - cameraY;
                    Game.tileInfo.draw(g, x, y, tileAt(0, index), (byte) 0);
                    int upper = tileAt(1, index);
                    if (upper != 0) {
                        Game.tileInfo.draw(g, x, y, upper, (byte) 0);
                    }
                }
            }
        }
        // TileSet.draw leaves the clip on the last cell
        g.setClip(0, 0, viewWidth, viewHeight);
        dirty = false;
    }

    /** Draws the sight marks kept since the last call as yellow dots, larger at a sweep's ends, then forgets them. */
    public static final void drawSight(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0xFFFF00);
        for (int i = 0; i < markCount; i++) {
            // Marks at a sweep's ends are 4 pixels square, the others 2; subtracting half the size
            // centres each one on its point.
            int size = marks[i * 3 + 2] == 1 ? 4 : 2;
            g.fillRect(marks[i * 3] - cameraX - (size >> 1), marks[i * 3 + 1] - cameraY - (size >> 1), size, size);
        }
        // Marks are forgotten here, so each frame shows only those made since the last call.
        markCount = 0;
    }
}
