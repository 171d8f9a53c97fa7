/*
 * Hosts one game session per logged-in connection. The session is bound to an already chosen
 * character entity, and hosting starts only through startHostingOnConnection(conn, character).
 * That call builds a GameSessionImpl, stores it as a connection attribute and shares it to the
 * client over RMI as GameSession. Only then does it initialize the session, which spawns the
 * character through Ethereal, and join the player to chat. start() must run first: it takes the
 * EntityData, registers commands, puts command and action names into the shared string table, sets
 * up object types and writes the world-owned default blueprints that each new session copies to
 * its avatar. Client commands go through the CommandSystem with the session as the context source.
 * ActivatorImpl gives actions the avatar's position and a pick ray, and stopHostingOnConnection
 * closes the session and clears the attribute.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;
import com.simsilica.action.ActionContext;
import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptProvider;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.bpos.net.BodyVisibility;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.server.EntityDataHostedService;
import com.simsilica.es.server.HostedEntityData;
import com.simsilica.ethereal.EtherealHost;
import com.simsilica.ext.mblock.CellArrayFunctions;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.io.CellArrayProtocol;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.sim.GameSystemManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import zenratia.GameConstants;
import zenratia.cmd.Command;
import zenratia.cmd.CommandSystem;
import zenratia.cmd.Context;
import zenratia.es.AttachedTo;
import zenratia.es.BlueprintInfo;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.Holding;
import zenratia.es.MovementInput;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.ObjectVolume;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.shell.CommandShell;
import zenratia.shell.ShellService;
import zenratia.sim.Activator;
import zenratia.sim.PathRecorderSystem;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates GameSession instances on incoming connections.
 */
public class GameSessionHostedService extends AbstractHostedConnectionService {
    static Logger log = LoggerFactory.getLogger(GameSessionHostedService.class);

    /**
     * Attribute key under which each connection's GameSessionImpl is stored; getGameSession and
     * stopHostingOnConnection read and clear it with the same key.
     */
    private static final String ATTRIBUTE_SESSION = GameSessionHostedService.class.getName(); 

    /**
     * Lookup point for the world, storage, shell, physics and command systems used throughout; set
     * once in the constructor.
     */
    private GameSystemManager gameSystems;
    /**
     * Null until start() copies it from the EntityDataHostedService, so the object type and
     * blueprint helpers only work after start().
     */
    private EntityData ed;
    private CommandSystem<GameSessionImpl, EntityId> cmdProc;
    private RmiHostedService rmiService;
    /**
     * Gets each session in startHostingOnConnection and loses it in stopHostingOnConnection; a
     * copy-on-write list lets connection threads add and remove without extra locking.
     */
    private List<GameSessionImpl> players = new CopyOnWriteArrayList<GameSessionImpl>();
    /**
     * Filled by setupObjectTypes; every session takes its backpack and wand contexts and its
     * action environment from this registry.
     */
    private ObjectTypeRegistry<Activator,EntityId> objectTypes;

    private ObjectType<Activator,EntityId> wandType;

    /**
     * Autohosting stays off, so the one-argument startHostingOnConnection is never driven by the
     * service manager and sessions start only through the overload that is given the logged-in
     * character.
     */
    public GameSessionHostedService( GameSystemManager gameSystems ) {
        this.gameSystems = gameSystems;

        // This service should never autohost because it only
        // complete autohosting when fully connected and logged in esssentially.
        setAutoHost(false);
    }

    /**
     * Needs ed to be set already, which is why start() calls it after fetching the EntityData; the
     * cast assumes the physics system's collision system is an MBlockCollisionSystem and throws a
     * ClassCastException otherwise.
     */
    protected void setupObjectTypes() {
        objectTypes = gameSystems.get(ObjectTypeRegistry.class);
        MBlockCollisionSystem collisionSystem
                = (MBlockCollisionSystem)gameSystems.get(MPhysSystem.class, true).getCollisionSystem();

        // Resolves a cell array by name from CellArrayStorage, so the object types set up below
        // can load shapes on demand.
        Function<String,CellArray> f = CellArrayFunctions.cellArrayStorage(gameSystems.get(CellArrayStorage.class));

        TemporaryObjectSetup.setupTypes(gameSystems.get(World.class), objectTypes, ed, f, collisionSystem);

        wandType = objectTypes.getType("BuildWand");
    }

