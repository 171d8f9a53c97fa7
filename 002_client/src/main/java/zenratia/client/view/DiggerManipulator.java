/*
 * Outlines the solid block under the view ray through WorldMarkerState and forwards button presses
 * and wheel steps as tool actions through the session. The pick runs on each view change and each
 * update, since blocks can change under a still view. At most one marker exists, because mark
 * removes the old one before adding the next.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;

import java.util.Iterator;
import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Outlines the block under the cursor and turns the buttons into digging and filling
 *  actions of the held tool.  The server picks the block again from the avatar's facing.
 */
public class DiggerManipulator extends ManipulatorType {
    static Logger log = LoggerFactory.getLogger(DiggerManipulator.class);

    private WorldMarkerState markers;
    private GameSession session;
    private AvatarState avatar;
    private MBlockCollisionSystem<EntityId> collisions;
    private Vec3d eye;
    private Quatd facing;
    private Vec3i marked;

    public DiggerManipulator( WorldMarkerState markers, GameSession session, AvatarState avatar ) {
        this.markers = markers;
        this.session = session;
        this.avatar = avatar;
    }

    @Override
    public void setTarget( EntityId target ) {
        super.setTarget(target);
        // With no tool held, the outline is cleared.
        if( target == null ) {
            mark(null, null);
        }
    }

    @Override
    public void activate( boolean pressed ) {
        // Press and release send the matching start and stop actions.
        session.runAction(getTarget(), pressed ? "startDigging" : "stopDigging");
    }

    @Override
    public void altActivate( boolean pressed ) {
        session.runAction(getTarget(), pressed ? "startFilling" : "stopFilling");
    }

    @Override
    public void change( int delta ) {
        session.runAction(getTarget(), "rotate", delta);
    }

    @Override
    public void viewChanged( Vec3d eye, Quatd facing ) {
        this.eye = eye;
        this.facing = facing;
        pick();
    }

    @Override
    public void update( float tpf ) {
        // Blocks change under a still view too
        pick();
    }

    protected void pick() {
        // Nothing is picked before the first view change or while no tool is held.
        if( eye == null || getTarget() == null ) {
            return;
        }
        if( collisions == null ) {
            // Created on first use, from the session state's world.
            collisions = new MBlockCollisionSystem<>(avatar.getState(GameSessionState.class).getWorld());
        }
        Iterator<BlockIterator.Intersection> it = collisions.rayIterator(new Rayd(eye, facing.mult(Vec3d.UNIT_Z)), 10);
        // No hit within 10 units clears the outline.
        if( !it.hasNext() ) {
            mark(null, null);
            return;
        }
        Vec3i block = it.next().getBlock();
        mark(block, collisions.getSolidType(block.x, block.y, block.z));
    }

    protected void mark( Vec3i block, BlockType type ) {
        // The same block, or null twice, keeps the marker, so a steady pick does not rebuild it
        // each frame.
        if( Objects.equals(block, marked) ) {
            return;
        }
        if( marked != null ) {
            markers.removeBlockMarker(marked);
        }
        // A block with no solid type gets no marker; the old marker is gone either way.
        marked = type == null ? null : block;
        if( marked != null ) {
            markers.addBlockMarker(marked, type);
        }
    }
}
