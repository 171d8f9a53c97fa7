// Stand-in for an engine library that is not available: makes a column by running the column processors in order on an empty column with its High tile.
package com.simsilica.mworld.tile;

import java.util.function.Function;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;

public class TileBasedColumnGenerator implements Function<ColumnId, ColumnData> {
    private TileManager tileManager;
    private int leafCount;
    private TileColumnProcessor[] processors;

    public TileBasedColumnGenerator( TileManager tileManager, int leafCount, TileColumnProcessor... processors ) {
        this.tileManager = tileManager;
        this.leafCount = leafCount;
        this.processors = processors;
    }

    public ColumnData apply( ColumnId id ) {
        Tile tile = tileManager.getTile(TileId.fromWorld(id.getX() * 32, id.getZ() * 32), Resolution.High);
        ColumnData col = new ColumnData(id, leafCount);
        for( TileColumnProcessor p : processors ) {
            p.apply(tile, col);
        }
        col.compact();
        return col;
    }
}
