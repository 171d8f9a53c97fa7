/*
 * Puts a "Help" button at the top-right corner of a spatial's projected bounds, which opens a
 * window with a title, text and a close button. The button overrides updateLogicalState, so it
 * recomputes the projected bounds and moves itself each time the GUI updates it. Clicks, and the
 * first attach for a given title, only set the showHelp flag. The next button update then attaches
 * the window and keeps it on screen, so nothing moves while the button is detached. The static
 * visited set means each title opens by itself at most once per run.
 */
package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.bounding.BoundingSphere;
import com.jme3.bounding.BoundingVolume;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.ElementId;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a little help icon over an object that can be clicked
 *  for more useful information.
 *
 */
public class HelpPopup {
    
    static Logger log = LoggerFactory.getLogger(HelpPopup.class);
    /**
     * Shared by every instance; holds the titles whose help has already been opened automatically.
     */
    private static Set<String> visited = new HashSet<>();
        
    private Spatial parent;
    /**
     * The GUI-space corners of the parent's bounds, refreshed by updateMinMax.
     */
    private Vector3f min = new Vector3f();
    private Vector3f max = new Vector3f();
    private String title;
    private String text;
    
    private Container window;
    private Label titleLabel;
    private Label textLabel;
 
    private Function<Vector3f,Vector3f> worldToUi;
    private Button activator;
    /**
     * A request to show the window, consumed on the next button update.
     */
    private boolean showHelp;
    
    public HelpPopup( Spatial parent, Function<Vector3f,Vector3f> worldToUi, String title ) {
        this.parent = parent;
        this.worldToUi = worldToUi;
        this.title = title;
        
        // Repositions the button before each logical update, so the button follows the parent as
        // the view moves.
        activator = new Button("Help") {
            @Override
            public void updateLogicalState( float tpf ) {
                resetActivatorLocation();
                super.updateLogicalState(tpf);
            }
        };
        // A click only sets the flag; the window appears on the button's next update.
        activator.addClickCommands(b->open());
         
        ElementId base = new ElementId("helpPopup");
        window = new Container( new BorderLayout() );
        window.setBorder(new QuadBackgroundComponent(new ColorRGBA(0, 0, 0.2f, 0.9f)));
        window.setLocalScale(1.5f);
        titleLabel = window.addChild(new Label(title, base.child("window.title")), BorderLayout.Position.North);
        textLabel = window.addChild(new Label("", base.child("label")), BorderLayout.Position.Center);
        // CallMethodAction calls close on this popup by name.
        window.addChild(new ActionButton(new CallMethodAction(this, "close")), BorderLayout.Position.South);
    }
    
    public void attach() {
        Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
        gui.attachChild(activator);
        // Set.add returns true only the first time a title is added, so only the first attach for
        // that title opens help on its own.
        if( visited.add(title) ) {
            showHelp = true;
        } 
    }
    
    public void detach() {
        // Closes the window as well as removing the button, so nothing from this popup stays on
        // screen.
        close();
        activator.removeFromParent();
    }
    
    public void setText( String text ) {
        this.text = text;
        textLabel.setText(text);
    }
    
    public void setText( String... lines ) {
        // Joins the lines with newlines; for example ("a", "b") gives "a\nb".
        this.text = String.join("\n", lines);
        textLabel.setText(text);
    }
    
    public String getText() {
        return text;
    }
    
    public void release() {
        // Removes only the button; an open window stays attached until close is called.
        activator.removeFromParent();
    }
    
    public void open() {
        showHelp = true;
    }
    
    public void close() {
        window.removeFromParent();
    }
    
    /**
     * Projects the parent's world bounds into GUI space and stores their per-axis min and max.
     * With no parent, both are set to the projected world origin. Returns false for other volume
     * types, which leaves the previous min and max in place.
     */
    protected boolean updateMinMax() {
        if( parent == null ) {
            min.set(worldToUi.apply(new Vector3f()));
            max.set(min);
            return true;
        }

        // Get the size of the bounding box in world, then 
        // convert to GUI.
        BoundingVolume bounds = parent.getWorldBound();
        Vector3f center = bounds.getCenter();
        boolean changed = false;
        if( bounds instanceof BoundingBox ) {
            BoundingBox bb = (BoundingBox)bounds;
            Vector3f v1 = worldToUi.apply(bb.getMin(null));
            Vector3f v2 = worldToUi.apply(bb.getMax(null));
            // Component-wise min and max, since projection can swap which corner is larger. For
            // example, v1 (100,50,0) and v2 (40,80,0) give min (40,50,0) and max (100,80,0).
            min.set(v1).minLocal(v2);
            max.set(v1).maxLocal(v2);
            changed = true;
        } else if( bounds instanceof BoundingSphere ) {
            BoundingSphere bs = (BoundingSphere)bounds;
            float radius = bs.getRadius();
            // Uses the cube around the sphere, projecting its two opposite corners.
            Vector3f v1 = worldToUi.apply(center.subtract(radius, radius, radius));
            Vector3f v2 = worldToUi.apply(center.add(radius, radius, radius));
            min.set(v1).minLocal(v2);
            max.set(v1).maxLocal(v2);
            changed = true;
        } else {
            log.warn("Incompatible bounding volume:" + bounds);
        }
        return changed;
    }

    protected void resetActivatorLocation() {
        // The result is not checked; if projection fails, the previous min and max are used.
        updateMinMax();
        Vector3f size = activator.getSize();
        float z = 0;
        // Lemur places a panel by its top-left, so this aligns the button's right edge with max.x
        // and sits its bottom on max.y. For example, max (300,200) and size (40,20) give
        // (260,220).
        activator.setLocalTranslation(max.x - size.x, max.y + size.y, z);

        if( showHelp ) {
            showHelp = false;
            // Attached to the popup GUI node here, on the button's update, so the window can be
            // positioned in the same frame.
            Node gui = GuiGlobals.getInstance().getPopupState().getGuiNode();
            gui.attachChild(window);
        }
        if( window.getParent() != null ) {
            // Make sure it's still on screen
            Vector2f guiSize = GuiGlobals.getInstance().getPopupState().getGuiSize();
            Vector3f pref = window.getPreferredSize();
            pref = pref.mult(1.5f); // same scale as set in the constructor
            // Clamps x so the right edge stays within the GUI width, and keeps y at least the
            // window height so the bottom stays above 0. For example, width 800, scaled width 300
            // and max.x 600 give x 500.
            float x = Math.min(guiSize.x - pref.x, max.x);           
            float y = Math.max(pref.y, max.y + size.y);
            window.setLocalTranslation(x, y, z);
        }
    }
}
