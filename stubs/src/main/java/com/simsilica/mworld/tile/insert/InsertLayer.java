// Stand-in for an engine library that is not available: the inserts of one tile and the columns (bins) they touch.
package com.simsilica.mworld.tile.insert;

import java.util.*;

import com.simsilica.mworld.tile.TileLayer;

public class InsertLayer extends TileLayer {
    private List<Insert> inserts = new ArrayList<>();
    private Set<Short> activeBins = new TreeSet<>();

    public synchronized void add( Insert insert ) {
        inserts.add(insert);
        changed = true;
    }

    public synchronized List<Insert> getInserts() {
        return new ArrayList<>(inserts);
    }

    /**
     *  Column indexes (x + z * 32 inside the tile) touched by inserts.
     */
    public synchronized Set<Short> getActiveBinIds() {
        return new TreeSet<>(activeBins);
    }

    public synchronized void addActiveBin( short bin ) {
        activeBins.add(bin);
    }
}
