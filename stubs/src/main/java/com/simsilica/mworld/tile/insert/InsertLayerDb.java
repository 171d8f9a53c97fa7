// Stand-in for an engine library that is not available: keeps the insert layers of the tiles.
package com.simsilica.mworld.tile.insert;

import java.io.File;

import com.simsilica.mworld.tile.LayerDb;

public class InsertLayerDb extends LayerDb<InsertLayer> {
    public InsertLayerDb( File root, InsertLayerProtocol protocol ) {
        super(root, "insert", InsertLayer.class, protocol, InsertLayer::new);
    }
}
