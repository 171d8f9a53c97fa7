// Stand-in for an engine library that is not available: the common part of the column and tile ids, a square area of the x/z plane.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

abstract class AreaId {
    private int x;
    private int z;

    protected AreaId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    /**
     *  The area's side in blocks.
     */
    protected abstract int getSize();

    protected static int cell( double world, int size ) {
        return Math.floorDiv((int)Math.floor(world), size);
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
        return store.set(x * getSize(), 0, z * getSize());
    }

    @Override
    public boolean equals( Object o ) {
        return o != null && o.getClass() == getClass() && ((AreaId)o).x == x && ((AreaId)o).z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + z + "]";
    }
}
