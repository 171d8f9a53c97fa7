// Stand-in for an engine library that is not available: base of the per tile layers (morph, insert, tree): whether it holds its generated content and unsaved changes.
package com.simsilica.mworld.tile;

public class TileLayer {
    protected boolean generated;
    protected boolean changed;

    /**
     *  True once the layer was read back or went through a whole tile generation: generators
     *  then add nothing more.
     */
    public boolean isGenerated() {
        return generated;
    }
}
