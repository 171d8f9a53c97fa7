// Stand-in for an engine library that is not available: runs a post processor once on each column another db hands out.
package com.simsilica.mworld.db;

import java.util.Map;
import java.util.WeakHashMap;

import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public class PostProcColumnDb implements ColumnDb {
    private ColumnDb delegate;
    private ColumnPostProcessor processor;
    private Map<ColumnData, Boolean> processed = new WeakHashMap<>();

    public PostProcColumnDb( ColumnDb delegate, ColumnPostProcessor processor ) {
        this.delegate = delegate;
        this.processor = processor;
    }

    public synchronized ColumnData getColumn( ColumnId id ) {
        ColumnData col = delegate.getColumn(id);
        if( processed.put(col, Boolean.TRUE) == null ) {
            processor.apply(col, delegate);
        }
        return col;
    }

    public synchronized void cellChanged( ColumnData col, int x, int y, int z ) {
        delegate.cellChanged(col, x, y, z);
        processor.cellChanged(col, x, y, z, delegate);
    }

    public synchronized void recalculate( ColumnData col ) {
        delegate.recalculate(col);
        processor.apply(col, delegate);
        processed.put(col, Boolean.TRUE);
    }

    public void flush() {
        delegate.flush();
    }
}
