// Stand-in for an engine library that is not available: writes the trunks and leaf crowns of the tile's trees into a column (only into air).
package com.simsilica.mworld.tile.tree;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

public class TreeColumnProcessor implements TileColumnProcessor {

    public void apply( Tile tile, ColumnData col ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        int log = BlockTypeIndex.findType(new BlockName("log", "cube"), 0);
        int leaves = BlockTypeIndex.findType(new BlockName("leaves", "cube"), 0);
        if( layer == null || log < 0 || leaves < 0 ) {
            return;
        }
        log |= CellGenType.Tree.getBits();
        leaves |= CellGenType.Tree.getBits();
        Vec3i base = col.getColumnId().getWorld(null);
        for( Tree t : layer.getTrees() ) {
            int r = t.radius;
            if( t.x + r < base.x || t.z + r < base.z || t.x - r > base.x + 31 || t.z - r > base.z + 31 ) {
                continue;
            }
            // Crown: a ball around the trunk top
            int cy = t.y + t.height - 1;
            for( int x = Math.max(base.x, t.x - r); x <= Math.min(base.x + 31, t.x + r); x++ ) {
                for( int z = Math.max(base.z, t.z - r); z <= Math.min(base.z + 31, t.z + r); z++ ) {
                    for( int y = cy - r; y <= cy + r; y++ ) {
                        int dx = x - t.x, dy = y - cy, dz = z - t.z;
                        if( dx * dx + dy * dy + dz * dz <= r * r + 1 && col.getWorldCell(x, y, z) == 0 ) {
                            col.setWorldCell(x, y, z, leaves);
                        }
                    }
                    if( x == t.x && z == t.z ) {
                        for( int y = t.y; y < t.y + t.height; y++ ) {
                            int existing = col.getWorldCell(x, y, z);
                            if( existing == 0 || existing == leaves ) {
                                col.setWorldCell(x, y, z, log);
                            }
                        }
                    }
                }
            }
        }
    }
}
