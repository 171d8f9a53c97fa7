/*
 * Keeps a scaled GUI node under the perspective GUI's raw glass root, so UI laid out in a fixed
 * space 900 units tall fits any window height. Enabling attaches the node, redirects Lemur popups
 * to it and listens for viewport reshapes. A reshape only sets a flag, and the next update
 * recomputes the scale and size. Consumers read these values directly or through versioned
 * references.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.renderer.ViewPort;
import com.jme3.scene.Node;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.post.DefaultSceneProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a GUI root attached to the perspective GUI's glass root,
 *  scaled so that the screen height maps to 900 UI units.
 */
public class GuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GuiState.class);

    private Node guiRoot = new Node("guiRoot");    
    /**
     * Default until the first reset; after that the width follows the aspect ratio and the height
     * stays 900.
     */
    private VersionedHolder<Vector2f> guiSize = new VersionedHolder<>(new Vector2f(1600, 900));
    private VersionedHolder<Float> standardScale = new VersionedHolder<>(1f);
    private ReshapeListener reshapeListener = new ReshapeListener();
    private boolean sizeInvalid;

    public GuiState() {
    }

    public VersionedReference<Float> createStandardScaleReference() {
        return standardScale.createReference();
    }

    public VersionedReference<Vector2f> createGuiSizeReference() {
        return guiSize.createReference();
    }    

    public void center( Panel p ) {
        // The x scale is applied to both axes, so this assumes a uniformly scaled panel.
        Vector3f pref = p.getPreferredSize().mult(p.getLocalScale().x);        
        Vector2f loc = guiSize.getObject().mult(0.5f);
        // The panel hangs down from its top-left corner, so the corner moves left by half the
        // width and up by half the height: a 400x200 panel at scale 1.5 in a 1600x900 GUI lands at
        // (500, 600).
        loc.addLocal(-pref.x * 0.5f, pref.y * 0.5f);
        p.setLocalTranslation(loc.x, loc.y, p.getLocalTranslation().z);
    }

    public Node getGuiRoot() {
        return guiRoot;
    }
    
    public float getStandardScale() {
        return standardScale.getObject();
    }    

    public Vector2f getGuiSize() {
        return guiSize.getObject();
    }
    
    public void showError( String title, String error ) {
        getState(OptionPanelState.class).show(title, error, new Action[0]);                
    }

    public int pickScreen( Vector2f pos, CollisionResults results ) {
        // Casts from z = 10000 straight along -z and returns the number of hits added to results.
        Ray ray = new Ray(new Vector3f(pos.x, pos.y, 10000), new Vector3f(0, 0, -1));
        return guiRoot.collideWith(ray, results);
    }
    
    /**
     * Divides by the current scale: on a screen 1080 pixels tall the scale is 1.2, so (960, 540)
     * becomes (800, 450).
     */
    public Vector2f screenToUi( Vector2f pos ) {
        float scale = standardScale.getObject();
        return pos.divide(scale);        
    }    

    protected Node getGuiNode() {
        return getState(PerspectiveGuiState.class).getRawGlassRoot();
    } 
    
    protected ViewPort getHudViewPort() {
        return getApplication().getGuiViewPort();  
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Popups are attached under the scaled root from here on; onDisable points them back at
        // the raw glass root.
        GuiGlobals.getInstance().getPopupState().setGuiNode(guiRoot);
        getHudViewPort().addProcessor(reshapeListener);
        getGuiNode().attachChild(guiRoot);
        resetScreenSize();
    }
    
    public void update( float tpf ) {
        // The size is recomputed here rather than inside reshape, so it happens once during
        // update.
        if( sizeInvalid ) {
            resetScreenSize();
        }
    }

    @Override
    protected void onDisable() {
        getHudViewPort().removeProcessor(reshapeListener);
        GuiGlobals.getInstance().getPopupState().setGuiNode(getGuiNode());
        guiRoot.removeFromParent();
    }
    
    
    protected void resetScreenSize() {
        log.trace("resetScreenSize()");
        int width = getApplication().getCamera().getWidth();
        int height = getApplication().getCamera().getHeight();
        // For example, 1920x1080 gives a scale of 1.2 and an aspect of about 1.78, so guiSize
        // becomes 1600x900.
        float scale = height / 900f;
        float aspect = (float)width / height;

        // Set up a scale that will make our UI appear nicely
        // for the screen resolution
        guiRoot.setLocalScale(scale, scale, 1);
        standardScale.updateObject(scale);
        guiSize.updateObject(new Vector2f(900 * aspect, 900));
        sizeInvalid = false;
    }
    
    /**
     * Only marks the size as stale. It is added to the GUI viewport in onEnable and removed in
     * onDisable.
     */
    private class ReshapeListener extends DefaultSceneProcessor {
    
        @Override
        public void reshape( ViewPort vp, int w, int h ) {
            if( log.isTraceEnabled() ) {
                log.trace("reshape(" + vp + ", " + w + ", " + h + ")");
            }
            sizeInvalid = true;
        }
        
    }   
}
