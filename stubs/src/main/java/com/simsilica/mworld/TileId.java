// Stand-in for an engine library that is not available: the id of a 1024x1024 block tile (32x32 columns).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public class TileId extends AreaId {
    public static final int SIZE = 1024;

    public TileId( int x, int z ) {
        super(x, z);
    }

    public static TileId fromWorld( double x, double z ) {
        return new TileId(cell(x, SIZE), cell(z, SIZE));
    }

    public static TileId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.z);
    }

    @Override
    protected int getSize() {
        return SIZE;
    }
}
