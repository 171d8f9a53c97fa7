// Stand-in for an engine library that is not available: sets the side mask of each cell (a bit per face whose neighbour does not hide it).
package com.simsilica.mworld.db;

import java.util.function.Predicate;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public class MaskPostProcessor implements ColumnPostProcessor {

    // Face order as the mask bits: +x, -x, +y, -y, +z, -z
    public static final int[][] DIRS = { {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1} };
    private static final int[] OFFSETS = { 1, -1, 1024, -1024, 32, -32 };

    /**
     *  Returns a table by type id: true when the type is a solid full cube that hides its
     *  neighbours' faces.
     */
    public static boolean[] opaqueTable() {
        return typeTable(type -> type.isSolid() && type.getFactory().isFullCube());
    }

    /**
     *  Returns a table by type id: true when the type exists and passes the test.
     */
    public static boolean[] typeTable( Predicate<BlockType> test ) {
        boolean[] result = new boolean[BlockTypeIndex.size()];
        for( int i = 1; i < result.length; i++ ) {
            BlockType type = BlockTypeIndex.get(i);
            result[i] = type != null && test.test(type);
        }
        return result;
    }

    public void apply( ColumnData col, ColumnDb source ) {
        boolean[] opaque = opaqueTable();
        Neighbours nb = new Neighbours(col, source);
        for( int leaf = 0; leaf < col.getLeafCount(); leaf++ ) {
            CellArray cells = col.getCells(leaf);
            if( cells == null ) {
                continue;
            }
            int[] a = cells.getArray();
            for( int i = 0; i < a.length; i++ ) {
                int x = i & 31, z = (i >> 5) & 31, ly = i >> 10;
                int type = a[i] & 0xFFFF;
                if( type == 0 || x == 0 || z == 0 || ly == 0 || x == 31 || z == 31 || ly == 31 ) {
                    a[i] = MaskUtils.setSideMask(a[i], mask(nb, x, (leaf << 5) + ly, z, a[i], opaque));
                    continue;
                }
                // Inside the leaf: neighbours straight from the array
                int mask = 0;
                for( int f = 0; f < 6; f++ ) {
                    int n = a[i + OFFSETS[f]] & 0xFFFF;
                    if( n != type && (n >= opaque.length || !opaque[n]) ) {
                        mask |= 1 << f;
                    }
                }
                a[i] = MaskUtils.setSideMask(a[i], mask);
            }
        }
    }

    /**
     *  Recomputes the masks of the cell and of its six neighbours.
     */
    public void cellChanged( ColumnData col, int x, int y, int z, ColumnDb source ) {
        boolean[] opaque = opaqueTable();
        ColumnId id = col.getColumnId();
        int bx = id.getX() * 32, bz = id.getZ() * 32;
        update(col, source, x - bx, y, z - bz, opaque);
        for( int[] d : DIRS ) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            ColumnId nid = ColumnId.fromWorld(nx, nz);
            ColumnData ncol = nid.equals(id) ? col : source.getColumn(nid);
            update(ncol, source, nx - nid.getX() * 32, ny, nz - nid.getZ() * 32, opaque);
        }
    }

    private void update( ColumnData col, ColumnDb source, int x, int y, int z, boolean[] opaque ) {
        int raw = col.getCell(x, y, z);
        if( MaskUtils.getType(raw) != 0 ) {
            col.setCell(x, y, z, MaskUtils.setSideMask(raw, mask(new Neighbours(col, source), x, y, z, raw, opaque)));
        }
    }

    private static int mask( Neighbours nb, int x, int y, int z, int raw, boolean[] opaque ) {
        int type = MaskUtils.getType(raw);
        if( type == 0 ) {
            return 0;
        }
        int mask = 0;
        for( int f = 0; f < 6; f++ ) {
            int[] d = DIRS[f];
            int ny = y + d[1];
            if( ny < 0 ) {
                continue;
            }
            int n = MaskUtils.getType(nb.getCell(x + d[0], ny, z + d[2]));
            if( n != type && (n >= opaque.length || !opaque[n]) ) {
                mask |= 1 << f;
            }
        }
        return mask;
    }

    /**
     *  Reads cells by column-local x, z that may be one step outside the column, loading the
     *  neighbouring columns when first needed.
     */
    static class Neighbours {
        ColumnData col;
        ColumnDb source;
        ColumnData[] sides = new ColumnData[4];

        Neighbours( ColumnData col, ColumnDb source ) {
            this.col = col;
            this.source = source;
        }

        int getCell( int x, int y, int z ) {
            int side = x < 0 ? 0 : x > 31 ? 1 : z < 0 ? 2 : z > 31 ? 3 : -1;
            if( side < 0 ) {
                return col.getCell(x, y, z);
            }
            if( sides[side] == null ) {
                ColumnId id = col.getColumnId();
                sides[side] = source.getColumn(new ColumnId(id.getX() + (side == 0 ? -1 : side == 1 ? 1 : 0),
                                                            id.getZ() + (side == 2 ? -1 : side == 3 ? 1 : 0)));
            }
            return sides[side].getCell(x & 31, y, z & 31);
        }
    }
}
