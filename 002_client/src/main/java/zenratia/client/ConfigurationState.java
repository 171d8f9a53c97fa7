/*
 * Loads the settings file into a Properties object on first use and writes all of it back on every
 * save. Games are stored under three keys built from the game's name: worldDir, character and
 * characterName. getGameInfo rebuilds a GameInfo from them; setGameInfo replaces or removes them
 * and saves at once.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads and writes the user's settings file, which also remembers games by name.
 */
public class ConfigurationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConfigurationState.class);

    private Properties props;

    /**
     * Loaded once; a missing file gives empty settings, and a read error is only logged, keeping
     * whatever was read.
     */
    protected Properties props() {
        if( props == null ) {
            props = new Properties();
            File file = ZenratiaConfig.getInstance().getSettingsFile();
            if( file.exists() ) {
                try( Reader in = new FileReader(file) ) {
                    props.load(in);
                } catch( IOException e ) {
                    log.error("Error reading:" + file, e);
                }
            }
        }
        return props;
    }

    public void save() {
        File file = ZenratiaConfig.getInstance().getSettingsFile();
        try( Writer out = new FileWriter(file) ) {
            // Writes every property; unlike a read error, a write error is thrown as a
            // RuntimeException.
            props().store(out, "Zenratia settings");
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + file, e);
        }
    }

    /**
     *  Returns null when no game is stored under that name or its world folder is gone.
     */
    public GameInfo getGameInfo( String name ) {
        // Keys are the game's name plus a suffix: a game called "solo" uses "solo.worldDir".
        String dir = props().getProperty(name + ".worldDir");
        if( dir == null || !new File(dir).isDirectory() ) {
            return null;
        }
        String id = props().getProperty(name + ".character");
        // A stored id that is not a number makes parseLong throw NumberFormatException.
        EntityId character = id == null ? null : new EntityId(Long.parseLong(id));
        return new GameInfo(new File(dir), character, props().getProperty(name + ".characterName"));
    }

    public void setGameInfo( String name, GameInfo info ) {
        Properties p = props();
        // Old character keys are removed first, so a GameInfo without a character does not keep
        // the previous one.
        p.remove(name + ".character");
        p.remove(name + ".characterName");
        if( info == null ) {
            p.remove(name + ".worldDir");
        } else {
            p.setProperty(name + ".worldDir", info.worldDir.getAbsolutePath());
            if( info.character != null ) {
                p.setProperty(name + ".character", String.valueOf(info.character.getId()));
            }
            if( info.characterName != null ) {
                p.setProperty(name + ".characterName", info.characterName);
            }
        }
        // Every change is written to disk at once.
        save();
    }

    @Override
    protected void initialize( Application app ) {
        // Loading here puts read errors in the log at startup rather than at first use.
        props();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
