// Stand-in for an engine library that is not available: a source of columns.
package com.simsilica.mworld.db;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public interface ColumnDb {

    /**
     *  Returns the column, generating or loading it if needed.  Never null.
     */
    public ColumnData getColumn( ColumnId id );

    /**
     *  Called after the cell at world x, y, z of the column was set: each layer updates what it
     *  derives from the cells and the column is kept as edited.
     */
    public void cellChanged( ColumnData col, int x, int y, int z );

    /**
     *  Recomputes everything derived from the column's cells.
     */
    public void recalculate( ColumnData col );

    /**
     *  Stores anything not stored yet.
     */
    public void flush();
}
