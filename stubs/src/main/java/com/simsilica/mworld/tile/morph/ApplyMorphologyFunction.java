// Stand-in for an engine library that is not available: readies the tile's morphology fills for column generation.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

public class ApplyMorphologyFunction implements TileFunction {
    public void apply( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        if( layer != null ) {
            layer.index();
        }
    }
}
