/*
 * Persistent component holding either a block type or an entity id in one long, with an int flag
 * telling which. The factories set the flag, and callers check isBlockType or isEntity before
 * reading getId or getEntityId.
 */
package zenratia.es;

import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

/**
 *  What a tool currently works with: a block type or an entity (a blueprint).
 */
public class ObjectFocus implements PersistentComponent {
    private long id;
    private int entity; // 1 = entity id, 0 = block type (SqlEntityData has no boolean columns)

    public ObjectFocus() {
    }

    protected ObjectFocus( long id, int entity ) {
        this.id = id;
        this.entity = entity;
    }

    public static ObjectFocus blockType( int type ) {
        return new ObjectFocus(type, 0);
    }

    public static ObjectFocus entity( EntityId id ) {
        return new ObjectFocus(id.getId(), 1);
    }

    public boolean isBlockType() {
        return entity == 0;
    }

    public boolean isEntity() {
        return entity != 0;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns null for a block type; for an entity, it builds a new EntityId from the stored long
     * on each call.
     */
    public EntityId getEntityId() {
        return entity != 0 ? new EntityId(id) : null;
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ObjectFocus) ) {
            return false;
        }
        ObjectFocus other = (ObjectFocus)o;
        return id == other.id && entity == other.entity;
    }

    @Override
    public int hashCode() {
        // Mixes the flag into the hash, so block type 5 hashes to 155 and entity 5 to 156,
        // matching equals, which tells them apart.
        return Long.hashCode(id) * 31 + entity;
    }

    @Override
    public String toString() {
        return "ObjectFocus[" + (entity != 0 ? "entity:" : "blockType:") + id + "]";
    }
}
