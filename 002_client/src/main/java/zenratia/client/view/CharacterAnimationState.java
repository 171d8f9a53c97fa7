/*
 * Estimates the avatar's horizontal speed each frame from its position reference, smooths it, and
 * maps it through pickAnimation to an animation name, logging each switch. Newly added animation
 * configs are only logged.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.es.Entity;
import com.simsilica.es.EntitySet;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;

import java.util.Arrays;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Picks the avatar's base animation (Idle, Walk, Jog) from its horizontal speed.  The
 *  placeholder body has no animations, so the choice is only kept and logged.
 */
public class CharacterAnimationState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterAnimationState.class);

    private EntitySet configs;
    private VersionedReference<Vec3d> posRef;
    private Vec3d last;
    private double speed;
    private String current = "Idle";

    public String getCurrentAnimation() {
        return current;
    }

    public static String pickAnimation( double speed ) {
        // Below 0.5 m/s is Idle and below 5 is Walk; with SPEED_SCALE 4 a 4 m/s walk gives Walk
        // and an 8 m/s run gives Jog.
        return speed < 0.5 ? "Idle" : speed < 5 ? "Walk" : "Jog";
    }

    @Override
    protected void initialize( Application app ) {
        configs = getState(GameSessionState.class, true).getEntityData().getEntities(AnimationConfig.class);
        posRef = getState(AvatarState.class, true).createPositionReference();
    }

    @Override
    protected void cleanup( Application app ) {
        configs.release();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        if( configs.applyChanges() ) {
            for( Entity e : configs.getAddedEntities() ) {
                AnimationConfig c = e.get(AnimationConfig.class);
                log.info("Animation layers for " + c.getTarget() + ": " + Arrays.asList(c.getLayers()));
            }
        }
        Vec3d pos = posRef.get();
        // The first frame only records a position, and a zero tpf would divide by zero.
        if( last != null && tpf > 0 ) {
            double dx = pos.x - last.x, dz = pos.z - last.z;
            // Exponential average that keeps 90% of the old value: at a steady 4 m/s it goes 0.4,
            // 0.76, and nears 4 over tens of frames. Height changes are ignored.
            speed = speed * 0.9 + Math.sqrt(dx * dx + dz * dz) / tpf * 0.1;
        }
        last = pos.clone();
        String anim = pickAnimation(speed);
        if( !anim.equals(current) ) {
            current = anim;
            log.info("Avatar animation:" + anim);
        }
    }
}
