/*
 * Each frame, adds the world entity's WorldAge to the session's time source to get worldNanos. It
 * then hands the converted time of day to LightingState when that state exists. The time source
 * and the age are looked up lazily in update, and the lookup is retried every frame until a time
 * source is found. The age read at that moment is kept from then on.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.fx.LightingState;

import zenratia.client.GameSessionState;
import zenratia.client.net.ConnectionState;
import zenratia.net.AccountSession;
import zenratia.world.WorldTime;
import zenratia.world.es.WorldAge;

/**
 *  World time = the world entity's WorldAge + the server's time.  Drives the lighting's
 *  time of day (LightingState: 0 = 6:00, 0.5 = noon, 1 = 18:00).
 */
public class WorldTimeState extends BaseAppState {

    private TimeSource timeSource;
    private long worldAge;
    private long worldNanos;

    /** Game seconds of world time (a game minute is one real second). */
    public double getGameTime() {
        // One NANOS_PER_GAME_MINUTE of worldNanos gives 60 game seconds.
        return worldNanos / (double)WorldTime.NANOS_PER_GAME_MINUTE * 60;
    }

    public WorldTime getWorldTime() {
        return new WorldTime(worldNanos);
    }

    public static float toLightingTime( WorldTime time ) {
        // For example, a getTimeOfDay of 0.25 gives 0, 0.5 gives 0.5 and 0.75 gives 1.
        return (float)(time.getTimeOfDay() * 2 - 0.5);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    protected void lookup() {
        GameSessionState gs = getState(GameSessionState.class, true);
        timeSource = gs.getTimeSource();
        EntityId world = getState(ConnectionState.class, true).getService(AccountSession.class).getWorldEntity();
        WorldAge age = world == null ? null : gs.getEntityData().getComponent(world, WorldAge.class);
        // With no world entity or no WorldAge component the age is 0, so world time is the server
        // time alone.
        worldAge = age == null ? 0 : age.getTime();
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        if( timeSource == null ) {
            lookup();
        }
        // Until a time source is found, worldNanos is just worldAge.
        worldNanos = worldAge + (timeSource == null ? 0 : timeSource.getTime());
        LightingState lighting = getState(LightingState.class);
        if( lighting != null ) {
            lighting.setTimeOfDay(toLightingTime(getWorldTime()));
        }
    }
}
