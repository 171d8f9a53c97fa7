// Stand-in for an engine library that is not available: a column db that tells listeners about changed cells.
package com.simsilica.mworld.db;

import com.simsilica.mworld.CellChangeListener;

public interface ObservableColumnDb extends ColumnDb {
    public void addCellChangeListener( CellChangeListener l );
    public void removeCellChangeListener( CellChangeListener l );
}
