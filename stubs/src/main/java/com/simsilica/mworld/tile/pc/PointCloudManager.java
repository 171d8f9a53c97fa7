// Stand-in for an engine library that is not available: keeps per tile column states for the far point clouds.
package com.simsilica.mworld.tile.pc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TileManager;

public class PointCloudManager {
    private TileManager tileManager;
    private IntUnaryOperator pointIndexFunction;
    private Map<TileId, ColumnStates> states = new HashMap<>();

    public PointCloudManager( File root, ObservableColumnDb colDb, TileManager tileManager,
                              TerrainImageManager imageManager ) {
        this.tileManager = tileManager;
    }

    public TileManager getTileManager() {
        return tileManager;
    }

    /**
     *  Sets the function mapping a terrain type to a point type index (-1 for no points).
     */
    public void setPointIndexFunction( IntUnaryOperator f ) {
        this.pointIndexFunction = f;
    }

    public synchronized ColumnStates getStates( TileId id ) {
        ColumnStates result = states.get(id);
        if( result == null ) {
            result = new ColumnStates();
            initializeStates(id, result);
            states.put(id, result);
        }
        return result;
    }

    /**
     *  Called once per tile before its states are used; returns true if any state changed.
     */
    protected boolean initializeStates( TileId id, ColumnStates states ) {
        return false;
    }
}
