package zenratia.world.es;

import com.simsilica.es.PersistentComponent;

/**
 *  The world's age offset in real nanoseconds (see WorldTime).
 */
public class WorldAge implements PersistentComponent {
    /**
     * Real nanoseconds; 0 when built with the no-argument constructor.
     */
    private long time;

    public WorldAge() {
    }

    public WorldAge( long time ) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "WorldAge[" + time + "]";
    }
}
