/*
 * Writes a WorldInfo as Java properties in UTF-8 to world.info in its folder and reads it back,
 * leaving optional keys out when they are null. list() loads every subfolder of a root that holds
 * that file and sorts the results by name, ignoring case. create() picks a free folder, makes it
 * and stores a fresh info that has only a name and a seed.
 */
package zenratia.world;

import java.io.*;
import java.util.*;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Stores world infos as 'world.info' property files in each world's
 *  folder and lists/creates the worlds under a root folder.
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    public static final String INFO_FILE = "world.info";

    public static void store( WorldInfo info ) {
        Properties props = new Properties();
        props.setProperty("name", info.getName());
        props.setProperty("seed", String.valueOf(info.getSeed()));
        Vec3d spawn = info.getSpawnPoint();
        if( spawn != null ) {
            // Spawn is written as "x,y,z", and load() splits it on commas into three doubles.
            props.setProperty("spawn", spawn.x + "," + spawn.y + "," + spawn.z);
        }
        if( info.getFractalHash() != null ) {
            props.setProperty("fractalHash", String.valueOf(info.getFractalHash()));
        }
        if( info.getWorldEntity() != null ) {
            props.setProperty("worldEntity", String.valueOf(info.getWorldEntity()));
        }
        info.getDir().mkdirs();
        // Any IO failure comes back as a RuntimeException with the info in the message.
        try( Writer out = new OutputStreamWriter(new FileOutputStream(info.getFile(INFO_FILE)), "UTF-8") ) {
            props.store(out, "World info");
        } catch( IOException e ) {
            throw new RuntimeException("Error storing world info:" + info, e);
        }
    }

    /**
     *  Returns the world stored in the folder or null if it holds no world info.
     */
    public static WorldInfo load( File dir ) {
        File file = new File(dir, INFO_FILE);
        if( !file.exists() ) {
            return null;
        }
        Properties props = new Properties();
        try( Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8") ) {
            props.load(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error loading world info from:" + dir, e);
        }
        // A missing name falls back to the folder name, and a missing seed falls back to 0.
        WorldInfo info = new WorldInfo(dir, props.getProperty("name", dir.getName()),
                                       Long.parseLong(props.getProperty("seed", "0")));
        String spawn = props.getProperty("spawn");
        if( spawn != null ) {
            String[] parts = spawn.split(",");
            info.setSpawnPoint(new Vec3d(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                                         Double.parseDouble(parts[2])));
        }
        String hash = props.getProperty("fractalHash");
        // Absent keys stay null, so store() leaves them out again.
        info.setFractalHash(hash == null ? null : Long.valueOf(hash));
        String entity = props.getProperty("worldEntity");
        info.setWorldEntity(entity == null ? null : Long.valueOf(entity));
        return info;
    }

    public static List<WorldInfo> list( File root ) {
        List<WorldInfo> result = new ArrayList<>();
        // listFiles gives null when root is not a readable directory, and the list is then empty.
        File[] dirs = root.listFiles(File::isDirectory);
        if( dirs != null ) {
            for( File dir : dirs ) {
                WorldInfo info = load(dir);
                if( info != null ) {
                    result.add(info);
                }
            }
        }
        result.sort(Comparator.comparing(WorldInfo::getName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     *  Creates a new folder under root named after the world (unsafe characters
     *  replaced, a number added when taken) and stores the new world's info.
     *  The world is not generated yet.
     */
    public static WorldInfo create( File root, String name, long seed ) {
        // Every character other than letters, digits, '_' and '-' becomes '_', so " My World! "
        // becomes "My_World_".
        String base = name.trim().replaceAll("[^A-Za-z0-9_\\-]", "_");
        if( base.isEmpty() ) {
            base = "world";
        }
        File dir = new File(root, base);
        // Taken names get a suffix starting from 2: world, world-2, world-3.
        for( int i = 2; dir.exists(); i++ ) {
            dir = new File(root, base + "-" + i);
        }
        // If mkdirs returns false, for example under an unwritable root, creation ends with an
        // exception.
        if( !dir.mkdirs() ) {
            throw new RuntimeException("Unable to create world folder:" + dir);
        }
        log.info("Creating world '" + name + "' in:" + dir);
        WorldInfo info = new WorldInfo(dir, name, seed);
        store(info);
        return info;
    }
}
