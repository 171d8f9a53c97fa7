/*
 * Holds one movement request from the client: a move vector, a facing rotation, and the jump and
 * fly-up flags. The client sends it through GameSession.setMovementInput. It implements
 * EntityComponent rather than PersistentComponent, so it is not marked for persistence.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  The player's movement request: desired horizontal velocity (world space, m/s),
 *  look orientation, jump and fly up.
 */
public class MovementInput implements EntityComponent {
    private Vec3d move;
    private Quatd facing;
    private boolean jump;
    private boolean flyUp;

    public MovementInput() {
    }

    public MovementInput( Vec3d move, Quatd facing, boolean jump, boolean flyUp ) {
        this.move = move;
        this.facing = facing;
        this.jump = jump;
        this.flyUp = flyUp;
    }

    public Vec3d getMove() {
        return move;
    }

    public Quatd getFacing() {
        return facing;
    }

    public boolean isJump() {
        return jump;
    }

    public boolean isFlyUp() {
        return flyUp;
    }

    @Override
    public String toString() {
        return "MovementInput[" + move + ", " + facing + ", jump=" + jump + ", flyUp=" + flyUp + "]";
    }
}
