/*
 * Shows a container entity's contents in 3D in the GUI. It reuses the container's ItemView from
 * ContainerViewState, hides its model and puts a translucent box of the ContainerVolume in its
 * place. A live EntitySet holds every entity whose ContainedIn points at the container. Each frame
 * the Updater control applies the set's changes, adds or removes item views, and calls layout,
 * which places each item in its cell. ItemDragger on each item turns a left click into an
 * "itemActions" action and a drag into a "drop" action on the game session, so items change place
 * only when the server changes their ContainedIn. release must be called to free the set and
 * detach everything.
 */
package zenratia.client.ui;

import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Matrix3f;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Spatial;
import com.jme3.scene.control.AbstractControl;
import com.jme3.scene.shape.Box;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.event.AbstractCursorEvent;
import com.simsilica.lemur.event.CursorButtonEvent;
import com.simsilica.lemur.event.CursorEventControl;
import com.simsilica.lemur.event.CursorMotionEvent;
import com.simsilica.lemur.event.DefaultCursorListener;
import com.simsilica.mathd.Vec3d;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A 3D view of a container: a box of its inner volume with its items standing in their
 *  slots (slot x runs across the box, two slots per item).  Items can be dragged to
 *  another slot or clicked for their actions.
 */
public class ContainerView {
    static Logger log = LoggerFactory.getLogger(ContainerView.class);

    /**
     * The box width is split into 20 slots. An item covers slots x and x + 1, so a valid x is 0 to
     * 18.
     */
    private static final int SLOTS = 20;

    private ContainerViewState state;
    private EntityId id;
    private ItemView view;
    private Geometry box;
    private Vector3f innerMin;
    private Vector3f innerMax;
    /**
     * The width of one slot in the box's local units, which is also used as the row height for
     * ContainedIn y.
     */
    private float slot;
    /**
     * scale turns box units into the parent's units, and rootScale is the parent's own scale into
     * GUI units.
     */
    private float scale;
    private float rootScale;
    private EntitySet items;
    private Map<EntityId, ItemView> views = new HashMap<>();
    private ItemDragger dragger = new ItemDragger();
    private Updater updater = new Updater();
    private HelpPopup help;

