/*
 * Drives the object tool, sending every choice through the session's runAction on the target. A
 * right-button press picks an object within reach. If the view then moves far enough, a drag
 * starts and sends updates on each view change or wheel step until release. A release without such
 * movement asks for the object's context actions, and a release over nothing places a blueprint.
 * viewChanged must run once before the buttons act, since eye and facing come from it.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;

import zenratia.client.GameSessionState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The Object Tool: the right button places the selected blueprint on open ground, opens an
 *  object's action list or drags the object; the wheel switches blueprints or, while
 *  dragging, turns the dragged object.
 */
public class CreatorManipulator extends ManipulatorType {
    static Logger log = LoggerFactory.getLogger(CreatorManipulator.class);

    private static final double REACH = 10;

    private GameSession session;
    private AvatarState avatar;
    private ModelViewState models;
    private MBlockCollisionSystem<EntityId> collisions;
    private Vec3d eye;
    private Quatd facing;

    private EntityId pressed;
    private Vec3d pressEye;
    private Vec3d pressDir;
    private Vec3d pressPoint;
    private boolean dragging;
    private Vec3d offset;
    private Quatd startRotation;
    private double yaw;

    public CreatorManipulator( GameSession session, AvatarState avatar, ModelViewState models ) {
        this.session = session;
        this.avatar = avatar;
        this.models = models;
    }

    protected Vec3d getDir() {
        return facing.mult(Vec3d.UNIT_Z);
    }

    @Override
    public void altActivate( boolean down ) {
        // No view has arrived yet, so there is no ray to cast.
        if( eye == null ) {
            return;
        }
        if( down ) {
            Vec3d hit = new Vec3d();
            // hit receives the grab point in world coordinates; the press eye and direction are
            // kept to tell a click from a drag.
            pressed = models.pickEntity(eye, getDir(), REACH, hit);
            pressEye = eye;
            pressDir = getDir();
            pressPoint = hit;
            dragging = false;
            yaw = 0;
            return;
        }
        if( pressed == null ) {
            place();
            return;
        }
        EntityId object = pressed;
        // Cleared before the action is sent, so later view changes no longer drag.
        pressed = null;
        if( dragging ) {
            dragging = false;
            session.runAction(getTarget(), "dragEnd", object);
        } else {
            session.runAction(getTarget(), "contextAction", object, pressPoint);
        }
    }

    protected void place() {
        if( collisions == null ) {
            collisions = new MBlockCollisionSystem<>(avatar.getState(GameSessionState.class).getWorld());
        }
        Iterator<BlockIterator.Intersection> it = collisions.rayIterator(new Rayd(eye, getDir()), REACH);
        if( it.hasNext() ) {
            BlockIterator.Intersection hit = it.next();
            // Only on top of the ground
            if( hit.getNormal().y > 0.5 ) {
                session.runAction(getTarget(), "place", hit.getPoint());
            }
        }
    }

    @Override
    public void change( int delta ) {
        if( dragging ) {
            // Each wheel step turns the dragged object by 22.5 degrees, a sixteenth of a turn.
            yaw += delta * Math.PI / 8;
            drag();
        } else {
            session.runAction(getTarget(), "rotate", delta);
        }
    }

    @Override
    public void viewChanged( Vec3d eye, Quatd facing ) {
        this.eye = eye;
        this.facing = facing;
        if( pressed == null ) {
            return;
        }
        if( !dragging ) {
            // The press stays a click while the direction has moved less than 0.02 and the eye
            // less than 0.05.
            if( getDir().subtract(pressDir).length() < 0.02 && eye.subtract(pressEye).length() < 0.05 ) {
                return;
            }
            SpawnPosition pos = avatar.getState(GameSessionState.class).getEntityData()
                                      .getComponent(pressed, SpawnPosition.class);
            // An object without a spawn position is not dragged; the press stays a click.
            if( pos == null ) {
                return;
            }
            // Keep the object where it was grabbed
            offset = pos.getLocation().subtract(pressPoint);
            startRotation = pos.getOrientation();
            dragging = true;
            session.runAction(getTarget(), "dragStart", pressed, pressPoint, startRotation, offset);
        }
        drag();
    }

    protected void drag() {
        Vec3d dir = getDir();
        // Move along the horizontal plane of the grab point, else keep the grab distance
        double t = Math.abs(dir.y) > 1e-3 ? (pressPoint.y - eye.y) / dir.y : -1;
        if( t <= 0 || t > REACH ) {
            // Falls back to the distance at which the object was grabbed.
            t = pressPoint.subtract(pressEye).length();
        }
        Vec3d point = eye.add(dir.mult(t));
        Quatd turn = new Quatd().fromAngles(0, yaw, 0);
        // Offset and start rotation turn together by the wheel yaw, so the object spins about the
        // grab point.
        Vec3d loc = point.add(turn.mult(offset));
        session.runAction(getTarget(), "drag", pressed, loc, turn.mult(startRotation), offset);
    }
}
