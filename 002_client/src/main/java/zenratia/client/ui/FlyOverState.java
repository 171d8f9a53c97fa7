/*
 * Shows a text label near the mouse once the cursor has rested over something that a registered
 * hit function recognizes. The state turns itself on only while at least one hit function is
 * registered. Each update either watches for the cursor leaving a shown label, finishes a delayed
 * hide, resets the rest timer on movement, or counts rest time. After more than flyOverTimeout
 * seconds at rest, the hit functions are asked once, in registration order. Hiding takes two
 * steps: hideFlyOver marks the label inactive, and update detaches it only after hideTime passes
 * the timeout.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.InputManager;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays flyover item names in the GUI.
 *
 */
public class FlyOverState extends BaseAppState {
    
    static Logger log = LoggerFactory.getLogger(FlyOverState.class);
 
    private InputManager inputManager;
    /**
     * The cursor position from the previous update, used to detect movement.
     */
    private Vector2f lastCursor = new Vector2f();
    /**
     * Seconds the cursor has stayed at lastCursor.
     */
    private float stationaryTime = 0;
    private float flyOverTimeout = 1.0f;
    /**
     * True once the current rest period has been hit tested, so the test runs only once per rest.
     */
    private boolean checked = false;
    private List<Function<Vector2f,String>> hitFunctions = new ArrayList<>();
  
    /**
     * The screen position where the current label was shown, used to tell when the cursor leaves
     * it.
     */
    private Vector2f popupPos = new Vector2f();
    private Container popup;
    private Label label;
    private float scale = 1.5f;
    private boolean active = false;
    /**
     * Seconds since the label was marked inactive while it is still attached.
     */
    private float hideTime = 0;
 
    public FlyOverState() {
        setEnabled(false);
    }
    
    /**
     *  Adds a function that can be used to "hit test".  If it returns
     *  null then no hit.  If it returns a non-null String then that
     *  text is shown in the flyover.
     */
    public void addHitFunction( Function<Vector2f,String> f ) {
        hitFunctions.add(f);
        // Enabled state follows the list: on with one or more functions, off when the last one is
        // removed.
        setEnabled(!hitFunctions.isEmpty());
    }
 
    public void removeHitFunction( Function<Vector2f,String> f ) {
        hitFunctions.remove(f);
        setEnabled(!hitFunctions.isEmpty());
    }
    
    public void clear() {
        hideFlyOver();
        // Presetting hideTime to the timeout makes the next update detach the popup. For example,
        // 1.0 + tpf 0.016 = 1.016, which exceeds 1.0.
        hideTime = flyOverTimeout;
    }

    @Override
    protected void initialize(Application app) {
        inputManager = app.getInputManager();       
        ElementId base = new ElementId("flyover");
        popup = new Container(base.child("container"));
        popup.setLocalScale(scale);
        label = popup.addChild( new Label("Text", base.child("label") ) );
    }

    @Override
    protected void cleanup(Application app) {
    }

    @Override
    protected void onEnable() {
        // An off-screen start point makes the first update see movement and begin a fresh rest
        // period.
        lastCursor.set(-100, -100);
        active = false;
        stationaryTime = 0;
        checked = false;
    }

    @Override
    protected void onDisable() {
        popup.removeFromParent();
    }
    
    public void update( float tpf ) {
        Vector2f pos = inputManager.getCursorPosition();
        
        if( active ) {
            // A squared distance over 25 means the cursor moved more than 5 pixels from where the
            // label was shown.
            if( pos.distanceSquared(popupPos) > 25 ) {
                hideFlyOver();
                // Restarts rest detection from the current position so the same spot can be tested
                // again.
                lastCursor.set(pos);
                checked = false;
            }
        } else if( popup.getParent() != null ) {        
            // Try real hard to hide it
            hideTime += tpf;
            // Only after the timeout is the popup detached and the cursor baseline reset.
            if( hideTime > flyOverTimeout ) {
                popup.removeFromParent();
                lastCursor.set(pos);
            }
        } else if( pos.distanceSquared(lastCursor) > 0 ) {
            lastCursor.set(pos);
            stationaryTime = 0;
            checked = false;
        } else {
            stationaryTime += tpf;
            if( !checked && stationaryTime > flyOverTimeout ) {
                checkHit(pos);
                checked = true;
            }
        }
    }
    
    protected void showFlyOver( String text, Vector2f pos ) {
        log.info( "Flyover:" + text + "  pos:" + pos );
        // If the same text is already active, the label is left where it is instead of following
        // small cursor moves.
        if( active && Objects.equals(text, label.getText()) ) {
            return;            
        }
        Vector2f uiPos = getState(GuiState.class).screenToUi(pos);
        popupPos.set(pos);
        active = true;
        label.setText(text);
        Vector3f pref = popup.getPreferredSize().mult(scale);
        // Centers the label horizontally on the cursor and sets its top 0.85 of its scaled height
        // above the cursor. For example, a scaled size of 100x20 gives (x-50, y+17). A z of 100
        // keeps it in front of other GUI.
        popup.setLocalTranslation(uiPos.x - pref.x * 0.5f, uiPos.y + pref.y * 0.85f, 100);
        getState(GuiState.class).getGuiRoot().attachChild(popup);
    }
    
    /**
     * Leaves the popup attached; update removes it once hideTime exceeds the timeout.
     */
    protected void hideFlyOver() {
        active = false;
        hideTime = 0;
    }
    
    protected void checkHit( Vector2f pos ) {
        log.info( "Check hit:" + pos );
        // The first function to return non-null text wins, and later functions are not called.
        for( Function<Vector2f,String> f : hitFunctions ) {
            String s = f.apply(pos);
            if( s != null ) {
                showFlyOver(s, pos);
                return;                
            }
        }
    }
}
