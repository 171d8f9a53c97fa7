/*
 * Shows a form for a world name and a numeric seed, with a random seed filled in. Preview checks
 * only the seed and draws a map around that seed's spawn into a label. Generate checks both,
 * creates and closes the world in a ProgressState task, and returns to the world list. The window
 * is rebuilt each time the state is enabled and removed when it is disabled.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.jme3.texture.Texture2D;
import com.jme3.texture.plugins.AWTLoader;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.mathd.Vec3d;

import java.util.Random;

import zenratia.world.WorldFractal;
import zenratia.world.WorldFractalFactory;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;
import zenratia.world.WorldUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Asks for a world name and numeric seed, previews the seed's map and
 *  generates the world into the user's worlds folder.
 */
public class CreateWorldState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateWorldState.class);

    private Container window;
    private TextField name;
    private TextField seed;
    private Label preview;

    public CreateWorldState() {
        // Starting disabled means no window is built until something enables the state.
        setEnabled(false);
    }

    /**
     *  Returns the seed, or null after telling the user what is wrong with the input.
     */
    protected Long checkInput( String worldName, String seedText ) {
        // The name is checked first, so with a blank name and a bad seed only the name message
        // shows.
        if( worldName == null || worldName.trim().isEmpty() ) {
            showMessage("Please enter a name for the world.");
            return null;
        }
        try {
            // Spaces are trimmed: " 42 " gives 42, while "4.2" or "abc" gives a message and null.
            return Long.parseLong(seedText.trim());
        } catch( NumberFormatException e ) {
            showMessage("The seed must be a number:" + seedText);
            return null;
        }
    }

    protected void showMessage( String message ) {
        log.info("showMessage(" + message + ")");
        OptionPanelState options = getState(OptionPanelState.class);
        if( options != null ) {
            options.show("Create World", message, new Action[0]);
        }
    }

    protected void preview() {
        // A fixed name is passed, so only the seed can be refused.
        Long s = checkInput("preview", seed.getText());
        if( s == null ) {
            return;
        }
        WorldFractal fractal = WorldFractalFactory.createSample(s);
        Vec3d spawn = WorldUtils.findSpawn(fractal);
        // 32 * 256 * 8 = 65536 world units across, centred on spawn, so the map starts 32768 units
        // to its west and north.
        double size = 32 * 256 * 8;
        Texture2D tex = new Texture2D(new AWTLoader().load(
                WorldUtils.createMapImage(fractal, 256, spawn.x - size * 0.5, spawn.z - size * 0.5, size), true));
        preview.setBackground(new QuadBackgroundComponent(tex));
        preview.setPreferredSize(new Vector3f(256, 256, 0));
        // Centred again because the preview has resized the window.
        getState(GuiState.class, true).center(window);
    }

    /**
     *  Starts generating the world off the render thread; returns false when the input is refused.
     */
    public boolean generate( String worldName, String seedText ) {
        Long s = checkInput(worldName, seedText);
        if( s == null ) {
            return false;
        }
        String trimmed = worldName.trim();
        // The task builds and closes the world, and close() runs with its result.
        getState(ProgressState.class, true).run("Generating " + trimmed, () -> {
                WorldInfo info = WorldLibrary.create(ZenratiaConfig.getInstance().getWorldsDir(), trimmed, s);
                // The manager is closed at once, so the world is complete on disk and released
                // before the list shows it.
                WorldManager.createWorld(info).close();
                return info;
            }, info -> close());
        // The form is hidden as soon as the task starts, so it cannot be submitted twice.
        setEnabled(false);
        return true;
    }

    protected void close() {
        setEnabled(false);
        WorldListState list = getState(WorldListState.class);
        // The world list is optional; without it the state just disables.
        if( list != null ) {
            list.setEnabled(true);
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // Rebuilt on each enable, so old text is dropped and a new random seed is shown.
        window = new Container();
        window.setLocalScale(1.5f);
        window.addChild(new Label("Create New World"));
        Container form = window.addChild(new Container());
        form.addChild(new Label("Name:"));
        name = form.addChild(new TextField(""), 1);
        name.setPreferredWidth(200);
        form.addChild(new Label("Seed:"));
        // nextInt(Integer.MAX_VALUE) returns 0 up to Integer.MAX_VALUE - 1, so the default seed is
        // never negative.
        seed = form.addChild(new TextField(String.valueOf(new Random().nextInt(Integer.MAX_VALUE))), 1);
        preview = window.addChild(new Label(""));
        Container buttons = window.addChild(new Container());
        buttons.addChild(new Button("Preview")).addClickCommands(source -> preview());
        buttons.addChild(new Button("Generate"), 1).addClickCommands(source -> generate(name.getText(), seed.getText()));
        buttons.addChild(new Button("Back"), 2).addClickCommands(source -> close());
        getState(GuiState.class, true).center(window);
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
        GuiGlobals.getInstance().requestFocus(name);
    }

    @Override
    protected void onDisable() {
        // Both fields give up focus so they do not keep taking keys after the window is removed.
        GuiGlobals.getInstance().releaseFocus(name);
        GuiGlobals.getInstance().releaseFocus(seed);
        window.removeFromParent();
    }
}
