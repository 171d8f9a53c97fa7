/*
 * Builds a modal settings window with tabs for controls, sound, rendering and debug. The window is
 * placed either centered or pinned near the top-left of the GUI. The state starts disabled:
 * enabling it shows the window as a popup, and disabling it removes the window. The back button
 * either asks GameSessionState to return to the game or disables this state directly. The invert-Y
 * flag lives in a versioned holder so that other code can poll it for changes.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Game settings panel with controls, sound, rendering and debug tabs.
 */
public class GameSettingsState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GameSettingsState.class);

    private Container window;
    private TabbedPanel tabs;
    private PropertyPanel rendering;
    private Container debugPanel;
    /**
     * Read by resetPosition; GameSessionState clears it while its Settings mode is open.
     */
    private boolean centered = true;

    private VersionedReference<TabbedPanel.Tab> currentTabRef;
    private VersionedHolder<Boolean> invertY = new VersionedHolder<>(false);
    
    /**
     * Starts hidden, so the window appears only once something enables this state.
     */
    public GameSettingsState() {
        setEnabled(false);
    }

    /**
     * Repositions only on a real change, so repeating the same value does nothing.
     */
    public void setCentered( boolean centered ) {
        if( this.centered == centered ) {
            return;
        }
        this.centered = centered;
        resetPosition();
    }
    
    public boolean isCentered() {
        return centered;
    }
    
    public Container getDebugPanel() {
        return debugPanel;
    }    

    public void setInvertY( boolean f ) {
        invertY.setObject(f);
    }
    
    public boolean getInvertY() {
        return invertY.getObject();
    }
    
    public VersionedReference<Boolean> createInvertYRef() {
        return invertY.createReference();
    }
    
    /**
     * With a session, returning to the game leaves Settings, and that mode's exit hook disables
     * this state; without a session, the state disables itself.
     */
    protected void back() {
        if( getState(GameSessionState.class) != null ) {
            getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
        } else {
            setEnabled(false);
        }        
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container();
        window.setLocalScale(1.5f);
        tabs = window.addChild(new TabbedPanel());
        
        // Tracks the selected tab so that update can notice when it changes.
        currentTabRef = tabs.getSelectionModel().createReference();

        window.addChild(new ActionButton(new CallMethodAction(this, "back")));
                
        PropertyPanel props = tabs.addTab("Controls", new PropertyPanel(null));
        // Bound by bean name to getInvertY and setInvertY, so those method names have to stay.
        props.addBooleanProperty("Invert Y", this, "invertY");
        
        tabs.addTab("Sound", new Label("TBD"));
        
        rendering = tabs.addTab("Rendering", new PropertyPanel(null));
        // A required lookup; the bloom sliders below edit the filter's values directly.
        PostProcessingState post = getState(PostProcessingState.class, true);
        rendering.getContainer().addChild(new Label("Post Processing:"));
        rendering.addBooleanProperty("Enabled", post, "enabled");
        rendering.addFloatProperty("Bloom Intensity", post.getBloomFilter(), "bloomIntensity", 0, 5, 0.1f);
        rendering.addFloatProperty("Blur Scale", post.getBloomFilter(), "blurScale", 0, 5, 0.1f);
        rendering.addFloatProperty("Down Sampling", post.getBloomFilter(), "downSamplingFactor", 0, 5000, 0.1f);
        rendering.addFloatProperty("Exposure Cut-off", post.getBloomFilter(), "exposureCutOff", 0, 1, 0.1f);
        rendering.addFloatProperty("Exposure Power", post.getBloomFilter(), "exposurePower", 0, 10, 0.1f);

        debugPanel = tabs.addTab("Debug", new Container());
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Deferred to the application queue, so the positioning and the popup happen on a later
        // update rather than inside the enable call.
        getApplication().enqueue(()->{
            resetPosition();
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0,0,0,0.01f));
        });
    }
 
    public void update( float tpf ) {
        // Reposition the window whenever the selected tab changes
        if( currentTabRef.update() ) {
            // Centering uses the window's preferred size, which changes with the tab's content.
            resetPosition();
        }     
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
    
    protected void resetPosition() {
        log.info("resetPosition() centered:" + centered);
        if( centered ) { 
            getState(GuiState.class).center(window);
        } else {
            float height = getState(GuiState.class).getGuiSize().y;
            // Pins the window's top-left corner 20 units in from the top and left edges; with a
            // 900-unit-tall GUI that puts it at y = 880.
            window.setLocalTranslation(20, height - 20, 0);
        }
    }
}
