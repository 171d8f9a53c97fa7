// Stand-in for an engine library that is not available: the id of a 32x32 block column.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public class ColumnId extends AreaId {
    public static final int SIZE = 32;

    public ColumnId( int x, int z ) {
        super(x, z);
    }

    public ColumnId( long id ) {
        this((int)(id >> 32), (int)id);
    }

    public static ColumnId fromWorld( double x, double z ) {
        return new ColumnId(cell(x, SIZE), cell(z, SIZE));
    }

    public static ColumnId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.z);
    }

    @Override
    protected int getSize() {
        return SIZE;
    }
}
