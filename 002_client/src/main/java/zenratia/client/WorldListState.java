/*
 * Shows a window listing the worlds that WorldLibrary finds in the configured worlds folder.
 * Clicking a world loads it on a ProgressState worker and passes the resulting WorldManager to the
 * Command given to selectWorld. The window is rebuilt on every enable and removed on disable, so
 * the list matches the folder as it is when shown. Create New World hands over to
 * CreateWorldState, and Back just hides the window.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Command;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;

import java.io.File;

import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lists the worlds in the user's worlds folder; picking one loads it and
 *  hands the open WorldManager to the caller.
 */
public class WorldListState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldListState.class);

    private String title = "Worlds";
    private Command<WorldManager> onSelect;
    private Container window;

    public WorldListState() {
        // Starts hidden, so attaching the state shows nothing until selectWorld is called.
        setEnabled(false);
    }

    public void selectWorld( String title, Command<WorldManager> onSelect ) {
        this.title = title;
        this.onSelect = onSelect;
        if( isEnabled() ) {
            // Already showing: calling the hooks directly rebuilds the window with the new title
            // without touching the enabled flag.
            onDisable();
            onEnable();
        } else {
            setEnabled(true);
        }
    }

    /**
     * Loads on the caller's thread without ProgressState. An exception is thrown when the folder
     * holds no world.
     */
    public WorldManager loadWorld( File worldDir ) {
        WorldInfo info = WorldLibrary.load(worldDir);
        if( info == null ) {
            throw new RuntimeException("No world found in:" + worldDir);
        }
        return WorldManager.loadWorld(info);
    }

    protected void pick( WorldInfo info ) {
        log.info("pick(" + info + ")");
        // Hidden before the load starts, so the same world cannot be picked twice. If the load
        // fails, ProgressState shows the error and this window stays hidden.
        setEnabled(false);
        getState(ProgressState.class, true).run("Loading " + info.getName(),
                () -> WorldManager.loadWorld(info),
                world -> {
                    if( onSelect != null ) {
                        onSelect.execute(world);
                    }
                });
    }

    protected void createWorld() {
        setEnabled(false);
        getState(CreateWorldState.class, true).setEnabled(true);
    }

    protected void back() {
        setEnabled(false);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        window = new Container();
        window.setLocalScale(1.5f);
        window.addChild(new Label(title));
        Container list = window.addChild(new Container());
        for( WorldInfo info : WorldLibrary.list(ZenratiaConfig.getInstance().getWorldsDir()) ) {
            Button b = list.addChild(new Button(info.getName()));
            // Each click lambda captures its own loop's info, so every button loads its own world.
            b.addClickCommands(source -> pick(info));
        }
        window.addChild(new Button("Create New World")).addClickCommands(source -> createWorld());
        window.addChild(new Button("Back")).addClickCommands(source -> back());
        getState(GuiState.class, true).center(window);
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        // Safe only after onEnable has built the window. Since the state starts disabled,
        // BaseAppState never calls this first.
        window.removeFromParent();
    }
}
