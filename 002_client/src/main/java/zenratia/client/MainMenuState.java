/*
 * Builds and shows the title-screen menu, whose buttons call back into this state by method name
 * to open a world list or the settings state, show a not-yet-implemented popup, or start a single
 * player game through the network state. Initialization reads the last played game from the
 * configuration state and adds a Continue button only when one is stored. Enabling attaches the
 * menu and help text to the GUI root and places them from the current GUI size. Starting a game
 * disables this state, which detaches both again.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.IconComponent;
import com.simsilica.lemur.event.PopupState;
import com.simsilica.state.CompositeAppState;

import zenratia.client.net.NetworkState;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world list and world creation children are registered in the constructor so menu actions and
 * update can reach them through getChild.
 */
public class MainMenuState extends CompositeAppState {
    
    static Logger log = LoggerFactory.getLogger(MainMenuState.class);
    
    private ConfigurationState config;
    private Container mainWindow;
    private Label help;
    /**
     * Set when a menu action hands control to a child; update watches it to know when to give
     * focus back to the menu.
     */
    private BaseAppState activeChild = null;
    /**
     * Null when the configuration has no "lastGame" entry; this decides both whether Continue is
     * offered and whether continueSinglePlayer does anything.
     */
    private GameInfo lastGame = null;
    /**
     * Makes the test-build warning appear only on the first enable, not each time the menu
     * returns.
     */
    private boolean firstTime = true;
    
    public MainMenuState() {
        super(new AppState[0]);
        
        addChild(new WorldListState(), false);
        addChild(new CreateWorldState(), false);
    }
    
    /**
     * The empty action array is passed straight to the option panel, so the popup carries no extra
     * actions from this code.
     */
    public void messagePopup(String title, String message) {
        log.info("Popup GUI size:" + getState(PopupState.class).getGuiSize());
 
        getState(OptionPanelState.class).show( title, message,
                                               new Action[0] );           
        
    }
    
    protected void singlePlayer() {
        log.info("singlePlayer()");
           
        WorldListState state = getChild(WorldListState.class); 
        this.activeChild = state;
        // The callback runs only once the player picks a world, and it starts the game with that
        // world.
        state.selectWorld("Single Player", new Command<WorldManager>() {
            public void execute( WorldManager info ) {
                startSinglePlayer(info);
            }
        });
    }

    protected void joinMultiplayer() {
        log.info("joinMultiplayer()");
        messagePopup("Notification", "Feature not yet implemented.");
    }

    protected void hostMultiplayer() {
        log.info("hostMultiplayer()");
        messagePopup("Notification", "Feature not yet implemented.");        
    }

    protected void startSinglePlayer( WorldManager world ) {
        log.info("startSinglePlayer(" + world + ")");
        // Null game info here means a fresh start, unlike continueSinglePlayer, which passes the
        // stored last game.
        getState(NetworkState.class).startSinglePlayer(world, null);      
        // Disabling detaches the menu and help label through onDisable.
        this.setEnabled(false);
    }

    protected void continueSinglePlayer() {
        log.info("continueSinglePlayer():" + lastGame);
        
        // The Continue button is only added when lastGame exists, but the method still returns
        // early if it is missing.
        if( lastGame == null ) {
            return;
        }
        
        // The world is reloaded from the directory stored in the last game info before the game is
        // started with both.
        WorldManager world = getState(WorldListState.class).loadWorld(lastGame.worldDir);
        log.info("world:" + world);
        getState(NetworkState.class).startSinglePlayer(world, lastGame);      
        this.setEnabled(false);
    }

    protected void settings() {
        log.info("settings()");
        getState(GameSettingsState.class).setEnabled(true);
    }

