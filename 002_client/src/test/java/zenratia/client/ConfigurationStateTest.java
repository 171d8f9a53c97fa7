/*
 * Round-trips a GameInfo through ConfigurationState using a temporary home folder set with the
 * "zenratia.home" property. The test checks that writing creates settings.properties, that fresh
 * instances read the entry back, and that an unknown key gives null. It also checks that an entry
 * whose world folder has been deleted reads as null. The property is set before ZenratiaConfig or
 * ConfigurationState is first used, so both work under the temporary folder.
 */
package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import static org.junit.Assert.*;

public class ConfigurationStateTest {

    @Test
    public void storesAndReadsBackGameInfo() throws Exception {
        File home = Files.createTempDirectory("zenratia-home").toFile();
        System.setProperty("zenratia.home", home.getPath());
        File worldDir = new File(ZenratiaConfig.getInstance().getWorldsDir(), "w1");
        // The world folder must exist for the entry to be returned, as the final assertion shows.
        worldDir.mkdirs();

        new ConfigurationState().setGameInfo("lastGame", new GameInfo(worldDir, new EntityId(42), "Ann"));
        assertTrue(new File(home, "settings.properties").exists());

        // A fresh state reads it back from the settings file
        GameInfo info = new ConfigurationState().getGameInfo("lastGame");
        // The stored folder comes back as an absolute file.
        assertEquals(worldDir.getAbsoluteFile(), info.worldDir);
        assertEquals(new EntityId(42), info.character);
        assertEquals("Ann", info.characterName);
        assertNull(new ConfigurationState().getGameInfo("other"));

        // A game whose world folder is gone is not offered any more
        Files.delete(worldDir.toPath());
        assertNull(new ConfigurationState().getGameInfo("lastGame"));
    }
}
