// Stand-in for an engine library that is not available: hands out the terrain images of tiles.
package com.simsilica.mworld.tile;

import java.io.File;

import com.simsilica.mworld.TileId;
import com.simsilica.mworld.db.ObservableColumnDb;

public class TerrainImageManager {
    private TileManager tileManager;

    public TerrainImageManager( File root, TerrainImageDb imageDb, ObservableColumnDb colDb,
                                TileManager tileManager, TerrainTypeFunction typeFunction ) {
        this.tileManager = tileManager;
    }

    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) {
        return tileManager.getTile(id, res).getImage(type);
    }
}
