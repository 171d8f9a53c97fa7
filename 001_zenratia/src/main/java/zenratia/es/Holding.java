/*
 * Persistent component naming the entity held and the manipulator type used with it. The
 * manipulator type name is kept as an int id from the EntityData string table, interned by
 * create() and resolved again by getManipulatorTypeName(). It defines equals and hashCode, so two
 * Holding values compare by content.
 */
package zenratia.es;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.PersistentComponent;

import java.util.Objects;

/**
 *  The item an entity holds in its hand and the manipulator type used with it.
 */
public class Holding implements PersistentComponent {
    private EntityId target;
    private int manipulatorType;

    public Holding() {
    }

    public Holding( EntityId target, int manipulatorType ) {
        this.target = target;
        this.manipulatorType = manipulatorType;
    }

    public static Holding create( EntityId target, String manipulatorType, EntityData ed ) {
        return new Holding(target, ed.getStrings().getStringId(manipulatorType, true));
    }

    public EntityId getTarget() {
        return target;
    }

    public String getManipulatorTypeName( EntityData ed ) {
        return ed.getStrings().getString(manipulatorType);
    }

    /**
     * Equal when both the manipulator id and the target match; a null target equals only another
     * null target, through Objects.equals.
     */
    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof Holding) ) {
            return false;
        }
        Holding other = (Holding)o;
        return manipulatorType == other.manipulatorType && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, manipulatorType);
    }

    /**
     * Readable form that resolves the manipulator id to its name, unlike toString(), which prints
     * the raw id.
     */
    public String toString( EntityData ed ) {
        return "Holding[" + target + ", " + getManipulatorTypeName(ed) + "]";
    }

    @Override
    public String toString() {
        return "Holding[" + target + ", " + manipulatorType + "]";
    }
}