    /**
     * Fails at initialization rather than on the first connection, because every session is shared
     * through RMI and fetches its client callback through it.
     */
    protected void onInitialize( HostedServiceManager s ) {
        this.rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException("GameSessionHostedService requires an RMI service.");
        }
    }

    public void terminate( HostedServiceManager serviceManager ) {
        super.terminate(serviceManager);
    }

    /**
     * The order of steps matters: ed must be set before commands are cached and object types are
     * built, and object types must exist before their action names can be cached.
     */
    public void start() {
        super.start();

        // For now, a cheap way to get the entity system
        EntityDataHostedService eds = getService(EntityDataHostedService.class);
        if( eds == null ) {
            throw new RuntimeException("AccountHostedService requires an EntityDataHostedService");
        }
        this.ed = eds.getEntityData();

        // Setup the command processor
        this.cmdProc = gameSystems.get(CommandSystem.class);        
        // record, play and stop pass the command's subject straight to the PathRecorderSystem.
        cmdProc.registerCommand("record", new RecordCommand());
        cmdProc.registerCommand("play", new PlayCommand());
        cmdProc.registerCommand("stop", new StopCommand());

        // One instance serves all four activation names and branches on the command string it
        // receives.
        ActivateCommand activate = new ActivateCommand();
        cmdProc.registerCommand("activatePrimary", activate);
        cmdProc.registerCommand("activatePrimaryAlt", activate);
        cmdProc.registerCommand("activateSecondary", activate);
        cmdProc.registerCommand("activateSecondaryAlt", activate);

        // Make sure the string cache contains all of the possible
        // command names.
        for( String s : cmdProc.getCommandNames() ) {
            // The true flag creates an id when the string is missing, so executeCommand(int, ...)
            // can later turn a client's numeric id back into this name.
            ed.getStrings().getStringId(s, true);
        }

        // Try to initialize the object working stuff
        setupObjectTypes();

        // Make sure all of the action names are also in the string cache
        for( ObjectType<Activator,EntityId> otype : objectTypes ) {
            // Caching each action name here lets runAction(EntityId, int, ...) resolve numeric
            // action ids sent by clients.
            for( String action : otype.getActionNames() ) {
                ed.getStrings().getStringId(action, true);
            }
        }
        // The default type is handled on its own after the loop; the null check covers a registry
        // that has no default type.
        ObjectType<Activator,EntityId> defaultType = objectTypes.getDefaultType();
        if( defaultType != null ) {
            for( String action : defaultType.getActionNames() ) {
                ed.getStrings().getStringId(action, true);
            }
        } 

        // Create a couple of basic blueprints for players to have
        // a clean room.
        createDefaultBlueprint("Chair", "Chair", "/Models/objects/chair.blocks", false, 0.25);
        // createDefaultBlueprint finds an existing world blueprint by name and overwrites it, so
        // running start() again refreshes these four instead of duplicating them; only Desk is
        // carved, which gives its shape name the "c_" prefix.
        createDefaultBlueprint("Desk", "Desk", "/Models/objects/desk.blocks", true, 0.25);
        createDefaultBlueprint("Stool", "Stool", "/Models/objects/stool.blocks", false, 0.25);
        createDefaultBlueprint("Table", "Table", "/Models/objects/table.blocks", false, 0.25);
    } 

    /**
     * Autohosting is disabled in the constructor, so this path should never be reached; it throws
     * to make any such call obvious.
     */
    public void startHostingOnConnection( HostedConnection conn ) {
        throw new UnsupportedOperationException("Autohosting not supported");        
    }

    /**
     * Called after login with the character to play; the steps below run in a fixed order so that
     * the attribute and the RMI share both exist before the session initializes.
     */
    public void startHostingOnConnection( HostedConnection conn, EntityId character ) {
        log.debug("startHostingOnConnection(" + conn + ", " + character + ")");

        // Create a new player session or whatnot.
        GameSessionImpl session = new GameSessionImpl(conn, character);
        // Stored before anything else so getGameSession can find the session for this connection
        // from here on.
        conn.setAttribute(ATTRIBUTE_SESSION, session);

        RmiRegistry rmi = rmiService.getRmiRegistry(conn);
        // Exposes the session's methods to the client under the GameSession interface.
        rmi.share(session, GameSession.class);

        players.add(session);

        // Do this after sharing the RMI in case it tries to 
        // callback to load the account player.
        session.initialize();

        // Need to join the player to the chat service too
        getService(ChatHostedService.class).startHostingOnConnection(conn, session.getPlayerName());
    }

    /**
     * Returns null for a connection that was never hosted or has already been stopped.
     */
    protected GameSessionImpl getGameSession( HostedConnection conn ) {
        return conn.getAttribute(ATTRIBUTE_SESSION);
    }

    /**
     * The null check turns a second stop, or a stop on a connection that was never hosted, into a
     * no-op.
     */
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");

        GameSessionImpl session = getGameSession(conn); 
        if( session != null ) {
            // Closing removes the avatar's shell; the attribute is cleared afterwards so a
            // repeated call finds nothing to close.
            session.close();
            players.remove(session);
            conn.setAttribute(ATTRIBUTE_SESSION, null);
        }
    }

    /**
     *  Loads the specified blocks file as a cell array.
     */
    protected CellArray loadCells( String resource ) {
        // Any load error becomes an unchecked RuntimeException that names the resource; no caller
        // catches it, so a bad model file aborts start() or session creation.
        try {
            return BlocksFileFormat.loadCellArray(resource);
        } catch( Exception e ) {
            throw new RuntimeException("Error loading:" + resource, e);
        }
    }

    /**
     * Default blueprints are the ones whose BlueprintInfo parent is the world entity, the same
     * parent that createDefaultBlueprint writes.
     */
    protected Set<EntityId> findDefaultBlueprints() {
        
        EntityId parent = gameSystems.get(WorldManager.class, true).getWorldEntity();
        ComponentFilter<BlueprintInfo> filter 
                        = Filters.fieldEquals(BlueprintInfo.class, "parent", parent);

        return ed.findEntities(filter, BlueprintInfo.class);
    }

    /**
     * Upserts the target's copy of a blueprint, matched on parent equal to the target and the same
     * name; the copy gets the source's name, shape and creator components with only the parent
     * changed, so both entities use the same shape name.
     */
    protected EntityId copyBlueprint( EntityId bp, EntityId target ) {
        
        BlueprintInfo bpInfo = ed.getComponent(bp, BlueprintInfo.class);

        ComponentFilter<BlueprintInfo> filter1 
                = Filters.fieldEquals(BlueprintInfo.class, "parent", target);
        ComponentFilter<BlueprintInfo> filter2
                = Filters.fieldEquals(BlueprintInfo.class, "name", bpInfo.getName());
        ComponentFilter<BlueprintInfo> filter = Filters.and(BlueprintInfo.class, filter1, filter2);

        EntityId entity = ed.findEntity(filter, BlueprintInfo.class);
        if( entity != null ) {
            log.info("Player:" + target + " already has bp:" + bpInfo);
        } else {
            log.info("Creating:" + bpInfo + " on player:" + target);
            entity = ed.createEntity();
        }
        // Components are set even when a copy already exists, so each new session resets a
        // same-named player blueprint to the world default's shape, object name and offset.
        ed.setComponents(entity, bpInfo.changeParent(target),
                                 ed.getComponent(bp, ObjectName.class),
                                 ed.getComponent(bp, ShapeInfo.class),
                                 ed.getComponent(bp, CreatedBy.class) );

        return entity;
    }
 
    /**
     * Upserts a world-owned blueprint keyed by parent (the world entity) and name, loading its
     * blocks file from the classpath resource path given.
     */
    protected EntityId createDefaultBlueprint( String bpName, String objectName, 
                                               String blocks, boolean carved, double scale ) {
        EntityId parent = gameSystems.get(WorldManager.class, true).getWorldEntity();

        ComponentFilter<BlueprintInfo> filter1 
                        = Filters.fieldEquals(BlueprintInfo.class, "parent", parent);
        ComponentFilter<BlueprintInfo> filter2 
                        = Filters.fieldEquals(BlueprintInfo.class, "name", bpName);
        ComponentFilter<BlueprintInfo> filter = Filters.and(BlueprintInfo.class, filter1, filter2);

        EntityId entity = ed.findEntity(filter, BlueprintInfo.class);
        if( entity == null ) {
            entity = ed.createEntity();
            log.info("Creating default blueprint for:" + bpName);
        } else {
            BlueprintInfo bpInfo = ed.getComponent(entity, BlueprintInfo.class);
            log.info("Found existing blueprint for:" + bpName + " : " + bpInfo);         
        }
      
        CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);

        // Create a blueprint as well
        CellArray cells = loadCells(blocks);
        // The cells are stored again on every call, and the returned id becomes the shape name
        // below.
        CellArrayId cellId = storage.store(cells);
        
        // Locate the bottom center of the blueprint.
        Vec3i offset = new Vec3i();
        // Integer division centers the cell array in x and z against the constant 5: a size of 10
        // gives 5 - 5 = 0, and a size of 7 gives 5 - 3 = 2; y stays 0.
        offset.x = 5 - cells.getSizeX() / 2;
        offset.z = 5 - cells.getSizeZ() / 2;

        // Carved blueprints use the same stored cells with a "c_" prefix added to the shape name;
        // saveBlueprintData follows the same rule.
        String shapeName = cellId.toFileName();
        if( carved ) {
            shapeName = "c_" + shapeName;
        }
        
        log.info("createing shapeId:" + shapeName);
        ed.setComponents(entity,
                         new BlueprintInfo(parent, bpName, offset),
                         ObjectName.create(objectName, ed),
                         ShapeInfo.create(shapeName, scale, ed),
                         new CreatedBy(parent));

        return entity;
    }

    /**
     * Deletes any "Build Wand" already rooted in the target's inventory and always creates a fresh
     * one. The new entity has no ContainedIn, so the caller has to place it.
     */
    protected EntityId createBuildWand( EntityId target ) {

        // Probably ugly but for now delete the player's own if it exists
        EntityId existing = findOwnedItem(target, "Build Wand");
        if( existing != null ) {
            log.info("Test entity already exists:" + existing);
            log.info("Removing it");
            ed.removeEntity(existing);
        } 

        // The scale is halved twice from 1/16, giving 1/64 = 0.015625.
        double itemScale = 1/16f; // Regular size 1
        itemScale = itemScale * 0.5; // Scale to half of that
        itemScale = itemScale * 0.5; // Scale to half of that
        
        // Calculate a hand position for the weapon
        Quatd rot = new Quatd().fromAngles(0, Math.PI/2, 0);
        Vec3d handle = new Vec3d(1.5, 1.5, 3);
        handle.multLocal(-itemScale);
        rot.mult(handle, handle); 

        // Create a test wand item
        EntityId item = ed.createEntity();
        // With the 1/64 scale the volume (3, 3, 13) becomes (0.046875, 0.046875, 0.203125).
        ed.setComponents(item, new Name("Build Wand"), 
                               new Mass(0.01),
                               new ObjectVolume(new Vec3d(3,3,13).multLocal(itemScale)),
                               ShapeInfo.create("/Models/items/wand1.blocks", itemScale, ed),
                               ObjectTypeInfo.create("BuildWand", ed));

log.info("Created test entity:" + item);
        return item;
    }

    /**
     * The backpack is the entity whose ContainedIn container is the avatar itself. It is written
     * that way below, so a later session finds and reuses it instead of making another.
     */
    protected EntityId createBackpack( EntityId target ) {

        // Probably ugly but for now create it if it doesn't exist
        ComponentFilter filter = Filters.fieldEquals(ContainedIn.class, "container", target);
        EntityId result = ed.findEntity(filter, ContainedIn.class);
        if( result != null ) {
            log.info("Backpack already exists:" + result);
        } else {
            result = ed.createEntity();
        }

        // Half of 1/16, so 1/32 = 0.03125; this scale also applies to the items created at the
        // end.
        double itemScale = 1/16f; // Regular size 1
        itemScale = itemScale * 0.5;

        Quatd rot = new Quatd().fromAngles(0, 0, 0);

        CellArray cells = loadCells("/Models/items/backpack2.blocks");
log.info("backpack cells size:" + cells.getSize() + "  itemScale:" + itemScale);
        Vec3d blockSize = cells.getSize().toVec3d();
        
// x and z of the outer size are overridden to 8 and 5 blocks; y keeps the cell array's own height.
blockSize.x = 8;
blockSize.z = 5;

        Vec3d innerBlockSize = new Vec3d(7, 9, 3.5);
        
        // Worked example at scale 1/32: the outer x is 8/32 = 0.25 and the inner x is 7/32 =
        // 0.21875, so the offset x is (0.25 - 0.21875) / 2 = 0.015625. z gives (0.15625 -
        // 0.109375) / 2 = 0.0234375.
        Vec3d size = blockSize.mult(itemScale);
log.info("backpack physical size:" + size);
        Vec3d innerSize = innerBlockSize.mult(itemScale);
        Vec3d offset = size.subtract(innerSize).mult(0.5);
        // Instead of centering, the inner volume's y offset is set to one scaled block, 0.03125.
        offset.y = itemScale;

        ed.setComponents(result,        
                               ShapeInfo.create("/Models/items/backpack2.blocks", itemScale, ed),
                               AttachedTo.create(target, "back", new Vec3d(-4*itemScale, -5*itemScale, 0), rot, ed),
                               ObjectTypeInfo.create("Backpack", ed),
                               new Mass(0.01),
                               new ObjectVolume(size), 
                               new ContainerVolume(innerSize, offset),
                               new ContainedIn(target, target, 0, 0));

        // Let's try to put a sword in the hands and some stuff into the pack
        EntityId item = createItem(target, "Sword", "Sword", "/Models/items/sword1.blocks", itemScale);
        // Each item goes into the backpack with a different first number (2, 6, 10, 16), so no two
        // share the same value.
        ed.setComponents(item, new ContainedIn(target, result, 2, 0));

        item = createItem(target, "Axe", "Axe", "/Models/items/axe1.blocks", itemScale);
        ed.setComponents(item, new ContainedIn(target, result, 6, 0));

        item = createItem(target, "Book", "Book", "/Models/items/book.blocks", itemScale);
        ed.setComponents(item, new ContainedIn(target, result, 10, 0));

        // The object tool uses half the item scale, 1/64.
        item = createItem(target, "Object Tool", "ObjectTool", "/Models/items/etcher.blocks", itemScale * 0.5);
        ed.setComponents(item, new ContainedIn(target, result, 16, 0));

        return result;
    }

    /**
     *  Returns the item of the given name that the player's inventory holds, or null.
     */
    protected EntityId findOwnedItem( EntityId target, String name ) {
        ComponentFilter filter = Filters.fieldEquals(ContainedIn.class, "root", target);
        for( EntityId id : ed.findEntities(filter, ContainedIn.class, Name.class) ) {
            if( name.equals(ed.getComponent(id, Name.class).getName()) ) {
                return id;
            }
        }
        return null;
    }

    /**
     * Upserts an item by display name within the target's inventory; an existing one keeps its
     * entity id and placement, and only its name, mass, shape, type and volume are rewritten.
     */
    protected EntityId createItem( EntityId target, String name, String type, String shape, double scale ) {

        // Matches the name across all entities, not just this target's, and is used only by the
        // diagnostic dump below.
        ComponentFilter filter = Filters.fieldEquals(Name.class, "name", name);
        EntityId result = findOwnedItem(target, name);
        if( result != null ) {
            log.info(name + " already exists:" + result);
            log.info(name + ":");
            log.info("     :" + ed.getComponent(result, ContainedIn.class));
            log.info("     :" + ed.getComponent(result, ObjectVolume.class));
            log.info("     :" + ed.getComponent(result, ShapeInfo.class));
            log.info("     :" + ed.getComponent(result, AttachedTo.class));

            for( EntityId id : ed.findEntities(filter, Name.class) ) {
                log.info(id + ":");
                log.info("     :" + ed.getComponent(id, ContainedIn.class));
                log.info("     :" + ed.getComponent(id, ObjectVolume.class));
                log.info("     :" + ed.getComponent(id, ShapeInfo.class));
                log.info("     :" + ed.getComponent(id, AttachedTo.class));
            }
        } else {
            result = ed.createEntity();
            log.info("Created " + name + " as:" + result);
        }
        
        CellArray cells = loadCells(shape);
        Vec3d size = cells.getSize().toVec3d();
        
        // Make the sword cell array longer in its actual size in the world.
        if( "/Models/items/sword1.blocks".equals(shape) ) {
            // The sword's x extent is forced to 3 blocks before scaling, so at 1/32 it becomes
            // 0.09375.
            size.x = 3;
        } 
        size.multLocal(scale);

        // ContainedIn and AttachedTo are left untouched, so a new item has no placement until the
        // caller sets one.
        ed.setComponents(result,
                         new Name(name),
                         new Mass(0.01),
                         ShapeInfo.create(shape, scale, ed),
                         ObjectTypeInfo.create(type, ed),
                         new ObjectVolume(size));

        log.info("After update:" + name + ":");
        log.info("     :" + ed.getComponent(result, ContainedIn.class));
        log.info("     :" + ed.getComponent(result, ObjectVolume.class));
        log.info("     :" + ed.getComponent(result, ShapeInfo.class));
        log.info("     :" + ed.getComponent(result, AttachedTo.class));

        return result;
    }

    /**
     * Per-connection session state. The constructor does all the entity setup for the avatar, and
     * initialize() must run afterwards, once the session is shared over RMI, because it talks to
     * the client and Ethereal.
     */
    private class GameSessionImpl implements GameSession {
        private HostedConnection conn;
        /**
         * Filled lazily by getCallback; the shell output lambda reads this field each time a line
         * is printed.
         */
        private GameSessionListener callback;
        private EntityId characterEntity;
        /**
         * Set to the character entity in the constructor; every avatar component is written to
         * that same entity.
         */
        private EntityId avatarEntity;
        private CommandShell shell;
        private Vec3d spawnLoc;
        private Quatd spawnRot;
        private Context<GameSessionImpl> commandContext;
        private ActivatorImpl activator;
        private ActionContext<Activator,EntityId> backpack;

        private ActionEnvironment<Activator,EntityId> actionEnv;

        private ActionContext<Activator,EntityId> buildWand;

        /**
         * Entity setup order matters: the spawn position is settled first, then the avatar body,
         * then the backpack, and only then the wand, because the wand's placement names the
         * backpack.
         */
        public GameSessionImpl( HostedConnection conn, EntityId characterEntity ) {
            this.conn = conn;
            this.characterEntity = characterEntity;
            this.avatarEntity = characterEntity;

            // Only one shell per actor
            this.shell = gameSystems.get(ShellService.class).createChildShell(avatarEntity);
            // Lines printed by the shell go to the client's console through whatever callback is
            // cached when the line is printed.
            shell.setOutput(line -> callback.newConsoleMessage(line));
            shell.put("avatar", avatarEntity);

            this.commandContext = new Context<>(this);
            this.activator = new ActivatorImpl(avatarEntity);

            // New characters start 20 units above the world's spawn point.
            WorldManager world = gameSystems.get(WorldManager.class, true);
            // Without a stored SpawnPosition the world spawn point is raised 20 units; for example
            // (10, 64, 10) becomes (10, 84, 10) and is saved on the character.
            SpawnPosition pos = ed.getComponent(characterEntity, SpawnPosition.class);
            if( pos == null ) {
                log.info("Player has no previous spawn position, getting it from the world...");
                this.spawnLoc = world.getInfo().getSpawnPoint();
                log.info("spawnLoc:" + spawnLoc);
                spawnLoc.y += 20;

                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, new Quatd());
                ed.setComponent(characterEntity, pos);
            }
            this.spawnLoc = pos.getLocation();
            this.spawnRot = pos.getOrientation();

            // If the position is just integers then we'll adjust it to
            // be 0.5s to make it block center
            if( Math.floor(spawnLoc.x) == spawnLoc.x
                && Math.floor(spawnLoc.z) == spawnLoc.z ) {
                log.info("Adjusting spawn loc to block center");
                spawnLoc.x += 0.5;
                spawnLoc.z += 0.5;
                pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, spawnRot);
                ed.setComponent(characterEntity, pos);
            }
            
            pos = new SpawnPosition(GameConstants.PHYSICS_GRID, spawnLoc, spawnRot);
            ed.setComponent(characterEntity, pos);

            // Only logged. The int casts truncate toward zero, so an x of -3.5 looks up column -3.
            int elevation = world.getElevation((int)spawnLoc.x, (int)spawnLoc.z);
            log.info("spawn loc:" + spawnLoc + "  real elevation:" + elevation );
           
