// Stand-in for an engine library that is not available: writes the tile's inserts into a column, merging with what is there.
package com.simsilica.mworld.tile.insert;

import java.util.function.Predicate;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;

public class InsertColumnProcessor implements TileColumnProcessor {
    private BlockRegistry registry;
    private IntCombiner merge;
    private Predicate<Insert> filter;

    /**
     *  filter may be null for all inserts.
     */
    public InsertColumnProcessor( BlockRegistry registry, IntCombiner merge, Predicate<Insert> filter ) {
        this.registry = registry;
        this.merge = merge;
        this.filter = filter;
    }

    public void apply( Tile tile, ColumnData col ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer == null ) {
            return;
        }
        Vec3i base = col.getColumnId().getWorld(null);
        for( Insert insert : layer.getInserts() ) {
            Vec3i min = insert.getLocation(), max = insert.getMax();
            if( (filter != null && !filter.test(insert)) || max.x < base.x || max.z < base.z
                || min.x > base.x + 31 || min.z > base.z + 31 ) {
                continue;
            }
            int[] types = new int[insert.getPalette().length];
            for( int i = 0; i < types.length; i++ ) {
                types[i] = registry.getType(insert.getPalette()[i]);
            }
            for( int x = Math.max(base.x, min.x); x <= Math.min(base.x + 31, max.x); x++ ) {
                for( int z = Math.max(base.z, min.z); z <= Math.min(base.z + 31, max.z); z++ ) {
                    for( int y = min.y; y <= max.y; y++ ) {
                        int v = insert.getCells().getCell(x - min.x, y - min.y, z - min.z);
                        if( v == 0 ) {
                            continue;
                        }
                        int raw = types[v - 1] == 0 ? 0 : types[v - 1] | CellGenType.Insert.getBits();
                        col.setWorldCell(x, y, z, merge.apply(col.getWorldCell(x, y, z), raw));
                    }
                }
            }
        }
    }
}
