/*
 * Mirrors entity sets into the scene graph under one root node, attached while the state is
 * enabled. Each entity with a shape and a spawn position gets a ModelView, placed every frame at
 * its body position when it has one. Attached and held items are rebuilt as children of those
 * views whenever any set changes. Placement is relative to AvatarState's floating origin, and
 * pickEntity lets manipulators pick placed objects in world coordinates. Shapes are built once per
 * name and scale and then cloned.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Ray;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.es.AttachedTo;
import zenratia.es.Holding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows the entities that have a shape and a spawn or body position, the items attached
 *  to them and the item each one holds.
 */
public class ModelViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ModelViewState.class);

    private EntityData ed;
    private GeometryFactory geomFactory;
    private ShapeFactoryRegistry<MBlockShape> shapes;
    private AvatarState avatarState;
    private EntityId avatarId;
    private VersionedReference<Vec3d> originRef;
    private VersionedReference<Quatd> orientRef;

    private Node root = new Node("models");
    private EntitySet objects;
    private EntitySet bodies;
    private EntitySet attached;
    private EntitySet holders;
    /**
     * One view per entity in objects, keyed by id; pickEntity and attach look views up here.
     */
    private Map<EntityId, ModelView> views = new HashMap<>();
    /**
     * Every spatial hung by the last rebuild, so the next rebuild can detach them all.
     */
    private List<Spatial> attachments = new ArrayList<>();
    /**
     * One template per shape name and scale; clones share its materials.
     */
    private Map<String, Node> templates = new HashMap<>();
    private Material rigMaterial;

    @Override
    protected void initialize( Application app ) {
        GameSessionState gs = getState(GameSessionState.class, true);
        ed = gs.getEntityData();
        geomFactory = gs.getModelGeometryFactory();
        shapes = gs.getShapeFactory();
        avatarState = getState(AvatarState.class, true);
        avatarId = avatarState.getAvatarId();
        originRef = avatarState.createOriginReference();
        orientRef = avatarState.createOrientationReference();
        rigMaterial = GuiGlobals.getInstance().createMaterial(new ColorRGBA(0.2f, 0.45f, 0.8f, 1), true).getMaterial();
        // Ambient set to the same colour so unlit sides keep the body colour.
        rigMaterial.setColor("Ambient", new ColorRGBA(0.2f, 0.45f, 0.8f, 1));

        // Placed objects; physics bodies that override their position; attached items; holders of
        // items.
        objects = ed.getEntities(ShapeInfo.class, SpawnPosition.class);
        bodies = ed.getEntities(BodyPosition.class);
        attached = ed.getEntities(ShapeInfo.class, AttachedTo.class);
        holders = ed.getEntities(Holding.class);
    }

    @Override
    protected void cleanup( Application app ) {
        objects.release();
        bodies.release();
        attached.release();
        holders.release();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    /** A new spatial of the entity's shape in its local space (scaled, not positioned). */
    public Spatial createSpatial( EntityId id ) {
        ShapeInfo info = ed.getComponent(id, ShapeInfo.class);
        if( info == null ) {
            return null;
        }
        return createSpatial(info);
    }

    protected Spatial createSpatial( ShapeInfo info ) {
        String name = info.getShapeName(ed);
        // Scale is part of the key, so one shape at two scales gets two templates.
        String key = name + "@" + info.getScale();
        Node template = templates.get(key);
        if( template == null ) {
            template = new Node(name);
            MBlockShape shape = null;
            if( name != null && name.endsWith(".rig") ) {
                // Placeholder body: feet at the origin, facing +z
                Geometry body = new Geometry("body", new Box(0.3f, 0.9f, 0.3f));
                body.setMaterial(rigMaterial);
                body.setLocalTranslation(0, 0.9f, 0);
                template.attachChild(body);
            } else {
                try {
                    shape = shapes.createShape(info, ed);
                } catch( Exception e ) {
                    // A failed load leaves an empty template that is still cached, so that key
                    // shows nothing and is not retried.
                    log.warn("Error loading shape:" + name, e);
                }
                if( shape != null ) {
                    Node blocks = geomFactory.generateBlocks(new Node("blocks"), shape.getCells(), null, false);
                    blocks.setLocalScale((float)shape.getScale());
                    template.attachChild(blocks);
                }
            }
            templates.put(key, template);
        }
        // Each call returns a new copy, so many views can show one template.
        return template.clone(false);
    }

    /**
     *  The closest placed object (not an avatar) hit by the ray, world coordinates;
     *  the hit point goes into hitOut when not null.
     */
    public EntityId pickEntity( Vec3d origin, Vec3d dir, double maxDist, Vec3d hitOut ) {
        // The scene is drawn relative to the origin, so the ray start moves into scene space here
        // and the hit point back into world space below.
        Vec3d o = originRef.get();
        Ray ray = new Ray(origin.subtract(o).toVector3f(), dir.normalize().toVector3f());
        ray.setLimit((float)maxDist);
        EntityId best = null;
        float bestDist = Float.MAX_VALUE;
        for( ModelView view : views.values() ) {
            // Placeholder bodies, the avatar included, are never picked.
            if( view.rig ) {
                continue;
            }
            CollisionResults results = new CollisionResults();
            view.model.collideWith(ray, results);
            if( results.size() == 0 ) {
                continue;
            }
            CollisionResult hit = results.getClosestCollision();
            // hitOut is overwritten on each closer hit, so it ends with the chosen object's point.
            if( hit.getDistance() <= maxDist && hit.getDistance() < bestDist ) {
                bestDist = hit.getDistance();
                best = view.id;
                if( hitOut != null ) {
                    hitOut.set(new Vec3d(hit.getContactPoint()).addLocal(o));
                }
            }
        }
        return best;
    }

    @Override
    public void update( float tpf ) {
        boolean changed = objects.applyChanges();
        if( changed ) {
            for( Entity e : objects.getRemovedEntities() ) {
                ModelView view = views.remove(e.getId());
                if( view != null ) {
                    // Detaching the view's node also takes its attached items off the scene.
                    view.node.removeFromParent();
                }
            }
            for( Entity e : objects.getAddedEntities() ) {
                views.put(e.getId(), new ModelView(e));
            }
            for( Entity e : objects.getChangedEntities() ) {
                ModelView view = views.get(e.getId());
                if( view != null ) {
                    view.update(e);
                }
            }
        }
        bodies.applyChanges();
        // Every view is placed each frame, since bodies and the origin move without any change to
        // objects.
        for( ModelView view : views.values() ) {
            view.place();
        }
        // Items on bodies are few: rebuild them all whenever anything they hang on changes
        boolean dirty = changed | attached.applyChanges() | holders.applyChanges();
        if( dirty ) {
            for( Spatial s : attachments ) {
                s.removeFromParent();
            }
            attachments.clear();
            for( Entity e : attached ) {
                AttachedTo at = e.get(AttachedTo.class);
                // The named attach point on the body plus the item's own offset.
                Vec3d p = attachPoint(at.getAttachPoint(ed)).add(at.getOffset());
                attach(at.getTarget(), createSpatial(e.get(ShapeInfo.class)), p, at.getRotation());
            }
            for( Entity e : holders ) {
                // Held items sit at the hand with no rotation.
                attach(e.getId(), createSpatial(e.get(Holding.class).getTarget()), attachPoint("hand"), new Quatd());
            }
        }
    }

    protected void attach( EntityId target, Spatial s, Vec3d pos, Quatd rot ) {
        ModelView view = views.get(target);
        // Skipped when the target has no view or the item has no shape.
        if( view == null || s == null ) {
            return;
        }
        s.setLocalTranslation(pos.toVector3f());
        s.setLocalRotation(rot.toQuaternion());
        view.node.attachChild(s);
        attachments.add(s);
    }

    /** Attach points on the placeholder body, relative to the feet. */
    protected static Vec3d attachPoint( String name ) {
        if( "hand".equals(name) ) {
            return new Vec3d(-0.4, 0.8, 0.15);
        }
        if( "back".equals(name) ) {
            return new Vec3d(0, 1.35, -0.47);
        }
        // Any other name, null included, gives the middle of the body, 0.9 above the feet.
        return new Vec3d(0, 0.9, 0);
    }

    private class ModelView {
        EntityId id;
        Node node = new Node();
        Spatial model;
        boolean rig;
        Vec3d pos = new Vec3d();
        Quatd rot = new Quatd();

        ModelView( Entity e ) {
            this.id = e.getId();
            update(e);
            root.attachChild(node);
        }

        void update( Entity e ) {
            // Removes the previous model, so a changed shape does not leave the old one in place.
            if( model != null ) {
                model.removeFromParent();
            }
            ShapeInfo info = e.get(ShapeInfo.class);
            String name = info.getShapeName(ed);
            // Marks placeholder bodies, which pickEntity skips.
            rig = name != null && name.endsWith(".rig");
            model = createSpatial(info);
            node.attachChild(model);
            SpawnPosition spawn = e.get(SpawnPosition.class);
            pos = spawn.getLocation();
            rot = spawn.getOrientation();
        }

        void place() {
            // When a physics body exists, its last location and orientation override the spawn
            // values.
            Entity body = bodies.getEntity(id);
            Vec3d p = pos;
            Quatd q = rot;
            if( body != null ) {
                BodyPosition bp = body.get(BodyPosition.class);
                p = bp.getLastLocation();
                q = bp.getLastOrientation();
            }
            if( id.equals(avatarId) ) {
                // The local avatar takes AvatarState's yaw-only orientation and is hidden unless
                // in third person, so the first-person camera is never inside it.
                q = orientRef.get();
                node.setCullHint(avatarState.isThirdPerson() ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
            }
            Vec3d o = originRef.get();
            // Subtracted in double precision before the float cast, so positions far from zero
            // keep their precision in the scene.
            node.setLocalTranslation((float)(p.x - o.x), (float)(p.y - o.y), (float)(p.z - o.z));
            node.setLocalRotation(q.toQuaternion());
        }
    }
}
