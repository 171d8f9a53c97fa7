// Stand-in for an engine library that is not available: fills a box of world cells with one block type (0 digs).
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.CellGenType;

public class BoxFill extends MorphFill {
    private Vec3i min;
    private Vec3i max;
    private int type;

    public BoxFill( Vec3i min, Vec3i max, int type ) {
        this.min = min;
        this.max = max;
        this.type = type;
    }

    public Vec3i getMin() {
        return min;
    }

    public Vec3i getMax() {
        return max;
    }

    public int getType() {
        return type;
    }

    public int apply( int x, int y, int z, int existing ) {
        return type == 0 ? 0 : type | CellGenType.Morph.getBits();
    }
}
