/*
 * Drives an avatar body through a hand-stepped simulation over a world whose cells are solid below
 * y = 10. Each step advances a shared SimTime by a sixtieth of a second and updates movement,
 * physics and the path recorder in that order. MovementInput components set on the entity give the
 * walk velocity, look direction and jump, and the tests check position, facing and the recorder's
 * kinematic playback.
 */
package zenratia.sim;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.GameConstants;
import zenratia.es.MovementInput;

/**
 *  A body on flat ground (solid below y=10) moved by MovementInput, recorded and played back.
 */
public class MotionTest {

    /**
     * All four systems share this entity store through the GameSystemManager registration in
     * setUp.
     */
    private EntityData ed = new DefaultEntityData();
    private GameSystemManager systems = new GameSystemManager();
    private MovementSystem movement = new MovementSystem();
    private MPhysSystem phys;
    private PathRecorderSystem recorder = new PathRecorderSystem();
    private SimTime time = new SimTime();
    /**
     * Simulated clock in nanoseconds; it only grows, by one frame per step.
     */
    private long now;
    private EntityId avatar;

    @Before
    public void setUp() {
        // The collision system gets no world; isSolid alone defines the ground, so the surface
        // lies at y = 10.
        phys = new MPhysSystem(new MBlockCollisionSystem<EntityId>(null) {
            @Override
            public boolean isSolid( int x, int y, int z ) {
                return y < 10;
            }
        });
        systems.register(EntityData.class, ed);
        systems.register(MovementSystem.class, movement);
        systems.register(MPhysSystem.class, phys);
        systems.register(PathRecorderSystem.class, recorder);
        systems.initialize();
        systems.start();
        avatar = ed.createEntity();
        // Spawns exactly on the surface with mass 60, centred in the cell at x 0.5, z 0.5.
        ed.setComponents(avatar, new SpawnPosition(GameConstants.PHYSICS_GRID, new Vec3d(0.5, 10, 0.5), new Quatd()),
                                 new Mass(60));
        move(0, false);
        // Ten idle frames let physics create the body, so pos() has a BodyPosition when each test
        // begins.
        steps(10);
    }

    private void move( double vx, boolean jump ) {
        // Only x velocity is set; the look rotation is a yaw of PI/2, which the first test expects
        // to turn the body's +z toward +x.
        ed.setComponent(avatar, new MovementInput(new Vec3d(vx, 0, 0), new Quatd().fromAngles(0, Math.PI / 2, 0), jump, false));
    }

    private void steps( int count ) {
        for( int i = 0; i < count; i++ ) {
            // 1e9 / 60 truncates to 16,666,666 ns per frame.
            now += 1000000000L / 60;
            time.update(now);
            // Input is applied before physics integrates the frame, and the recorder runs last so
            // it sees the frame's new position.
            movement.update(time);
            phys.update(time);
            recorder.update(time);
        }
    }

    private Vec3d pos() {
        return ed.getComponent(avatar, BodyPosition.class).getLastLocation();
    }

    @Test
    public void inputWalksAndJumps() {
        assertEquals(10, pos().y, 0.01);
        move(4, false);
        steps(60);
        assertTrue("walked:" + pos(), pos().x > 3);
        assertEquals(10, pos().y, 0.01);
        // Body faces the look direction's yaw (+x)
        assertEquals(1, phys.getBody(avatar).orientation.mult(Vec3d.UNIT_Z).x, 0.01);

        move(0, true);
        steps(10);
        assertTrue("jumped:" + pos(), pos().y > 10.5);
    }

    @Test
    public void recordStopAndPlay() {
        // Stopping with no recording active returns a duration of 0.
        assertEquals(0, recorder.stop(avatar));
        recorder.record(avatar);
        move(4, false);
        steps(60);
        move(0, false);
        steps(2);
        long duration = recorder.stop(avatar);
        // 62 recorded frames of about 1/60 s each come to about 1.03 s, within 0.1 of one second.
        assertEquals(1.0, duration / 1e9, 0.1);
        double end = pos().x;

        recorder.play(avatar);
        steps(3);
        // Playback starts from the recorded start, x = 0.5, so after three frames the body is back
        // below x = 1.
        assertTrue("back at start:" + pos(), pos().x < 1);
        assertTrue(phys.getBody(avatar).kinematic);
        // 65 more frames outlast the roughly 62 recorded, so playback has ended and the body is no
        // longer kinematic.
        steps(65);
        assertEquals(end, pos().x, 0.05);
        assertFalse(phys.getBody(avatar).kinematic);
        // Input drives the body again
        move(4, false);
        steps(30);
        assertTrue(pos().x > end + 1);
    }
}