    @Override
    protected void initialize( Application app ) {
        // The true flag makes a missing configuration state an error rather than a null.
        config = getState(ConfigurationState.class, true);
        lastGame = config.getGameInfo("lastGame");
        
        mainWindow = new Container();
        mainWindow.setLocalScale(1.5f);
        Label title = mainWindow.addChild(new Label(""));
        title.setIcon(new IconComponent("Interface/zenratia-title-smaller.png"));
        title.setLocalScale(2f/3f);
        Vector3f pref = title.getPreferredSize();
        // The preferred size is shrunk by the same 2/3 as the scale, so a 600 by 300 icon reserves
        // 400 by 200 in the layout.
        pref = pref.mult(2f/3f);
        title.setPreferredSize(pref);
        title.setInsets(new Insets3f(40, 10, 0, 10));        
        Container menu = mainWindow.addChild(new Container());
        if( lastGame != null ) {
            menu.addChild(new ActionButton(new CallMethodAction("Continue Last World...", this, "continueSinglePlayer")));
        }
        menu.addChild(new ActionButton(new CallMethodAction(this, "singlePlayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "joinMultiplayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "hostMultiplayer")));
        menu.addChild(new ActionButton(new CallMethodAction(this, "settings")));
        // Exit calls the application's own stop method directly.
        ActionButton exit = mainWindow.addChild(new ActionButton(new CallMethodAction("Exit Game", app, "stop")));
        exit.setInsets(new Insets3f(10, 10, 10, 10));
        
 
        help = new Label("To start a new game:\n" +
                         "1) Select 'Single Player...'\n" +
                         "2) Click 'Create New World'\n" +
                         "3) Enter a name and a numeric seed.\n" +
                         "4) Optionally click 'Preview'\n" +
                         "5) Click 'Generate'\n" +
                         "6) Click 'Create Character'\n" +
                         "7) Fill in the info and click 'Create'\n" +
                         "8) Select the character and press 'Play'");
    }
    
    protected void cleanup( Application app ) {
    }
    
    @Override
    protected void onEnable() {
        Node gui = getState(GuiState.class, true).getGuiRoot();
        gui.attachChild(mainWindow);
        GuiGlobals.getInstance().requestFocus(mainWindow);
        gui.attachChild(help);
        resetPosition();
        
        if( firstTime ) {
            firstTime = false;
            // Queued on the application so the popup opens in a later update rather than from
            // inside onEnable.
            getApplication().enqueue(() -> {            
                messagePopup("Warning: Engine Test Build",
                             "WARNING: This is a test build and not a fully functional game.\n\n" +
                             "While the world data format is 99% stable, there are not yet any\n" +
                             "guarantees that the things you build will be compatible with the\n" +
                             "next version of the engine.\n\n" +
                             "Also, the world fractal will definitely change in a future version\n" +
                             "and make current terrain no longer 'fit' even if the data format\n" +
                             "doesn't change.\n\n" +
                             "Build cool things but remember that they may be locked to this engine version.");
                 });
        }
    }
    
    @Override
    public void update( float tpf ) {
        // Once the child a menu action opened has disabled itself, focus returns to the menu, and
        // it is cleared so this happens once; the Create New World form it opens keeps focus.
        if( activeChild != null && !activeChild.isEnabled() && !getChild(CreateWorldState.class).isEnabled() ) {
            GuiGlobals.getInstance().requestFocus(mainWindow);
            activeChild = null;
        }
    }
    
    @Override
    protected void onDisable() {
        mainWindow.removeFromParent();
        help.removeFromParent();
    }
    
    protected void resetPosition() {
        Vector2f screen = getState(GuiState.class, true).getGuiSize();
        
        // The window's size in screen units is its preferred size times its 1.5 scale; with a 720
        // high screen and a 450 high scaled window, y is 432 + 225 = 657, so the window's middle
        // sits at 60% of the height.
        Vector3f pref = mainWindow.getPreferredSize().mult(mainWindow.getLocalScale().x);
        float y = screen.y * 0.6f + pref.y * 0.5f;
        mainWindow.setLocalTranslation(100, y, 0);
        help.setLocalScale(1.5f);
        pref = help.getPreferredSize();
        // Scaled to match the 1.5 local scale; on a 1280 wide screen a 300 wide label becomes 450
        // and starts at x = 820, ending 10 units from the right edge.
        pref.multLocal(1.5f);
        help.setLocalTranslation(screen.x - pref.x - 10, screen.y - 10, 0);
    }
}
