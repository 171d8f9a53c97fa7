package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 * Turns mouse buttons, the wheel and view changes into actions on the held item (the target).
 */
public abstract class ManipulatorType {

    private EntityId target;

    public void setTarget( EntityId target ) {
        this.target = target;
    }

    public EntityId getTarget() {
        return target;
    }

    /**
     * Primary button: true on press, false on release; does nothing by default.
     */
    public void activate( boolean pressed ) {
    }

    public void altActivate( boolean pressed ) {
    }

    /**
     * Wheel steps; the sign gives the direction.
     */
    public void change( int delta ) {
    }

    public void viewChanged( Vec3d eye, Quatd facing ) {
    }

    public void update( float tpf ) {
    }
}
