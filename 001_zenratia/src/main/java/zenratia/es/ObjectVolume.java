/*
 * Persistent component holding an object's size as a single Vec3d; it only stores and prints the
 * vector.
 */
package zenratia.es;

import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3d;

/**
 *  The physical size of an object.
 */
public class ObjectVolume implements PersistentComponent {
    private Vec3d size;

    public ObjectVolume() {
    }

    public ObjectVolume( Vec3d size ) {
        this.size = size;
    }

    public Vec3d getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "ObjectVolume[" + size + "]";
    }
}
