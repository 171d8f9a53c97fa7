package zenratia.es;

import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

/**
 *  Puts an item into a container slot.  Root is the entity that ultimately owns the
 *  container (the player).
 */
public class ContainedIn implements PersistentComponent {
    /**
     * Root is stored beside the direct container and can differ from it when containers nest.
     */
    private EntityId root;
    private EntityId container;
    /**
     * x and y give the slot's position within the container.
     */
    private int x;
    private int y;

    public ContainedIn() {
    }

    public ContainedIn( EntityId root, EntityId container, int x, int y ) {
        this.root = root;
        this.container = container;
        this.x = x;
        this.y = y;
    }

    public EntityId getRoot() {
        return root;
    }

    public EntityId getContainer() {
        return container;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "ContainedIn[" + root + ", " + container + ", " + x + ", " + y + "]";
    }
}
