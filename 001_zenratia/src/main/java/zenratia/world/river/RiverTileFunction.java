/*
 * Traces zero to two short downhill paths over a tile's grid of 32-cell columns and turns each
 * step into a RiverSection in the tile's morph layer. All random choices come from a generator
 * seeded by the tile id, so a tile with the same id and images gets the same rivers.
 */
package zenratia.world.river;

import java.util.Random;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

/**
 *  Adds up to two rivers to a new tile's morph layer.  Each starts at a random dry column
 *  centre of the tile's terrain image and runs downhill from column centre to column centre
 *  until it reaches water, a low point or the tile edge; every step is one RiverSection.
 *  The same tile image gives the same rivers.
 */
public class RiverTileFunction implements TileFunction {

    private static final int MAX_STEPS = 24;
    private static final int MIN_STEPS = 3;

    public void apply( Tile tile ) {
        MorphologyLayer layer = tile.get(MorphologyLayer.class);
        TerrainImage terrain = tile.getImage(TerrainImageType.Terrain);
        TerrainImage fluid = tile.getImage(TerrainImageType.Fluid);
        // Tiles whose morph layer is already generated, or that lack either image, are left alone.
        if( layer.isGenerated() || terrain == null || fluid == null ) {
            return;
        }
        Vec3i base = tile.getId().getWorld(null);
        // Seeded from the tile id, so regenerating a tile repeats the same choices.
        Random rand = new Random(tile.getId().getId() * 0x9E3779B97F4A7C15L + 17);
        // nextInt(3) gives 0, 1 or 2 rivers.
        for( int count = rand.nextInt(3); count > 0; count-- ) {
            // Starts lie in 2..29, so every neighbour of the start is inside the 1..30 range the
            // search allows.
            int x = 2 + rand.nextInt(28), z = 2 + rand.nextInt(28);
            double radius = 2.5 + rand.nextInt(3);
            // x, z pairs for the start plus at most MAX_STEPS moves.
            int[] path = new int[(MAX_STEPS + 1) * 2];
            int steps = 0;
            path[0] = x;
            path[1] = z;
            // The walk goes on only while the current column's fluid elevation is negative, so it
            // ends on reaching a column with fluid.
            while( steps < MAX_STEPS && fluid.getElevation(x, z) < 0 ) {
                int bx = x, bz = z;
                for( int i = -1; i <= 1; i++ ) {
                    for( int j = -1; j <= 1; j++ ) {
                        int nx = x + i, nz = z + j;
                        // Keeps the lowest neighbour that is strictly lower than the best so far,
                        // limited to columns 1..30; on a tie the first one found stays.
                        if( nx >= 1 && nz >= 1 && nx < 31 && nz < 31
                            && terrain.getElevation(nx, nz) < terrain.getElevation(bx, bz) ) {
                            bx = nx;
                            bz = nz;
                        }
                    }
                }
                // No lower neighbour means a local low point, which ends this river.
                if( bx == x && bz == z ) {
                    break;
                }
                x = bx;
                z = bz;
                steps++;
                path[steps * 2] = x;
                path[steps * 2 + 1] = z;
            }
            // Paths of fewer than three steps add nothing.
            if( steps < MIN_STEPS ) {
                continue;
            }
            for( int i = 0; i < steps; i++ ) {
                int ax = path[i * 2], az = path[i * 2 + 1], cx = path[i * 2 + 2], cz = path[i * 2 + 3];
                float ea = terrain.getElevation(ax, az), ec = terrain.getElevation(cx, cz);
                float wa = fluid.getElevation(cx, cz);
                // With fluid in the destination column the water sits one below it, otherwise two
                // below that column's terrain; the bed goes two lower still. Example: terrain 70
                // and no fluid give water 68, bed 66.
                int water = (int)(wa >= 0 ? wa - 1 : ec - 2);
                // Each section joins two column centres (column index times 32, plus 16) and
                // reaches up to 30 above the higher of the two terrain heights.
                layer.add(new RiverSection(base.x + ax * 32 + 16, base.z + az * 32 + 16,
                                           base.x + cx * 32 + 16, base.z + cz * 32 + 16,
                                           radius, water - 2, water, (int)Math.max(ea, ec) + 30));
            }
        }
    }
}
