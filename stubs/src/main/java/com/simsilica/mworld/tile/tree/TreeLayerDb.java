// Stand-in for an engine library that is not available: keeps the tree layers of the tiles.
package com.simsilica.mworld.tile.tree;

import java.io.File;

import com.simsilica.mworld.tile.LayerDb;

public class TreeLayerDb extends LayerDb<TreeLayer> {
    public TreeLayerDb( File root, TreeLayerProtocol protocol ) {
        super(root, "trees", TreeLayer.class, protocol, TreeLayer::new);
    }
}
