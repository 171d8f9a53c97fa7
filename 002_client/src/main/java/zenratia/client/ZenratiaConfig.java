package zenratia.client;

import java.io.File;

/**
 *  The user data folder (~/.zenratia, or the system property zenratia.home)
 *  holding the worlds and the settings file.
 */
public class ZenratiaConfig {

    private static ZenratiaConfig instance;

    private final File home;

    private ZenratiaConfig( File home ) {
        this.home = home;
        // Created up front, so later callers can assume the folder exists.
        home.mkdirs();
    }

    /**
     *  Made again when zenratia.home changed since the last call, so tests can point it elsewhere.
     */
    public static synchronized ZenratiaConfig getInstance() {
        // The property is read on every call, so a change takes effect on the next getInstance.
        File home = new File(System.getProperty("zenratia.home",
                                                System.getProperty("user.home") + File.separator + ".zenratia"));
        if( instance == null || !instance.home.equals(home) ) {
            instance = new ZenratiaConfig(home);
        }
        return instance;
    }

    public File getWorldsDir() {
        File dir = new File(home, "worlds");
        // Created on demand, so an install with no worlds yet lists an empty folder.
        dir.mkdirs();
        return dir;
    }

    public File getSettingsFile() {
        // Only the path; the file is not created here.
        return new File(home, "settings.properties");
    }
}
