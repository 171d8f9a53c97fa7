package zenratia.es;

import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Vec3i;

/**
 *  A blueprint owned by a parent (the world or a player), with its name and the
 *  offset of its cells within the blueprint editor.
 */
public class BlueprintInfo implements PersistentComponent {
    private EntityId parent;
    private String name;
    /**
     * The offset is in whole cells.
     */
    private Vec3i offset;

    public BlueprintInfo() {
    }

    public BlueprintInfo( EntityId parent, String name, Vec3i offset ) {
        this.parent = parent;
        this.name = name;
        this.offset = offset;
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public Vec3i getOffset() {
        return offset;
    }

    /**
     * Components are replaced, not changed: each change method returns a new copy with one field
     * swapped.
     */
    public BlueprintInfo changeParent( EntityId parent ) {
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeOffset( Vec3i offset ) {
        return new BlueprintInfo(parent, name, offset);
    }

    public BlueprintInfo changeName( String name ) {
        return new BlueprintInfo(parent, name, offset);
    }

    @Override
    public String toString() {
        return "BlueprintInfo[" + parent + ", " + name + ", " + offset + "]";
    }
}
