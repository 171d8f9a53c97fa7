/*
 * Checks world generation and editing on worlds created in a temporary folder. The first test
 * shows that one seed gives the same fractal hash and the same spawn column in two separately
 * created worlds, with a plank square at spawn and bricks nearby. The second edits cells across a
 * column border and checks the listener calls, side masks and light, then reloads the world from
 * disk to see that the edits persisted.
 */
package zenratia.world;

import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.*;
import com.simsilica.mworld.*;

public class WorldGenerationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Looks up the index of a named cube block type, passing 0 as the last argument to findType.
     */
    private static int type( String name ) {
        return BlockTypeIndex.findType(new BlockName(name, "cube"), 0);
    }

    /**
     * Reads the raw cell value; MaskUtils splits it into type and side mask.
     */
    private static int cell( World world, double x, double y, double z ) {
        return world.getWorldCell(new Vec3d(x, y, z));
    }

    @Test
    public void testSameSeedSameTerrain() throws Exception {
        WorldFractal a = WorldFractalFactory.createSample(77);
        assertEquals(a.getFractalHash(), WorldFractalFactory.createSample(77).getFractalHash());
        assertNotEquals(a.getFractalHash(), WorldFractalFactory.createSample(78).getFractalHash());

        List<int[]> spawnColumns = new ArrayList<>();
        // Two worlds from seed 77 in different folders, so their columns must match without
        // sharing any files.
        for( int i = 0; i < 2; i++ ) {
            WorldManager wm = WorldManager.loadWorld(WorldLibrary.create(temp.getRoot(), "w" + i, 77));
            Vec3d spawn = wm.getInfo().getSpawnPoint();
            // Spawn stands on the plank square, with air above it
            assertEquals(type("planks"), MaskUtils.getType(cell(wm.getWorld(), spawn.x, spawn.y - 1, spawn.z)));
            assertEquals(0, cell(wm.getWorld(), spawn.x, spawn.y, spawn.z));
            ColumnData col = wm.getWorld().getColumn(ColumnId.fromWorld(spawn));
            // Each leaf holds 32 * 32 * 32 = 32768 cells, copied into one flat array at offset
            // leaf * 32768.
            int[] all = new int[col.getLeafCount() * 32 * 32 * 32];
            for( int leaf = 0; leaf < col.getLeafCount(); leaf++ ) {
                // A leaf without cells is left as zeros in the copy, so both worlds must agree on
                // which leaves are empty.
                if( col.getCells(leaf) != null ) {
                    System.arraycopy(col.getCells(leaf).getArray(), 0, all, leaf * 32768, 32768);
                }
            }
            spawnColumns.add(all);
            // The town: brick houses near spawn
            assertTrue(countType(wm.getWorld(), spawn, type("brick")) > 50);
            WorldManagerTest.close(wm);
        }
        assertArrayEquals(spawnColumns.get(0), spawnColumns.get(1));
    }

    /**
     * Counts cells of the type in the 5 by 5 block of columns centred on the spawn column, across
     * every leaf.
     */
    private static int countType( World world, Vec3d spawn, int type ) {
        int count = 0;
        ColumnId center = ColumnId.fromWorld(spawn);
        for( int x = -2; x <= 2; x++ ) {
            for( int z = -2; z <= 2; z++ ) {
                ColumnData col = world.getColumn(new ColumnId(center.getX() + x, center.getZ() + z));
                for( int leaf = 0; leaf < col.getLeafCount(); leaf++ ) {
                    // A leaf with no cell array counts nothing.
                    for( int v : col.getCells(leaf) == null ? new int[0] : col.getCells(leaf).getArray() ) {
                        count += MaskUtils.getType(v) == type ? 1 : 0;
                    }
                }
            }
        }
        return count;
    }

    @Test
    public void testEditsSurviveReloadAndUpdateMasksAndLight() throws Exception {
        WorldInfo info = WorldLibrary.create(temp.getRoot(), "edit", 5);
        WorldManager wm = WorldManager.loadWorld(info);
        World world = wm.getWorld();
        List<String> heard = new ArrayList<>();
        world.addCellChangeListener((x, y, z, v) -> heard.add(x + "," + y + "," + z));

        // A column border: x = 31 is the last cell of column 0, x = 32 the first of column 1
        int stone = type("stone");
        // Six cells above the ground, so the placed stone floats and shades the ground below it.
        int y = wm.getElevation(31, 10) + 6;
        world.setWorldCell(new Vec3d(31, y, 10), stone);
        // The neighbour in the next column's leaf is told too, one in the same leaf is not
        assertTrue(heard.contains("31," + y + ",10") && heard.contains("32," + y + ",10"));
        assertFalse(heard.contains("30," + y + ",10"));
        world.setWorldCell(new Vec3d(32, y, 10), stone);
        // Both share a face, across the column border: no +x face on the left, no -x on the right
        assertEquals(0x3E, MaskUtils.getSideMask(cell(world, 31, y, 10)));
        assertEquals(0x3D, MaskUtils.getSideMask(cell(world, 32, y, 10)));
        world.setWorldCell(new Vec3d(32, y, 10), 0);
        // Clearing x = 32 gives the left block its full 0x3F mask back.
        assertEquals(0x3F, MaskUtils.getSideMask(cell(world, 31, y, 10)));

        // Dig the top block and the one below it gets its top face
        Vec3d top = new Vec3d(100.5, wm.getElevation(100, 100), 100.5);
        world.setWorldCell(top, 0);
        // Tests only the bit with value 4 in the mask of the cell under the dug block.
        assertTrue((MaskUtils.getSideMask(cell(world, 100, top.y - 1, 100)) & 4) != 0);

        // The ground right under the floating block is shaded
        int ground = wm.getElevation(31, 10);
        ColumnData col = world.getColumn(new ColumnId(0, 0));
        // Leaves are 32 cells tall, so ground >> 5 picks the leaf and ground & 31 the row inside
        // it; ground 70 gives leaf 2, row 6.
        CellArray lights = col.getLights(ground >> 5);
        assertNotNull(lights);
        assertTrue(lights.getCell(31, ground & 31, 10) < LightUtils.DIRECT_SUN);
        WorldManagerTest.close(wm);

        // A fresh manager reads everything back from the world's folder.
        wm = WorldManager.loadWorld(WorldLibrary.load(info.getDir()));
        world = wm.getWorld();
        assertEquals(stone, MaskUtils.getType(cell(world, 31, y, 10)));
        // The mask is stored with the cell: still 0x3F after reload, because the neighbour was
        // removed before closing.
        assertEquals(0x3F, MaskUtils.getSideMask(cell(world, 31, y, 10)));
        assertEquals(0, cell(world, 32, y, 10));
        assertEquals(0, cell(world, 100, top.y, 100));
        WorldManagerTest.close(wm);
    }
}
