/*
 * Draws wireframe boxes around marked blocks, placed relative to the physics-grid cell that holds
 * the avatar. Each marker builds a Geometry sized from its block type's factory bounds. Markers
 * share one WireBox mesh per size and one material, and hang under markerRoot, which onEnable
 * attaches to the application's root node. When the avatar enters a new cell, every marker's
 * translation is recomputed from that cell's world origin. Each frame also advances a cycle that
 * pulses the marker color's alpha.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Grid;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zenratia.GameConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains a list of block area markers for display.
 *
 */
public class WorldMarkerState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(WorldMarkerState.class);

    private VersionedReference<Vec3d> posRef;

    private Grid grid = GameConstants.PHYSICS_GRID;
    private Node markerRoot;
    /**
     * initialize forces a view update anyway, so this starting cell only matters as a value to
     * compare against later.
     */
    private Vec3i centerCell = new Vec3i(0, -10000, 0);
    private Vec3i centerWorld;
    /**
     * Markers whose block bounds have the same size share one WireBox mesh.
     */
    private Map<Vec3d, WireBox> boxes = new HashMap<Vec3d, WireBox>();
    /**
     * updateColors changes this object's alpha every frame; the other channels stay fixed at
     * yellow.
     */
    private ColorRGBA markerColor = new ColorRGBA(1, 1, 0, 1);
    private Material wireMaterial;
    private float cycle = 0;

    private List<Marker> markers = new ArrayList<Marker>();


    /**
     *  Adds a block mark at the specified location.  The behavior
     *  is undefined for multiple markers in the same location.
     */
    public void addBlockMarker(Vec3i world,BlockType type){
        if( log.isTraceEnabled() ) {
            log.trace("addBlockMarker(" + world + ", " + type + ")");
        }
        // The Marker constructor uses markerRoot, wireMaterial and centerWorld, so this must only
        // be called after initialize.
        markers.add(new Marker(world, type));
    }

    /**
     *  Removes the block mark at the specified location.  The behavior
     *  is undefined if multiple markers have been placed for the same location.
     */
    public void removeBlockMarker(Vec3i world){
        if( log.isTraceEnabled() ) {
            log.trace("removeBlockMarker(" + world + ")");
        }
        // The whole list is scanned, so every marker at this location is removed and its geometry
        // detached.
        for( Iterator<Marker> it = markers.iterator(); it.hasNext(); ) {
            Marker m = it.next();
            if( !Objects.equals(world, m.world) )
                continue;
            it.remove();
            m.release();
        }
    }

    protected Node getRoot() {
        return ((SimpleApplication)getApplication()).getRootNode();
    }

    @Override
    protected void initialize(Application app) {

        posRef = getState( AvatarState.class ).createPositionReference();
        markerRoot = new Node( "WorldMarkerRoot" );

        // forceUpdate sets centerWorld even if the first cell equals the starting value, which
        // markers need before they can be positioned.
        updateViewPosition( posRef.get(), true );

        wireMaterial = GuiGlobals.getInstance().createMaterial( markerColor, false ).getMaterial();
        wireMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // The negative polygon offset pulls the lines toward the camera in depth, so they draw
        // over the block faces they coincide with.
        wireMaterial.getAdditionalRenderState().setPolyOffset(-1, -1);
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        getRoot().attachChild(markerRoot);
    }

    @Override
    protected void onDisable() {
        markerRoot.removeFromParent();
    }

    @Override
    public void update(float tpf) {
        if( posRef.update() ) {
            updateViewPosition(posRef.get(), false);
        }

        // Update the cycle effect
        cycle += tpf * 0.5f;
        if( cycle > 1.0f )
            cycle -= 1.0f;

        updateColors();
    }

    protected void updateColors() {

        // Triangle wave over the cycle
        float t;
        // For example, a cycle of 0.25 gives t = 0.5, which smoothing keeps at 0.5, so alpha is
        // 0.5; a cycle of 0.5 gives t = 1 and alpha 0.75. Alpha therefore stays between 0.25 and
        // 0.75.
        if( cycle < 0.5 )
            t = cycle * 2f;
        else
            t = (1 - cycle) * 2f;

        // Smooth
        t = t * t * (3-2*t);

        // Let's vary the alpha
        markerColor.a = 0.25f + t * 0.5f;
    }

    protected void updateViewPosition(Vec3d center, boolean forceUpdate) {

        Vec3i newCenter = grid.worldToCell(center);
        // Moving within the same cell leaves every marker's geometry untouched.
        if( !forceUpdate && newCenter.equals(centerCell) )
            return;

        centerCell.set(newCenter);
        centerWorld = grid.cellToWorld(centerCell);

        resetRelativeCoordinates();
    }

    protected void resetRelativeCoordinates(){

        for(Marker m:markers){
            m.updateRelativePosition();
        }

    }

    protected WireBox getBox( Vec3d size ) {
        WireBox box = boxes.get(size);
        if( box == null ) {
            // WireBox takes half extents, so the full size is halved.
            box = new WireBox( (float)(size.x * 0.5), (float)(size.y * 0.5), (float)(size.z * 0.5) );
            boxes.put(size, box);
        }
        return box;
    }
    private class Marker {

        private Vec3i world;
        private BlockType type;
        private Vector3f offset;
        private Geometry geom;

        public Marker(Vec3i world, BlockType type){

            this.world = world;
            this.type = type;

            Vec3d min= type.getFactory().getMin();
            Vec3d max= type.getFactory().getMax();
            Vec3d size= max.subtract(min);

            WireBox box = getBox(size);
            // The offset is the center of the block bounds: min (0,0,0) and max (1,1,1) give
            // (0.5,0.5,0.5), which centers the box over the block.
            offset= min.add(max).multLocal(0.5).toVector3f();

            geom= new Geometry("marker", box);
            geom.setMaterial(wireMaterial);
            markerRoot.attachChild(geom);
            updateRelativePosition();

        }

        public void release() {
            geom.removeFromParent();
        }

        public void updateRelativePosition() {
            // Positions are made relative to the current cell's world origin: a block at (105,3,7)
            // with an origin of (96,0,0) lands at (9,3,7) plus the offset.
            Vec3i loc = world.subtract(centerWorld);
            geom.setLocalTranslation(loc.x+offset.x, loc.y+offset.y, loc.z+offset.z);
        }

    }
}
