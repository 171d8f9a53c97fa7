// Stand-in for an engine library that is not available: the kinds of terrain image of a tile.
package com.simsilica.mworld.tile;

public enum TerrainImageType { Terrain, Fluid }
