package zenratia.client;

import com.jme3.app.SimpleApplication;
import com.jme3.system.JmeContext;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import zenratia.client.net.NetworkState;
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

    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);

    private class TestNetworkState extends NetworkState {
        protected void chooseCharacter() {
            events.add("choose");
        }

        protected void startGame() {
            events.add("game");
        }
    }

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

    private <T> T call( SimpleApplication app, java.util.concurrent.Callable<T> c ) throws Exception {
        return app.enqueue(c).get(60, TimeUnit.SECONDS);
    }

    @Test(timeout = 240000)
    public void hostCreateCharacterPlayAndContinue() throws Exception {
        File home = Files.createTempDirectory("zenratia-sp").toFile();
        System.setProperty("zenratia.home", home.getPath());
        File worlds = ZenratiaConfig.getInstance().getWorldsDir();

        NetworkState net = new TestNetworkState();
        SimpleApplication app = start(net);
        CreateWorldState create = call(app, () -> app.getStateManager().getState(CreateWorldState.class));

        // Bad input is refused, good input generates the world off the app thread
        assertFalse(call(app, () -> create.generate(" ", "12")));
        assertFalse(call(app, () -> create.generate("Test", "12x")));
        assertTrue(call(app, () -> create.generate("Test", "1234")));
        ProgressState progress = app.getStateManager().getState(ProgressState.class);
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
        call(app, () -> { net.startSinglePlayer(world, null); return true; });
        assertEquals("choose", events.poll(60, TimeUnit.SECONDS));

        AccountSession account = net.getConnection().getService(AccountSession.class);
        assertNull(account.createCharacter(""));
        EntityId ann = account.createCharacter("Ann");
        assertTrue(account.getCharacters().contains(ann));
        call(app, () -> { net.play(ann); return true; });
        assertEquals("game", events.poll(60, TimeUnit.SECONDS));
        Name name = net.getConnection().getEntityData().getComponent(ann, Name.class);
        assertEquals("Ann", name.getName());

        GameInfo last = call(app, () -> app.getStateManager().getState(ConfigurationState.class).getGameInfo("lastGame"));
        assertEquals(ann, last.character);
        app.stop(true);

        // Continue: the stored character plays straight away.  jME locks its serializer
        // registry once a server ran, so unlock it for the second server in this JVM.
        com.jme3.network.serializing.Serializer.setReadOnly(false);
        NetworkState net2 = new TestNetworkState();
        SimpleApplication app2 = start(net2);
        WorldManager again = new WorldListState().loadWorld(last.worldDir);
        call(app2, () -> { net2.startSinglePlayer(again, last); return true; });
        assertEquals("game", events.poll(60, TimeUnit.SECONDS));
        assertEquals(ann, net2.getConnection().getService(AccountSession.class).getCharacters().get(0));
        app2.stop(true);
    }
}
