package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileManager;

/**
 *  Fills a column from the fractal: stone, a few blocks of dirt, a grass top (sand near and
 *  under water, bare stone high up) and water up to sea level.
 */
public class BaseColumnProcessor implements TileColumnProcessor {

    /**
     * Tops at or above this height get bare stone instead of grass.
     */
    public static final int STONE_LINE = 190;

    private WorldFractal fractal;

    public BaseColumnProcessor( WorldFractal fractal, TileManager tileManager ) {
        this.fractal = fractal;
    }

    /**
     *  Top block y at the world x, z (never 0), as WorldManager.getElevation gives it.
     */
    public static int getTop( WorldFractal fractal, int x, int z ) {
        // Used by the column fill, the terrain images and the tree placement alike, so they agree
        // on the surface.
        return Math.max(1, (int)Math.round(fractal.getElevation(x, z)));
    }

    /**
     *  Terrain type of the top block at height top.
     */
    public static int getTerrainType( int top, int seaLevel ) {
        // Tops up to two blocks above sea level are beach; e.g. sea 64 gives sand up to 66 and
        // grass from 67.
        if( top <= seaLevel + 2 ) {
            return TerrainTypes.SAND;
        }
        return top >= STONE_LINE ? TerrainTypes.STONE : TerrainTypes.GRASS;
    }

    private static int type( String name ) {
        // A negative lookup result becomes 0; the terrain generation bits are always added.
        return Math.max(0, BlockTypeIndex.findType(new BlockName(name, "cube"), 0)) | CellGenType.Terrain.getBits();
    }

    public void apply( Tile tile, ColumnData col ) {
        int stone = type("stone"), dirt = type("dirt"), grass = type("grass"), sand = type("sand"), water = type("water");
        int sea = fractal.getSeaLevel();
        Vec3i base = col.getColumnId().getWorld(null);
        // A column is 32x32 cells, and base is its world corner.
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {
                // Clamped so the top block lies within the column height.
                int top = Math.min(col.getHeight() - 1, getTop(fractal, base.x + x, base.z + z));
                int terrain = getTerrainType(top, sea);
                int surface = terrain == TerrainTypes.SAND ? sand : terrain == TerrainTypes.STONE ? stone : grass;
                int under = terrain == TerrainTypes.GRASS ? dirt : surface;
                for( int y = 0; y <= top; y++ ) {
                    // The top cell is the surface, the three below it are 'under' (dirt beneath
                    // grass) and the rest is stone; e.g. top 70 gives dirt at 67-69.
                    col.setCell(x, y, z, y == top ? surface : y > top - 4 ? under : stone);
                }
                // Only columns whose top is below sea level get water, filled up to and including
                // sea level.
                for( int y = top + 1; y <= sea; y++ ) {
                    col.setCell(x, y, z, water);
                }
            }
        }
    }
}
