/*
 * Keeps the avatar's world position, eye point and floating origin in versioned holders that other
 * states read through references, and moves the camera from them every frame. MovementState calls
 * setRotation and move on this target. move turns the local force into a yaw-aligned world
 * velocity and sends it to the session on a background thread, throttled by needsSend. initialize
 * must run before update, since it watches the avatar entity and creates the sender. The origin
 * snaps to the physics grid cell that contains the feet.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.renderer.Camera;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.input.MovementFunctions;
import com.simsilica.input.MovementState;
import com.simsilica.input.MovementTarget;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.state.BlackboardState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import zenratia.GameConstants;
import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.MainGameFunctions;
import zenratia.es.MovementInput;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks the avatar's body (feet) position, moves the camera with it and turns the
 *  MovementState input into MovementInput for the server.  All references are in world
 *  coordinates; the scene is drawn relative to getOrigin() (floating origin).
 */
public class AvatarState extends BaseAppState implements MovementTarget {

    static Logger log = LoggerFactory.getLogger(AvatarState.class);

    /**
     * Mapped to the space bar in initialize only when it has no mapping yet, so an existing
     * binding is kept.
     */
    public static final FunctionId F_JUMP = new FunctionId(MovementFunctions.GROUP_MOVEMENT, "Jump");

    // MovementState's walk/run speeds (1, 2) times this give m/s
    public static final double SPEED_SCALE = 4;
    /**
     * Metres from the feet to the eye; eyePosition is always the feet position raised by this.
     */
    public static final double EYE_HEIGHT = 1.5;
    public static final double THIRD_PERSON_DISTANCE = 4;

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    private WatchedEntity avatar;
    private MovementState movement;
    private VersionedReference<Boolean> invertY;
    /**
     * A single daemon thread keeps network calls off the render thread, delivers inputs in the
     * order sent and does not keep the process alive.
     */
    private ExecutorService sender;

    /**
     * Each holder bumps its version on setObject, which is how the references handed out below
     * detect changes.
     */
    private VersionedHolder<Vec3d> position = new VersionedHolder<>(new Vec3d());
    private VersionedHolder<Quatd> orientation = new VersionedHolder<>(new Quatd());
    private VersionedHolder<Vec3d> eyePosition = new VersionedHolder<>(new Vec3d(0, EYE_HEIGHT, 0));
    private VersionedHolder<Quatd> cameraOrientation = new VersionedHolder<>(new Quatd());
    private VersionedHolder<Vec3d> origin = new VersionedHolder<>(new Vec3d());

    /**
     * The full view rotation from MovementState, pitch included; the camera uses it as is.
     */
    private Quatd rotation = new Quatd();
    /**
     * Heading in radians about the vertical axis; the body orientation is built from this alone.
     */
    private double yaw;
    private boolean jump;
    private boolean thirdPerson;
    /**
     * Starts as a zero input, so a still avatar sends nothing until it moves, jumps or turns.
     */
    private MovementInput lastSent = new MovementInput(new Vec3d(), new Quatd(), false, false);
    private double sinceSent;
    private JumpListener jumpListener = new JumpListener();

    public EntityId getAvatarId() {
        return avatarId;
    }

    public VersionedReference<Vec3d> createPositionReference() {
        return position.createReference();
    }

    public VersionedReference<Quatd> createOrientationReference() {
        return orientation.createReference();
    }

    public VersionedReference<Vec3d> createEyePositionReference() {
        return eyePosition.createReference();
    }

    public VersionedReference<Quatd> createCameraOrientationReference() {
        return cameraOrientation.createReference();
    }

    /** The floating origin: scene coordinates = world - origin. */
    public VersionedReference<Vec3d> createOriginReference() {
        return origin.createReference();
    }

    public Vec3d getOrigin() {
        return origin.getObject();
    }

    public boolean isThirdPerson() {
        return thirdPerson;
    }

    public void setThirdPerson( boolean f ) {
        this.thirdPerson = f;
    }

