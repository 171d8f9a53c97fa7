/*
 * Turns mouse input into use of the tool the avatar holds, and shows what that tool is focused on.
 * initialize maps the activation functions and builds the screen cursor, the FocusView preview and
 * its label. onEnable attaches these and starts watching the avatar's Holding, and onDisable
 * reverses both. Each frame, update re-reads the Holding and the held item's ObjectFocus,
 * rebuilding the manipulator or the preview when either changes, then either reports a camera move
 * to the manipulator or ticks it. Button and wheel events reach the manipulator through
 * ActivationHandler, while control-clicks go straight to the session as commands.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.input.KeyInput;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.TimeState;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivationInputState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(ActivationInputState.class);

    /**
     * Every function below shares this group, so a single activateGroup or deactivateGroup call
     * switches all of them on or off.
     */
    public static final String GROUP_ACTIVATION = "Activation";
    // The primary use button, mapped to mouse button 1
    public static final FunctionId F_PRIMARY = new FunctionId(GROUP_ACTIVATION, "Primary");

    // The alt-primary use function, mapped to mouse button 2
    public static final FunctionId F_PRIMARY_ALT = new FunctionId(GROUP_ACTIVATION, "Primary Alt");

    // The secondary use button, ctrl-click
    public static final FunctionId F_SECONDARY = new FunctionId(GROUP_ACTIVATION, "Secondary");

    // The alt-secondary use button, ctrl-right-click
    public static final FunctionId F_SECONDARY_ALT = new FunctionId(GROUP_ACTIVATION, "Secondary Alt");

    /**
     * Mouse wheel on its own; ActivationHandler.valueActive passes its values to the held tool's
     * change method.
     */
    public static final FunctionId F_PRIMARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Primary Sel.");

    public static final FunctionId F_SECONDARY_SELECTOR = new FunctionId(GROUP_ACTIVATION, "Secondary Sel.");

    private EntityData ed;
    private EntityId avatarId;
    private GameSession session;
    /**
     * One instance is both the button delegate target and the analog listener, so onDisable
     * removes the same object that onEnable registered.
     */
    private ActivationHandler activationHandler = new ActivationHandler();
    private SessionObserver sessionObserver = new SessionObserver();
    private TimeState time;

    private Node cursor;
    private Geometry cursorGeom;
    /**
     * Base cursor size in pixels; the quad is drawn a third larger and then scaled with screen
     * height.
     */
    private int size = 24;
    private ColorRGBA cursorColor = new ColorRGBA(1,1,1,1);

    private VersionedReference<Vec3d> cameraPosRef;
    private VersionedReference<Quatd> cameraFacingRef;

    /**
     * Created in onEnable and released in onDisable; update can rely on it because BaseAppState
     * only updates an enabled state.
     */
    private WatchedEntity mainHand;
    /**
     * Last Holding applied, set together with mainManipulator and mainItem, which are null
     * whenever it is null.
     */
    private Holding mainHolding;
    private ManipulatorType mainManipulator;
    private WatchedEntity mainItem;
    private ObjectFocus mainFocus;

    private FocusView focusView;
    private Label focusLabel;
    /**
     * Used both as the label's scale and in updateFocusLabel to turn the preferred size into
     * screen pixels, so the two must stay the same value.
     */
    private float labelScale = 1.5f;
    private Geometry unitCube;
    /**
     * Single-cell world reused for every block-type preview: cell (0,0,0) holds the block value
     * and the matching light cell holds direct sun.
     */
    private CellArray focusCells = new CellArray(1,1,1);
    private CellArray focusLights = new CellArray(1,1,1);

    public ActivationInputState() {
    }

    protected Node getGuiNode() {
        return ((SimpleApplication)getApplication()).getGuiNode();
    }


    @Override
    protected void initialize( Application app ) {
        // The true flag makes each lookup fail if the state is missing, so these states must be
        // attached before this one initializes.
        ed = getState(ConnectionState.class, true).getEntityData();
        time = getState(TimeState.class, true);
        cameraPosRef = getState(AvatarState.class, true).createEyePositionReference();
        cameraFacingRef = getState(AvatarState.class, true).createCameraOrientationReference();

        // The scale set here is replaced when onEnable calls updateCamera, which sizes the preview
        // from the field of view and screen height.
        focusView = new FocusView( app.getCamera() );
        focusView.setLocalScale(0.018f);
        focusLabel = new Label( "(0) Unknown" );
        focusLabel.setColor(ColorRGBA.White);
        focusLabel.setShadowColor(ColorRGBA.Black);
        focusLabel.setLocalScale(labelScale);

        // The observer is added here and removed in cleanup; the avatar id is read once.
        GameSessionState sessionState = getState(GameSessionState.class, true);
        sessionState.addGameSessionListener(sessionObserver);
        session = sessionState.getGameSession();
        avatarId = session.getAvatar();

        GuiGlobals globals = GuiGlobals.getInstance();

        InputMapper inputMapper = globals.getInputMapper();
        inputMapper.map(F_PRIMARY, Button.MOUSE_BUTTON1);
        inputMapper.map(F_PRIMARY_ALT, Button.MOUSE_BUTTON2);

        // Each modifier combination needs its own mapping, so control-click is mapped once for the
        // left and once for the right control key, and the same is done for the right button and
        // the wheel.
        inputMapper.map(F_SECONDARY,
                        Button.MOUSE_BUTTON1, KeyInput.KEY_LCONTROL );
        inputMapper.map(F_SECONDARY,
                        Button.MOUSE_BUTTON1, KeyInput.KEY_RCONTROL );
        inputMapper.map(F_SECONDARY_ALT,
                        Button.MOUSE_BUTTON2, KeyInput.KEY_LCONTROL );
        inputMapper.map(F_SECONDARY_ALT,
                        Button.MOUSE_BUTTON2, KeyInput.KEY_RCONTROL );

        inputMapper.map(F_PRIMARY_SELECTOR, Axis.MOUSE_WHEEL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_LCONTROL);
        inputMapper.map(F_SECONDARY_SELECTOR, Axis.MOUSE_WHEEL, KeyInput.KEY_RCONTROL);

        // With size 24 the quad is 32 pixels square before scaling.
        float quadSize = size * 4f / 3f;
        Quad quad = new Quad(quadSize, quadSize);
        Texture texture = globals.loadTexture("Interface/glass-orb-dark-48.png", false, false);
        cursorGeom = new Geometry("cursor", quad);
        Material mat = globals.createMaterial(texture, false).getMaterial();
        mat.setColor("Color", cursorColor);
        mat.getAdditionalRenderState().setBlendMode( RenderState.BlendMode.Alpha );
        cursorGeom.setMaterial(mat);
        cursor = new Node("cursor");
        // Centering the geometry inside the node makes the node's translation the middle of the
        // cursor, which resetCursorPosition sets to the screen center.
        cursorGeom.center();
        cursor.attachChild(cursorGeom);

        // Scales against a 900 pixel tall screen: at 1080 pixels the scale is 1.2, so the 32 pixel
        // quad draws at about 38 pixels.
        float scale = app.getCamera().getHeight() / 900f;
        cursor.setLocalScale(scale);

        // A 1x1x1 box moved half a unit so it spans 0 to 1 on each axis, the same space as cell
        // (0,0,0) in focusCells.
        unitCube = new Geometry("unitCube", new Box( 0.5f, 0.5f, 0.5f ));
        mat = globals.createMaterial(new ColorRGBA(0,0,0,0.5f),false).getMaterial();
        mat.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        // Culling front faces leaves only the inner faces drawn, so the half-transparent cube
        // shows behind the block instead of covering it.
        mat.getAdditionalRenderState().setFaceCullMode( RenderState.FaceCullMode.Front );
        unitCube.setMaterial(mat);
        unitCube.setQueueBucket(RenderQueue.Bucket.Transparent);
        unitCube.move(0.5f, 0.5f, 0.5f);

    }

    @Override
    protected void cleanup( Application app ) {
        getState(GameSessionState.class, true).removeGameSessionListener(sessionObserver);
    }

    @Override
    protected void onEnable() {
    
        // Reset our cursor to the center
        resetCursorPosition();
        getGuiNode().attachChild(cursor);

        focusView.updateCamera();
        ((SimpleApplication)getApplication()).getRootNode().attachChild(focusView);

        getState(GuiState.class).getGuiRoot().attachChild(focusLabel);

        log.info("cursor size:" + cursor.getWorldBound() + "  cursor scale:" + cursor.getWorldScale());

        // Applies the current Holding at once, so a tool that is already held shows before the
        // first update.
        mainHand = ed.watchEntity(avatarId, Holding.class);
        setMainManipulator(mainHand.get(Holding.class));

        updateFocusLabel();
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.activateGroup(GROUP_ACTIVATION);

        // The handler methods are looked up by these name strings; renaming a method means
        // changing them here and in onDisable.
        inputMapper.addDelegate(F_PRIMARY, activationHandler, "setPrimary", true);
        inputMapper.addDelegate(F_PRIMARY_ALT, activationHandler, "setPrimaryAlt", true);
        inputMapper.addDelegate(F_SECONDARY, activationHandler, "setSecondary", true);
        inputMapper.addDelegate(F_SECONDARY_ALT, activationHandler, "setSecondaryAlt", true);

        inputMapper.addAnalogListener(activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR);
    }

    @Override
    public void update( float tpf ) {
        // applyChanges is true only when the watched component changed, so the manipulator is
        // rebuilt only then.
        if( mainHand.applyChanges() ) {
            setMainManipulator(mainHand.get(Holding.class));
        }
        if( mainItem != null && mainItem.applyChanges() ) {
            setMainFocus(mainItem.get(ObjectFocus.class));
        }

        // Both references are updated every frame before the test, so a change in one never leaves
        // the other's version unread.
        boolean viewChanged = false;
        if( cameraFacingRef.update() ) {
            viewChanged = true;
        }
        if( cameraPosRef.update() ) {
            viewChanged = true;
        }
        // On a frame where the camera moved, the manipulator gets viewChanged and update(tpf) is
        // not called.
        if( viewChanged ) {
            if( mainManipulator != null ) {
                mainManipulator.viewChanged(cameraPosRef.get(), cameraFacingRef.get());
            }
        } else {
            if( mainManipulator != null ) {
                mainManipulator.update(tpf);
            }
        }
    }

    @Override
    protected void onDisable() {
        cursor.removeFromParent();
        // The watch on the avatar's Holding ends here and is recreated in onEnable.
        mainHand.release();

        focusView.removeFromParent();
        focusLabel.removeFromParent();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.deactivateGroup(GROUP_ACTIVATION);

        inputMapper.removeDelegate( F_PRIMARY, activationHandler, "setPrimary" );
        inputMapper.removeDelegate( F_PRIMARY_ALT, activationHandler, "setPrimaryAlt" );
        inputMapper.removeDelegate( F_SECONDARY, activationHandler, "setSecondary" );
        inputMapper.removeDelegate( F_SECONDARY_ALT, activationHandler, "setSecondaryAlt" );
        inputMapper.removeAnalogListener( activationHandler, F_PRIMARY_SELECTOR, F_SECONDARY_SELECTOR );
    }

    protected void setMainManipulator( Holding holding ) {
        // An equal Holding keeps the current manipulator and item watch; null equals null, so
        // clearing twice does nothing.
        if( Objects.equals(mainHolding, holding) ) {
            return;
        }
 
        if( holding != null ) {
            log.info("setMainManipulator(" + holding.toString(ed) + ")");
        }
 
        // The old manipulator is detached from its target and its item watch released before the
        // fields are replaced.
        if( mainManipulator != null ) {
            mainManipulator.setTarget(null);
            mainItem.release();
        }
        mainHolding = holding;
        if( mainHolding == null ) {
            mainManipulator = null;
            mainItem = null;
        } else {
            // Only the exact name "Digger" selects the digger; any other name, including null,
            // gives a CreatorManipulator.
            String type = holding.getManipulatorTypeName(ed);
            if( "Digger".equals(type) ) {
                // This subclass makes each change step also adjust the rotation in
                // BlockTypeSelectionState before the digger's own handling runs.
                mainManipulator = new DiggerManipulator(getState(WorldMarkerState.class),
                                                        session,
                                                        getState(AvatarState.class)) {
                    @Override
                    public void change(int delta) {
                        getState(BlockTypeSelectionState.class).adjustRotation(delta);
                        super.change(delta);
                    }
                };
                getState(BlockTypeSelectionState.class).setTool(holding.getTarget());
            } else {
                mainManipulator = new CreatorManipulator(session, getState(AvatarState.class), getState(ModelViewState.class));
                getState(BlockTypeSelectionState.class).setTool(null);
            }
            mainManipulator.setTarget(holding.getTarget());
            // Watching the held item's ObjectFocus lets update react when the tool's focus
            // changes; the current focus is applied right away.
            mainItem = ed.watchEntity(holding.getTarget(), ObjectFocus.class);
            setMainFocus(mainItem.get(ObjectFocus.class));
        }
    }
    
    public void setMainFocus( ObjectFocus focus ) {
        if( Objects.equals(mainFocus, focus) ) {
            return;
        }
        log.info("Main focus:" + focus);
        mainFocus = focus;
        // A null focus clears the preview but leaves the label text as it was.
        if( mainFocus == null ) {
            focusView.setFocus(null);
            return;
        }

        // Try to create a spatial for the focus
        if( focus.isEntity() ) {
            // Entity focus: ModelViewState builds a spatial for the entity, and its ObjectName, if
            // present, becomes the label text.
            EntityId id = focus.getEntityId();
            Spatial spatial = getState(ModelViewState.class).createSpatial(id);
            focusView.setFocus(spatial);
            ObjectName name = ed.getComponent(id, ObjectName.class);
            if( name != null ) {
                focusLabel.setText(name.getName(ed));
            } else {
                focusLabel.setText("Unknown");
            }
            
        } else if( focus.isBlockType() ) {
            // All six side bits set
            int val = MaskUtils.setSideMask(Math.max(0, (int)focus.getId()), 63);
            // Negative ids were clamped to 0 above; the one-cell arrays are overwritten for each
            // new preview.
            focusCells.setCell(0, 0, 0, val);
            focusLights.setCell(0, 0, 0, LightUtils.DIRECT_SUN);
            GeometryFactory geomFactory = getState(GameSessionState.class, true).getGeometryFactory();
            Node indicator = new Node("indicator");
            Node blocks = geomFactory.generateBlocks(indicator, focusCells, focusLights, false);
            // Attaching moves the shared unitCube out of any earlier preview, so only the newest
            // preview has the backdrop.
            blocks.attachChild(unitCube);
            focusView.setFocus(blocks);
            
            BlockType bt = BlockTypeIndex.get((int)focus.getId());
            if( bt != null ) {
                // String.valueOf turns a null name into the text "null" rather than failing.
                focusLabel.setText(String.valueOf(bt.getName()));
            } else {
                focusLabel.setText("Unknown");
            }
            
        } else {
            // Any other focus type clears the preview and throws, so the label update below is
            // skipped.
            focusView.setFocus(null);
            throw new UnsupportedOperationException("Uknonwn focus type:" + focus);
        }
        // The new text can change the label's width, so it is centered again.
        updateFocusLabel();
    }
 
    protected void updateFocusLabel() {
        // Preferred size is unscaled, so it is multiplied by labelScale; on a 1600 wide GUI a
        // label 100 wide becomes 150 and its left edge lands at 800 - 75 = 725.
        Vector3f pref = focusLabel.getPreferredSize().mult(labelScale);
        Vector2f size = getState(PerspectiveGuiState.class).getGuiSize();
        // Lemur panels extend downward from their translation, so a y of 5 plus the height puts
        // the label's bottom 5 pixels above the screen bottom.
        focusLabel.setLocalTranslation(size.x * 0.5f - pref.x * 0.5f, 5 + pref.y, 0);
    }

    protected void resetCursorPosition() {
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();
        cursor.setLocalTranslation(width * 0.5f, height * 0.5f, 0);
    }

    private class FocusView extends Node {

        private Camera cam;
        private Vector3f offset = new Vector3f();
        /**
         * Distance in front of the camera at which the preview floats; yOffset is the shift along
         * the camera's up vector set by updateCamera.
         */
        private float project = 0.25f;
        private float yOffset = 0;
        private float effectiveHeight = 60;
        private Spatial focus;
        /**
         * Half the diagonal of a unit cube; every focus spatial is scaled to this radius.
         */
        private double baseRadius = Math.sqrt(0.75);
        private Geometry test;

        public FocusView( Camera cam ) {
            super("focus");
            this.cam = cam;
            updateCamera();
        }

        /**
         * Returns the distance from the center to a corner: for a sphere of radius r that is r
         * times the square root of 3, for a box the length of its extent vector; other bounds
         * return baseRadius, giving a scale of 1.
         */
        protected double getRadius( BoundingVolume bounds ) {
            if( bounds instanceof BoundingSphere ) {
                float radius = ((BoundingSphere)bounds).getRadius();
                return Math.sqrt( radius * radius + radius * radius + radius * radius );
            } else if( bounds instanceof BoundingBox ) {
                Vector3f extent = ((BoundingBox)bounds).getExtent(null);
                return Math.sqrt( extent.x * extent.x + extent.y * extent.y + extent.z * extent.z );
            } else {
                return baseRadius;
            }
        }

        public void setFocus( Spatial focus ) {
            // Identity test: setting the same spatial again does nothing.
            if( this.focus == focus ) { 
                return;
            }
            
            if( this.focus != null ) {
                this.focus.removeFromParent();
            } 
            this.focus = focus;
            if( this.focus != null ) {
                // Make sure it doesn't have a parent
                focus.removeFromParent();
                
                BoundingVolume bounds = focus.getWorldBound();

                double radius = getRadius(bounds);                              
                // Example: a box with extents 1,1,1 has radius about 1.732, so the scale is 0.866
                // / 1.732 = 0.5, matching a unit cube's radius.
                float scale = (float)(baseRadius / radius);
                
                focus.setLocalScale(scale);
                focus.center();

                attachChild(focus);
            }
        } 

        public void updateCamera() {
            // Need to compute the relationship between our
            // location and our visibility
            double fov = Math.toRadians(cam.getFov()); 
            double cos = Math.cos(fov * 0.5);
            double h = project / cos;
            // y is the half-height of the view at distance project, equal to project times
            // tan(fov/2); for a 45 degree field of view it is about 0.104.
            double y = Math.sin(fov * 0.5) * h;

            // Now scale that to our desired effective height
            double halfScreen = cam.getHeight() * 0.5;
            double ratio = effectiveHeight / halfScreen;
            // Screens shorter than 900 pixels shrink the preview further, in proportion to their
            // height.
            if( halfScreen < 450 ) {
                ratio *= (halfScreen / 450);
            }

            // Example: at 1080 pixels halfScreen is 540, ratio is 60/540 (about 0.111), height is
            // about 0.0115 and yOffset is about -0.092, which drops the node to the bottom of the
            // view and raises it by its own height.
            double height = y * ratio;
            yOffset = (float)(-y + height);
            float scale = (float)height;
            setLocalScale(scale);
        }

        @Override
        public void updateLogicalState( float tpf ) {
            super.updateLogicalState(tpf);         
           
            // Recomputed every logical update so the preview follows the camera: project units
            // along the view direction, then yOffset along the up vector.
            offset.set(cam.getLocation());
            offset.addLocal(cam.getDirection().mult(project));
            offset.addLocal(cam.getUp().mult(yOffset));
            setLocalTranslation(offset);
        }
    }

    /**
     * Registered in initialize and removed in cleanup; it only logs avatar changes.
     */
    private class SessionObserver extends DefaultGameSessionListener {

        public SessionObserver() {
        }

        @Override
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
        }
    }
    
    public class ActivationHandler implements AnalogFunctionListener {

        public void setPrimary( InputState state ) {
            // Positive counts as pressed; any other state is passed on as a release.
            boolean pressed = state == InputState.Positive;
            if( mainManipulator != null ) {
                mainManipulator.activate(pressed);
            }
        }

        public void setPrimaryAlt( InputState state ) {
            boolean pressed = state == InputState.Positive;
            if( mainManipulator != null ) {
                mainManipulator.altActivate(pressed);
            }
        }

        public void setSecondary( InputState state ) {
            boolean pressed = state == InputState.Positive;
            // Control-clicks go to the session as commands for the avatar id read in initialize,
            // whether or not a tool is held.
            session.executeCommand("activateSecondary", avatarId, pressed);
        }

        public void setSecondaryAlt( InputState state ) {
            boolean pressed = state == InputState.Positive;
            session.executeCommand("activateSecondaryAlt", avatarId, pressed);
        }
 
        public void valueActive( FunctionId func, double value, double tpf ) {
            // Only the primary selector reaches the manipulator, and the int cast truncates
            // fractional wheel values toward zero.
            if( func == F_PRIMARY_SELECTOR && mainManipulator != null ) {
                mainManipulator.change((int)value);
            }
        }
    }
}
