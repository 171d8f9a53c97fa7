// Stand-in for an engine library that is not available: applies the tile's morphology fills to a column.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

public class MorphologyColumnProcessor implements TileColumnProcessor {
    public void apply( Tile tile, ColumnData col ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer == null ) {
            return;
        }
        Vec3i base = col.getColumnId().getWorld(null);
        for( MorphFill fill : layer.getFills(col.getColumnId()) ) {
            Vec3i min = fill.getMin(), max = fill.getMax();
            int y1 = Math.max(0, min.y), y2 = Math.min(col.getHeight() - 1, max.y);
            for( int x = Math.max(base.x, min.x); x <= Math.min(base.x + 31, max.x); x++ ) {
                for( int z = Math.max(base.z, min.z); z <= Math.min(base.z + 31, max.z); z++ ) {
                    for( int y = y1; y <= y2; y++ ) {
                        col.setWorldCell(x, y, z, fill.apply(x, y, z, col.getWorldCell(x, y, z)));
                    }
                }
            }
        }
    }
}
