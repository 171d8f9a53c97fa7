// Stand-in for an engine library that is not available: the bounds of a block type inside its cell (0..1).
package com.simsilica.mblock;

import com.simsilica.mathd.Vec3d;

public class BlockFactory {
    private Vec3d min;
    private Vec3d max;

    public BlockFactory( Vec3d min, Vec3d max ) {
        this.min = min;
        this.max = max;
    }

    public Vec3d getMin() {
        return min.clone();
    }

    public Vec3d getMax() {
        return max.clone();
    }

    public boolean isFullCube() {
        return min.x == 0 && min.y == 0 && min.z == 0 && max.x == 1 && max.y == 1 && max.z == 1;
    }
}
