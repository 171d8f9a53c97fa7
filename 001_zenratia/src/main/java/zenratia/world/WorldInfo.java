package zenratia.world;

import java.io.File;

import com.simsilica.mathd.Vec3d;

/**
 *  The stored facts about one world: its folder, name, seed and what was
 *  computed for it once (spawn point, fractal hash, world entity).
 */
public class WorldInfo {

    private File dir;
    private String name;
    private long seed;
    private Vec3d spawnPoint;
    /**
     * Boxed, and null until computed, so an unset value is distinct from 0.
     */
    private Long fractalHash;
    private Long worldEntity;

    public WorldInfo( File dir, String name, long seed ) {
        this.dir = dir;
        this.name = name;
        this.seed = seed;
    }

    public File getDir() {
        return dir;
    }

    /**
     * Resolves a name inside the world's folder.
     */
    public File getFile( String name ) {
        return new File(dir, name);
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    public Vec3d getSpawnPoint() {
        // A copy: callers move their own spawn location from it
        return spawnPoint == null ? null : spawnPoint.clone();
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        // Stored as given, not copied.
        this.spawnPoint = spawnPoint;
    }

    public Long getFractalHash() {
        return fractalHash;
    }

    public void setFractalHash( Long fractalHash ) {
        this.fractalHash = fractalHash;
    }

    public Long getWorldEntity() {
        return worldEntity;
    }

    public void setWorldEntity( Long worldEntity ) {
        this.worldEntity = worldEntity;
    }

    @Override
    public String toString() {
        return "WorldInfo[" + name + ", seed=" + seed + ", dir=" + dir + ", spawn=" + spawnPoint + "]";
    }
}
