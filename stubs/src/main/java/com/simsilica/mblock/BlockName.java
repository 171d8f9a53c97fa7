// Stand-in for an engine library that is not available: a block type's name and shape.
package com.simsilica.mblock;

import java.util.Objects;

public class BlockName {
    private String name;
    private String shape;

    public BlockName( String name, String shape ) {
        this.name = name;
        this.shape = shape;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof BlockName) ) {
            return false;
        }
        BlockName other = (BlockName)o;
        return Objects.equals(name, other.name) && Objects.equals(shape, other.shape);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, shape);
    }

    @Override
    public String toString() {
        return name + ":" + shape;
    }
}
