// Stand-in for an engine library that is not available: the id of a 1024x1024 block tile (32x32 columns).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class TileId implements java.io.Serializable {
    public static final int SIZE = 1024;
    private int x;
    private int z;

    public TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public TileId( long id ) {
        this((int)(id >> 32), (int)id);
    }

    public static TileId fromWorld( double x, double z ) {
        return new TileId(Math.floorDiv((int)Math.floor(x), SIZE), Math.floorDiv((int)Math.floor(z), SIZE));
    }

    public static TileId fromWorld( Vec3d world ) {
        return fromWorld(world.x, world.z);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public long getId() {
        return ((long)x << 32) | (z & 0xFFFFFFFFL);
    }

    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(x * SIZE, 0, z * SIZE);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof TileId && ((TileId)o).x == x && ((TileId)o).z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
