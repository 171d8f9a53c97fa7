// Stand-in for an engine library that is not available: maps the block names used by inserts to block types.
package com.simsilica.mworld.tile.insert;

public interface BlockRegistry {

    /**
     *  Returns the block type for the name, or 0 if unknown.
     */
    public int getType( String name );
}
