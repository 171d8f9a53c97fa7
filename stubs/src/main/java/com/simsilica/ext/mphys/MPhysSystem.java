// Stand-in for an engine library that is not available: simple block physics: bodies are entities with SpawnPosition + Mass,
// moved by their drivers and gravity, stopped by solid cells, published as BodyPosition.
package com.simsilica.ext.mphys;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.*;
import com.simsilica.mathd.*;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

/**
 * In this stub, bodies are boxes moved through solid cells only: each update resets a body to its
 * SpawnPosition when that component instance changes, runs its BodyDriver, adds gravity unless
 * kinematic, then moves it along y, x and z in sub-steps under 0.45 cells. Bodies never collide
 * with each other, Mass is never read, tpf is capped at 0.1 seconds, and BodyPosition is written
 * only when location or orientation changed.
 */
public class MPhysSystem extends AbstractGameSystem {
    static Logger log = LoggerFactory.getLogger(MPhysSystem.class);

    public static final double GRAVITY = 20;
    public static final double MAX_FALL_SPEED = 50;
    private static final double EPSILON = 1e-4;

    private MBlockCollisionSystem<EntityId> collisions;
    private EntityData ed;
    private EntitySet entities;
    private final Map<EntityId, Body> bodies = new ConcurrentHashMap<>();
    private final Map<EntityId, BodyDriver> drivers = new ConcurrentHashMap<>();

    public MPhysSystem( MBlockCollisionSystem<EntityId> collisions ) {
        this.collisions = collisions;
    }

    public MBlockCollisionSystem<EntityId> getCollisionSystem() {
        return collisions;
    }

    public Body getBody( EntityId id ) {
        return bodies.get(id);
    }

    public Collection<Body> getBodies() {
        return Collections.unmodifiableCollection(bodies.values());
    }

    public void setDriver( EntityId id, BodyDriver driver ) {
        if( driver == null ) {
            drivers.remove(id);
        } else {
            drivers.put(id, driver);
        }
    }

    public BodyDriver getDriver( EntityId id ) {
        return drivers.get(id);
    }

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);
        entities = ed.getEntities(SpawnPosition.class, Mass.class);
    }

    @Override
    protected void terminate() {
        entities.release();
    }

    @Override
    public void update( SimTime time ) {
        if( entities.applyChanges() ) {
            for( Entity e : entities.getRemovedEntities() ) {
                bodies.remove(e.getId());
            }
        }
        double tpf = Math.min(time.getTpf(), 0.1);
        for( Entity e : entities ) {
            // Entities already there when the set was made are never reported as added
            Body body = bodies.computeIfAbsent(e.getId(), id -> {
                Body b = new Body(id);
                BodyPosition pos = ed.getComponent(id, BodyPosition.class);
                b.bodyPos = pos != null ? pos : new BodyPosition();
                return b;
            });
            SpawnPosition spawn = e.get(SpawnPosition.class);
            if( spawn != body.spawn ) {
                // New or moved by someone else (teleport): start over from the spawn position
                body.spawn = spawn;
                body.position = spawn.getLocation();
                body.orientation = spawn.getOrientation();
                body.velocity.set(0, 0, 0);
            }
            step(body, tpf);
            BodyPosition bpos = body.bodyPos;
            if( !body.position.equals(bpos.getLastLocation()) || !body.orientation.equals(bpos.getLastOrientation()) ) {
                bpos.set(body.position, body.orientation);
                ed.setComponent(body.id, bpos);
            }
        }
    }

    protected void step( Body body, double tpf ) {
        BodyDriver driver = drivers.get(body.id);
        if( driver != null ) {
            driver.update(body, tpf);
        }
        if( !body.kinematic ) {
            body.velocity.y = Math.max(body.velocity.y - GRAVITY * tpf, -MAX_FALL_SPEED);
        }
        body.onGround = false;
        // Move axis by axis in steps of less than half a cell
        double[] move = { body.velocity.x * tpf, body.velocity.y * tpf, body.velocity.z * tpf };
        for( int axis : new int[] {1, 0, 2} ) {
            double d = move[axis];
            int count = (int)Math.ceil(Math.abs(d) / 0.45);
            for( int i = 0; i < count; i++ ) {
                if( !moveAxis(body, axis, d / count) ) {
                    break;
                }
            }
        }
    }

    /**
     *  Moves the body along one axis and backs it out of any solid cell it enters.
     *  Returns false if it was stopped.
     */
    private boolean moveAxis( Body body, int axis, double d ) {
        double[] p = { body.position.x, body.position.y, body.position.z };
        double[] h = { body.halfExtents.x, body.halfExtents.y, body.halfExtents.z };
        p[axis] += d;
        // Body box: x and z centred on the position, y from the feet up
        double[] lo = { p[0] - h[0], p[1], p[2] - h[2] };
        double[] hi = { p[0] + h[0], p[1] + h[1] * 2, p[2] + h[2] };
        boolean hit = false;
        for( int x = (int)Math.floor(lo[0]); x < hi[0] && !hit; x++ ) {
            for( int y = (int)Math.floor(lo[1]); y < hi[1] && !hit; y++ ) {
                for( int z = (int)Math.floor(lo[2]); z < hi[2] && !hit; z++ ) {
                    hit = collisions.isSolid(x, y, z);
                }
            }
        }
        if( hit ) {
            double extent = axis == 1 ? 0 : h[axis];
            double top = axis == 1 ? h[1] * 2 : h[axis];
            if( d > 0 ) {
                p[axis] = Math.floor(hi[axis]) - top - EPSILON;
            } else {
                p[axis] = Math.floor(lo[axis]) + 1 + extent + EPSILON;
                if( axis == 1 ) {
                    body.onGround = true;
                }
            }
            setAxis(body.velocity, axis, 0);
        }
        setAxis(body.position, axis, p[axis]);
        return !hit;
    }

    private static void setAxis( Vec3d v, int axis, double value ) {
        if( axis == 0 ) {
            v.x = value;
        } else if( axis == 1 ) {
            v.y = value;
        } else {
            v.z = value;
        }
    }

    public static class Body {
        public EntityId id;
        public Vec3d position = new Vec3d();
        public Quatd orientation = new Quatd();
        public Vec3d velocity = new Vec3d();
        public Vec3d halfExtents = new Vec3d(0.3, 0.9, 0.3);
        public boolean onGround;
        public boolean kinematic;
        private SpawnPosition spawn;
        private BodyPosition bodyPos;

        public Body( EntityId id ) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Body[" + id + ", " + position + ", v=" + velocity + ", onGround=" + onGround + "]";
        }
    }

    public interface BodyDriver {
        void update( Body body, double stepSeconds );
    }
}
