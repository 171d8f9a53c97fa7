/*
 * Persistent component recording, as a single EntityId, the blueprint entity an object was placed
 * from; it only holds and prints that id.
 */
package zenratia.es;

import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

/**
 *  The blueprint an object was placed from.
 */
public class BlueprintSource implements PersistentComponent {
    private EntityId blueprintId;

    public BlueprintSource() {
    }

    public BlueprintSource( EntityId blueprintId ) {
        this.blueprintId = blueprintId;
    }

    public EntityId getBlueprintId() {
        return blueprintId;
    }

    @Override
    public String toString() {
        return "BlueprintSource[" + blueprintId + "]";
    }
}