    public void toggleThirdPerson() {
        setThirdPerson(!thirdPerson);
    }

    @Override
    protected void initialize( Application app ) {
        GameSessionState gs = getState(GameSessionState.class, true);
        ed = gs.getEntityData();
        session = gs.getGameSession();
        avatarId = session.getAvatar();
        avatar = ed.watchEntity(avatarId, BodyPosition.class, SpawnPosition.class);
        sender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "movement-sender");
            t.setDaemon(true);
            return t;
        });
        // The position is first set in update(), so references made by states initialized
        // in the same frame see it as a change
        BodyPosition bpos = avatar.get(BodyPosition.class);
        SpawnPosition spawn = avatar.get(SpawnPosition.class);
        // The body's last orientation wins over the spawn orientation; with neither, yaw stays 0
        // and both orientations stay identity.
        Quatd start = bpos != null ? bpos.getLastOrientation() : spawn != null ? spawn.getOrientation() : null;
        if( start != null ) {
            // Only the angle about the y axis is kept, so a pitched or rolled start still gives an
            // upright view.
            double[] angles = start.toAngles(null);
            yaw = angles[1];
            rotation = new Quatd().fromAngles(0, yaw, 0);
            cameraOrientation.setObject(rotation.clone());
            orientation.setObject(rotation.clone());
        }

        BlackboardState bb = getState(BlackboardState.class);
        if( bb != null ) {
            // The holders themselves are shared, so blackboard readers see each later update.
            bb.set("avatarPosition", position);
            bb.set("sceneOrigin", origin);
        }

        movement = getState(MovementState.class, true);
        movement.setMovementTarget(this);
        GameSettingsState settings = getState(GameSettingsState.class);
        if( settings != null ) {
            invertY = settings.createInvertYRef();
            // Applied once here; update reapplies it whenever the reference reports a change.
            movement.setInvertPitch(invertY.get());
        }

        InputMapper im = GuiGlobals.getInstance().getInputMapper();
        if( !im.hasMappings(F_JUMP) ) {
            im.map(F_JUMP, KeyInput.KEY_SPACE);
        }
        im.addStateListener(jumpListener, F_JUMP);
        im.addDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
    }

    @Override
    protected void cleanup( Application app ) {
        InputMapper im = GuiGlobals.getInstance().getInputMapper();
        im.removeStateListener(jumpListener, F_JUMP);
        im.removeDelegate(MainGameFunctions.F_THIRD_PERSON, this, "toggleThirdPerson");
        avatar.release();
        // Queued inputs still run after shutdown, but the executor rejects any later send.
        sender.shutdown();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     * Reads the physics body's last location, falling back to the spawn location before a body
     * exists; if neither is known or the feet have not moved, the holders keep their versions.
     */
    protected void updatePosition() {
        BodyPosition bpos = avatar.get(BodyPosition.class);
        Vec3d loc = null;
        if( bpos != null ) {
            loc = bpos.getLastLocation();
        } else if( avatar.get(SpawnPosition.class) != null ) {
            loc = avatar.get(SpawnPosition.class).getLocation();
        }
        if( loc == null || loc.equals(position.getObject()) ) {
            return;
        }
        position.setObject(loc.clone());
        eyePosition.setObject(loc.add(0, EYE_HEIGHT, 0));
        // The world position of the grid cell holding the feet, so the origin moves only when a
        // cell boundary is crossed.
        Vec3d o = GameConstants.PHYSICS_GRID.cellToWorld(GameConstants.PHYSICS_GRID.worldToCell(loc)).toVec3d();
        // Set only on a real change, so origin references report a change only on cell crossings.
        if( !o.equals(origin.getObject()) ) {
            origin.setObject(o);
        }
    }

    @Override
    public void update( float tpf ) {
        if( invertY != null && invertY.update() ) {
            movement.setInvertPitch(invertY.get());
        }
        // Must come before updatePosition so this frame's body position is read.
        avatar.applyChanges();
        updatePosition();
        // While MovementState is disabled, a zero force is fed here each frame; needsSend sees the
        // changed move and sends one stop.
        if( !movement.isEnabled() ) {
            // Menus are open: stop moving
            move(rotation, new Vec3d(), tpf);
        }
        updateCamera();
    }

    protected void updateCamera() {
        Camera cam = getApplication().getCamera();
        // Eye in scene coordinates; subtract returns a new vector, so the third-person offset
        // below leaves the held eye position alone.
        Vec3d loc = eyePosition.getObject().subtract(origin.getObject());
        if( thirdPerson ) {
            // Backs the camera off along its own forward axis and lifts it half a metre so the
            // body stays in view.
            loc.subtractLocal(rotation.mult(Vec3d.UNIT_Z).mult(THIRD_PERSON_DISTANCE));
            loc.y += 0.5;
        }
        cam.setLocation(loc.toVector3f());
        cam.setRotation(rotation.toQuaternion());
    }

    /**
     *  Turns the movement force (local: x = left, y = up, z = forward, scaled by walk/run
     *  speed) into world-space horizontal velocity facing the current yaw.
     */
    public static MovementInput toInput( Quatd facing, double yaw, Vec3d force, boolean jump ) {
        // Uses only the yaw, so looking up or down never tilts the move: yaw 0 with force (0, 0,
        // 2) gives move (0, 0, 8), and force.y only sets fly-up.
        Quatd yawRot = new Quatd().fromAngles(0, yaw, 0);
        Vec3d move = yawRot.mult(new Vec3d(force.x, 0, force.z)).multLocal(SPEED_SCALE);
        return new MovementInput(move, facing.clone(), jump, force.y > 0);
    }

    @Override
    public void initialize( MovementState state ) {
    }

    @Override
    public void terminate( MovementState state ) {
    }

    @Override
    public void move( Quatd rotation, Vec3d force, double tpf ) {
        sinceSent += tpf;
        // The yaw comes from MovementState, not from the field, which changes only in setRotation.
        MovementInput input = toInput(rotation, movement.getYaw(), force, jump);
        if( needsSend(input, lastSent, sinceSent) ) {
            send(input);
        }
    }

    /**
     *  At once when the move, jump or fly changes; a few times a second while moving or
     *  turning.
     */
    public static boolean needsSend( MovementInput input, MovementInput last, double sinceSent ) {
        // Facing is left out here, so a turn alone is only sent on the timer below.
        boolean changed = !input.getMove().equals(last.getMove())
                          || input.isJump() != last.isJump()
                          || input.isFlyUp() != last.isFlyUp();
        boolean moving = input.getMove().lengthSq() > 0 || input.isFlyUp();
        boolean turned = !input.getFacing().equals(last.getFacing());
        // A steady walk resends after 0.25 s, a turn in place after 0.1 s, and letting go of the
        // keys sends at once because the move changed.
        return changed || (moving && sinceSent > 0.25) || (turned && sinceSent > 0.1);
    }

    protected void send( MovementInput input ) {
        // Recorded on the calling thread before queuing, so the next needsSend already compares
        // against this input.
        lastSent = input;
        sinceSent = 0;
        sender.execute(() -> {
            try {
                session.setMovementInput(input);
            } catch( Exception e ) {
                log.warn("Error sending movement input", e);
            }
        });
    }

    @Override
    public void setRotation( Quatd rotation ) {
        this.rotation = rotation.clone();
        // The camera gets the full rotation and orientation a yaw-only one, so the body turns with
        // the view but never tilts.
        cameraOrientation.setObject(this.rotation.clone());
        if( movement != null ) {
            yaw = movement.getYaw();
        }
        orientation.setObject(new Quatd().fromAngles(0, yaw, 0));
    }

    @Override
    public Quatd getRotation() {
        return rotation;
    }

    private class JumpListener implements StateFunctionListener {
        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            // Stays true while the key is held, and every move carries it.
            jump = value == InputState.Positive;
        }
    }
}
