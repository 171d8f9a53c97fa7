// Stand-in for an engine library that is not available: base of the morphology fills: a world box and what it does to each cell in it.
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3i;

public abstract class MorphFill {

    /**
     *  Lowest corner of the affected world cells (inclusive).
     */
    public abstract Vec3i getMin();

    /**
     *  Highest corner of the affected world cells (inclusive).
     */
    public abstract Vec3i getMax();

    /**
     *  Returns the new raw value of the world cell, given its current one.
     */
    public abstract int apply( int x, int y, int z, int existing );
}
