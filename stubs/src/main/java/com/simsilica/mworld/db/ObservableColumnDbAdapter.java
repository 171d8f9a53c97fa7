// Stand-in for an engine library that is not available: makes any column db observable.
package com.simsilica.mworld.db;

import java.util.concurrent.CopyOnWriteArrayList;

import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public class ObservableColumnDbAdapter implements ObservableColumnDb {
    private ColumnDb delegate;
    private CopyOnWriteArrayList<CellChangeListener> listeners = new CopyOnWriteArrayList<>();

    public ObservableColumnDbAdapter( ColumnDb delegate ) {
        this.delegate = delegate;
    }

    public ColumnData getColumn( ColumnId id ) {
        return delegate.getColumn(id);
    }

    /**
     *  Updates the layers below, then tells the listeners the cell's new value.
     */
    public void cellChanged( ColumnData col, int x, int y, int z ) {
        delegate.cellChanged(col, x, y, z);
        int value = col.getWorldCell(x, y, z);
        for( CellChangeListener l : listeners ) {
            l.cellChanged(x, y, z, value);
        }
    }

    public void recalculate( ColumnData col ) {
        delegate.recalculate(col);
    }

    public void flush() {
        delegate.flush();
    }

    public void addCellChangeListener( CellChangeListener l ) {
        listeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        listeners.remove(l);
    }
}