ShapeInfo femaleShape = ShapeInfo.create("human/female/human-female.rig", 
                                          1.0, ed);
// Gives the avatar a mass of 60 and a rig shape; each session also creates a new entity that holds
// the avatar's animation layer config.
ed.setComponents(avatarEntity, new Mass(60), femaleShape);
log.info("Adding animation config to:" + avatarEntity);    
EntityId anim = ed.createEntity();
ed.setComponents(anim, new AnimationConfig(avatarEntity,
                                           new LayerConfig(null, "Idle", "Walk", "Jog"))); 

            // The backpack is created or reused first, because the wand placed below names it as
            // its container.
            this.backpack = objectTypes.getContext(createBackpack(avatarEntity));

EntityId test = createBuildWand(avatarEntity);        
ed.setComponents(test, new ContainedIn(avatarEntity, backpack.getTarget(), 0, 0));

            // The action environment acts through this session's activator; prompts go to the
            // client through UserPrompts, and the shell shares the environment's variables.
            this.actionEnv = objectTypes.createEnvironment(activator);
            actionEnv.setPromptProvider(new UserPrompts(this));
            shell.setVariables(actionEnv.getVariables());
            this.buildWand = objectTypes.getContext(test);

            // Toss the wand into the other hand...
            ed.setComponents(avatarEntity, Holding.create(test, "Digger", ed));
 
            // Duplicate the default blueprints... the ones that
            // are the player's own room
            for( EntityId bp : findDefaultBlueprints() ) {
                // Every world-level default blueprint is upserted onto the avatar, so each player
                // gets a copy of the standard set.
                copyBlueprint(bp, avatarEntity);
            }
        }

        /**
         * Used as the chat name when joining; it reads the character's Name component.
         */
        public String getPlayerName() {
            Name name = ed.getComponent(characterEntity, Name.class);
            return name.getName();
        }

        /**
         * Sends the avatar id to the client if a callback exists, then starts Ethereal hosting
         * with the character at the spawn location, and finally limits body components to what
         * Ethereal sends.
         */
        public void initialize() {
            log.info("GameSessionImpl.initialize()");

            // Send the avatar entity back as the first thing
            if( getCallback(false) != null ) {
                // Send our entity back just for fun
                getCallback(true).setAvatar(avatarEntity);
            } else {
                // A missing callback is only logged here, but later calls through
                // getCallback(true) will throw.
                log.warn("No game session callback registered so can't send avatar entity.");
            }

            log.info("Spawning user at:" + spawnLoc);

            // Tell ethereal to spawn the player into the world.
            EtherealHost ethereal = getService(EtherealHost.class);
            ethereal.startHostingOnConnection(conn);
            // The character's numeric id becomes the Ethereal connection object, placed at
            // spawnLoc.
            ethereal.setConnectionObject(conn, characterEntity.getId(), spawnLoc);

            // Need to register the ethereal listener for this guy too
            EntityDataHostedService eds = getService(EntityDataHostedService.class);
            // A session cannot work without per-connection entity data, so its absence is fatal.
            HostedEntityData hed = eds.getHostedEntityData(conn);
            if( hed == null ) {
                throw new RuntimeException("Can't get hosted entity data for:" + conn);
            }

            // Install the body visibility system to only let via body info
            // if it is also sent via ethereal
            hed.registerComponentVisibility(new BodyVisibility(ethereal.getStateListener(conn)));

            // From here the connection receives body data only for objects that its Ethereal state
            // listener also covers.
            log.info("GameSessionImpl.initialized()");
        }

        /**
         * Only the shell is removed; the avatar, backpack, items and animation entity stay in the
         * entity data.
         */
        public void close() {
            log.debug("Closing game session for:" + conn);
            gameSystems.get(ShellService.class).removeShell(avatarEntity);
        }

        public EntityId getCharacter() {
            return characterEntity;
        }

        public EntityId getAvatar() {
            return avatarEntity;
        }

        /**
         * The stored MovementInput is also where ActivatorImpl reads the look facing.
         */
        public void setMovementInput( MovementInput input ) {
            ed.setComponent(avatarEntity, input);
        }

        public void executeShell( String cmd ) {
            shell.execute(cmd);
        }

        /**
         * The id is resolved through the string table that start() filled, then run like the
         * string overload.
         */
        public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
            String cmd = ed.getStrings().getString(cmdId); 
            cmdProc.execute(commandContext, cmd, subject, parms);
        }

        public void executeCommand( String cmd, EntityId subject, Object... parms ) {
            cmdProc.execute(commandContext, cmd, subject, parms);
        }

        /**
         * Resolves the numeric action id through the string table that start() filled with action
         * names.
         */
        public void runAction( EntityId target, int actionId, Object... parms ) {
            String cmd = ed.getStrings().getString(actionId); 
            runAction(target, cmd, parms);
        }

        public void runAction( EntityId target, String actionName, Object... parms ) {

            actionEnv.runAction(target, actionName, parms);
        }

        @Override
        public byte[] getCellArrayBytes( long id ) {
            CellArray array = gameSystems.get(CellArrayStorage.class).get(new CellArrayId(id));
            return CellArrayProtocol.toBytes(array);
        } 

        @Override
        public CellArray getCellArray( CellArrayId id ) {
            return gameSystems.get(CellArrayStorage.class).get(id);
        } 

        @Override
        public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {

            // The bpData doesn't actually come with a cell array but instead
            // the bytes as passed are the flattened version of one.  So we have
            // to added it.
            bpData.array = CellArrayProtocol.fromBytes(cellArray);
 
            log.info("Need to save:" + bpData + "  bytes:" + cellArray.length);

            EntityId bpEntity;
            BlueprintInfo info;
            // A null blueprintId means a new blueprint, so a fresh entity is created and the
            // client's name and offset are used as given.
            if( bpData.blueprintId == null ) {
                // Then we are an entirely new BP
                bpEntity = ed.createEntity();
                info = new BlueprintInfo(avatarEntity, bpData.name, bpData.offset);
            } else {
                // Else we are an attempt to edit a BP and we need to do some
                // safety checking.
                bpEntity = bpData.blueprintId;
                info = ed.getComponent(bpEntity, BlueprintInfo.class);
                if( info == null ) {
                    log.error("BlueprintData refers to non-blueprint ID:" + bpData);
                    return;
                }
                // Objects.equals also handles a null parent, which is rejected like any other
                // owner.
                if( !Objects.equals(info.getParent(), avatarEntity) ) {
                    log.error("BlueprintData does not belong to this player:" + avatarEntity + " data:" + bpData);
                    return;
                }

                // Update the BP info that could be changing.  If we rev'd the
                // bp entity then we'd make a kind of copy on edit situation.
                info = info.changeOffset(bpData.offset);
                info = info.changeName(bpData.name);
            }

            CellArrayStorage storage = gameSystems.get(CellArrayStorage.class);
            // Every save stores the array again, and the shape name follows the new id, with "c_"
            // added when it is carved.
            CellArrayId cellId = storage.store(bpData.array);
            String shapeName = cellId.toFileName();
            if( bpData.carved ) {
                shapeName = "c_" + shapeName;
            }
            
            ed.setComponents(bpEntity,
                             info,
                             ObjectName.create(bpData.objectName, ed),
                             // We always update the shape info even for
                             // existing blueprints because it might point to a
                             // different chunk of shape than before.
                             ShapeInfo.create(shapeName, bpData.scale, ed),
                             new CreatedBy(avatarEntity)
                             );            
        }

        @Override
        public void saveBlueprintData( BlueprintData bpData ) {
            // Serializes the array so both overloads go through the same bytes-to-array path.
            byte[] bytes = CellArrayProtocol.toBytes(bpData.array);
            saveBlueprintData(bpData, bytes);
        } 
        
        /**
         * Goes through the shell's output, which forwards to the client console callback.
         */
        protected void echo( String val ) {
            shell.getOutput().accept(val);
        }

        /**
         * Caches the first non-null remote listener; while none is found, each call retries the
         * lookup and either throws or only warns, depending on failFast.
         */
        protected GameSessionListener getCallback( boolean failFast ) {
            if( callback == null ) {
                RmiRegistry rmi = rmiService.getRmiRegistry(conn);
                callback = rmi.getRemoteObject(GameSessionListener.class);
                if( callback == null ) {
                    if( failFast ) {
                        throw new RuntimeException("Unable to locate client callback for GameSessionListener");
                    } else {
                        log.warn("Unable to locate client callback for GameSessionListener");
                    }
                }
            }
            return callback;
        }
    }

    /**
     * Handles all four activation names. Both primary names throw, and the secondary one, on press
     * only, recalculates lighting for the picked column and rewrites the picked cell.
     */
    private class ActivateCommand implements Command<GameSessionImpl, EntityId> {
        
        public ActivateCommand() {            
        }

        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, 
                              EntityId subject, Object... parms ) {

            log.info(getClass().getSimpleName() + "(" + cmd + ", " + Arrays.asList(parms) + ")");
            log.info("parms[0] class:" + parms[0].getClass());

            // Only Boolean.TRUE counts as a press; null, false or any other object, including the
            // string "true", counts as a release.
            boolean pressed = Boolean.TRUE.equals(parms[0]);

            if( "activatePrimary".equals(cmd) ) {
                throw new UnsupportedOperationException();
            } else if( "activatePrimaryAlt".equals(cmd) ) {
                log.info("**** activatePrimaryAlt ***");
                throw new UnsupportedOperationException();
            } else if( "activateSecondary".equals(cmd) ) {
                // For now the secondary will simply call our DefaultWorld's
                // lighting recalculation method for the picked column.
                // Only the press is handled, the release is ignored.
                if( !pressed ) {
                    return;
                }

                // Uses only the first intersection along the activator's look ray.
                Iterator<BlockIterator.Intersection> it = context.getSource().activator.pick();
                if( it.hasNext() ) {
                    BlockIterator.Intersection intersect = it.next();
   
                    DefaultWorld world = (DefaultWorld)gameSystems.get(World.class);
                    // The column is taken from the hit point, and only that column's lighting is
                    // recalculated and timed.
                    ColumnId colId = ColumnId.fromWorld(intersect.getPoint());
long start = System.nanoTime();
                    world.recalculateLighting(colId);
long end = System.nanoTime();

                    // The nanosecond difference is divided by 1,000,000, so 2,500,000 ns echoes
                    // "reset lighting in: 2.50 ms".
                    context.getSource().echo(String.format("reset lighting in: %.02f ms", (end - start)/1000000.0));

                    // Poke the picked block as a very poor mechanism...
                    // just replace the block and put it back
                    Vec3d point = intersect.getPoint();
                    // Writes another value and then restores the original, so the cell ends as it
                    // was.
                    int existing = world.getWorldCell(point);
                    world.setWorldCell(point, 1);
                    world.setWorldCell(point, existing);
                }

            } else {
                // Reached only for a name that was registered to this command but matches none of
                // the branches.
                context.getSource().echo("Unknown command:" + cmd);
            }
        } 
    }

    /**
     * Starts recording the subject's path. Errors are logged and echoed to the player's console
     * instead of reaching the command system.
     */
    private class RecordCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, 
                              EntityId subject, Object... parms ) {
            try {
                gameSystems.get(PathRecorderSystem.class).record(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        } 
    }

    private class PlayCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, 
                              EntityId subject, Object... parms ) {
            try {
                // Plays back the subject's recorded path, with the same error handling as
                // recording.
                gameSystems.get(PathRecorderSystem.class).play(subject);
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        } 
    }

    private class StopCommand implements Command<GameSessionImpl, EntityId> {
        
        @Override
        public void execute( Context<GameSessionImpl> context, String cmd, 
                              EntityId subject, Object... parms ) {
            try {
                // The duration is treated as nanoseconds and echoed in seconds: 1,500,000,000
                // shows as "1.50".
                long duration = gameSystems.get(PathRecorderSystem.class).stop(subject);
                context.getSource().echo(String.format("%.02f", duration / 1000000000.0));
            } catch( Exception e ) {
                log.error("Error running command", e);
                context.getSource().echo(String.valueOf(e));
            }
        } 
    }

    /**
     * Relays action prompts and options to the client; getCallback(true) throws if the client
     * never registered a listener.
     */
    private class UserPrompts implements PromptProvider<Activator, EntityId> {

        private GameSessionImpl session;

        public UserPrompts( GameSessionImpl session ) {
            this.session = session;
        }

        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            session.getCallback(true).showPrompt(target, type, prompt);
        }

        public void showOptions( EntityId target, List<Option<EntityId>> options ) {           
            session.getCallback(true).showOptions(target, options);
        }
    }

    /**
     * Action-side view of the avatar, giving positions and pick rays read from its entity
     * components.
     */
    private class ActivatorImpl implements Activator {
        private EntityId entity;
        private BodyPosition bPos;
        private MBlockCollisionSystem collisionSystem;

        public ActivatorImpl( EntityId entity ) {
            this.entity = entity;
            this.collisionSystem = (MBlockCollisionSystem)gameSystems.get(MPhysSystem.class, true).getCollisionSystem();
        }

        public EntityId getId() {
            return entity;
        }

        private BodyPosition getBodyPosition() {
            // Caches the BodyPosition after the first non-null read; if the component is still
            // missing, the lookup repeats on the next call.
            if( bPos == null ) {
                bPos = getAt(BodyPosition.class);
            }
            return bPos;
        }

        public Vec3d getEyePos() {
            // The eye is 1.5 units above the body position, so (10, 64, 10) gives (10, 65.5, 10).
            Vec3d pos = getPos();
            return pos.add(0, 1.5, 0);
        }

        public Vec3d getPos() {
            return getBodyPosition().getLastLocation();
        }

        /**
         * Rotates +Z by the facing from MovementInput, so the look direction follows the client's
         * input and not the body's orientation.
         */
        public Vec3d getLookDir() {
            return getLookOrientation().mult(Vec3d.UNIT_Z);
        }

        public Vec3d getDir() {
            return getOrientation().mult(Vec3d.UNIT_Z);
        }

        public Quatd getLookOrientation() {
            // Returns null when the avatar has no MovementInput component.
            MovementInput mi = getAt(MovementInput.class); 
            if( mi == null ) {
                return null;
            }
            return mi.getFacing();
        }

        public Quatd getOrientation() {
            return getBodyPosition().getLastOrientation();
        }

        public Iterator<BlockIterator.Intersection> pick() {
            // The ray starts at the eye and follows the look direction; 10 is passed to
            // rayIterator as its limit.
            Rayd ray = new Rayd(getEyePos(), getLookDir());

            return collisionSystem.rayIterator(ray, 10);
        }

        public <T extends EntityComponent> T getAt( Class<T> type ) {
            // type.cast gives a typed result and still returns null when the component is absent.
            return type.cast(ed.getComponent(entity, type));
        } 

        @Override
        public String toString() {
            // Prints the simple class name and the numeric entity id, for example
            // "ActivatorImpl[42]".
            return getClass().getSimpleName() + "[" + entity.getId() + "]";
        }
    }
}
