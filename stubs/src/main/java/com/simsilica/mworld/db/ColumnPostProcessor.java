// Stand-in for an engine library that is not available: derives data (masks, light) from a column's cells.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;

public interface ColumnPostProcessor {

    /**
     *  Processes a whole column; source gives neighbouring columns.
     */
    public void apply( ColumnData col, ColumnDb source );

    /**
     *  Updates after the cell at world x, y, z changed.
     */
    public default void cellChanged( ColumnData col, int x, int y, int z, ColumnDb source ) {
    }
}
