/*
 * Tests two static helpers of AvatarState. toInput turns a facing, a yaw and a speed vector into a
 * world-space MovementInput. needsSend decides whether an input should go out, given the last
 * input sent and the seconds since.
 */
package zenratia.client.view;

import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

import zenratia.es.MovementInput;

import org.junit.Test;
import static org.junit.Assert.*;

public class AvatarStateTest {

    /**
     * Compares each component within 1e-9, because rotated vectors carry rounding error.
     */
    private static void assertVec( Vec3d expected, Vec3d v ) {
        assertEquals(expected.x, v.x, 1e-9);
        assertEquals(expected.y, v.y, 1e-9);
        assertEquals(expected.z, v.z, 1e-9);
    }

    @Test
    public void forceBecomesWorldVelocity() {
        Quatd facing = new Quatd().fromAngles(0.3, 0, 0);
        // Walking forward (walk speed 1), looking down a bit: horizontal 4 m/s along +z
        MovementInput in = AvatarState.toInput(facing, 0, new Vec3d(0, 0, 1), false);
        assertVec(new Vec3d(0, 0, 4), in.getMove());
        assertFalse(in.isJump());
        assertFalse(in.isFlyUp());

        // Running (speed 2) after turning 90 degrees left: +z becomes +x
        in = AvatarState.toInput(facing, Math.PI / 2, new Vec3d(0, 0, 2), true);
        assertVec(new Vec3d(8, 0, 0), in.getMove());
        assertTrue(in.isJump());

        // Elevate only: no horizontal move, fly up
        in = AvatarState.toInput(facing, 0, new Vec3d(0, 1, 0), false);
        assertVec(new Vec3d(), in.getMove());
        assertTrue(in.isFlyUp());
    }

    @Test
    public void sendsOnChangeAndWhileMoving() {
        Quatd q = new Quatd();
        MovementInput still = new MovementInput(new Vec3d(), q, false, false);
        MovementInput walk = new MovementInput(new Vec3d(0, 0, 4), q, false, false);
        // An unchanged standing input is not resent, even after 5 seconds.
        assertFalse(AvatarState.needsSend(still, still, 5));
        // A changed move is sent at once.
        assertTrue(AvatarState.needsSend(walk, still, 0));
        assertFalse(AvatarState.needsSend(walk, walk, 0.1));
        // The same moving input is resent only after enough time: 0.1 s is too soon and 0.3 s is
        // not.
        assertTrue(AvatarState.needsSend(walk, walk, 0.3));
        MovementInput turned = new MovementInput(new Vec3d(), new Quatd().fromAngles(0, 1, 0), false, false);
        // A turn alone is sent later: not at 0.05 s, yes at 0.2 s.
        assertFalse(AvatarState.needsSend(turned, still, 0.05));
        assertTrue(AvatarState.needsSend(turned, still, 0.2));
    }
}
