/*
 * Persistent entity component holding one long seed; the no-argument constructor leaves it at
 * zero, and getSeed is its only accessor.
 */
package zenratia.world.es;

import com.simsilica.es.PersistentComponent;

/**
 *  The seed the world was generated from.
 */
public class WorldSeed implements PersistentComponent {
    private long seed;

    public WorldSeed() {
    }

    public WorldSeed( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return "WorldSeed[" + seed + "]";
    }
}
