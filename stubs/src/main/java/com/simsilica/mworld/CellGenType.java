// Stand-in for an engine library that is not available: how a cell was generated, kept in bits 24-27 of a raw cell.
package com.simsilica.mworld;

public enum CellGenType {
    None, Terrain, Morph, Insert, Tree;

    public int getBits() {
        return ordinal() << 24;
    }

    public static int getTypeBits( int raw ) {
        return raw & (0xF << 24);
    }
}
