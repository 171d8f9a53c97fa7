// Stand-in for an engine library that is not available: hears world cell changes.
package com.simsilica.mworld;

public interface CellChangeListener {
    public void cellChanged( int x, int y, int z, int value );
}
