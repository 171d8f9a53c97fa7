package zenratia.sim;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

/**
 *  The entity that runs object actions: where it is, where it looks and what it picks.
 */
public interface Activator {
    public EntityId getId();
    /**
     * Eye and look values describe the view; getPos, getDir and getOrientation describe the body.
     */
    public Vec3d getEyePos();
    public Vec3d getPos();
    public Vec3d getLookDir();
    public Vec3d getDir();
    public Quatd getLookOrientation();
    public Quatd getOrientation();
    /**
     * An iterator, so a caller can stop at the first intersection it wants.
     */
    public Iterator<BlockIterator.Intersection> pick();
    public <T extends EntityComponent> T getAt( Class<T> type );
}
