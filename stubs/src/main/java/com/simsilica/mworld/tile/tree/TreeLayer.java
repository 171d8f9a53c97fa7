// Stand-in for an engine library that is not available: the trees of one tile.
package com.simsilica.mworld.tile.tree;

import java.util.ArrayList;
import java.util.List;

import com.simsilica.mworld.tile.TileLayer;

public class TreeLayer extends TileLayer {
    private List<Tree> trees = new ArrayList<>();

    public synchronized void add( Tree tree ) {
        trees.add(tree);
        changed = true;
    }

    public synchronized List<Tree> getTrees() {
        return new ArrayList<>(trees);
    }
}
