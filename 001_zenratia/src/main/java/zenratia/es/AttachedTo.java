/*
 * Persistent component that links an entity to another entity at an attach point, with a local
 * offset and rotation. The point name is stored as an int id from the EntityData string table:
 * create() interns the name, and getAttachPoint() turns the id back into the name, so both calls
 * must use the same EntityData.
 */
package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  Attaches an entity to a named point of another entity with a local offset and rotation.
 */
public class AttachedTo implements PersistentComponent {
    private EntityId target;
    /**
     * Holds the string id of the attach point, not its name, which is why toString prints a number
     * here.
     */
    private int attachPoint;
    private Vec3d offset;
    private Quatd rotation;

    public AttachedTo() {
    }

    public AttachedTo( EntityId target, int attachPoint, Vec3d offset, Quatd rotation ) {
        this.target = target;
        this.attachPoint = attachPoint;
        this.offset = offset;
        this.rotation = rotation;
    }

    public static AttachedTo create( EntityId target, String point, Vec3d offset, Quatd rotation, EntityData ed ) {
        return new AttachedTo(target, ed.getStrings().getStringId(point, true), offset, rotation);
    }

    public EntityId getTarget() {
        return target;
    }

    public String getAttachPoint( EntityData ed ) {
        return ed.getStrings().getString(attachPoint);
    }

    public Vec3d getOffset() {
        return offset;
    }

    public Quatd getRotation() {
        return rotation;
    }

    @Override
    public String toString() {
        return "AttachedTo[" + target + ", " + attachPoint + ", " + offset + ", " + rotation + "]";
    }
}
