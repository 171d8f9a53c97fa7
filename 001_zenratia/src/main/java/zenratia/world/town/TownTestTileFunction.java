package zenratia.world.town;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.insert.Insert;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.morph.BoxFill;
import com.simsilica.mworld.tile.morph.MorphologyLayer;

/**
 *  Adds the small test town to the tile holding the spawn point: a plank square under the
 *  spawn and a few brick houses (plank floor and roof, glass windows, a door gap) standing on
 *  the centres of the columns around the spawn column, on a stone foundation.  A morph box
 *  clears each house's space above its floor first.  Houses whose site is under water or outside the tile
 *  are left out.
 */
public class TownTestTileFunction implements TileFunction {

    private static final String[] PALETTE = { "stone", "planks", "brick", "glass" };
    /**
     * Each value is one more than the PALETTE position of the same name. 0 leaves a gap.
     */
    private static final int STONE = 1, PLANKS = 2, BRICK = 3, GLASS = 4;
    /**
     * Column offsets (x, z) from the spawn column.
     */
    private static final int[][] SITES = { {1, 0}, {-1, 1}, {0, -1}, {-1, -1}, {2, 1} };
    /**
     * HALF 3 gives 7 x 7 houses, with 4 wall layers over 5 foundation layers.
     */
    private static final int HALF = 3, WALL = 4, FOUNDATION = 5;

    private TestBlockRegistry registry;
    private Vec3d spawn;

    public TownTestTileFunction( TestBlockRegistry registry, Vec3d spawn ) {
        this.registry = registry;
        this.spawn = spawn;
    }

    public void apply( Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        if( layer.isGenerated() ) {
            return;
        }
        int sx = (int)Math.floor(spawn.x), sy = (int)Math.floor(spawn.y), sz = (int)Math.floor(spawn.z);
        Vec3i base = tile.getId().getWorld(null);

        // The square under the spawn, in every tile it reaches
        if( sx + 3 >= base.x && sz + 3 >= base.z && sx - 3 < base.x + 1024 && sz - 3 < base.z + 1024 ) {
            CellArray square = new CellArray(7, 1, 7);
            java.util.Arrays.fill(square.getArray(), PLANKS);
            // One layer below the spawn height.
            layer.add(new Insert(new Vec3i(sx - 3, sy - 1, sz - 3), PALETTE, square));
        }
        // Houses go only into the tile that holds the spawn point.
        if( !tile.getId().equals(TileId.fromWorld(spawn)) ) {
            return;
        }
        TerrainImage terrain = tile.getImage(TerrainImageType.Terrain);
        TerrainImage fluid = tile.getImage(TerrainImageType.Fluid);
        MorphologyLayer morph = tile.get(MorphologyLayer.class);
        java.util.Set<Integer> used = new java.util.HashSet<>();
        // The spawn column inside the tile, 0..31.
        int scx = Math.floorDiv(sx - base.x, 32), scz = Math.floorDiv(sz - base.z, 32);
        for( int[] offset : SITES ) {
            // Sites that would leave the tile are mirrored to the other side of the spawn column
            int[] site = offset.clone();
            // For example, scx 31 with offset 2 would give 33, so the offset becomes -2 and the
            // house goes to column 29.
            site[0] = scx + site[0] < 0 || scx + site[0] >= 32 ? -site[0] : site[0];
            site[1] = scz + site[1] < 0 || scz + site[1] >= 32 ? -site[1] : site[1];
            int cx = scx + site[0], cz = scz + site[1];
            // The key cx + cz * 32 is unique for columns 0..31. It stops two mirrored offsets from
            // building on the same column.
            if( fluid.getElevation(cx, cz) >= 0 || !used.add(cx + cz * 32) ) {
                continue;
            }
            // The floor is one below the terrain height, and the foundation reaches 5 further
            // down.
            int floor = (int)terrain.getElevation(cx, cz) - 1;
            // The house is centred on the column centre, covering 16 - 3..16 + 3.
            Vec3i corner = new Vec3i(base.x + cx * 32 + 16 - HALF, floor - FOUNDATION, base.z + cz * 32 + 16 - HALF);
            layer.add(new Insert(corner, PALETTE, house(site)));
            if( morph != null ) {
                // Clears from just above the floor (corner y + 6) to the wall top (corner y + 9).
                morph.add(new BoxFill(corner.add(0, FOUNDATION + 1, 0), corner.add(2 * HALF, FOUNDATION + WALL, 2 * HALF), 0));
            }
        }
        if( morph != null ) {
            // Runs once, after all boxes are added.
            morph.index();
        }
    }

    /**
     *  A house of (2 * HALF + 1)^2 cells with its floor at y = FOUNDATION; the door faces the
     *  spawn column.
     */
    private static CellArray house( int[] site ) {
        int size = 2 * HALF + 1;
        // Height 11: 5 stone, floor, 4 wall layers, roof.
        CellArray cells = new CellArray(size, FOUNDATION + WALL + 2, size);
        for( int x = 0; x < size; x++ ) {
            for( int z = 0; z < size; z++ ) {
                boolean edge = x == 0 || z == 0 || x == size - 1 || z == size - 1;
                for( int y = 0; y < FOUNDATION; y++ ) {
                    cells.setCell(x, y, z, STONE);
                }
                cells.setCell(x, FOUNDATION, z, PLANKS);
                cells.setCell(x, FOUNDATION + WALL + 1, z, PLANKS);
                for( int y = FOUNDATION + 1; y <= FOUNDATION + WALL && edge; y++ ) {
                    // One window in the middle of each wall, on the second wall layer.
                    boolean window = y == FOUNDATION + 2 && (x == HALF || z == HALF);
                    cells.setCell(x, y, z, window ? GLASS : BRICK);
                }
            }
        }
        // Door gap, two cells high, in the middle of one wall
        int dx = site[0] == 0 ? HALF : site[0] > 0 ? 0 : size - 1;
        int dz = site[0] != 0 ? HALF : site[1] > 0 ? 0 : size - 1;
        cells.setCell(dx, FOUNDATION + 1, dz, 0);
        cells.setCell(dx, FOUNDATION + 2, dz, 0);
        return cells;
    }
}
