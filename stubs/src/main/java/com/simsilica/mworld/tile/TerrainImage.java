// Stand-in for an engine library that is not available: one elevation and terrain type sample per column of a tile.
package com.simsilica.mworld.tile;

public class TerrainImage {
    private int size;
    private float[] elevations;
    private int[] types;

    public TerrainImage() {
    }

    public TerrainImage( int size ) {
        this.size = size;
        this.elevations = new float[size * size];
        this.types = new int[size * size];
    }

    public int getSize() {
        return size;
    }

    public float getElevation( int x, int z ) {
        return elevations[x + z * size];
    }

    public void setElevation( int x, int z, float elevation ) {
        elevations[x + z * size] = elevation;
    }

    public int getType( int x, int z ) {
        return types[x + z * size];
    }

    public void setType( int x, int z, int type ) {
        types[x + z * size] = type;
    }

    @Override
    public String toString() {
        return "TerrainImage[" + size + "]";
    }
}
