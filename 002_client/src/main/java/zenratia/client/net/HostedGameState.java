/*
 * Hosts a world inside the client process. The constructor reserves a free loopback port.
 * initialize registers the world's parts and the game systems in a GameSystemManager, builds a jME
 * server on that port with the entity, chat, Ethereal, world, account and game session services,
 * and shares a ServerClock over RMI. It then starts the game loop and the server. ConnectionState
 * connects using GAME_NAME, VERSION and getPort, and close tears down the loop, then the server,
 * then the world.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.MessageConnection;
import com.jme3.network.Server;
import com.jme3.network.base.DefaultServer;
import com.jme3.network.kernel.tcp.SelectorKernel;
import com.jme3.network.kernel.udp.UdpKernel;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.es.server.EntityUpdater;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.World;
import com.simsilica.mworld.net.WorldHostedService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import zenratia.cmd.CommandSystem;
import zenratia.es.ObjectTypeInfo;
import zenratia.net.NetSerializers;
import zenratia.net.server.AccountHostedService;
import zenratia.net.server.GameSessionHostedService;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;
import zenratia.sim.MovementSystem;
import zenratia.sim.PathRecorderSystem;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hosts a world locally: a jME network server on a free loopback port plus the
 *  game systems running in their own game loop.
 */
public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    /**
     * The client sends these two values when it connects, and the server accepts only an exact
     * match.
     */
    public static final String GAME_NAME = "Zenratia";
    public static final int VERSION = 1;

    private final WorldManager world;
    private final int port;
    private GameSystemManager systems;
    private GameLoop loop;
    private Server server;

    public HostedGameState( WorldManager world ) {
        this.world = world;
        // Port 0 asks the OS for any free port. The socket is closed at the end of the try, so the
        // port is free again for the server to bind in initialize.
        try( ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()) ) {
            this.port = s.getLocalPort();
        } catch( IOException e ) {
            // Fails in the constructor, before the state is ever attached.
            throw new RuntimeException("No free port found", e);
        }
    }

    public int getPort() {
        return port;
    }

    public WorldManager getWorld() {
        return world;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    @Override
    protected void initialize( Application app ) {
        EntityData ed = world.getEntityData();
        systems = new GameSystemManager();
        // Objects are registered under a class key so the systems and hosted services can look
        // them up by type.
        systems.register(WorldManager.class, world);
        systems.register(World.class, world.getWorld());
        systems.register(CellArrayStorage.class, world.getCellArrayStorage());
        systems.register(EntityData.class, ed);
        systems.register(CommandSystem.class, new CommandSystem<>());
        systems.register(ShellService.class, new ShellService());
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(MPhysSystem.class, new MPhysSystem(new MBlockCollisionSystem<EntityId>(world.getPhysicalWorld())));
        systems.register(MovementSystem.class, new MovementSystem());
        // Maps an entity to the type name from its ObjectTypeInfo component. An entity without one
        // maps to null.
        systems.register(ObjectTypeRegistry.class, new ObjectTypeRegistry<Activator, EntityId>(id -> {
                ObjectTypeInfo type = ed.getComponent(id, ObjectTypeInfo.class);
                return type == null ? null : type.getTypeName(ed);
            }));

        NetSerializers.initialize();
        InetAddress lo = InetAddress.getLoopbackAddress();
        // The TCP and UDP kernels both bind the loopback address on the reserved port, so only
        // processes on this machine can connect.
        server = new DefaultServer(GAME_NAME, VERSION, new SelectorKernel(lo, port), new UdpKernel(lo, port));
        EntityDataHostedService edHost = new EntityDataHostedService(MessageConnection.CHANNEL_DEFAULT_RELIABLE,
                                                                     world.getEntityData());
        RmiHostedService rmi = new RmiHostedService();
        // The session service gets the whole system manager, while the account service gets the
        // WorldManager.
        server.getServices().addServices(new RpcHostedService(), rmi,
                                         edHost,
                                         new ChatHostedService(),
                                         new EtherealHost(),
                                         new WorldHostedService(world.getWorld()),
                                         new AccountHostedService(world),
                                         new GameSessionHostedService(systems));

        // Sends the entity changes to the clients every step
        systems.addSystem(new EntityUpdater(edHost));
        // The clock reads the loop's step time at the current nanoTime. shareGlobal offers it to
        // every connection under the ServerClock interface, and the client's TimeState samples it
        // to work out its offset.
        rmi.shareGlobal(new TimeState.ServerClock() {
                public long getTime() {
                    return systems.getStepTime().getUnlockedTime(System.nanoTime());
                }
            }, TimeState.ServerClock.class);

        // The loop starts before the server, so the systems are already running when the first
        // client arrives.
        loop = new GameLoop(systems);
        loop.start();
        server.start();
        log.info("Hosting " + world.getInfo() + " on port:" + port);
    }

    /**
     *  Stops the loop and the server and closes the world; safe to call twice.
     */
    public void close() {
        // Each part is nulled after it is stopped, so a second call skips it.
        if( loop != null ) {
            loop.stop();
            loop = null;
        }
        if( server != null ) {
            if( server.isRunning() ) {
                server.close();
            }
            server = null;
            // The world is closed inside the server branch, so it is closed once, and only if
            // initialize created the server.
            world.close();
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Detaching the state shuts everything down through close.
        close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
