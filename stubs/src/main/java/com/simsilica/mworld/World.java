// Stand-in for an engine library that is not available: the block world, read and edited by world position.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

public interface World {
    public int getWorldCell( Vec3d world );
    public void setWorldCell( Vec3d world, int value );
    public ColumnData getColumn( ColumnId id );
    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res );
    public void addCellChangeListener( CellChangeListener l );
    public void removeCellChangeListener( CellChangeListener l );
}
