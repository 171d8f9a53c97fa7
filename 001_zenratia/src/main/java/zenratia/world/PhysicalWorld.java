package zenratia.world;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

/**
 *  The world as physics sees it: cells of the unlit column db, 0 above and below the world's
 *  height.  Read only (it sees the DefaultWorld's edits, the columns are shared); it has no
 *  terrain images and no listeners.
 */
public class PhysicalWorld implements World {

    private ColumnDb colDb;
    private int height;

    public PhysicalWorld( ColumnDb colDb, int height ) {
        this.colDb = colDb;
        this.height = height;
    }

    public int getWorldCell( Vec3d world ) {
        // Floor, not a cast, so -0.5 maps to cell -1 and not to cell 0.
        int y = (int)Math.floor(world.y);
        // Outside 0..height-1 reads as 0, so physics sees empty space above and below the world.
        if( y < 0 || y >= height ) {
            return 0;
        }
        int x = (int)Math.floor(world.x), z = (int)Math.floor(world.z);
        return colDb.getColumn(ColumnId.fromWorld(x, z)).getWorldCell(x, y, z);
    }

    public void setWorldCell( Vec3d world, int value ) {
        // Physics only reads; edits must go through the world that notifies listeners.
        throw new UnsupportedOperationException("The physical world is read only; edit through the DefaultWorld");
    }

    public ColumnData getColumn( ColumnId id ) {
        return colDb.getColumn(id);
    }

    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) {
        // No images here: physics reads cells only.
        return null;
    }

    /**
     * Listeners are ignored, since nothing changes through this world.
     */
    public void addCellChangeListener( CellChangeListener l ) {
    }

    public void removeCellChangeListener( CellChangeListener l ) {
    }
}
