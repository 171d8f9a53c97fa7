/*
 * Runs the in-game client session as a composite app state. The constructor bundles the movement,
 * camera, world time, lighting, sky and blackboard states. Initialize then adds the world,
 * terrain, HUD and menu views, configures them, takes the GameSession service and entity data from
 * ConnectionState, loads the compiled material set, and builds the geometry and shape factories. A
 * string-keyed state machine picks the active UI mode, and each mode's enter and exit hooks enable
 * or disable the matching child states. Input functions reach that machine through Lemur
 * InputMapper delegates, and other states share the world, entity data, factories and carve filter
 * through the getters here.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.scene.Geometry;
import com.simsilica.es.EntityData;
import com.simsilica.ethereal.TimeSource;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.fsm.StateMachine;
import com.simsilica.fx.LightingState;
import com.simsilica.fx.sky.SkySettingsState;
import com.simsilica.fx.sky.SkyState;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.mblock.config.MaterialRegistry;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.World;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CameraState;
import com.simsilica.state.CompositeAppState;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import zenratia.client.net.ConnectionState;
import zenratia.client.net.HostedGameState;
import zenratia.client.ui.ContainerViewState;
import zenratia.client.ui.FlyOverState;
import zenratia.client.ui.HelpMenuState;
import zenratia.client.ui.InGameMenuState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.client.ui.UserPromptState;
import zenratia.client.ui.bp.BlueprintEditorState;
import zenratia.client.view.ActivationInputState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.BlockTypeSelectionState;
import zenratia.client.view.CharacterAnimationState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.ModelViewState;
import zenratia.client.view.PhysicsDebugState;
import zenratia.client.view.ShellState;
import zenratia.client.view.TerrainMaterials;
import zenratia.client.view.WorldMarkerState;
import zenratia.client.view.WorldTimeState;
import zenratia.client.view.WorldViewState;
import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shape.ShapeRegistryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the GameSession connection itself, as well
 *  as services and common configuration for whatever
 *  world is being viewed.
 */
