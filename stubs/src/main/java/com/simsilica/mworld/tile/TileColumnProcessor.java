// Stand-in for an engine library that is not available: one step of column generation from the column's tile.
package com.simsilica.mworld.tile;

import com.simsilica.mworld.ColumnData;

public interface TileColumnProcessor {
    public void apply( Tile tile, ColumnData column );
}
