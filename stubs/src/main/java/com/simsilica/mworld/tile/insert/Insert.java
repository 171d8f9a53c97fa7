// Stand-in for an engine library that is not available: a block structure placed into the world: cells index a palette of block names (0 = leave as is).
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

public class Insert {
    private Vec3i location;
    private String[] palette;
    private CellArray cells;

    public Insert( Vec3i location, String[] palette, CellArray cells ) {
        this.location = location;
        this.palette = palette;
        this.cells = cells;
    }

    /**
     *  World position of the cells' 0, 0, 0 corner.
     */
    public Vec3i getLocation() {
        return location;
    }

    public String[] getPalette() {
        return palette;
    }

    public CellArray getCells() {
        return cells;
    }

    public Vec3i getMax() {
        return location.add(cells.getSizeX() - 1, cells.getSizeY() - 1, cells.getSizeZ() - 1);
    }

    /**
     *  Returns the block name of the cell (palette value v is name v - 1), or null.
     */
    public String getName( int x, int y, int z ) {
        int v = cells.getCell(x, y, z);
        return v == 0 ? null : palette[v - 1];
    }
}