public class GameSessionState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(GameSessionState.class);

    /**
     * Set in initialize from ConnectionState and null before that, so the listener methods and the
     * shape registry both depend on initialize having run first.
     */
    private GameSessionClientService session;
    /**
     * Name-to-material map loaded from the compiled material set; both geometry factories are
     * built over this same map.
     */
    private Map<String, Material> materials;     
    private GeometryFactory geomFactory;

    /**
     * Built from the same materials as geomFactory, but with the constructor flag set to true
     * instead of false.
     */
    private GeometryFactory modelGeomFactory;
    
    // Material names that are excluded from carving
    private Set<String> uncarvable = new HashSet<>();
    /**
     * Rejects any geometry whose material name is in uncarvable and accepts all others. The set is
     * read on every test, so the filter sees the names added during initialize; before that, every
     * geometry passes.
     */
    private Predicate<Geometry> carveIncludes = new Predicate<Geometry>() {
        
        @Override
        public boolean test(Geometry geom) {
            if( uncarvable.contains(geom.getMaterial().getName()) ) {
                return false;
            }
            return true;
        }        
    };
    private ShapeFactoryRegistry<MBlockShape> shapeFactory;
    /**
     * Holds the current UI mode; it is created in configureUiStateMachine and started in onEnable.
     */
    private StateMachine<String,String> uiFsm;

    /**
     * These seven states are handed to the composite up front, which is why initialize can reach
     * LightingState through getChild; the remaining views are added as children during initialize.
     */
    public GameSessionState() {
        super(new MovementState(),
              new CameraState(),
              new WorldTimeState(),
              new LightingState(),
              new SkyState(true),
              new SkySettingsState(),
              new BlackboardState());
    }

    public GameSession getGameSession() {
        return session;
    }
    
    public GeometryFactory getGeometryFactory() {
        return geomFactory;
    }

    public GeometryFactory getModelGeometryFactory() {
        return modelGeomFactory;
    }
    
    public Predicate<Geometry> getCarveIncludes() {
        return carveIncludes;
    }

    public ShapeFactoryRegistry<MBlockShape> getShapeFactory() {
        return shapeFactory;
    }

    /**
     * Not cached: each call asks ConnectionState again, and the true flag makes that state a
     * required lookup rather than an optional one.
     */
    public World getWorld() {
        return getState(ConnectionState.class, true).getService(World.class);
    }

    public EntityData getEntityData() {
        return getState(ConnectionState.class, true).getEntityData();
    }

    public TimeSource getTimeSource() {
        return getState(ConnectionState.class, true).getRemoteTimeSource();
    }

    /**
     * Forwards straight to the session, so this needs initialize to have set it first.
     */
    public void addGameSessionListener( GameSessionListener l ) {
        session.addGameSessionListener(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        session.removeGameSessionListener(l);
    }
    
    /**
     * Stops the whole application, not just this session.
     */
    public void exit() {
        log.info("exit()");
        getApplication().stop();
    }

    @Override
    protected void initialize( Application app ) {
        // Publishes the world on the blackboard before any of the children that may read it are
        // attached.
        getState(BlackboardState.class).set(World.class, getWorld());
        
        FogSettings fogSettings = new FogSettings();
        getState(BlackboardState.class).set(FogSettings.class, fogSettings);
        fogSettings.setFogColor(new ColorRGBA(0.7f, 0.7f, 0.9f, 1));
        // 3 * 1024 = 3072 units, the same value used further down as the clip distance for trees
        // and point clouds.
        fogSettings.setFogDistance(3 * 1024);
                
        // The setters further down use getChild, so every child they configure has to be added
        // here first.
        addChild(new AvatarState());
        addChild(new ActivationInputState());
        addChild(new WorldViewState());
        addChild(new ModelViewState());
        addChild(new WorldMarkerState());
        addChild(new CharacterAnimationState());
        addChild(new TerrainState());
        addChild(new FarTerrainState());
        addChild(new TreeState());
        // Point cloud work runs on the worker pool named backgroundWorkers.
        addChild(new PointCloudState(true).workerPoolId("backgroundWorkers"), true);
        addChild(new HudStatsState(), true);
        addChild(new InGameMenuState(), true);
        addChild(new PlayerMenuState(), true);
        addChild(new BlockTypeSelectionState(), true);
        addChild(new ShellState());
        addChild(new HelpMenuState(), true);
        addChild(new FlyOverState(), true);
        addChild(new ContainerViewState(), true);
        addChild(new BlueprintEditorState(), true);
        addChild(new UserPromptState(), true);
        
        // A far plane of 8000 lies well beyond the 3072 fog and clip distances.
        getState(CameraState.class).setFieldOfView(60);
        getState(CameraState.class).setNear(0.1f);
        getState(CameraState.class).setFar(8000);
        getState(MovementState.class).setWalkSpeed(1);
        getState(MovementState.class).setRunSpeed(2);
        
        // Each terrain-related child gets its material factory from TerrainMaterials; this has to
        // follow the addChild calls, because getChild looks up those children.
        getChild(TerrainState.class).setMaterialFactory(TerrainMaterials.terrainMaterial(app));  
        getChild(FarTerrainState.class).setMaterialFactory(TerrainMaterials.farTerrainMaterial(app));  
        getChild(TreeState.class).setMaterialFactory(TerrainMaterials.treeBillboardMaterial(app));  
        getChild(PointCloudState.class).setMaterialFactory(TerrainMaterials.pointCloudMaterial(app));  
        getChild(TreeState.class).setClipDistance(3072);
        getChild(PointCloudState.class).setClipDistance(3072);
        
        LightingState lighting = getChild(LightingState.class);
        lighting.setSunColor(new ColorRGBA(1.2f, 1.2f, 1.1f, 1));
        lighting.setTimeOfDay(0.16f);
        
        // Fetched before the shape registry is built below, since the registry takes the session
        // as input.
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
                
        // The physics debug view is added only when a HostedGameState exists; otherwise this
        // lookup gives null and nothing is added.
        HostedGameState host = getState(HostedGameState.class);
        if( host != null ) {
            addChild( new PhysicsDebugState(host), true );
        }

        try {
            // Load the compiled material set
            InputStream in = getClass().getResourceAsStream("/materials.mset");
            // The not-found error is thrown inside the try, so the caller receives it wrapped in
            // the outer error, with this message as the cause.
            if( in == null ) {
                throw new RuntimeException("Resource /materials.mset not found");
            }
            materials = MaterialRegistry.loadCompiledMaterials(app.getAssetManager(), in);
            // Every material whose name starts with light- is excluded from carving; for example,
            // light-x would be added but xlight would not.
            for( String s : materials.keySet() ) {
                if( s.startsWith("light-") ) {
                    uncarvable.add(s);
                }
            }
            // There are some others we want to exclude
            uncarvable.add("leaves");
            uncarvable.add("leaves2");
            uncarvable.add("hay-framed");
            uncarvable.add("hay");
            uncarvable.add("pine-branch");
            uncarvable.add("glass");                            
        } catch( Exception e ) {
            throw new RuntimeException("Error loading /materials.mset", e);
        }
        
        // Built after the try, so the materials map is already loaded.
        this.geomFactory = new GeometryFactory(false, materials);
        this.modelGeomFactory = new GeometryFactory(true, materials);
        
        EntityData ed = getState(ConnectionState.class, true).getEntityData();
        // Needs both the entity data and the session fetched above.
        shapeFactory = ShapeRegistryBuilder.clientRegistry(ed, session);
        
        // This also registers the input delegates, which cleanup later removes.
        configureUiStateMachine();
    }

    @Override
    protected void cleanup( Application app ) {
        // Undoes the addDelegate calls from configureUiStateMachine; each removal names the same
        // function, target and method as its registration.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.removeDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.removeDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.removeDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");
    }

    @Override
    protected void onEnable() {
        log.info("onEnable()");
        super.onEnable();

        // uiFsm already exists because initialize runs before onEnable. Starting it enters In
        // Game, whose enter hook turns on movement and activation input.
        uiFsm.start();

        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();        
        // The input group id is the same string as the In Game state id.
        inputMapper.activateGroup(STATE_IN_GAME);
    }
    
    @Override
    protected void onDisable() {
        super.onDisable();
        
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Only the input group is switched off here; the state machine keeps its current mode.
        inputMapper.deactivateGroup(STATE_IN_GAME);
    }

    /**
     * Public entry point for other states to switch UI mode; GameSettingsState, for example, uses
     * it to return to the game.
     */
    public void trigger( String transition ) {
        uiFsm.trigger(transition);
    }

    /**
     * The InputMapper delegates name these handlers by string, so renaming one must be matched in
     * configureUiStateMachine and in cleanup.
     */
    public void openGameMenu() {
        trigger(T_OPEN_GAME_MENU);
    }

    public void openPlayerMenu() {
        trigger(T_OPEN_PLAYER_BOOK);
    }
    
    public void openInventory() {
        trigger(T_OPEN_CONTAINER_VIEW);
    }

    public void openPrompt() {
        trigger(T_OPEN_PROMPT);
    }

    /**
     * Triggers the close only while the current mode is Prompt, the only state that defines
     * T_CLOSE_PROMPT; in any other mode this call does nothing.
     */
    public void closePrompt() {
        if( STATE_PROMPT.equals(uiFsm.getCurrentState().getId()) ) {
            trigger(T_CLOSE_PROMPT);
        }
    }
    
    public void selectBlockType() {
        trigger(T_SELECT_TYPE);
    }
        
    public void openHelp() {
        trigger(T_OPEN_HELP);
    }

    protected void configureUiStateMachine() {
        // Default transitions apply from any state. For example, openGameMenu moves In Game to
        // Game Menu.
        uiFsm = new StateMachine<>();

        StateMachine<String,String> fsm = uiFsm;
        // The exit transition ends the machine from any state.
        fsm.addDefaultTermination(T_EXIT);
        fsm.addDefaultTransition(T_RETURN_TO_GAME, STATE_IN_GAME);
        fsm.addDefaultTransition(T_OPEN_GAME_MENU, STATE_GAME_MENU);
        fsm.addDefaultTransition(T_OPEN_PLAYER_BOOK, STATE_PLAYER_BOOK);
        fsm.addDefaultTransition(T_OPEN_CONTAINER_VIEW, STATE_CONTAINER_VIEW);
        fsm.addDefaultTransition(T_OPEN_SETTINGS_MENU, STATE_SETTINGS);
        fsm.addDefaultTransition(T_SELECT_TYPE, STATE_SELECT_TYPE);
        fsm.addDefaultTransition(T_OPEN_HELP, STATE_HELP);
        fsm.addDefaultTransition(T_OPEN_PROMPT, STATE_PROMPT);
        fsm.setStart(STATE_IN_GAME);                
        
        // Each menu maps its own opening trigger back to In Game, so the same key toggles it: Game
        // Menu followed by openGameMenu returns to In Game. Settings also closes on openGameMenu,
        // and Prompt closes only on closePrompt.
        fsm.getState(STATE_GAME_MENU).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);
        fsm.getState(STATE_PLAYER_BOOK).addTransition(T_OPEN_PLAYER_BOOK, STATE_IN_GAME);
        fsm.getState(STATE_CONTAINER_VIEW).addTransition(T_OPEN_CONTAINER_VIEW, STATE_IN_GAME);
        fsm.getState(STATE_SETTINGS).addTransition(T_OPEN_GAME_MENU, STATE_IN_GAME);
        fsm.getState(STATE_SELECT_TYPE).addTransition(T_SELECT_TYPE, STATE_IN_GAME);
        fsm.getState(STATE_HELP).addTransition(T_OPEN_HELP, STATE_IN_GAME);
        fsm.getState(STATE_PROMPT).addTransition(T_CLOSE_PROMPT, STATE_IN_GAME);

        // Movement and activation input are on only while In Game, so entering any other mode
        // blocks them and returning restores them.
        fsm.getState(STATE_IN_GAME).onEnter(()->{
            getState(MovementState.class).setEnabled(true);
            getState(ActivationInputState.class).setEnabled(true);
        }).onExit(()->{
            getState(MovementState.class).setEnabled(false);
            getState(ActivationInputState.class).setEnabled( false );
        });        
        fsm.getState(STATE_GAME_MENU).onEnter(()->{
            getState(InGameMenuState.class).setEnabled(true);
        }).onExit(()->{
            getState(InGameMenuState.class).setEnabled(false);
        });
        fsm.getState(STATE_PLAYER_BOOK).onEnter(()->{
            getState(PlayerMenuState.class).setEnabled(true);
        }).onExit(()->{
            getState(PlayerMenuState.class).setEnabled(false);
        });
        // The container view also brings up UserPromptState and shuts it down again on exit.
        fsm.getState(STATE_CONTAINER_VIEW).onEnter(()->{
            getState(ContainerViewState.class).setEnabled(true);
            getState(UserPromptState.class).setEnabled(true);
        }).onExit(()->{
            getState(ContainerViewState.class).setEnabled(false);
            getState(UserPromptState.class).setEnabled(false);
        });
        // Settings opens un-centered and is set back to centered on exit, so it is centered again
        // whenever it is shown outside this machine.
        fsm.getState(STATE_SETTINGS).onEnter(()->{
            getState(GameSettingsState.class).setCentered(false);
            getState(GameSettingsState.class).setEnabled(true);
        }).onExit(()->{
            getState(GameSettingsState.class).setEnabled(false);
            getState(GameSettingsState.class).setCentered(true);
        });
        // Entry goes through open() rather than setEnabled, while exit uses setEnabled(false).
        fsm.getState(STATE_SELECT_TYPE).onEnter(()->{
            getState(BlockTypeSelectionState.class).open();
        }).onExit(()->{
            getState(BlockTypeSelectionState.class).setEnabled(false);
        });
        fsm.getState(STATE_HELP).onEnter(()->{
            getState(HelpMenuState.class).setEnabled(true);
        }).onExit(()->{
            getState(HelpMenuState.class).setEnabled(false);
        });
        fsm.getState(STATE_PROMPT).onEnter(()->{
            getState(UserPromptState.class).setEnabled(true);
        }).onExit(()->{
            getState(UserPromptState.class).setEnabled(false);
        });
        
        // Binds five input functions to the handler methods above by name; each one is paired with
        // a removal in cleanup.
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_MENU, this, "openGameMenu");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_MENU, this, "openPlayerMenu");
        inputMapper.addDelegate(MainGameFunctions.F_INVENTORY, this, "openInventory");
        inputMapper.addDelegate(MainGameFunctions.F_PLAYER_EQUIPMENT, this, "selectBlockType");
        inputMapper.addDelegate(MainGameFunctions.F_IN_GAME_HELP, this, "openHelp");        
    }

    // Transitions and states of the UI state machine
    public static final String T_EXIT = "exit";
    public static final String T_RETURN_TO_GAME = "returnToGame";
    public static final String T_OPEN_GAME_MENU = "openGameMenu";
    public static final String T_OPEN_PLAYER_BOOK = "openPlayerBook";
    public static final String T_OPEN_CONTAINER_VIEW = "openContainerView"; 
    public static final String T_OPEN_SETTINGS_MENU = "openSettingsMenu"; 
    public static final String T_SELECT_TYPE = "selectType";
    public static final String T_OPEN_HELP = "openHelp";
    public static final String T_OPEN_PROMPT = "openPrompt";
    public static final String T_CLOSE_PROMPT = "closePrompt";
    
    /**
     * State ids. STATE_IN_GAME also serves as the InputMapper group that onEnable activates.
     */
    public static final String STATE_IN_GAME = "In Game";
    public static final String STATE_GAME_MENU = "Game Menu";
    public static final String STATE_PLAYER_BOOK = "Player Book";
    public static final String STATE_CONTAINER_VIEW = "Container View";
    public static final String STATE_SETTINGS = "Settings";
    public static final String STATE_SELECT_TYPE = "Select Type";
    public static final String STATE_HELP = "Help";
    public static final String STATE_PROMPT = "Prompt";
}
