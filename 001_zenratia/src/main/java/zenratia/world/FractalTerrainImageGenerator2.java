package zenratia.world;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

/**
 *  Makes a tile's terrain and fluid images from the fractal: one sample per column at its
 *  centre.  Terrain elevation is the ground surface (top block + 1), fluid elevation the water
 *  surface or -1 where dry.  Images already loaded are kept.
 */
public class FractalTerrainImageGenerator2 implements TileFunction {

    private WorldFractal fractal;

    public FractalTerrainImageGenerator2( WorldFractal fractal ) {
        this.fractal = fractal;
    }

    public void apply( Tile tile ) {
        // The images are kept only if both exist; if either is missing, both are rebuilt and
        // replaced.
        if( tile.getImage(TerrainImageType.Terrain) != null && tile.getImage(TerrainImageType.Fluid) != null ) {
            return;
        }
        int sea = fractal.getSeaLevel();
        TerrainImage terrain = new TerrainImage(32);
        TerrainImage fluid = new TerrainImage(32);
        Vec3i base = tile.getId().getWorld(null);
        // Image cell (x, z) stands for the 32-block column at that index, sampled at its centre;
        // e.g. cell 1 is sampled at offset 48.
        for( int x = 0; x < 32; x++ ) {
            for( int z = 0; z < 32; z++ ) {
                int top = BaseColumnProcessor.getTop(fractal, base.x + x * 32 + 16, base.z + z * 32 + 16);
                terrain.setElevation(x, z, top + 1);
                terrain.setType(x, z, BaseColumnProcessor.getTerrainType(top, sea));
                // Water only where the top is below sea level, matching the column fill, whose
                // water ends at the sea cell.
                fluid.setElevation(x, z, top < sea ? sea + 1 : -1);
                // -1 marks no fluid in both the elevation and the type.
                fluid.setType(x, z, top < sea ? 0 : -1);
            }
        }
        tile.setImage(TerrainImageType.Terrain, terrain);
        tile.setImage(TerrainImageType.Fluid, fluid);
    }
}
