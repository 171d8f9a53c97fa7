// Stand-in for an engine library that is not available: the server's world over a column db; edits update masks and light and reach the listeners.
package com.simsilica.mworld.base;

import java.util.concurrent.CopyOnWriteArrayList;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.MaskPostProcessor;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.pc.PointCloudManager;

public class DefaultWorld implements World {
    private ObservableColumnDb colDb;
    private TerrainImageManager imageManager;
    private PointCloudManager pointCloudManager;
    private int height;
    private CopyOnWriteArrayList<CellChangeListener> listeners = new CopyOnWriteArrayList<>();
    private CellChangeListener dbListener = this::fireCellChanged;

    public DefaultWorld( ObservableColumnDb colDb, TileManager tileManager, TerrainImageManager imageManager,
                         PointCloudManager pointCloudManager, int height ) {
        this.colDb = colDb;
        this.imageManager = imageManager;
        this.pointCloudManager = pointCloudManager;
        this.height = height;
    }

    public void initialize() {
        colDb.addCellChangeListener(dbListener);
    }

    public synchronized void terminate() {
        colDb.removeCellChangeListener(dbListener);
        colDb.flush();
    }

    public synchronized int getWorldCell( Vec3d world ) {
        int x = (int)Math.floor(world.x), y = (int)Math.floor(world.y), z = (int)Math.floor(world.z);
        if( y < 0 || y >= height ) {
            return 0;
        }
        return colDb.getColumn(ColumnId.fromWorld(x, z)).getWorldCell(x, y, z);
    }

    /**
     *  Sets the block type of the cell, updates the masks and light around it, keeps the column
     *  as edited and tells the listeners about the cell and about its neighbours that lie in
     *  other leaves (their masks may have changed too).
     */
    public synchronized void setWorldCell( Vec3d world, int value ) {
        int x = (int)Math.floor(world.x), y = (int)Math.floor(world.y), z = (int)Math.floor(world.z);
        if( y < 0 || y >= height ) {
            return;
        }
        ColumnData col = colDb.getColumn(ColumnId.fromWorld(x, z));
        col.setWorldCell(x, y, z, MaskUtils.getType(value));
        colDb.cellChanged(col, x, y, z);
    }

    public synchronized ColumnData getColumn( ColumnId id ) {
        return colDb.getColumn(id);
    }

    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) {
        pointCloudManager.getStates(id);
        return imageManager.getTerrainImage(id, type, res);
    }

    public synchronized void recalculateLighting( ColumnId id ) {
        colDb.recalculate(colDb.getColumn(id));
    }

    public void addCellChangeListener( CellChangeListener l ) {
        listeners.add(l);
    }

    public void removeCellChangeListener( CellChangeListener l ) {
        listeners.remove(l);
    }

    protected void fireCellChanged( int x, int y, int z, int value ) {
        fire(x, y, z, value);
        for( int[] d : MaskPostProcessor.DIRS ) {
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if( ny >= 0 && ny < height && ((nx ^ x) | (ny ^ y) | (nz ^ z)) >> 5 != 0 ) {
                fire(nx, ny, nz, colDb.getColumn(ColumnId.fromWorld(nx, nz)).getWorldCell(nx, ny, nz));
            }
        }
    }

    private void fire( int x, int y, int z, int value ) {
        for( CellChangeListener l : listeners ) {
            l.cellChanged(x, y, z, value);
        }
    }
}
