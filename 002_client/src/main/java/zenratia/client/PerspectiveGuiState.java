package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.GeometryComparator;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.LayerComparator;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.BasePickState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The GUI state that handles 3D perspective GUIs.
 *  
 *  It adds a ViewPort in perspective mode for the 3D GUI root
 *  and a second ViewPort for the glass plane that renders atop it.
 *  
 *  The perspective GUI is positioned in 3D world space where the
 *  zero plane intersects with the middle of the screen.
 *  
 *  When a ray is needed, the x/y position on screen is used to
 *  get the world space ray.
 */
public class PerspectiveGuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PerspectiveGuiState.class);

    private Node previousGuiNode;
    private Camera guiCam;
    
    private float fov = 45;    
    private float nearPlane = 1;
    private float farPlane = 2000;

    private ViewPort viewport;
    private ViewPort guiViewPort;

    private Node root = new Node("Perspective GUI root");
    private DirectionalLight light;
    private AmbientLight ambient;
 
    // We need to remember what our preferred "standard scale" is
    // and we need to keep track of if it changes.
    private VersionedReference<Float> standardScaleRef;
    
    // Where the origin intersects with the "neutral"
    // plane.  This means that an object that is at the location
    // would have zero change in size between the two perspectives.
    // To convert world space locations to perspective locations, 
    // this plane needs to be known.    
    // Also note that computing the distance between two points
    // on the neutral plane will be a distance in perspective GUI
    // space.
    private float neutralPlane;
    
    // When true, the camera stays at the origin with identity rotation
    // and the GUI root is moved and rotated into place instead.
    private boolean worldSpaceNeutral = true;
    /**
     * Parent for perspective GUI content, scaled and offset in initialize so GUI-space units line
     * up on the neutral plane.
     */
    private Node perspectiveRoot = new Node("Zero Plane"); 
    
    // So that we can do the cool glass border effect, this is the second viewport
    // that renders the glass windows atop of it
    private Node glassRoot = new Node("Glass Plane");
 
    public LayerComparator debugComparator;
    
    public PerspectiveGuiState() {
    }

    public PerspectiveGuiState( String id ) {
        super(id);
    }

    public Node getRoot() {
        return perspectiveRoot;
    }
  
    public Node getRawGlassRoot() {
        return glassRoot;
    }
      
    public Camera getGuiCamera() {
        return guiCam;
    }

    public Vector2f getGuiSize() {
        return getState(GuiState.class).getGuiSize();
    }
    
    public DirectionalLight getGuiSun() {
        return light;
    }
    
    public AmbientLight getGuiAmbient() {
        return ambient;
    }
    
    /**
     *  Returns the location relative to the zero plane.
     */
    public Vector3f getGuiLocation(Vector3f world) {
        return perspectiveRoot.worldToLocal(world, null);
    }
 
    public Ray getPerspectiveRay(Vector2f pos) {
    
        Vector3f clickNear = guiCam.getWorldCoordinates(pos, 0);
        Vector3f clickFar = guiCam.getWorldCoordinates(pos, 1);
        // Points along the view ray from the near plane to the far plane.
        Vector3f clickDir = clickFar.subtractLocal(clickNear).normalizeLocal();
        // Degenerate input, where near and far coincide, gives a non-unit vector and yields null.
        if( clickDir.isUnitVector() ) {
            return new Ray(clickNear, clickDir);
        }

        return null;    
    }

    protected void resetProjection() {

        float aspect = (float)guiCam.getWidth() / guiCam.getHeight();

        guiCam.setFrustumPerspective(fov, aspect, nearPlane, farPlane);       
        if( !worldSpaceNeutral ) {
            guiCam.setRotation(new Quaternion().fromAngles(0, (float)Math.PI, 0));
        }

        // The neutral plane depends purely on the standard scale.
        float m11 = guiCam.getViewProjectionMatrix().m11;
        float standardScale = standardScaleRef.get();
        // Depth at which one GUI unit projects to one standard-scaled pixel: m11 is the vertical
        // projection factor, so half of (height / scale) screen units times m11 gives the
        // distance.
        float z = m11 * (guiCam.getHeight() / standardScale) * 0.5f;
        this.neutralPlane = z;
        log.info("Setting z to:" + z);
        
        if( !worldSpaceNeutral ) { 
            guiCam.setLocation(new Vector3f(0, 0, z));
        }

        float xOffset = guiCam.getWidth() * 0.5f;
        float yOffset = guiCam.getHeight() * 0.5f;
         
        if( worldSpaceNeutral ) {

            // So relative to the zero point, the screen is backwards and upside down...            
            guiCam.setRotation(Quaternion.IDENTITY.clone());                      
            // Rotating the root 180 degrees about Y faces the content toward the identity camera
            // looking down -Z; x and y offsets recenter the GUI origin at the screen center.
            root.rotate(0, (float)Math.PI, 0);
            root.setLocalTranslation(xOffset, -yOffset, z);
        } else {
            root.setLocalTranslation( -xOffset, -yOffset, 0);
        }        
    }
    
    protected void initialize( Application app ) {

        this.root.setCullHint(Spatial.CullHint.Never);

        this.standardScaleRef = getState(GuiState.class, true).createStandardScaleReference();         
        float standardScale = standardScaleRef.get();
        log.info("Setting standard scale to:" + standardScale);
        
        // Make the camera to view into the guiViewport
        Camera appCam = app.getCamera();
        guiCam = new Camera(appCam.getWidth(), appCam.getHeight());
        // Sets neutralPlane, which the scaling below depends on, so it must run before it.
        resetProjection();

        this.viewport = app.getRenderManager().createPostView("Perspective GUI ViewPort", guiCam);
        viewport.setEnabled(isEnabled());
        // Depth and stencil are cleared so the 3D GUI never sorts against main scene depth; color
        // is kept so the scene shows through.
        viewport.setClearFlags(false, true, true);
        viewport.attachScene(root);

        
        // Create a second viewport for the actual glass bits.
        Camera guiCam = new Camera(appCam.getWidth(), appCam.getHeight());
        this.guiViewPort = app.getRenderManager().createPostView("Glass Plane", guiCam);
        // Nothing is cleared, so glass windows draw over the perspective GUI.
        guiViewPort.setClearFlags(false, false, false);
        guiViewPort.attachScene(glassRoot);
        glassRoot.setQueueBucket(RenderQueue.Bucket.Gui); 
        glassRoot.setCullHint(Spatial.CullHint.Never);
        

        GuiGlobals.getInstance().setupGuiComparators(viewport);        

        // For our pick state, we need to add a list of collision roots
        getState(BasePickState.class).addCollisionRoot(guiViewPort, "gui");
        getState(BasePickState.class).addCollisionRoot(viewport, "scene");
 
        // Let's setup a sort order that is more suitable
        RenderQueue rq = viewport.getQueue();        
        // Transparent geometry is sorted by the layer comparator wrapping the center-depth
        // comparator.
        rq.setGeometryComparator(RenderQueue.Bucket.Transparent, 
                                 this.debugComparator = new LayerComparator(new CenterComparator(), -1));


        // Add some lighting
        light = new DirectionalLight() {   
                // Sets the color field directly instead of going
                // through the base implementation.
                @Override
                public void setColor( ColorRGBA color ) {
                    this.color = color;
                }
            };
        if( worldSpaceNeutral ) {
            light.setDirection(new Vector3f(-1, -0.5f, 1.5f).normalizeLocal());
        } else { 
            light.setDirection(new Vector3f(1, -0.5f, 1.5f).normalizeLocal());
        }
        this.root.addLight(light);
 
        // Let's also brighten the ambient.
        this.ambient = new AmbientLight();
        this.ambient.setColor(ColorRGBA.Gray);
        this.root.addLight(ambient);
 
        // Now we want to consider the position of the zero plane so
        // that we can scale the neutral plane to this range.
        // This can be put back into the traditional coordinate range
        // with a simple offset.
        float width = guiCam.getWidth();
        float height = guiCam.getHeight();
        
        float nearDist = 5;
        // Pulls content from the neutral plane to 5 units from the camera; scaling by nearDist /
        // neutralPlane keeps on-screen size the same, e.g. neutralPlane 500 gives scale 0.01.
        float nearScale = nearDist / neutralPlane;
        log.info("nearScale:" + nearScale + "  nearDist:" + nearDist + "  neutralPlane:" + neutralPlane);
        
        perspectiveRoot.setLocalScale(nearScale);
        perspectiveRoot.setLocalTranslation(width/2, height/2, neutralPlane - nearDist);
        // Offsets the origin back so GUI coordinate (0,0) maps to the bottom-left of the screen,
        // not the center.
        perspectiveRoot.move(-nearScale * width/2 / standardScale, -nearScale * height/2 / standardScale, 0);        
        
        root.attachChild(perspectiveRoot);

        // Force an initial scene update.
        root.updateLogicalState(1);
        root.updateGeometricState();

        glassRoot.updateLogicalState(1);
        glassRoot.updateGeometricState();
    }
       
    protected void testIt( ListBox<String> guiList, ListBox<String> perspList ) {
        dump("", guiList, guiList.getWorldTranslation().z);
        dump("", perspList, perspList.getWorldTranslation().z);
   }
   
    protected void dump( String indent, Spatial s, float yBase ) {
        String layer = "";
        if( s instanceof Geometry ) {
            layer = "  layer:" + debugComparator.getLayer((Geometry)s);
        }
        log.info(indent + s + " z:" + s.getWorldTranslation().z + layer);
 
        if( s instanceof Node ) {
            for( Spatial child : ((Node)s).getChildren() ) {
                dump(indent + "  ", child, yBase);
            }
        }
    }
 
    protected void cleanup( Application app ) {
        getState(BasePickState.class).removeCollisionRoot(guiViewPort);
        getState(BasePickState.class).removeCollisionRoot(viewport);
        app.getRenderManager().removePostView(guiViewPort);
        app.getRenderManager().removePostView(viewport);
    }

    protected void onEnable() {
        viewport.setEnabled(true);
        guiViewPort.setEnabled(true);
        previousGuiNode = GuiGlobals.getInstance().getPopupState().getGuiNode();
    }

    protected void onDisable() {
        viewport.setEnabled(false);
        guiViewPort.setEnabled(false);
  
        // Update the scenes one last time after disabling the viewports.
        root.updateGeometricState();
        glassRoot.updateGeometricState(); 
    }
    
    @Override
    public void update(float tpf) {
        root.updateLogicalState(tpf);
        glassRoot.updateLogicalState(tpf);
    }
    
    @Override
    public void render( RenderManager rm ) {
        // Geometric state is refreshed in render, after every state's update, since these roots
        // are not part of the app's main scene graph.
        root.updateGeometricState();    
        glassRoot.updateGeometricState();
    }
    

    private void runTestIt(ListBox guiList, ListBox perspList) {
        testIt(guiList, perspList);
    }

    private class CenterComparator implements GeometryComparator {
  
        private Camera cam;
    
        public CenterComparator() {
        }
        
        public void setCamera( Camera cam ) {
            this.cam = cam;
        }
        
        private float distanceToCam( Geometry spat ) {
            // Depth along the view direction, not true distance; it needs setCamera called first
            // or it fails on a null camera.
            return spat.getWorldTranslation().dot(cam.getDirection());            
        }
                
        public int compare( Geometry o1, Geometry o2 ) {
            float d1 = distanceToCam(o1);
            float d2 = distanceToCam(o2);
            if( d1 == d2 ) {
                return 0;
            }
            else if( d1 < d2 ) {
                // A larger depth sorts first, so farther geometry draws back-to-front.
                return 1;
            }
            return -1;
        }
    }
}
