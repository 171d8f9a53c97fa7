/*
 * Shows an in-game help window as a modal popup, with two columns of text above a close button.
 * The state starts disabled, and toggleEnabled flips it. Enabling centers the window and shows it
 * over a 75% black overlay, and disabling detaches it. The close button does not disable the state
 * itself; it fires T_RETURN_TO_GAME on GameSessionState.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TabbedPanel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a window with helpful information.
 *
 */
public class HelpMenuState extends BaseAppState {
    
    static Logger log = LoggerFactory.getLogger(HelpMenuState.class);
 
    private Container window;
    private TabbedPanel tabs;
    
    public HelpMenuState() {
        setEnabled(false);
    }
    
    /**
     * Each call flips between showing and hiding the help window.
     */
    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    /**
     * Called by name through CallMethodAction from the window's button, so renaming this method
     * breaks that button.
     */
    public void close() {    
        getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
    }
    
    @Override
    protected void initialize(Application app) {
        window = new Container();
        // Scales the window, and with it all of its text, by 1.5.
        window.setLocalScale(1.5f);

        window.addChild(new Label("In Game Help", new ElementId("window.title")));
        
        // Laying out along X puts col1 and col2 side by side.
        Container help = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        Container col1 = help.addChild(new Container());
        col1.setInsets(new Insets3f(10, 10, 10, 10));  
                
        Container col2 = help.addChild(new Container());
        col2.setInsets(new Insets3f(10, 10, 10, 10));
        
        // Line breaks and leading spaces in these strings set the indentation the Label shows.
        String left = 
"What can I do?\n" +
"    Currently, you can walk around the world and\n" +
"    build things including custom objects.\n" +
"    More exciting things to come in future updates.\n" +
"\n" + 
"What are the controls?\n" +
"    WASD moves and Mouse looks. Shift runs.\n" +
"    Space jumps.  'Q' flies up.\n" +
"    Left mouse deletes a block.\n" +
"    Right mouse places a block.\n" + 
"    'C' selects the block type under the cursor.\n" +
"    'E' opens the block type selector menu.\n" + 
"    Mouse wheel changes block rotation.\n" +
"    Tab opens/closes the player menu with the map.\n" +
"    'I' opens the inventory view.\n" +
"    Esc opens the in-game menu with the settings\n" +
"      menu, exit button, etc.\n" +
"    Enter/return opens the chat bar/command console\n" +
"      which in single player doesn't do much.\n" + 
"    F5 toggles third person view.\n" +
"    F10 toggles detailed JME frame stats.\n" +
"\n" +
"    PrtScr will save a screen shot.\n" +
"\n" + 
"If you take some cool screen shots and post them\n" +
"@ me and I'll repost them!"; 
        String right =
"Why are things so slow when I first start?\n" +
"    When a new world is created, the far buildings have to be\n" +
"    generated. This is currently kind of slow.\n" + 
"    You can tell if this is happening by looking at the upper\n" + 
"    right debug panel at 'Low:' with 'Queued' and 'Active'. \n" +
"    These indicate how many tiles are in progress with detailed\n" +
"    progress on the active items in the lower right of the screen.\n" +
"    Once this generation completes it is saved and won't have\n" +
"    to do it again for this world. Crossing a new tile boundary\n" +
"    will add 5 new tasks as it generates the newly discovered\n" +
"    tiles.\n" +
"\n" +
"Is lighting correct?\n" +
"    There are some bugs in the lighting updates as there are\n" + 
"    some differences in how dynamic lighting is calculated\n" + 
"    versus the whole world initial calculation.\n" +
"    Holding the control key and left clicking a block will \n" + 
"    regenerate the lighting for an area.\n" +
"    (Note: it's actually the full world generation that is most\n" +
"     wrong though.)";
        col1.addChild(new Label(left));
        col2.addChild(new Label(right));
        
        // The empty labels on each side share the row's spare width, which keeps the close button
        // centered.
        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new Label(""));
        // CallMethodAction calls close on this state by reflection when the button is pressed.
        ActionButton button = buttons.addChild(new ActionButton(new CallMethodAction(this, "close")));
        button.setTextHAlignment(HAlignment.Center);
        buttons.addChild(new Label(""));
    }
 
    @Override
    protected void cleanup(Application app) {
    }
 
    @Override
    protected void onEnable() {
        // Enqueuing runs the centering and display later in the application's update loop instead
        // of inside onEnable.
        getApplication().enqueue(()->{
            // The window is centered first so the modal popup appears already in place.
            getState(GuiState.class).center(window);
            GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.75f));
        });
    }
    
    public void update( float tpf ) {
    }
    
    @Override
    protected void onDisable() {
        // Detaches the modal window.
        window.removeFromParent();        
    }
}
