/*
 * Persistent component storing a display name as an int id from the EntityData string table;
 * create() interns the name and getName() looks it up again, so toString shows only the id.
 */
package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  The display name of an object, kept as a string id.
 */
public class ObjectName implements PersistentComponent {
    private int nameId;

    public ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    public static ObjectName create( String name, EntityData ed ) {
        return new ObjectName(ed.getStrings().getStringId(name, true));
    }

    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public String toString() {
        return "ObjectName[" + nameId + "]";
    }
}
