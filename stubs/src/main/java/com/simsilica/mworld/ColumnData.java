// Stand-in for an engine library that is not available: the cells and lights of one column, as a stack of 32^3 leaves (null = air / full sun).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;

public class ColumnData {
    public static final int LEAF_SIZE = 32;

    private ColumnId id;
    private CellArray[] cells;
    private CellArray[] lights;
    private int baseX;
    private int baseZ;

    public ColumnData( ColumnId id, int leafCount ) {
        this.id = id;
        this.cells = new CellArray[leafCount];
        this.lights = new CellArray[leafCount];
        Vec3i base = id.getWorld(null);
        this.baseX = base.x;
        this.baseZ = base.z;
    }

    public ColumnId getColumnId() {
        return id;
    }

    public int getLeafCount() {
        return cells.length;
    }

    public int getHeight() {
        return cells.length * LEAF_SIZE;
    }

    public CellArray getCells( int leaf ) {
        return cells[leaf];
    }

    public void setCells( int leaf, CellArray array ) {
        cells[leaf] = array;
    }

    public CellArray getLights( int leaf ) {
        return lights[leaf];
    }

    public void setLights( int leaf, CellArray array ) {
        lights[leaf] = array;
    }

    /**
     *  Cell by column-local x, z (0..31) and world y; 0 outside the column's height.
     */
    public int getCell( int x, int y, int z ) {
        if( y < 0 || y >= getHeight() ) {
            return 0;
        }
        CellArray leaf = cells[y >> 5];
        return leaf == null ? 0 : leaf.getCell(x, y & 31, z);
    }

    public void setCell( int x, int y, int z, int value ) {
        if( y < 0 || y >= getHeight() ) {
            return;
        }
        CellArray leaf = cells[y >> 5];
        if( leaf == null ) {
            if( value == 0 ) {
                return;
            }
            leaf = cells[y >> 5] = new CellArray(LEAF_SIZE, LEAF_SIZE, LEAF_SIZE);
        }
        leaf.setCell(x, y & 31, z, value);
    }

    public int getWorldCell( int x, int y, int z ) {
        return getCell(x - baseX, y, z - baseZ);
    }

    public void setWorldCell( int x, int y, int z, int value ) {
        setCell(x - baseX, y, z - baseZ, value);
    }

    /**
     *  Sets leaves that hold only air back to null.
     */
    public void compact() {
        for( int i = 0; i < cells.length; i++ ) {
            if( cells[i] != null && isEmpty(cells[i].getArray()) ) {
                cells[i] = null;
                lights[i] = null;
            }
        }
    }

    private static boolean isEmpty( int[] array ) {
        for( int v : array ) {
            if( MaskUtils.getType(v) != 0 ) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "ColumnData[" + id + "]";
    }
}
