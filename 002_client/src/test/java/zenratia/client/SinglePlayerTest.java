/*
 * Drives a headless jME application through a whole single-player round trip. It generates a
 * world, hosts it, creates and plays a character, edits and saves a blueprint, then starts a
 * second application that resumes the stored last game. The NetworkState subclass reports its two
 * screen steps into a shared blocking queue, so the test thread waits on poll instead of opening
 * screens. Work on app states goes through call, which enqueues it on the render thread and blocks
 * up to 60 seconds for the result, while find polls an entity set until a matching entity appears.
 */
package zenratia.client;

import com.jme3.app.SimpleApplication;
import com.jme3.app.state.AppStateManager;
import com.jme3.system.JmeContext;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import zenratia.client.net.NetworkState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.bp.BlueprintEditorState;
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectName;
import zenratia.net.client.GameSessionClientService;
import zenratia.net.AccountSession;
import zenratia.world.WorldInfo;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 *  Headless: create a world, host it, connect, create a character, play it,
 *  then continue the last game.
 */
public class SinglePlayerTest {

    /**
     * Holds at most ten markers, and add throws IllegalStateException once it is full, so markers
     * must be polled as they arrive.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

    /**
     * Overrides chooseCharacter and startGame to post "choose" and "game" instead, which the test
     * polls for after startSinglePlayer and after play.
     */
    private class TestNetworkState extends NetworkState {
        protected void chooseCharacter() {
            events.add("choose");
        }

        protected void startGame() {
            events.add("game");
        }
    }

    /**
     * stateAttached has an empty body, so attaching this menu skips whatever PlayerMenuState does
     * at that point.
     */
    private static class Menu extends PlayerMenuState {
        @Override
        public void stateAttached( AppStateManager stateManager ) {
        }
    }

    /**
     * Gives the test the editor's name fields and getSelectedType, so it types text by setting the
     * fields directly instead of sending key events.
     */
    private static class Editor extends BlueprintEditorState {
        void type( String text, String object ) {
            name.setText(text);
            objectName.setText(object);
        }

        int selected() {
            return getSelectedType();
        }
    }

    /**
     * Waits in 50 ms steps, calling applyChanges to pull in entities added since the set was made,
     * and returns the first match's id. It has no timeout of its own, so only the test's 240
     * second limit bounds it.
     */
    private EntityId find( EntityData ed, ComponentFilter filter, Class type ) throws InterruptedException {
        EntitySet set = ed.getEntities(filter, type);
        while( set.isEmpty() ) {
            Thread.sleep(50);
            set.applyChanges();
        }
        EntityId result = set.iterator().next().getId();
        set.release();
        return result;
    }

    /**
     * simpleInitApp is empty, so only the given states run. The app starts headless on its own
     * thread, and the loop spins until the network state has initialized, because every later call
     * uses it.
     */
    private SimpleApplication start( NetworkState net ) throws InterruptedException {
        SimpleApplication app = new SimpleApplication(new ConfigurationState(), new ProgressState(),
                                                      new CreateWorldState(), new PostProcessingState(), net) {
            public void simpleInitApp() {
            }
        };
        app.start(JmeContext.Type.Headless);
        while( !net.isInitialized() ) {
            Thread.sleep(10);
        }
        return app;
    }

    /**
     * A timeout, or an exception thrown inside c, reaches the test thread as TimeoutException or
     * ExecutionException from get.
     */
    private <T> T call( SimpleApplication app, java.util.concurrent.Callable<T> c ) throws Exception {
        return app.enqueue(c).get(60, TimeUnit.SECONDS);
    }

