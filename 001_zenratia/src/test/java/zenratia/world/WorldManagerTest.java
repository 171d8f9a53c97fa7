package zenratia.world;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

import com.simsilica.mathd.Vec3d;

import zenratia.world.es.WorldSeed;

public class WorldManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Shared by the world tests so every world they open is closed and checked the same way.
     */
    static void close( WorldManager wm ) {
        wm.close();
        // The entity store it opened is shut down with the world: no lock file is left
        assertFalse(new File(wm.getInfo().getFile("entities"), "entity_db.lck").exists());
    }

    private static List<String> lines( File f ) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void testCreateListAndLoadWorld() throws Exception {
        File root = temp.getRoot();
        WorldInfo info = WorldLibrary.create(root, "My World!", 1234);
        // The space and the '!' each become '_' in the folder name.
        assertEquals("My_World_", info.getDir().getName());
        // Same name again gets its own folder
        assertNotEquals(info.getDir(), WorldLibrary.create(root, "My World!", 1).getDir());

        WorldManager wm = WorldManager.createWorld(info);
        // Read right after creation, to compare with what later loads return.
        Vec3d spawn = info.getSpawnPoint();
        Long entity = info.getWorldEntity();
        assertEquals(1234L, wm.getEntityData().getComponent(wm.getWorldEntity(), WorldSeed.class).getSeed());
        close(wm);

        for( String name : new String[] { "world.info", "blocks.bset", "last-global-blocks.bset", "block.index",
                                           "fluids.fset", "last-global-fluids.fset", "fluid.index",
                                           "entities", "preview.png" } ) {
            assertTrue(name, info.getFile(name).exists());
        }
        assertNotNull(spawn);
        assertNotNull(entity);
        assertNotNull(info.getFractalHash());

        List<WorldInfo> worlds = WorldLibrary.list(root);
        // Both worlds created above are listed.
        assertEquals(2, worlds.size());
        WorldInfo loaded = WorldLibrary.load(info.getDir());
        assertEquals("My World!", loaded.getName());
        assertEquals(spawn, loaded.getSpawnPoint());

        // Loading again keeps spawn, world entity and the unchanged block set files
        File bset = info.getFile("blocks.bset");
        File preview = info.getFile("preview.png");
        // Back-dated, so any rewrite during the load below would show as a changed time.
        bset.setLastModified(1000);
        preview.setLastModified(1000);
        wm = WorldManager.loadWorld(loaded);
        assertEquals(spawn, wm.getInfo().getSpawnPoint());
        assertEquals(entity, wm.getInfo().getWorldEntity());
        assertEquals(1234L, wm.getEntityData().getComponent(wm.getWorldEntity(), WorldSeed.class).getSeed());
        close(wm);
        assertEquals(1000, bset.lastModified());
        assertEquals(1000, preview.lastModified());
    }

    @Test
    public void testBlockSetUpgrade() throws Exception {
        WorldInfo info = WorldLibrary.create(temp.getRoot(), "up", 99);
        close(WorldManager.createWorld(info));
        File bset = info.getFile("blocks.bset");
        File last = info.getFile("last-global-blocks.bset");
        List<String> global = lines(last);
        // Right after creation the local block set equals the global snapshot.
        assertEquals(global, lines(bset));

        // The last snapshot misses a type the global set has; the local set has
        // a type of its own.  The local set gets the new type and keeps its own.
        List<String> older = new ArrayList<>(global.subList(0, global.size() - 1));
        Files.write(last.toPath(), older);
        older.add("custom cube true 1 0,0,0 1,1,1 stone");
        Files.write(bset.toPath(), older);

        close(WorldManager.loadWorld(WorldLibrary.load(info.getDir())));
        List<String> local = lines(bset);
        assertTrue(local.containsAll(global));
        assertTrue(local.contains("custom cube true 1 0,0,0 1,1,1 stone"));
        // After the upgrade the snapshot matches the current global set again.
        assertEquals(global, lines(last));
        // The index is rewritten from the upgraded local set
        assertTrue(lines(info.getFile("block.index")).stream().anyMatch(l -> l.contains("custom:cube")));
    }
}
