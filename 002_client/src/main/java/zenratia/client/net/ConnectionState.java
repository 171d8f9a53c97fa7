/*
 * Opens a jME network client to host:port when the state is attached. It registers the RPC, RMI,
 * entity data, chat, game session, account and world client services, and then starts the client.
 * A TimeState built on the RMI service is attached alongside and is detached again in cleanup. The
 * onConnected callback is moved to the app thread with enqueue. getService and getEntityData need
 * initialize to have run, because client is null until then.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rpc.RpcClientService;
import com.simsilica.es.EntityData;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.mworld.net.WorldClientService;
import com.simsilica.net.client.ChatClientService;

import java.io.IOException;

import zenratia.net.NetSerializers;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The client's connection to a game server and its client services.
 */
public class ConnectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    private final String host;
    private final int port;
    private final Runnable onConnected;
    private Client client;
    private TimeState time;

    /**
     *  onConnected runs on the app thread once the connection is up.
     */
    public ConnectionState( String host, int port, Runnable onConnected ) {
        this.host = host;
        this.port = port;
        this.onConnected = onConnected;
    }

    /**
     *  The client service that is an instance of type, e.g. World or AccountSession.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService( Class<T> type ) {
        // The service manager looks services up with isInstance, so interfaces work too
        return (T)client.getServices().getService((Class)type);
    }

    public EntityData getEntityData() {
        return getService(EntityDataClientService.class).getEntityData();
    }

    public TimeSource getRemoteTimeSource() {
        return time;
    }

    @Override
    protected void initialize( Application app ) {
        // Registers the same serializers HostedGameState registers, so both ends can read each
        // other's messages.
        NetSerializers.initialize();
        log.info("Connecting to:" + host + ":" + port);
        try {
            // The game name and version must equal those HostedGameState gives its server, or the
            // connection is refused. The port is passed twice, once for TCP and once for UDP.
            client = Network.connectToServer(HostedGameState.GAME_NAME, HostedGameState.VERSION, host, port, port);
        } catch( IOException e ) {
            // A failed connect turns into an unchecked exception thrown from initialize.
            throw new RuntimeException("Error connecting to:" + host + ":" + port, e);
        }
        // Services are added before start, so they are in place when the connection comes up. The
        // game session service gets a runner that queues work onto the app thread.
        client.getServices().addServices(new RpcClientService(), new RmiClientService(),
                                         new EntityDataClientService(MessageConnection.CHANNEL_DEFAULT_RELIABLE),
                                         new ChatClientService(),
                                         new GameSessionClientService(r -> app.enqueue(r)),
                                         new AccountClientService(),
                                         new WorldClientService());
        // The listener is registered before start, so the connected event cannot be missed.
        client.addClientStateListener(new ClientStateListener() {
            public void clientConnected( Client c ) {
                log.info("clientConnected(" + c + ")");
                if( onConnected != null ) {
                    app.enqueue(onConnected);
                }
            }

            public void clientDisconnected( Client c, DisconnectInfo info ) {
                log.info("clientDisconnected(" + c + ", " + info + ")");
            }
        });
        // TimeState gets the RMI service and keeps asking it for the server's ServerClock until
        // the shared object arrives.
        time = new TimeState(getService(RmiClientService.class));
        getStateManager().attach(time);
        client.start();
    }

    public void close() {
        // Does nothing before initialize or once the client is no longer connected, so calling it
        // again is harmless.
        if( client != null && client.isConnected() ) {
            client.close();
        }
    }

    @Override
    protected void cleanup( Application app ) {
        close();
        // TimeState was attached by this state, so it is detached with it.
        getStateManager().detach(time);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
