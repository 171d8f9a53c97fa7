/*
 * Samples the body position of each recording entity once per update(), and plays a recording back
 * through a Playback driver that places the body kinematically between samples. The public
 * commands and update() are synchronized on the system, so the driver map changes only in
 * update(). A new Playback is installed there, and a finished or stopped one is swapped back for
 * the driver it replaced. Recordings stay after recording ends, so play() can repeat them.
 */
package zenratia.sim;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Records the path of an entity's body with the game time and plays it back by
 *  driving the body kinematically.  Commands come from other threads; the physics
 *  drivers are only changed in update().
 */
public class PathRecorderSystem extends AbstractGameSystem {
    static Logger log = LoggerFactory.getLogger(PathRecorderSystem.class);

    private EntityData ed;
    private final Map<EntityId, List<Sample>> recordings = new HashMap<>();
    private final Set<EntityId> recording = new HashSet<>();
    private final Map<EntityId, Playback> playing = new HashMap<>();

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
    }

    @Override
    protected void terminate() {
    }

    /**
     * Any playback is flagged to stop, and an earlier recording is replaced by an empty list.
     */
    public synchronized void record( EntityId id ) {
        stopPlayback(id);
        recordings.put(id, new ArrayList<>());
        recording.add(id);
    }

    public synchronized void play( EntityId id ) {
        recording.remove(id);
        List<Sample> path = recordings.get(id);
        if( path == null || path.isEmpty() ) {
            throw new IllegalStateException("Nothing recorded for:" + id);
        }
        stopPlayback(id);
        playing.put(id, new Playback(id, path));
    }

    /**
     *  Ends recording or playback and returns the recorded duration in nanoseconds.
     */
    public synchronized long stop( EntityId id ) {
        recording.remove(id);
        stopPlayback(id);
        List<Sample> path = recordings.get(id);
        if( path == null || path.isEmpty() ) {
            return 0;
        }
        return path.get(path.size() - 1).time - path.get(0).time;
    }

    private void stopPlayback( EntityId id ) {
        Playback p = playing.get(id);
        if( p != null ) {
            p.done = true;
        }
    }

    @Override
    public synchronized void update( SimTime time ) {
        // Each sample holds time.getTime() with clones of the last location and orientation.
        // Entities that have no BodyPosition or no location yet are skipped for that frame.
        for( EntityId id : recording ) {
            BodyPosition pos = ed.getComponent(id, BodyPosition.class);
            if( pos != null && pos.getLastLocation() != null ) {
                recordings.get(id).add(new Sample(time.getTime(), pos.getLastLocation().clone(),
                                                  pos.getLastOrientation().clone()));
            }
        }
        if( playing.isEmpty() ) {
            return;
        }
        MPhysSystem phys = getSystem(MPhysSystem.class, true);
        for( Iterator<Playback> it = playing.values().iterator(); it.hasNext(); ) {
            Playback p = it.next();
            // The driver already in place is remembered the first time the playback is seen, so it
            // can be restored when playback ends.
            if( !p.installed ) {
                p.previous = phys.getDriver(p.id);
                phys.setDriver(p.id, p);
                p.installed = true;
            }
            // done is set by stop(), record(), play() or by the driver reaching the last sample.
            // Once the old driver is restored, the body is also made non-kinematic again.
            if( p.done ) {
                phys.setDriver(p.id, p.previous);
                MPhysSystem.Body body = phys.getBody(p.id);
                if( body != null ) {
                    body.kinematic = false;
                }
                it.remove();
            }
        }
    }

    private static class Sample {
        final long time;
        final Vec3d pos;
        final Quatd orient;

        Sample( long time, Vec3d pos, Quatd orient ) {
            this.time = time;
            this.pos = pos;
            this.orient = orient;
        }
    }

    private static class Playback implements MPhysSystem.BodyDriver {
        final EntityId id;
        final List<Sample> path;
        MPhysSystem.BodyDriver previous;
        boolean installed;
        /**
         * Volatile: it is written by the driver in its update and by the command methods, and read
         * by both.
         */
        volatile boolean done;
        long elapsed;
        int index;

        Playback( EntityId id, List<Sample> path ) {
            this.id = id;
            this.path = path;
        }

        @Override
        public void update( MPhysSystem.Body body, double stepSeconds ) {
            if( done ) {
                return;
            }
            body.kinematic = true;
            body.velocity.set(0, 0, 0);
            // t is taken before elapsed grows, so the first step shows the first sample exactly.
            long t = path.get(0).time + elapsed;
            elapsed += (long)(stepSeconds * 1e9);
            while( index < path.size() - 1 && path.get(index + 1).time <= t ) {
                index++;
            }
            Sample s = path.get(index);
            // At the last sample the body is placed there and done is set. It stays kinematic
            // until update() restores the old driver.
            if( index == path.size() - 1 ) {
                body.position.set(s.pos);
                body.orientation = s.orient.clone();
                done = true;
                return;
            }
            Sample next = path.get(index + 1);
            // With samples at 0 and 100 ms and t at 25 ms, f = 0.25. The max(1, …) keeps the
            // divisor positive when two samples share a time.
            double f = (t - s.time) / (double)Math.max(1, next.time - s.time);
            body.position.set(new Vec3d().interpolateLocal(s.pos, next.pos, f));
            body.orientation = new Quatd().slerpLocal(s.orient, next.orient, f);
        }
    }
}
