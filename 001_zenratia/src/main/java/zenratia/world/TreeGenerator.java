/*
 * Places trees into a tile's TreeLayer unless that layer reports it is already generated. A Random
 * seeded from the world seed and the tile id visits a grid of candidate cells in a fixed order, so
 * the same tile always yields the same trees. Each candidate needs a roll under the forest
 * density, room from the tile edge, grass ground, a gentle slope, and clearance from inserts and
 * morph fills.
 */
package zenratia.world;

import java.util.List;
import java.util.Random;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.Insert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.MorphFill;
import com.simsilica.mworld.tile.morph.MorphologyLayer;
import com.simsilica.mworld.tile.tree.Tree;
import com.simsilica.mworld.tile.tree.TreeLayer;

/**
 *  Plants the trees of a tile, the same ones for the same seed: one candidate per 12x12 block
 *  cell, kept on gentle grass slopes with a chance that follows a forest noise, away from the
 *  tile edge, inserts and morph fills (rivers).
 */
public class TreeGenerator implements TileFunction {

    private static final int CELL = 12;
    private static final int MARGIN = 6;

    private WorldFractal fractal;
    private WorldFractal forest;

    public TreeGenerator( WorldFractal fractal ) {
        this.fractal = fractal;
        // The forest noise is a second fractal whose seed is derived from the world seed. With sea
        // level 0 its elevation is about 8 plus noise, which forestDensity offsets by 8.
        this.forest = new WorldFractal(fractal.getSeed() * 31 + 7, 0, 500, 500, 500);
    }

    public void apply( Tile tile ) {
        TreeLayer layer = tile.get(TreeLayer.class);
        if( layer.isGenerated() ) {
            return;
        }
        Vec3i base = tile.getId().getWorld(null);
        Random rand = new Random(fractal.getSeed() ^ tile.getId().getId() * 0x5DEECE66DL);
        // 1024 / 12 = 85 cells per axis, covering offsets 0..1019.
        for( int cx = 0; cx < 1024 / CELL; cx++ ) {
            for( int cz = 0; cz < 1024 / CELL; cz++ ) {
                // Always draw the same numbers per candidate so one skip does not shift the rest
                int x = base.x + cx * CELL + rand.nextInt(CELL);
                int z = base.z + cz * CELL + rand.nextInt(CELL);
                double chance = rand.nextDouble();
                int height = 4 + rand.nextInt(3);
                int radius = 2 + rand.nextInt(2);
                // Offsets must lie in 6..1017 on both axes; a candidate at 84 * 12 + 11 = 1019 is
                // dropped.
                if( chance > forestDensity(x, z) || x - base.x < MARGIN || z - base.z < MARGIN
                    || x - base.x >= 1024 - MARGIN || z - base.z >= 1024 - MARGIN ) {
                    continue;
                }
                int top = BaseColumnProcessor.getTop(fractal, x, z);
                // Slope test: the tops two blocks either side may differ by at most 2, along x and
                // along z.
                if( BaseColumnProcessor.getTerrainType(top, fractal.getSeaLevel()) != TerrainTypes.GRASS
                    || Math.abs(BaseColumnProcessor.getTop(fractal, x + 2, z) - BaseColumnProcessor.getTop(fractal, x - 2, z)) > 2
                    || Math.abs(BaseColumnProcessor.getTop(fractal, x, z + 2) - BaseColumnProcessor.getTop(fractal, x, z - 2)) > 2
                    || isBlocked(tile, x, z, radius + 2) ) {
                    continue;
                }
                // The trunk starts one block above the top block, on the ground surface.
                layer.add(new Tree(x, top + 1, z, height, radius));
            }
        }
    }

    /**
     *  Chance of a tree per candidate, 0.05..0.85.
     */
    private double forestDensity( double x, double z ) {
        // A forest elevation of 8 gives 0.3, 38 gives 0.8, and 68 or more is capped at 0.85.
        return Math.max(0.05, Math.min(0.85, (forest.getElevation(x, z) - 8) / 60 + 0.3));
    }

    private static boolean isBlocked( Tile tile, int x, int z, int r ) {
        InsertLayer inserts = tile.get(InsertLayer.class);
        if( inserts != null ) {
            for( Insert i : inserts.getInserts() ) {
                if( overlaps(i.getLocation(), i.getMax(), x, z, r) ) {
                    return true;
                }
            }
        }
        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        if( morph != null ) {
            for( MorphFill f : morph.getFills() ) {
                if( overlaps(f.getMin(), f.getMax(), x, z, r) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean overlaps( Vec3i min, Vec3i max, int x, int z, int r ) {
        // This is an inclusive x/z overlap between the square of half size r around the candidate
        // and the box; y is ignored.
        return x + r >= min.x && x - r <= max.x && z + r >= min.z && z - r <= max.z;
    }
}
