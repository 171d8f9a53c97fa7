/*
 * Starts a world, game loop, physics and a networked server with the game's hosted services on a
 * free loopback port, then plays a character through the client services. setUp creates the
 * character and waits for its avatar; the tests share that static state and run in name order, a_
 * to e_, each carrying on from the world the earlier ones left, so the blueprint count rises from
 * 4 to 5 and the sword stays moved. Listener callbacks feed three blocking queues that the tests
 * drain with timed polls.
 */
package zenratia.net;

import com.jme3.network.Client;
import com.jme3.network.MessageConnection;
import com.jme3.network.Network;
import com.jme3.network.base.DefaultServer;
import com.jme3.network.kernel.tcp.SelectorKernel;
import com.jme3.network.kernel.udp.UdpKernel;
import com.jme3.network.service.rmi.RmiClientService;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rpc.RpcClientService;
import com.jme3.network.service.rpc.RpcHostedService;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.*;
import com.simsilica.es.client.EntityDataClientService;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameLoop;
import com.simsilica.sim.GameSystemManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

import zenratia.cmd.CommandSystem;
import zenratia.es.*;
import zenratia.net.client.AccountClientService;
import zenratia.net.client.GameSessionClientService;
import zenratia.net.server.AccountHostedService;
import zenratia.net.server.GameSessionHostedService;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;
import zenratia.sim.PathRecorderSystem;
import zenratia.world.WorldLibrary;
import zenratia.world.WorldManager;

