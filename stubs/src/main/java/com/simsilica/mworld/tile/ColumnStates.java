// Stand-in for an engine library that is not available: a dirty flag per column (bin) of a tile.
package com.simsilica.mworld.tile;

import java.util.BitSet;

public class ColumnStates {
    private BitSet dirty = new BitSet(1024);

    /**
     *  Returns true if the bin was not dirty before.
     */
    public synchronized boolean markDirty( short bin ) {
        if( dirty.get(bin) ) {
            return false;
        }
        dirty.set(bin);
        return true;
    }
}
