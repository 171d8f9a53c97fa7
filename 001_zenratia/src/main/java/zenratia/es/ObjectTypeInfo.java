package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  The object type of an entity (as registered in the ObjectTypeRegistry), kept as a string id.
 */
public class ObjectTypeInfo implements PersistentComponent {
    /**
     * The character lookup filter matches this field by the name "typeId", so renaming it breaks
     * that query.
     */
    private int typeId;

    public ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        return new ObjectTypeInfo(ed.getStrings().getStringId(typeName, true));
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    @Override
    public String toString() {
        return "ObjectTypeInfo[" + typeId + "]";
    }
}
