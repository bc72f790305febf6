package game;

/*
 * One step of a path found on the tile grid: the cell's column and row.
 */
public final class PathNode {

    public int column;
    public int row;

    /**
     * Column and row are cell indices, not pixels; TileMap makes them from a cell index as index %
     * width and index / width.
     */
    public PathNode(final int column, final int row) {
        this.column = column;
        this.row = row;
    }
}
