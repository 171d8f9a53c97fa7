/*
 * Feeds live debug values into the debug HUD. initialize registers one labeled text holder per
 * value with DebugHudState and obtains the sources it needs: the avatar position reference from
 * AvatarState, queued and active counts from three named JobState pools, and LightingState and
 * WorldTimeState. update then rewrites each holder only when its source has changed. onEnable and
 * onDisable also show or hide a yellow build header and keep DebugHudState's enabled flag matched
 * to this state.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Node;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.fx.LightingState;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.state.DebugHudState;
import com.simsilica.thread.JobState;

import zenratia.SystemInfo;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.net.AccountSession;
import zenratia.world.es.WorldSeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows position, velocity, job and time of day stats in the debug HUD.
 *
 */
public class HudStatsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HudStatsState.class);

    private WorldTimeState timeState;

    private VersionedHolder<String> posText;
    private VersionedHolder<String> tileText;
    private VersionedHolder<String> velText;
    private VersionedHolder<String> timeOfDayText;
    private VersionedHolder<String> gameTimeOfDayText;
    private VersionedHolder<String> worldSeed;
    private Vec3d lastPos = new Vec3d();
    private VersionedReference<Vec3d> posRef;
    private JobsTracker regularJobs;
    private JobsTracker priorityJobs;
    private JobsTracker backgroundJobs;

    private double lastAverageVelocity;
    private double averageVelocity;
    private int samples = 10;

    private LightingState time;
    private long lastTime = -1;

    private Label tempHeader;

    public HudStatsState() {
    }

    @Override
    protected void initialize( Application app ) {
        getState(DebugHudState.class).setEnabled(isEnabled());

        // Passing true makes a missing WorldTimeState fail here instead of showing up later as a
        // null in update.
        this.timeState = getState(WorldTimeState.class, true);

        posText = getState(DebugHudState.class).createDebugValue( "Pos", DebugHudState.Location.Right );
        tileText = getState(DebugHudState.class).createDebugValue( "Tile", DebugHudState.Location.Right );
        worldSeed = getState(DebugHudState.class).createDebugValue( "Seed", DebugHudState.Location.Right );
        velText = getState(DebugHudState.class).createDebugValue( "Vel", DebugHudState.Location.Right );
        timeOfDayText = getState(DebugHudState.class).createDebugValue( "ToD", DebugHudState.Location.Right );
        gameTimeOfDayText = getState(DebugHudState.class).createDebugValue( "GToD", DebugHudState.Location.Right );

        // The reference lets update ask cheaply whether the avatar moved since the last frame.
        posRef = getState( AvatarState.class ).createPositionReference();
        regularJobs = new JobsTracker( "Regular", "regularWorkers" );
        priorityJobs = new JobsTracker( "High", "priorityWorkers" );
        backgroundJobs = new JobsTracker( "Low", "backgroundWorkers" );

        time = getState( LightingState.class, true );

        getState(DebugHudState.class).setEnabled(isEnabled());

        String buildDate = SystemInfo.getInstance().getBuildDate();
        tempHeader = new Label("Engine Test Build v" + buildDate + " - Graphics do not represent final quality.  <Press F1 for help>");
        tempHeader.setColor(ColorRGBA.Yellow);
    }

    @Override
    protected void cleanup( Application app ) {
        // On detach the debug HUD is left switched on, whatever this state's last enabled flag
        // was.
        getState(DebugHudState.class).setEnabled(true);
    }

    @Override
    protected void onEnable() {
        getState(DebugHudState.class).setEnabled(isEnabled());
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(tempHeader);
        log.info("screenSize:" + getState(GuiState.class, true).getGuiSize());
        getState(GuiState.class).center(tempHeader);
        tempHeader.getLocalTranslation().y = 900;
        // Writing into the returned vector alone does not mark the transform as changed, so the
        // same vector is set back to make the new height take effect.
        tempHeader.setLocalTranslation(tempHeader.getLocalTranslation());

        // Find the world seed
        worldSeed.updateObject(String.valueOf(lookupWorldSeed()));
    }

    /**
     * Reads the WorldSeed component of the account's world entity through the connection's entity
     * data, so it needs a live connection that provides an AccountSession; it runs on every
     * enable.
     */
    protected long lookupWorldSeed() {
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        EntityId worldEntity = account.getWorldEntity();
        EntityData ed = getState(ConnectionState.class).getEntityData();
        WorldSeed seed = ed.getComponent(worldEntity, WorldSeed.class);
        return seed.getSeed();
    }

    @Override
    protected void onDisable() {
        getState(DebugHudState.class).setEnabled(isEnabled());
        tempHeader.removeFromParent();
    }

    public void update( float tpf ) {

        if( posRef.update() ) {
            Vec3d pos = posRef.get();
            posText.updateObject(String.format("%.1f, %.1f, %.1f", pos.x, pos.y, pos.z));

            // The tile line shows the world coordinates of the tile that contains the avatar.
            TileId tileId = TileId.fromWorld(pos);
            tileText.updateObject(String.valueOf(tileId.getWorld(null)));
        }

        // Variable rate position sampling
        double dist = posRef.get().distanceSq(lastPos);
        // set copies the values, so the next frame measures against this frame's position rather
        // than a shared vector.
        lastPos.set(posRef.get());
        double vel = 0;
        // When the avatar has not moved, the speed is exactly 0 and tpf is never used as a
        // divisor.
        if( dist > 0 ) {
            vel = Math.sqrt(dist) / tpf;
        }
        // Running average in which each frame's sample carries 1/11 of the weight: from an average
        // of 0, a speed of 11 gives (0*10+11)/11 = 1.0.
        averageVelocity = ((averageVelocity * samples) + vel) / (samples + 1);

        // The text is reformatted only when the average moves by more than 0.001, not on every
        // frame.
        if( Math.abs(lastAverageVelocity-averageVelocity) > 0.001 ) {
            velText.updateObject(String.format("%.02f", averageVelocity));
            lastAverageVelocity = averageVelocity;
        }

        regularJobs.update();
        priorityJobs.update();
        backgroundJobs.update();

        // Time of day
        double timeOfDay = time.getTimeOfDay() + 0.5;

        // Let's update the debug display once per game minute
        long gameMinutes = (long)(timeState.getGameTime() / 60.0);

        if( gameMinutes != lastTime ) {
            lastTime = gameMinutes;
            timeOfDayText.updateObject( timeToString(timeOfDay) );
            gameTimeOfDayText.updateObject( timeState.getWorldTime().asFullString() );
        }
    }

    /**
     * Scales time by 720 minutes: 0.75 gives 540 minutes, which prints as "09:00", and 1.5 gives
     * 1080 minutes, which prints as "18:00"; hours are not wrapped.
     */
    public static String timeToString( double time ) {
        int minutes = (int)(time * 12 * 60);
        return String.format( "%02d", minutes/60 ) + ":" + String.format("%02d", minutes%60);
    }

    /**
     * One HUD line per job pool, with the JobState looked up by its pool id.
     */
    private class JobsTracker {

        VersionedHolder<String> jobsText;
        VersionedReference<Integer> queuedRef;
        VersionedReference<Integer> activeRef;

        public JobsTracker( String name, String poolId ) {
            jobsText = HudStatsState.this.getState(DebugHudState.class).createDebugValue( name, DebugHudState.Location.Right );

            JobState jobs = HudStatsState.this.getState( poolId, JobState.class );
            queuedRef = jobs.createQueuedCountReference();
            activeRef = jobs.createActiveCountReference();
        }

        public void update() {
            // Because of ||, activeRef.update() is skipped in a frame when the queue changed. The
            // text still reads both current values, and a pending active change triggers one more
            // identical refresh on a later frame.
            if( queuedRef.update() || activeRef.update() ) {
                jobsText.updateObject( "Queued:" + queuedRef.get() + " Active:" + activeRef.get() );
            }
        }
    }
}
