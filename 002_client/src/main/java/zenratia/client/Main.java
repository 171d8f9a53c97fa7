package zenratia.client;

import com.jme3.app.BasicProfilerState;
import com.jme3.app.DebugKeysAppState;
import com.jme3.app.SimpleApplication;
import com.jme3.app.StatsAppState;
import com.jme3.app.state.AppState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.input.RawInputListener;
import com.jme3.input.event.JoyAxisEvent;
import com.jme3.input.event.JoyButtonEvent;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.style.Attributes;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.lemur.style.Styles;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MemoryDebugState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;
import com.simsilica.util.LogAdapter;

import java.io.File;

import zenratia.SystemInfo;
import zenratia.client.net.NetworkState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends SimpleApplication {

    static Logger log = LoggerFactory.getLogger(Main.class);

    public static void main( String... args ) throws Exception
    {
        LogAdapter.initialize();
        // Touched only to force the config singleton to load before any app state can ask for it.
        ZenratiaConfig.getInstance();

        Main main = new Main();

        AppSettings settings = new AppSettings(true);
        settings.setWidth(1280);
        settings.setHeight(720);
        settings.setVSync(true);
        settings.setGammaCorrection(false);

        // Values loaded from the saved "Zenratia" settings override the width, height and vsync
        // defaults set above, while the title set next always wins over any stored one.
        settings.load("Zenratia");
        settings.setTitle("Zenratia");

        settings.setUseJoysticks(true);

        settings.setSettingsDialogImage("/Interface/zenratia-test-title.png");

        main.setSettings(settings);

        main.start();
    }

    public Main() {
        // States attach in this order, so later states can look up earlier ones during their own
        // initialize; MainMenuState relies on ConfigurationState and GuiState being present.
        super( new AppState[] {
                    new StatsAppState(),
                    new DebugKeysAppState(),
                    new BasicProfilerState(false),
                    new ConfigurationState(),
                    new GuiState(),
                    new PerspectiveGuiState(),
                    new PostProcessingState(),
                    new OptionPanelState(),
                    new DebugHudState(),
                    new MemoryDebugState(),
                    new CommandConsoleState(),
                    new MessageState(),
                    new NetworkState(),
                    new MainMenuState(),
                    new GameSettingsState(),
                    
                    // Some global job threads
                    new JobState("regularWorkers", 4, Thread.MIN_PRIORITY),
                    new JobState("priorityWorkers", 4, Thread.MIN_PRIORITY),
                    new JobState("backgroundWorkers", 2, Thread.MIN_PRIORITY),                  
                    new ProgressState(),
                    new com.simsilica.mworld.view.ProgressState(),

                    new ScreenshotAppState("", System.currentTimeMillis())
               } );
    }
    @Override
    public void simpleInitApp() {
        // For some reason there is a SIMPLEAPP_Exit defined in SimpleApplication...
        // that I don't need at all.
        if( inputManager.hasMapping("SIMPLEAPP_Exit") ) {
            // Removed so Escape no longer quits the app outright; exiting goes through the menu's
            // Exit button instead.
            inputManager.deleteMapping("SIMPLEAPP_Exit");
        }
        
        // Might as well snapshot the machine info to a file
        SystemInfo.initialize(getContext()).write(new File("system-info.txt"));

        // Set the lost focus behavior
        setPauseOnLostFocus(false);
 
        setDisplayFps(false);
        setDisplayStatView(false);

        // The stats hiding key is bound by the StatsAppState... if it's
        // around.
        if( stateManager.getState(StatsAppState.class) != null ) {
            // The mapping only exists when StatsAppState is attached, so it is deleted only in
            // that case.
            inputManager.deleteMapping("SIMPLEAPP_HideStats");
        }
        
        // Setup the lemur bits 
        GuiGlobals.initialize(this);
        GuiGlobals globals = GuiGlobals.getInstance();
        MainGameFunctions.initializeDefaultMappings(globals.getInputMapper());
        // F_JME_STATS calls toggleStats on the stats state; it is looked up by class and passed on
        // even when absent.
        globals.getInputMapper().addDelegate(MainGameFunctions.F_JME_STATS,
                stateManager.getState(StatsAppState.class), "toggleStats");
    
        // And make the default style the glass style
        BaseStyles.loadGlassStyle();
        // Must follow loadGlassStyle, since the "glass" style has to be registered before it can
        // be the default.
        globals.getStyles().setDefaultStyle("glass");
                
        // And then fix up some of the glass style defaults.  Think
        // I want the background of the fps/status display to be transparent
        // because it's handy when it does not occlude anything but it 
        // also covers the background with its own background.
        Styles styles = globals.getStyles();
        Attributes attrs = styles.getSelector(DebugHudState.CONTAINER_ID, "glass");
        // Clearing the container background lets the debug HUD overlay the scene without its own
        // backdrop.
        attrs.set("background", null);
 
        // And the font color should be white .. and the background black but transparent
        // so we don't destroy the contrast we need to run around.
        attrs = styles.getSelector(DebugHudState.NAME_ID, "glass");
        attrs.set("color", ColorRGBA.White);
        // Half-transparent black behind white text keeps contrast over any terrain.
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        attrs.set("textHAlignment", HAlignment.Right);        
        attrs.set("insets", new Insets3f(0, 0, 0, 0));
        
        attrs = styles.getSelector(DebugHudState.VALUE_ID, "glass");
        attrs.set("color", ColorRGBA.White);
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));        
        attrs.set("insets", new Insets3f(0, 0, 0, 0));   
        
        attrs = styles.getSelector(MessageState.MESSAGE_LABEL_ID, "glass");
        attrs.set("background", new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));        
        attrs.set("shadowColor", new ColorRGBA(0, 0, 0, 1));        
    }
    
    /**
     * Logs joystick axis and button events only; all other input callbacks are no-ops.
     */
    public class TestJoystickEventListener implements RawInputListener {
       
        @Override
        public void beginInput() {
        }

        @Override
        public void endInput() {
        }

        @Override
        public void onJoyAxisEvent(JoyAxisEvent evt) {
            log.info("onJoyAxisEvent(" + evt + ")");
        }

        @Override
        public void onJoyButtonEvent(JoyButtonEvent evt) {            
            log.info("onJoyButtonEvent(button:" + evt.getButton() + ", buttonIndex:" + evt.getButtonIndex() + ", joyIndex:" + evt.getJoyIndex() + ", isPressed:" + evt.isPressed() + ")");
        }

        @Override
        public void onKeyEvent(KeyInputEvent evt) {
        }

        @Override
        public void onMouseButtonEvent(MouseButtonEvent evt) {
        }

        @Override
        public void onMouseMotionEvent(MouseMotionEvent evt) {
        }

        @Override
        public void onTouchEvent(TouchEvent evt) {
        }
    }
}