    public ContainerView( ContainerViewState state, EntityData ed, Entity container ) {
        this.state = state;
        this.id = container.getId();

        // The container's own view anchors this one under the container root; only the
        // box of its volume is shown
        view = state.getItemView(container);
        // The view node stays as the anchor that is positioned and scaled, and only its model is
        // removed.
        view.detachChild(view.model);
        Vector3f size = container.get(ContainerVolume.class).getSize().toVector3f();
        // The box is centred on the view's origin, so its corners are plus and minus half the
        // size.
        innerMax = size.mult(0.5f);
        innerMin = innerMax.negate();
        // For example, a box 4 wide gives slots 0.2 wide.
        slot = size.x / SLOTS;
        rootScale = view.getParent().getLocalScale().y;
        // 40% of the screen high
        scale = state.getState(GuiState.class).getGuiSize().y * 0.4f / rootScale / size.y;
        view.setLocalScale(scale);

        box = new Geometry("inside", new Box(innerMax.x, innerMax.y, innerMax.z));
        Material mat = GuiGlobals.getInstance().createMaterial(new ColorRGBA(0.3f, 0.2f, 0.1f, 0.7f), false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        box.setMaterial(mat);
        // Alpha blending in the Transparent bucket draws the 0.7 alpha box after opaque geometry,
        // so the items show through it.
        box.setQueueBucket(RenderQueue.Bucket.Transparent);
        view.attachChild(box);
        view.addControl(updater);

        help = new HelpPopup(view, state::getGuiLocation, "Backpack");
        help.setText("Rest the mouse on an item to see its name.",
                     "Drag an item to another slot to move it there.",
                     "Click an item to list its actions (Equip, Look...).",
                     "Press 'i' to close.");
        help.attach();

        // The set is live but only refreshed by applyChanges in update.
        items = ed.getEntities(Filters.fieldEquals(ContainedIn.class, "container", id), ContainedIn.class);
        for( Entity e : items ) {
            addItem(e);
        }
    }

    /**
     *  The size of the view in GUI units.
     */
    public Vector3f getItemSize() {
        // innerMax doubled is the full size, and multiplying by scale and rootScale converts it to
        // GUI units. The 288 high box from the example above gives 288.
        return innerMax.mult(2 * scale * rootScale);
    }

    /**
     *  Puts the top left corner of the view at x, y in GUI units, its front (where the
     *  items stand) on the GUI plane so the perspective does not blow them up.
     */
    public void setPosition( float x, float y ) {
        Vector3f size = getItemSize();
        // Adding half the width and subtracting half the height moves the top left point to the
        // centre, since GUI y grows upward. Dividing by rootScale converts into the parent's
        // units. Pushing back by half the depth puts the front face at z 0. layout follows because
        // the item positions are derived from this translation.
        view.setLocalTranslation((x + size.x * 0.5f) / rootScale, (y - size.y * 0.5f) / rootScale, -innerMax.z * scale);
        layout();
    }

    public void release() {
        items.release();
        view.removeControl(updater);
        box.removeFromParent();
        help.detach();
        for( ItemView item : views.values() ) {
            CursorEventControl.removeListenersFromSpatial(item, dragger);
            item.removeFromParent();
        }
        views.clear();
    }

    /**
     *  The item whose slot holds the contact point (world), else the container.
     */
    public EntityId getEntityId( Vector3f contactPoint ) {
        Vector3f p = view.worldToLocal(contactPoint, null);
        // Gives the slot index from the box's left edge. With slots 0.2 wide and innerMin.x at -2,
        // p.x -1.5 gives floor(2.5) = 2, which falls in an item at x 1 (slots 1 and 2). The first
        // matching entity in set order wins, and y is not checked.
        int x = (int)Math.floor((p.x - innerMin.x) / slot);
        for( Entity e : items ) {
            ContainedIn in = e.get(ContainedIn.class);
            if( x >= in.getX() && x < in.getX() + 2 ) {
                return e.getId();
            }
        }
        return id;
    }

    protected void addItem( Entity e ) {
        ItemView item = state.getItemView(e);
        // Items are siblings of the container view under its parent, not children of the box, so
        // they do not inherit its scale. An item view already in the scene stays where it is.
        if( item.getParent() == null ) {
            view.getParent().attachChild(item);
        }
        CursorEventControl.addListenersToSpatial(item, dragger);
        views.put(e.getId(), item);
    }

    protected void update() {
        // When nothing changed there is nothing to rebuild, so layout is skipped.
        if( !items.applyChanges() ) {
            return;
        }
        // Removals come before additions. Entities whose ContainedIn only changed are handled by
        // the layout call.
        for( Entity e : items.getRemovedEntities() ) {
            ItemView item = views.remove(e.getId());
            if( item != null ) {
                CursorEventControl.removeListenersFromSpatial(item, dragger);
                item.removeFromParent();
            }
        }
        for( Entity e : items.getAddedEntities() ) {
            addItem(e);
        }
        layout();
    }

    /**
     *  Stands each item upright (longest axis up, shortest toward the viewer) and fits it
     *  into its two slots wide cell in front of the box.
     */
    protected void layout() {
        Vector3f origin = view.getLocalTranslation();
        for( Entity e : items ) {
            ItemView item = views.get(e.getId());
            ContainedIn in = e.get(ContainedIn.class);
            // axes[0] is the model axis that ends up vertical, axes[1] the horizontal one and
            // axes[2] the depth axis. Each m.set(row, axis, 1) sends that model axis onto the
            // row's view axis.
            int[] axes = state.sortAxes(new Vec3d(item.size));
            Matrix3f m = new Matrix3f();
            m.zero();
            m.set(1, axes[0], 1);
            m.set(0, axes[1], 1);
            m.set(2, axes[2], 1);
            // An odd permutation of axes gives determinant -1, which would mirror the model.
            // Negating the depth entry turns it into a proper rotation instead.
            if( m.determinant() < 0 ) {
                m.set(2, axes[2], -1);
            }
            item.model.setLocalRotation(new Quaternion().fromRotationMatrix(m));
            Vector3f ext = new Vector3f(item.size.get(axes[1]), item.size.get(axes[0]), item.size.get(axes[2]));
            // Rows use the same height as slots: row y starts y slots above the box's floor.
            float bottom = innerMin.y + in.getY() * slot;
            // Takes the smaller of two fits: 1.8 slots of width, and 90% of the height left above
            // the bottom. With slot 0.2 and ext.x 0.5 the width fit is 0.72. With the box from
            // -1.5 to 1.5, row 0 and ext.y 2, the height fit is 3 * 0.9 / 2 = 1.35, so fit is
            // 0.72. The 1e-4 floor keeps flat items from dividing by zero.
            float fit = Math.min(slot * 1.8f / Math.max(ext.x, 1e-4f), (innerMax.y - bottom) * 0.9f / Math.max(ext.y, 1e-4f));
            // Centred on the front plane, which is the GUI plane
            Vector3f p = new Vector3f(innerMin.x + (in.getX() + 1) * slot, bottom + ext.y * fit * 0.5f, innerMax.z);
            // Items live in the parent's space, so box units are scaled by scale and offset by the
            // view's translation.
            item.setLocalTranslation(origin.add(p.multLocal(scale)));
            item.setLocalScale(fit * scale);
        }
    }

    /**
     *  The point under the cursor on the front plane of the box, in the box's space.
     */
    protected Vector3f toLocal( AbstractCursorEvent event ) {
        Camera cam = event.getViewPort().getCamera();
        Vector3f a = view.worldToLocal(cam.getWorldCoordinates(event.getLocation(), 0), null);
        Vector3f b = view.worldToLocal(cam.getWorldCoordinates(event.getLocation(), 1), null);
        // Finds where the cursor's ray meets the front plane z = innerMax.z: a and b are the near
        // and far points of the ray in box space, and t is the fraction of the way from a to b.
        float t = (innerMax.z - a.z) / (b.z - a.z);
        return b.subtractLocal(a).multLocal(t).addLocal(a);
    }

    private class ItemDragger extends DefaultCursorListener {
        private ItemView dragged;
        private Vector2f start;
        private boolean moved;

        @Override
        public void cursorButtonEvent( CursorButtonEvent event, Spatial target, Spatial capture ) {
            // Only the left button is handled; other buttons pass through unconsumed.
            if( event.getButtonIndex() != 0 ) {
                return;
            }
            event.setConsumed();
            if( event.isPressed() ) {
                // The entity under the cursor is looked up among this view's items. A press on
                // anything else leaves dragged null, so the release is ignored.
                dragged = views.get(state.getEntityId(target));
                start = event.getLocation().clone();
                moved = false;
                return;
            }
            if( dragged == null ) {
                return;
            }
            EntityId item = dragged.getEntityId();
            dragged = null;
            // A release within 3 pixels of the press counts as a click and asks the server for the
            // item's actions.
            if( !moved ) {
                state.getGameSession().runAction(id, "itemActions", item);
                return;
            }
            Vector3f p = toLocal(event);
            // An item's centre sits x + 1 slots from the left edge, so subtracting 1 recovers x.
            // With slot 0.2 and innerMin.x -2, p.x -1.3 gives 3.5 - 1 = 2.5, which rounds to 3.
            // The result is clamped to 0..18.
            int x = Math.round((p.x - innerMin.x) / slot - 1);
            x = Math.max(0, Math.min(SLOTS - 2, x));
            Entity e = items.getEntity(item);
            // The row is kept from the current ContainedIn, or 0 if the item has left the set.
            int y = e == null ? 0 : e.get(ContainedIn.class).getY();
            log.info("drop " + item + " at:" + x + ", " + y);
            state.getGameSession().runAction(id, "drop", item, x, y);
            // Back in place until the server moves it
            layout();
        }

        @Override
        public void cursorMoved( CursorMotionEvent event, Spatial target, Spatial capture ) {
            if( dragged == null ) {
                return;
            }
            // Once the cursor goes more than 3 pixels from the press point, the press is a drag
            // until release.
            if( event.getLocation().distance(start) > 3 ) {
                moved = true;
            }
            if( moved ) {
                // The same box-to-parent transform as layout. The item's own z is kept, so it
                // stays on its plane.
                Vector3f p = toLocal(event).multLocal(scale).addLocal(view.getLocalTranslation());
                dragged.setLocalTranslation(p.x, p.y, dragged.getLocalTranslation().z);
            }
        }
    }

    private class Updater extends AbstractControl {
        @Override
        protected void controlUpdate( float tpf ) {
            // Called from the control, so the set is refreshed on each frame in which the view
            // node is updated.
            ContainerView.this.update();
        }

        @Override
        protected void controlRender( RenderManager rm, ViewPort vp ) {
        }
    }
}
