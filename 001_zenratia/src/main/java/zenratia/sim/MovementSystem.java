/*
 * Gives every entity that has a MovementInput an InputDriver on its physics body, and takes the
 * driver away when the component goes. start() installs drivers for the entities present at that
 * time, update() follows the set's additions and removals, and stop() clears every driver before
 * releasing the set. On each physics step the driver reads the entity's current input and steers
 * the body's velocity and yaw.
 */
package zenratia.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.es.MovementInput;

/**
 *  Turns each entity's MovementInput into a driver of its physics body: walking/running,
 *  jumping when on the ground and flying up while held.
 */
public class MovementSystem extends AbstractGameSystem {

    public static final double ACCELERATION = 10;
    public static final double JUMP_SPEED = 7;
    public static final double FLY_SPEED = 6;

    private EntityData ed;
    private MPhysSystem phys;
    private EntitySet inputs;

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        phys = getSystem(MPhysSystem.class, true);
        inputs = ed.getEntities(MovementInput.class);
        for( Entity e : inputs ) {
            phys.setDriver(e.getId(), new InputDriver(e));
        }
    }

    @Override
    public void update( SimTime time ) {
        if( inputs.applyChanges() ) {
            for( Entity e : inputs.getAddedEntities() ) {
                phys.setDriver(e.getId(), new InputDriver(e));
            }
            for( Entity e : inputs.getRemovedEntities() ) {
                phys.setDriver(e.getId(), null);
            }
        }
    }

    @Override
    public void stop() {
        for( Entity e : inputs ) {
            phys.setDriver(e.getId(), null);
        }
        inputs.release();
    }

    private static class InputDriver implements MPhysSystem.BodyDriver {
        private final Entity entity;

        public InputDriver( Entity entity ) {
            this.entity = entity;
        }

        @Override
        public void update( MPhysSystem.Body body, double stepSeconds ) {
            MovementInput input = entity.get(MovementInput.class);
            Vec3d move = input.getMove();
            if( move != null ) {
                // This is the fraction of the gap to the target horizontal velocity closed in this
                // step: at a 1/60 s step a = 10/60 ≈ 0.17, and steps of 0.1 s or more give 1,
                // which snaps straight to the target.
                double a = Math.min(1, ACCELERATION * stepSeconds);
                body.velocity.x += (move.x - body.velocity.x) * a;
                body.velocity.z += (move.z - body.velocity.z) * a;
            }
            if( input.isJump() && body.onGround ) {
                body.velocity.y = JUMP_SPEED;
            }
            // This runs after the jump check, so holding fly up sets 6 even on a step where a jump
            // has just set 7.
            if( input.isFlyUp() ) {
                body.velocity.y = FLY_SPEED;
            }
            Quatd facing = input.getFacing();
            if( facing != null ) {
                // Only yaw is kept: +Z is turned by the facing and atan2(x, z) is taken, so dir
                // (1, 0, 0) gives π/2 and any pitch or roll is dropped.
                Vec3d dir = facing.mult(Vec3d.UNIT_Z);
                body.orientation = new Quatd().fromAngles(0, Math.atan2(dir.x, dir.z), 0);
            }
        }
    }
}