/**
 *  Plays a character through the real server stack over a loopback connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameSessionTest {

    /**
     * Temporary world directory, deleted in tearDown.
     */
    static File root;
    static WorldManager wm;
    static EntityData ed;
    static GameLoop loop;
    static MPhysSystem phys;
    static DefaultServer server;
    static Client client;
    static AccountClientService account;
    static GameSessionClientService session;
    static int port;
    /**
     * character and avatar are expected to be the same id; wand and backpack are looked up from
     * the avatar after play.
     */
    static EntityId character, avatar, wand, backpack;
    /**
     * avatars gets setAvatar ids from both players' listeners; messages gets console text; prompts
     * gets both prompt strings and option lists, hence Object.
     */
    static BlockingQueue<Object> avatars = new LinkedBlockingQueue<>();
    static BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    static BlockingQueue<Object> prompts = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void setUp() throws Exception {
        root = Files.createTempDirectory("zen-session").toFile();
        wm = WorldManager.createWorld(WorldLibrary.create(root, "Test", 12345));
        ed = wm.getEntityData();

        // Systems are registered under their classes before loop.start(), so the hosted services
        // and game jobs can look them up.
        GameSystemManager systems = new GameSystemManager();
        systems.register(WorldManager.class, wm);
        systems.register(World.class, wm.getWorld());
        systems.register(CellArrayStorage.class, wm.getCellArrayStorage());
        systems.register(EntityData.class, ed);
        // Object types resolve from each entity's ObjectTypeInfo; entities without one map to
        // null.
        systems.register(ObjectTypeRegistry.class, new ObjectTypeRegistry<Activator, EntityId>(id -> {
            ObjectTypeInfo t = ed.getComponent(id, ObjectTypeInfo.class);
            return t == null ? null : t.getTypeName(ed);
        }));
        systems.register(CommandSystem.class, new CommandSystem<>());
        systems.register(ShellService.class, new ShellService());
        systems.register(PathRecorderSystem.class, new PathRecorderSystem());
        systems.register(MPhysSystem.class, phys = new MPhysSystem(new MBlockCollisionSystem<>(wm.getPhysicalWorld())));
        loop = new GameLoop(systems);
        loop.start();

        // Called before the server or client is created.
        NetSerializers.initialize();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Binding to port 0 makes the system pick a free port; the socket is closed again so the
        // server can bind that port for both TCP and UDP.
        try( ServerSocket s = new ServerSocket(0, 1, lo) ) {
            port = s.getLocalPort();
        }
        // The game name and version 1 must match those connect passes, or the client is refused.
        server = new DefaultServer("ZenTest", 1, new SelectorKernel(lo, port), new UdpKernel(lo, port));
        server.getServices().addServices(new RpcHostedService(), new RmiHostedService(),
                new EntityDataHostedService(MessageConnection.CHANNEL_DEFAULT_RELIABLE, wm.getEntityData()),
                new ChatHostedService(), new EtherealHost(), new AccountHostedService(wm),
                new GameSessionHostedService(systems));
        server.start();

        account = new AccountClientService();
        // Runnable::run runs each listener callback straight away on the thread that dispatches
        // it.
        session = new GameSessionClientService(Runnable::run);
        client = connect(account, session);
        // The listener is added before client.start(), so the setAvatar call that play triggers
        // cannot be missed.
        session.addGameSessionListener(new DefaultGameSessionListener() {
            public void setAvatar( EntityId id ) { avatars.add(id); }
            public void newConsoleMessage( String msg ) { messages.add(msg); }
            public void showPrompt( EntityId target, PromptType type, String prompt ) { prompts.add(prompt); }
            public void showOptions( EntityId target, List<Option<EntityId>> options ) { prompts.add(options); }
        });
        client.start();

        // play answers through the setAvatar callback; poll returns null after 30 seconds, which
        // then fails the assertEquals.
        character = account.createCharacter("Tester");
        account.play(character);
        avatar = (EntityId)avatars.poll(30, TimeUnit.SECONDS);
        assertEquals(character, avatar);
        // The backpack is an entity whose ContainedIn container is the avatar; the wand is
        // whatever the avatar holds.
        backpack = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", avatar), ContainedIn.class);
        wand = ed.getComponent(avatar, Holding.class).getTarget();
    }

    /**
     * Adds the client counterparts of the hosted services; shared by both players, and the caller
     * must start the returned client.
     */
    static Client connect( AccountClientService account, GameSessionClientService session ) throws Exception {
        Client result = Network.connectToServer("ZenTest", 1, "127.0.0.1", port);
        result.getServices().addServices(new RpcClientService(), new RmiClientService(),
                new EntityDataClientService(MessageConnection.CHANNEL_DEFAULT_RELIABLE),
                new ChatClientService(), account, session);
        return result;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Each resource is checked for null because setUp may have failed part way.
        if( client != null ) client.close();
        if( server != null ) server.close();
        if( loop != null ) loop.stop();
        if( wm != null ) {
            wm.close();
            // Reverse sorted order deletes files before the directories that hold them.
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Checks every 20 ms for up to 30 seconds and fails the test with the description once the
     * deadline passes.
     */
    static void waitFor( String what, BooleanSupplier test ) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while( !test.getAsBoolean() ) {
            assertTrue("Timed out waiting for:" + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String name( EntityId id ) {
        Name n = ed.getComponent(id, Name.class);
        return n == null ? null : n.getName();
    }

    static Set<EntityId> contents( EntityId pack ) {
        return ed.findEntities(Filters.fieldEquals(ContainedIn.class, "container", pack), ContainedIn.class);
    }

    /**
     * Blueprints whose BlueprintInfo parent is the avatar.
     */
    static Set<EntityId> blueprints() {
        return ed.findEntities(Filters.fieldEquals(BlueprintInfo.class, "parent", avatar), BlueprintInfo.class);
    }

    @Test
    public void a_accountAndCharacter() {
        // Empty and null names are refused with null.
        assertNull(account.createCharacter(""));
        assertNull(account.createCharacter(null));
        assertTrue(account.getCharacters().contains(character));
        assertEquals("Tester", account.getCharacterName(character));
        assertEquals(wm.getWorldEntity(), account.getWorldEntity());
        assertEquals(avatar, session.getAvatar());

        // Wand in hand, backpack on the back with its items, the default blueprints copied
        assertEquals("Build Wand", name(wand));
        assertEquals("Digger", ed.getComponent(avatar, Holding.class).getManipulatorTypeName(ed));
        assertNotNull(ed.getComponent(backpack, AttachedTo.class));
        Set<String> items = new TreeSet<>();
        for( EntityId id : contents(backpack) ) {
            items.add(name(id));
        }
        // The wand in hand is itself one of the backpack's five items.
        assertEquals(new TreeSet<>(Arrays.asList("Axe", "Book", "Build Wand", "Object Tool", "Sword")), items);
        // A new character starts with four blueprints; c_ later expects a fifth after a copy.
        assertEquals(4, blueprints().size());
    }

    @Test
    public void b_digAndFill() throws Exception {
        // Waits until the avatar has a body resting on the ground, then makes it kinematic and
        // stops it so it stays over the same block for the ray below.
        waitFor("landing", () -> phys.getBody(avatar) != null && phys.getBody(avatar).onGround);
        MPhysSystem.Body body = phys.getBody(avatar);
        body.kinematic = true;
        body.velocity.set(0, 0, 0);
        // Gives the running loop time to apply the change.
        Thread.sleep(100);

        // Look straight down
        Quatd down = new Quatd().fromAngles(Math.PI / 2, 0, 0);
        // A quarter turn about x maps +Z onto -Y, so down.mult(UNIT_Z) points straight down.
        session.setMovementInput(new MovementInput(new Vec3d(), down, false, false));
        // Waits until the input has reached the server as a component, so the wand actions use the
        // new facing.
        waitFor("movement input", () -> ed.getComponent(avatar, MovementInput.class) != null);

        // Place the selected type on the block below the eye, then dig the placed block away
        World world = wm.getWorld();
        Vec3d eye = body.position.add(0, 1.5, 0);
        // First block hit within 10 units by a ray from 1.5 above the body position; adding the
        // hit face's normal gives the empty cell on top of it.
        BlockIterator.Intersection hit = phys.getCollisionSystem().rayIterator(new Rayd(eye, down.mult(Vec3d.UNIT_Z)), 10).next();
        Vec3d cell = hit.getBlock().toVec3d().add(hit.getNormal());
        // Saved so the test can check that digging removed only the placed block and left this one
        // as it was.
        int below = world.getWorldCell(hit.getBlock().toVec3d());
        assertEquals(0, MaskUtils.getType(world.getWorldCell(cell)));

        int stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);
        // Selecting a type and then running stopFilling places that type in the looked-at cell;
        // stopDigging later clears it.
        session.runAction(wand, "selectType", stone);
        session.runAction(wand, "stopFilling");
        waitFor("block placed", () -> MaskUtils.getType(world.getWorldCell(cell)) == stone);

        session.runAction(wand, "stopDigging");
        waitFor("block removed", () -> MaskUtils.getType(world.getWorldCell(cell)) == 0);
        assertEquals(MaskUtils.getType(below), MaskUtils.getType(world.getWorldCell(hit.getBlock().toVec3d())));
        // After selectType the wand's focus records the chosen block type.
        assertEquals(ObjectFocus.blockType(stone), ed.getComponent(wand, ObjectFocus.class));
    }

    @Test
    public void c_itemsAndObjects() throws Exception {
        EntityId sword = wm.findNamedEntity("Sword");
        EntityId tool = wm.findNamedEntity("Object Tool");

        // Inventory: drop into another slot, look, equip
        session.runAction(backpack, "drop", sword, 3, 1);
        // drop moves the sword to slot 3, 1 of the backpack.
        waitFor("drop", () -> ed.getComponent(sword, ContainedIn.class).getX() == 3);
        assertEquals(1, ed.getComponent(sword, ContainedIn.class).getY());
        // Cleared so the next poll sees only the Look dialog.
        prompts.clear();
        session.runAction(sword, "Look");
        assertTrue(String.valueOf(prompts.poll(30, TimeUnit.SECONDS)).contains("Sword"));
        session.runAction(sword, "Equip");
        waitFor("sword equipped", () -> sword.equals(ed.getComponent(avatar, Holding.class).getTarget()));

        // Object tool: equip selects a blueprint, place creates an object from it
        session.runAction(tool, "Equip");
        // Equipping the object tool switches the held manipulator to Creator and focuses one of
        // the avatar's blueprints.
        waitFor("tool equipped", () -> ed.getComponent(tool, ObjectFocus.class) != null);
        assertEquals("Creator", ed.getComponent(avatar, Holding.class).getManipulatorTypeName(ed));
        assertTrue(blueprints().contains(ed.getComponent(tool, ObjectFocus.class).getEntityId()));

        Vec3d spot = wm.getInfo().getSpawnPoint().add(3, 0, 3);
        session.runAction(tool, "place", spot);
        ComponentFilter<CreatedBy> mine = Filters.fieldEquals(CreatedBy.class, "creatorId", avatar);
        // The placed object is an entity created by the avatar that also has a blueprint source
        // and a spawn position.
        waitFor("placed", () -> ed.findEntity(mine, CreatedBy.class, BlueprintSource.class, SpawnPosition.class) != null);
        EntityId placed = ed.findEntity(mine, CreatedBy.class, BlueprintSource.class, SpawnPosition.class);

        // other copies the placed object's name but has a different creator, so it stands for
        // someone else's object.
        EntityId other = ed.createEntity();
        ed.setComponents(other, new CreatedBy(ed.createEntity()), ed.getComponent(placed, ObjectName.class));

        // The context menu offers delete only for the player's own objects
        prompts.clear();
        session.runAction(tool, "contextAction", placed, spot);
        // Each context action sends a prompt and then an option list: three options for an object
        // the player created, two for another's.
        prompts.poll(30, TimeUnit.SECONDS);
        assertEquals(3, ((List)prompts.poll(30, TimeUnit.SECONDS)).size());
        session.runAction(tool, "contextAction", other, spot);
        prompts.poll(30, TimeUnit.SECONDS);
        assertEquals(2, ((List)prompts.poll(30, TimeUnit.SECONDS)).size());

        session.runAction(tool, "copyBlueprint", placed);
        // Copying adds a fifth blueprint whose name ends in " Copy".
        waitFor("copy", () -> blueprints().size() == 5);
        assertTrue(blueprints().stream().anyMatch(b -> ed.getComponent(b, BlueprintInfo.class).getName().endsWith(" Copy")));

        // Deleting the other creator's object must leave it in place, while the player's own
        // object loses its CreatedBy.
        session.runAction(tool, "deleteObject", other);
        session.runAction(tool, "deleteObject", placed);
        waitFor("delete", () -> ed.getComponent(placed, CreatedBy.class) == null);
        assertNotNull(ed.getComponent(other, CreatedBy.class));
    }

    @Test
    public void d_shellAndCommands() throws Exception {
        messages.clear();
        // The result of the expression is expected back as a console message.
        session.executeShell("1 + 2");
        // The first Groovy script can take a while to compile
        assertTrue(messages.poll(60, TimeUnit.SECONDS).contains("3"));

        // The reply to stop parses as the recorded time in seconds, so 300 ms of sleep should give
        // at least 0.2.
        session.executeCommand("record", avatar);
        Thread.sleep(300);
        session.executeCommand("stop", avatar);
        String duration = messages.poll(30, TimeUnit.SECONDS);
        assertTrue(duration, Double.parseDouble(duration) >= 0.2);
    }

    @Test
    public void e_secondPlayerKeepsItemsApart() throws Exception {
        // Snapshot of the first backpack before the second player joins.
        Set<EntityId> mine = contents(backpack);
        AccountClientService otherAccount = new AccountClientService();
        GameSessionClientService otherSession = new GameSessionClientService(Runnable::run);
        Client other = connect(otherAccount, otherSession);
        // The second avatar also arrives on the shared avatars queue; messages and prompts are not
        // wired for this client.
        otherSession.addGameSessionListener(new DefaultGameSessionListener() {
            public void setAvatar( EntityId id ) { avatars.add(id); }
        });
        try {
            other.start();
            EntityId bob = otherAccount.createCharacter("Bob");
            otherAccount.play(bob);
            assertEquals(bob, avatars.poll(30, TimeUnit.SECONDS));

            // The first player's wand and items stay theirs; the second gets their own
            EntityId bobPack = ed.findEntity(Filters.fieldEquals(ContainedIn.class, "container", bob), ContainedIn.class);
            EntityId bobWand = ed.getComponent(bob, Holding.class).getTarget();
            assertEquals("Build Wand", name(wand));
            assertEquals(mine, contents(backpack));
            // Bob gets five items of his own, his held wand among them, none shared with the first
            // player.
            assertEquals(5, contents(bobPack).size());
            assertTrue(contents(bobPack).contains(bobWand));
            assertTrue(Collections.disjoint(mine, contents(bobPack)));
        } finally {
            // Closed here because tearDown closes only the first client.
            other.close();
        }
    }
}