    @Test(timeout = 240000)
    public void hostCreateCharacterPlayAndContinue() throws Exception {
        // Setting zenratia.home before the config is read points the worlds folder at a fresh temp
        // directory, which is why exactly one world is listed below.
        File home = Files.createTempDirectory("zenratia-sp").toFile();
        System.setProperty("zenratia.home", home.getPath());
        File worlds = ZenratiaConfig.getInstance().getWorldsDir();

        NetworkState net = new TestNetworkState();
        SimpleApplication app = start(net);
        CreateWorldState create = call(app, () -> app.getStateManager().getState(CreateWorldState.class));

        // Bad input is refused, good input generates the world off the app thread
        assertFalse(call(app, () -> create.generate(" ", "12")));
        // A seed with a trailing letter is refused as well; the accepted seed 1234 is checked on
        // the listed world.
        assertFalse(call(app, () -> create.generate("Test", "12x")));
        assertTrue(call(app, () -> create.generate("Test", "1234")));
        ProgressState progress = app.getStateManager().getState(ProgressState.class);
        // Generation runs in the background, so the test polls the progress state's running list
        // on the app thread until it is empty.
        while( call(app, () -> progress.getRunning().size()) > 0 ) {
            Thread.sleep(100);
        }
        List<WorldInfo> list = WorldLibrary.list(worlds);
        assertEquals(1, list.size());
        assertEquals(1234, list.get(0).getSeed());
        assertTrue(list.get(0).getFile("preview.png").exists());

        // Post processing follows the state's enabled flag
        PostProcessingState post = app.getStateManager().getState(PostProcessingState.class);
        assertTrue(call(app, () -> app.getViewPort().getProcessors().contains(post.getFilterPostProcessor())));
        call(app, () -> { post.setEnabled(false); return true; });
        assertFalse(call(app, () -> app.getViewPort().getProcessors().contains(post.getFilterPostProcessor())));

        WorldManager world = WorldManager.loadWorld(list.get(0));
        // A null game means no stored character, so the connection stops at the chooser and posts
        // "choose".
        call(app, () -> { net.startSinglePlayer(world, null); return true; });
        assertEquals("choose", events.poll(60, TimeUnit.SECONDS));

        AccountSession account = net.getConnection().getService(AccountSession.class);
        // An empty name gives null instead of a character id.
        assertNull(account.createCharacter(""));
        EntityId ann = account.createCharacter("Ann");
        assertTrue(account.getCharacters().contains(ann));
        call(app, () -> { net.play(ann); return true; });
        assertEquals("game", events.poll(60, TimeUnit.SECONDS));
        Name name = net.getConnection().getEntityData().getComponent(ann, Name.class);
        assertEquals("Ann", name.getName());

        // The blueprint editor fills cells with the Build Wand's type on two layers, undoes the
        // last cell and a name change, and saves a new blueprint for the player
        EntityData ed = net.getConnection().getEntityData();
        GameSessionClientService session = net.getConnection().getService(GameSessionClientService.class);
        // Type 5 is selected on the Build Wand before the editor opens; the loop below waits until
        // the editor reports that same type.
        session.runAction(find(ed, Filters.fieldEquals(Name.class, "name", "Build Wand"), Name.class), "selectType", 5);
        Editor editor = new Editor();
        // GuiGlobals must be initialized before the Lemur-based states attach, and both are
        // attached on the app thread.
        call(app, () -> { GuiGlobals.initialize(app); app.getStateManager().attachAll(new Menu(), editor); return true; });
        // Reads 0 until the editor has initialized, then its selected type, which the filled cells
        // will carry.
        while( call(app, () -> editor.isInitialized() ? editor.selected() : 0) != 5 ) {
            Thread.sleep(50);
        }
        // update() records typed text, as it does each frame while the tab shows
        call(app, () -> {
                editor.type("Lamp", "Lamp");
                editor.update(0);
                // Cell (3,4) is filled on layer 0, then (3,4) and (6,6) on layer 1, and undo drops
                // (6,6). What is saved is one column two layers high at offset (3,0,4), as the
                // asserts below check.
                editor.clickCell(3, 4);
                editor.setLayer(1);
                editor.clickCell(3, 4);
                editor.clickCell(6, 6);
                editor.undo();
                editor.type("Lamp2", "Lamp");
                editor.update(0);
                // This undo reverts the rename to Lamp2, so the blueprint is saved and found under
                // "Lamp".
                editor.undo();
                editor.save();
                return true;
            });
        EntityId lamp = find(ed, Filters.fieldEquals(BlueprintInfo.class, "name", "Lamp"), BlueprintInfo.class);
        BlueprintInfo info = ed.getComponent(lamp, BlueprintInfo.class);
        assertEquals(session.getAvatar(), info.getParent());
        assertEquals(new Vec3i(3, 0, 4), info.getOffset());
        assertEquals("Lamp", ed.getComponent(lamp, ObjectName.class).getName(ed));
        String shape = ed.getComponent(lamp, ShapeInfo.class).getShapeName(ed);
        // The shape name is a cell-array file name; its id fetches the raw bytes from the session,
        // which CellArrayProtocol decodes.
        CellArray cells = CellArrayProtocol.fromBytes(session.getCellArrayBytes(CellArrayId.fromFileName(shape).getId()));
        assertEquals(new Vec3i(1, 2, 1), cells.getSize());
        assertEquals(5, cells.getCell(0, 0, 0));
        assertEquals(5, cells.getCell(0, 1, 0));

        // The lastGame entry holds the played character and its world folder, which the continue
        // step uses.
        GameInfo last = call(app, () -> app.getStateManager().getState(ConfigurationState.class).getGameInfo("lastGame"));
        assertEquals(ann, last.character);
        app.stop(true);

        // Continue: the stored character plays straight away.  jME locks its serializer
        // registry once a server ran, so unlock it for the second server in this JVM.
        com.jme3.network.serializing.Serializer.setReadOnly(false);
        NetworkState net2 = new TestNetworkState();
        SimpleApplication app2 = start(net2);
        // The world is reloaded from the folder stored in the game info, not from the first
        // WorldManager.
        WorldManager again = new WorldListState().loadWorld(last.worldDir);
        // Passing the stored game skips the chooser, so the next marker is "game" with no "choose"
        // before it.
        call(app2, () -> { net2.startSinglePlayer(again, last); return true; });
        assertEquals("game", events.poll(60, TimeUnit.SECONDS));
        assertEquals(ann, net2.getConnection().getService(AccountSession.class).getCharacters().get(0));
        app2.stop(true);
    }
}
