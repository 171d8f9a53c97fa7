/*
 * Each frame while enabled, copies the body list of the hosted game's physics system and keeps one
 * green wire box per body under a private node. Boxes are matched to bodies by list index and
 * reused from frame to frame; the list grows when there are more bodies and shrinks from the end
 * when there are fewer. Box positions are taken relative to the avatar's origin reference, so the
 * boxes line up with the rest of the scene, which is offset by that same origin. The node is in
 * the scene only while the state is enabled, and a checkbox added to the settings' debug panel
 * toggles that flag.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.debug.WireBox;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.mathd.Vec3d;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.GameSettingsState;
import zenratia.client.net.HostedGameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Draws a wire box for each body of the locally hosted physics.  Off by default; switched
 *  by "Physics Debug" in the settings' Debug tab.
 */
public class PhysicsDebugState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PhysicsDebugState.class);

    private HostedGameState host;
    private Node root = new Node("physicsDebug");
    private Material material;
    private VersionedReference<Vec3d> originRef;
    private PropertyPanel panel;
    /**
     * Box i belongs to the i-th body of this frame's copy; geometries are kept across frames so
     * their meshes are not rebuilt each frame.
     */
    private List<Geometry> boxes = new ArrayList<>();

    public PhysicsDebugState( HostedGameState host ) {
        this.host = host;
        // Starting disabled keeps the root node out of the scene and update idle until the
        // checkbox turns the state on.
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
        material = GuiGlobals.getInstance().createMaterial(ColorRGBA.Green, false).getMaterial();
        // The true flag makes AvatarState required, so originRef is never null once initialize has
        // run.
        originRef = getState(AvatarState.class, true).createOriginReference();
        GameSettingsState settings = getState(GameSettingsState.class);
        if( settings != null ) {
            panel = new PropertyPanel(null);
            // The property is bound through the state's isEnabled/setEnabled pair, so the checkbox
            // calls onEnable and onDisable directly.
            panel.addBooleanProperty("Physics Debug", this, "enabled");
            settings.getDebugPanel().addChild(panel);
        }
    }

    @Override
    protected void cleanup( Application app ) {
        if( panel != null ) {
            panel.removeFromParent();
        }
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        MPhysSystem phys = host.getSystems().get(MPhysSystem.class);
        if( phys == null ) {
            return;
        }
        List<MPhysSystem.Body> bodies;
        try {
            // The copy fixes the body list for this frame, so changes made by physics while the
            // loop runs cannot break the iteration.
            bodies = new ArrayList<>(phys.getBodies());
        } catch( RuntimeException e ) {
            // Changed while copying on the physics thread; try next frame
            return;
        }
        Vec3d o = originRef.get();
        int i = 0;
        for( MPhysSystem.Body body : bodies ) {
            Geometry geom;
            if( i < boxes.size() ) {
                geom = boxes.get(i);
            } else {
                geom = new Geometry("body", new WireBox(1, 1, 1));
                geom.setMaterial(material);
                boxes.add(geom);
                root.attachChild(geom);
            }
            Vec3d h = body.halfExtents;
            ((WireBox)geom.getMesh()).updatePositions((float)h.x, (float)h.y, (float)h.z);
            Vec3d p = body.position;
            // Adding h.y puts the bottom of the box at the body's y; for example, a body at y 10
            // with half height 0.9 gets a box centred at 10.9, minus the origin's y.
            geom.setLocalTranslation((float)(p.x - o.x), (float)(p.y + h.y - o.y), (float)(p.z - o.z));
            i++;
        }
        // Drops surplus boxes from the end; with 5 boxes from the last frame and 3 bodies now,
        // indices 4 and then 3 are removed.
        while( boxes.size() > i ) {
            boxes.remove(boxes.size() - 1).removeFromParent();
        }
    }
}
