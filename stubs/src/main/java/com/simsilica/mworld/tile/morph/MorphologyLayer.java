// Stand-in for an engine library that is not available: the morphology fills of one tile.
package com.simsilica.mworld.tile.morph;

import java.util.*;

import com.simsilica.mworld.ColumnId;

import com.simsilica.mworld.tile.TileLayer;

public class MorphologyLayer extends TileLayer {
    private List<MorphFill> fills = new ArrayList<>();
    private Map<ColumnId, List<MorphFill>> byColumn = new HashMap<>();

    public synchronized void add( MorphFill fill ) {
        fills.add(fill);
        changed = true;
    }

    public synchronized List<MorphFill> getFills() {
        return new ArrayList<>(fills);
    }

    /**
     *  Sorts the fills by the columns they touch.
     */
    public synchronized void index() {
        byColumn.clear();
        for( MorphFill fill : fills ) {
            for( int x = Math.floorDiv(fill.getMin().x, 32); x <= Math.floorDiv(fill.getMax().x, 32); x++ ) {
                for( int z = Math.floorDiv(fill.getMin().z, 32); z <= Math.floorDiv(fill.getMax().z, 32); z++ ) {
                    byColumn.computeIfAbsent(new ColumnId(x, z), k -> new ArrayList<>()).add(fill);
                }
            }
        }
    }

    public synchronized List<MorphFill> getFills( ColumnId id ) {
        return byColumn.getOrDefault(id, Collections.emptyList());
    }
}
