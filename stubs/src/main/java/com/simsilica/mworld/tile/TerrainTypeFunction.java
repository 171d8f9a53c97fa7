// Stand-in for an engine library that is not available: maps a raw cell and its block type to a terrain type (-1 none).
package com.simsilica.mworld.tile;

public interface TerrainTypeFunction {
    public int apply( int rawType, int blockType );
}
