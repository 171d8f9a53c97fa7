package zenratia.es;

import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The inner space of a container and its offset from the container's corner.
 */
public class ContainerVolume implements PersistentComponent {
    private Vec3d size;
    /**
     * The offset places the inner space relative to the container's corner, not its center.
     */
    private Vec3d offset;

    public ContainerVolume() {
    }

    public ContainerVolume( Vec3d size, Vec3d offset ) {
        this.size = size;
        this.offset = offset;
    }

    public Vec3d getSize() {
        return size;
    }

    public Vec3d getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "ContainerVolume[" + size + ", " + offset + "]";
    }
}
