// Stand-in for an engine library that is not available: one tree: base cell, trunk height and crown radius.
package com.simsilica.mworld.tile.tree;

public class Tree {
    public final int x;
    public final int y;
    public final int z;
    public final int height;
    public final int radius;

    public Tree( int x, int y, int z, int height, int radius ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.height = height;
        this.radius = radius;
    }
}
