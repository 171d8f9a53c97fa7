/*
 * Checks how two tool manipulators turn button presses and wheel turns into string-named actions
 * on the held tool, read back from a RecordingSession. The digger maps press and release of each
 * button to start and stop actions, and the wheel to rotate. The creator's pick always hits entity
 * 9 at (1,2,3). An alt press and release with an unchanged view becomes a contextAction carrying
 * that entity and hit point.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.RecordingSession;

/**
 *  The mouse buttons and wheel become the held tool's actions.
 */
public class ManipulatorTest {

    /**
     * Every action in these tests runs on entity 3.
     */
    private EntityId tool = new EntityId(3);

    @Test
    public void wandButtonsDigFillAndRotate() {
        RecordingSession session = new RecordingSession();
        DiggerManipulator digger = new DiggerManipulator(null, session, null);
        digger.setTarget(tool);
        digger.activate(true);
        digger.activate(false);
        digger.altActivate(true);
        digger.altActivate(false);
        digger.change(-1);

        assertEquals(Arrays.asList("action:" + tool + ".startDigging[]", "action:" + tool + ".stopDigging[]",
                                   "action:" + tool + ".startFilling[]", "action:" + tool + ".stopFilling[]",
                                   "action:" + tool + ".rotate[-1]"), session.calls);
    }

    @Test
    public void objectToolClickOnObjectOpensItsActionsWheelSwitchesBlueprint() {
        RecordingSession session = new RecordingSession();
        EntityId chair = new EntityId(9);
        ModelViewState models = new ModelViewState() {
            @Override
            public EntityId pickEntity( Vec3d origin, Vec3d dir, double maxDist, Vec3d hitOut ) {
                hitOut.set(1, 2, 3);
                return chair;
            }
        };
        CreatorManipulator creator = new CreatorManipulator(session, null, models);
        creator.setTarget(tool);
        // Setting the view before the press gives the pick an origin, (0,3,0), and a direction to
        // cast along.
        creator.viewChanged(new Vec3d(0, 3, 0), new Quatd());
        creator.altActivate(true);
        // Released without moving: no drag, the object's action list
        creator.viewChanged(new Vec3d(0, 3, 0), new Quatd());
        creator.altActivate(false);
        // Wheel +1 gives rotate[1], as the digger's -1 gave rotate[-1].
        creator.change(1);

        assertEquals(Arrays.asList("action:" + tool + ".contextAction[" + chair + ", " + new Vec3d(1, 2, 3) + "]",
                                   "action:" + tool + ".rotate[1]"), session.calls);
    }
}
