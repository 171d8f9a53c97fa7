// Stand-in for an engine library that is not available: one step of tile generation (fills or stores tile layers).
package com.simsilica.mworld.tile;

public interface TileFunction {
    public void apply( Tile tile );
}
