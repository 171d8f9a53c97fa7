// Stand-in for an engine library that is not available: fills a ball of world cells with one block type (0 digs).
package com.simsilica.mworld.tile.morph;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.CellGenType;

public class SphereFill extends MorphFill {
    private Vec3d center;
    private double radius;
    private int type;

    public SphereFill( Vec3d center, double radius, int type ) {
        this.center = center;
        this.radius = radius;
        this.type = type;
    }

    public Vec3d getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getType() {
        return type;
    }

    public Vec3i getMin() {
        return new Vec3i((int)Math.floor(center.x - radius), (int)Math.floor(center.y - radius), (int)Math.floor(center.z - radius));
    }

    public Vec3i getMax() {
        return new Vec3i((int)Math.floor(center.x + radius), (int)Math.floor(center.y + radius), (int)Math.floor(center.z + radius));
    }

    public int apply( int x, int y, int z, int existing ) {
        double dx = x + 0.5 - center.x, dy = y + 0.5 - center.y, dz = z + 0.5 - center.z;
        if( dx * dx + dy * dy + dz * dz > radius * radius ) {
            return existing;
        }
        return type == 0 ? 0 : type | CellGenType.Morph.getBits();
    }
}
