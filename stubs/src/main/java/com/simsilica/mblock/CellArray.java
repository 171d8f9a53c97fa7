// Stand-in for an engine library that is not available: a 3D array of int cells.
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3i;

public class CellArray {
    private int sizeX;
    private int sizeY;
    private int sizeZ;
    private int[] cells;

    protected CellArray() {
    }

    public CellArray( int sizeX, int sizeY, int sizeZ ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.cells = new int[sizeX * sizeY * sizeZ];
    }

    public int getSizeX() {
        return sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public int getSizeZ() {
        return sizeZ;
    }

    public Vec3i getSize() {
        return new Vec3i(sizeX, sizeY, sizeZ);
    }

    public int getCell( int x, int y, int z ) {
        return cells[x + sizeX * (z + sizeZ * y)];
    }

    public void setCell( int x, int y, int z, int value ) {
        cells[x + sizeX * (z + sizeZ * y)] = value;
    }

    public int[] getArray() {
        return cells;
    }

    @Override
    public String toString() {
        return "CellArray[" + sizeX + ", " + sizeY + ", " + sizeZ + "]";
    }
}
