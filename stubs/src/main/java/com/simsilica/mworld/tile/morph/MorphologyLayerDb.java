// Stand-in for an engine library that is not available: keeps the morphology layers of the tiles.
package com.simsilica.mworld.tile.morph;

import java.io.File;

import com.simsilica.mworld.tile.LayerDb;

public class MorphologyLayerDb extends LayerDb<MorphologyLayer> {
    public MorphologyLayerDb( File root, MorphologyLayerProtocol protocol ) {
        super(root, "morph", MorphologyLayer.class, protocol, MorphologyLayer::new);
    }

    @Override
    public MorphologyLayerProtocol getProtocol() {
        return (MorphologyLayerProtocol)super.getProtocol();
    }
}
