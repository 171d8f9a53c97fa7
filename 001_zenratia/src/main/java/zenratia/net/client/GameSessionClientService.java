/*
 * Client side of the game session, working in two directions. Outgoing calls go to the server's
 * GameSession, which is looked up through RMI on first use and then cached. Incoming callbacks
 * arrive on an inner Callback object that is shared as the GameSessionListener during
 * initialization. Each callback is handed to the executor, which runs it on every registered
 * listener in turn. The executor decides which thread listeners run on, and the listener list is
 * copy-on-write, so listeners can be added or removed while a callback runs.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Client side of the game session: the server's GameSession over RMI, and the
 *  GameSessionListener callbacks passed on to local listeners through the executor.
 */
public class GameSessionClientService extends AbstractClientService implements GameSession {
    static Logger log = LoggerFactory.getLogger(GameSessionClientService.class);

    /**
     * Runs each dispatched callback; which thread that is depends on the executor passed to the
     * constructor.
     */
    private final Executor callbackExecutor;
    private RmiClientService rmiService;
    private GameSession delegate;
    /**
     * Copy-on-write, so dispatch loops over a snapshot, and an add or remove made during a
     * callback does not disturb that loop.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single Callback for the life of the service; this is the object shared with the server in
     * onInitialize.
     */
    private final Callback callback = new Callback();

    public GameSessionClientService( Executor callbackExecutor ) {
        this.callbackExecutor = callbackExecutor;
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionClientService requires RMI service");
        }
        // Shared before the server starts the session so that it can call us back.
        rmiService.share(callback, GameSessionListener.class);
    }

    /**
     *  The server shares the session only once play() was called, so look it up lazily.
     */
    protected GameSession getDelegate() {
        // Unlike AccountClientService, this does not wait. A lookup made before the server has
        // shared the session throws at once, and a failed lookup is not cached, so a later call
        // tries again.
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(GameSession.class);
            if( delegate == null ) {
                throw new RuntimeException("No game session found");
            }
        }
        return delegate;
    }

    public EntityId getAvatar() {
        return getDelegate().getAvatar();
    }

    public EntityId getCharacter() {
        return getDelegate().getCharacter();
    }

    public void setMovementInput( MovementInput input ) {
        getDelegate().setMovementInput(input);
    }

    public void executeShell( String cmd ) {
        getDelegate().executeShell(cmd);
    }

    /**
     * The varargs parms arrive as an Object[] and are passed on as that same array, not wrapped
     * again.
     */
    public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
        getDelegate().executeCommand(cmdId, subject, parms);
    }

    public void executeCommand( String cmd, EntityId subject, Object... parms ) {
        getDelegate().executeCommand(cmd, subject, parms);
    }

    public void runAction( EntityId target, int actionId, Object... parms ) {
        getDelegate().runAction(target, actionId, parms);
    }

    public void runAction( EntityId target, String actionName, Object... parms ) {
        getDelegate().runAction(target, actionName, parms);
    }

    public byte[] getCellArrayBytes( long id ) {
        return getDelegate().getCellArrayBytes(id);
    }

    public CellArray getCellArray( CellArrayId id ) {
        return getDelegate().getCellArray(id);
    }

    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
        getDelegate().saveBlueprintData(bpData, cellArray);
    }

    public void saveBlueprintData( BlueprintData bpData ) {
        // The cell array is transient in BlueprintData so it goes over as bytes
        getDelegate().saveBlueprintData(bpData, CellArrayProtocol.toBytes(bpData.array));
    }

    /**
     * Queues one task per callback. That task calls the listeners in list order, so a listener
     * that throws stops the remaining ones for that callback.
     */
    private void dispatch( java.util.function.Consumer<GameSessionListener> call ) {
        callbackExecutor.execute(() -> {
            for( GameSessionListener l : listeners ) {
                call.accept(l);
            }
        });
    }

    /**
     * Receives the server's calls. Each method only passes its arguments to dispatch and returns
     * without running listener code itself; setAvatar also logs the new avatar.
     */
    private class Callback implements GameSessionListener {
        public void setAvatar( EntityId avatar ) {
            log.info("setAvatar(" + avatar + ")");
            dispatch(l -> l.setAvatar(avatar));
        }

        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            dispatch(l -> l.showPrompt(target, type, prompt));
        }

        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            dispatch(l -> l.showOptions(target, options));
        }

        public void newConsoleMessage( String msg ) {
            dispatch(l -> l.newConsoleMessage(msg));
        }
    }
}
