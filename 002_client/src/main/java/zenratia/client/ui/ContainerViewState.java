/*
 * Presents the player's containers as a 3D inventory view and supplies hover text and prompt
 * positions for the items shown in it. The state starts disabled. initialize registers it as the
 * "Inventory" submenu, pulls the session, entity data, geometry factory and avatar id from other
 * states, and builds a scaled root node. While enabled, PlayerContainers keeps one ContainerView
 * per entity held by the avatar, and the root node is attached to the perspective GUI. A fly-over
 * hit function and a prompt location function are also installed while enabled. ItemViews are
 * created lazily and cached by entity id, and at most one context popup is open at a time.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.geom.GeometryFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.es.ContainedIn;
import zenratia.es.ContainerVolume;
import zenratia.es.ObjectName;
import zenratia.es.ObjectVolume;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks containers that are contained in the player
 *  and presents a 3D view of them.
 *
 */
public class ContainerViewState extends BaseAppState {
 
    static Logger log = LoggerFactory.getLogger(ContainerViewState.class);
    
    private GameSession gameSession;
    private EntityData ed;
    private Node containerRoot;    
    private GeometryFactory geomFactory;   
    private EntityId avatarId;
    private PlayerContainers playerContainers;
 
    /**
     * One ItemView per entity id, made on the first getItemView call for that id and returned
     * unchanged on later calls.
     */
    private Map<EntityId,ItemView> itemViews = new HashMap<>();
    /**
     * The single open context popup, or null when none is showing.
     */
    private Container activePopup;
    
    /**
     * Kept as fields so onDisable can remove the same instances that onEnable registered.
     */
    private FlyOverFunction flyOverFunction = new FlyOverFunction();
    private LocationFunction locationFunction = new LocationFunction();
    
    /**
     * Set in initialize, so it stays null until then and getGuiLocation returns null before that
     * point.
     */
    private Function<Vector3f,Vector3f> worldToUi;
     
    /**
     * Starts disabled, so PlayerContainers and the root node are only live after something enables
     * this state.
     */
    public ContainerViewState() {
        setEnabled(false);
    }
 
    /**
     * Converts a world position to GUI coordinates through PerspectiveGuiState, or returns null if
     * initialize has not run yet.
     */
    public Vector3f getGuiLocation( Vector3f world ) {
        return worldToUi == null ? null : worldToUi.apply(world);
    }
 
    protected EntityData getEntityData() {
        return ed;
    }
    
    protected GeometryFactory getGeomFactory() {
        return geomFactory;
    }

    protected GameSession getGameSession() {
        return gameSession;
    }

    /**
     * Needs initialize to have run, because containerRoot is null before then. A new view is
     * attached under containerRoot, so it takes that node's 5x scale and is only drawn while the
     * root is attached.
     */
    public ItemView getItemView( Entity entity )  {
        ItemView result = itemViews.get(entity.getId());
        if( result != null ) {
            return result;
        }
        
        result = new ItemView(this, entity);
        containerRoot.attachChild(result);
        itemViews.put(entity.getId(), result);
        return result;
    }
 
    /**
     * Dismisses any fly-over label and any user prompt together.
     */
    public void clearPopups() {
        getState(FlyOverState.class).clear();
        getState(UserPromptState.class).clear();
    }
 
    /**
     * Builds a popup with a single Equip button at the cursor. Any earlier popup is closed first,
     * so only one exists at a time.
     */
    public void showContextActions( ItemView item ) {
        if( activePopup != null ) {
            closeActivePopup();
        }
        // Hides any fly-over label so it does not sit on top of the new menu.
        getState(FlyOverState.class).clear();
        Vector2f pos = getApplication().getInputManager().getCursorPosition();
        activePopup = new Container();
        Action action = new Action( "Equip" ) {
            public void execute( Button source ) {
                log.info( "Equip!!!" );
                // Runs the item's "Equip" action and then drops the popup, so each menu handles
                // one click.
                item.runAction("Equip");
                closeActivePopup();
            }
        };
        activePopup.addChild( new ActionButton(action) );
        activePopup.setLocalScale(1.5f);
        // The cursor position is used directly as the GUI translation of the popup.
        activePopup.setLocalTranslation(pos.x, pos.y, 0 );
        // Clamping before the popup is shown keeps the scaled popup inside the screen bounds.
        GuiGlobals.getInstance().getPopupState().clampToGui(activePopup);
        GuiGlobals.getInstance().getPopupState().showPopup(activePopup);
    }
 
    /**
     * Does nothing when no popup is open.
     */
    protected void closeActivePopup() {
        if( activePopup != null ) {
            activePopup.removeFromParent();
            activePopup = null;
        }
    }
    
    /**
     *  Returns the axes from longest to shortest.  Just helper
     *  code that is used in more than one place.
     */
    protected int[] sortAxes( Vec3d size ) {
        // Ties fall through to the else branches. For example, size (1,3,2) gives [1,2,0], and
        // (2,2,2) gives [2,1,0].
        int[] result = new int[3];
        if( size.x > size.y ) {
            if( size.x > size.z ) {
                result[0] = 0;
                if( size.y > size.z ) {
                    result[1] = 1;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 1;
                }
            } else {
                result[0] = 2;
                result[1] = 0;
                result[2] = 1;
            }
        } else {
            if( size.y > size.z ) {
                result[0] = 1;
                if( size.x > size.z ) {
                    result[1] = 0;
                    result[2] = 2;
                } else {
                    result[1] = 2;
                    result[2] = 0;
                }
            } else {
                result[0] = 2;
                result[1] = 1;
                result[2] = 0;
            }        
        }
        return result;
    }
 
    @Override
    protected void initialize(Application app) {  
        // Registers this state with the player menu under the "Inventory" entry.
        getState(PlayerMenuState.class).addSubmenu("Inventory", this);
        
        // The method reference binds to the PerspectiveGuiState instance present at this moment.
        worldToUi = getState(PerspectiveGuiState.class)::getGuiLocation;
        
        // Passing true makes BaseAppState.getState fail when the state is missing, so
        // GameSessionState and AvatarState must already be attached.
        gameSession = getState(GameSessionState.class, true).getGameSession();
        ed = getState(GameSessionState.class, true).getEntityData();
        geomFactory = getState(GameSessionState.class, true).getModelGeometryFactory();
        avatarId = getState(AvatarState.class, true).getAvatarId();   
                         
        containerRoot = new Node("containerRoot");
        // Every ItemView and ContainerView placed under this node is drawn at five times its own
        // scale.
        containerRoot.setLocalScale(5);        
        
        // Built here but only started in onEnable, so no container views exist while the state is
        // disabled.
        playerContainers = new PlayerContainers(ed, avatarId);
    }
 
    @Override
    protected void cleanup(Application app) {
    }
 
    @Override
    protected void onEnable() {
        // Starting the container builds views for the avatar's current containers before the root
        // is shown.
        playerContainers.start();
        
        getState(PerspectiveGuiState.class).getRoot().attachChild(containerRoot);
        // Adding a hit function also enables FlyOverState, because that state enables itself
        // whenever its function list is non-empty.
        getState(FlyOverState.class).addHitFunction(flyOverFunction);
        getState(UserPromptState.class).setLocationFunction(locationFunction);  
    }
    
    @Override
    protected void onDisable() {
        getState(FlyOverState.class).removeHitFunction(flyOverFunction);
        // Passes the same function instance that onEnable installed.
        getState(UserPromptState.class).clearLocationFunction(locationFunction);
        
        // Stopping the container removes its views through removeObject, which releases each one.
        playerContainers.stop();
        containerRoot.removeFromParent();
        closeActivePopup();
    }
 
    @Override
    public void update( float tpf ) {
        // Applies pending entity changes each frame, which calls addObject, updateObject or
        // removeObject as entities join, change or leave the set.
        playerContainers.update();
    }
    
    /**
     * Walks from the hit spatial up through its parents and returns the id stored as "oid" user
     * data on the nearest node that has it. Returns null if no ancestor has one.
     */
    protected EntityId getEntityId( Spatial spatial ) {
        for( Spatial s = spatial; s != null; s = s.getParent() ) {
            Long val = s.getUserData("oid");
            if( val != null ) {
                return new EntityId(val);
            }
        }
        return null;
    }

    /**
     * Gives UserPromptState a GUI position for an entity. It uses the projected world position of
     * the item's view when one exists, and otherwise falls back to the cursor.
     */
    private class LocationFunction implements Function<EntityId,Vector3f> {
        public Vector3f apply( EntityId id ) {
            ItemView result = itemViews.get(id);
            if( result == null ) {
                 // Fall back to the cursor position
                 Vector2f pos = getApplication().getInputManager().getCursorPosition();
                 return new Vector3f( pos.x, pos.y, 100  );
            }
 
            // Just focus on the visible geometry
            return getState(PerspectiveGuiState.class).getGuiLocation(result.getWorldTranslation()); 
        }
    }
 
    /**
     * Hit test for FlyOverState that returns hover text for the 3D inventory, or null for no hit.
     * Flat GUI elements under the cursor win. Otherwise a ray is cast into the perspective root
     * and its closest geometry is mapped to an entity. A hit on a container is narrowed to the
     * item at the contact point, and the text is chosen as ObjectName, then Name, then the raw id.
     */
    private class FlyOverFunction implements Function<Vector2f,String> {
        public String apply( Vector2f pos ) {
            CollisionResults results = new CollisionResults();        
            int count = getState(GuiState.class).pickScreen(pos, results);
            // Any flat GUI element under the cursor blocks the 3D pick, so its text is never
            // covered by an item name.
            if( count > 0 ) {
                return null;
            }
            PerspectiveGuiState gui = getState(PerspectiveGuiState.class);
            Ray ray = gui.getPerspectiveRay(pos);
           
            if( ray == null ) {
                return null;
            }
          
            // A fresh result list keeps the screen picks from mixing into the perspective picks.
            results = new CollisionResults();
            count = gui.getRoot().collideWith(ray, results);
            if( count == 0 ) {
                return null;
            }
            CollisionResult closest = results.getClosestCollision();
            EntityId hit = getEntityId( closest.getGeometry() ); 
            log.info( "Closest:" + hit );
            if( hit == null ) {
                return null;
            }
            ContainerView container = playerContainers.getObject(hit);
            if( container != null ) {
                // The container view converts the contact point into the id of the item at that
                // spot, which may be null for an empty spot.
                hit = container.getEntityId(closest.getContactPoint());
            }
            if( hit == null ) {
                return null;
            }

            // Else see if we've got an ObjectName
            ObjectName on = ed.getComponent(hit, ObjectName.class);
            if( on != null ) {
                return on.getName(ed);
            }
            
            // Or a Name
            Name n = ed.getComponent(hit, Name.class);
            if( n != null ) {
                return n.getName();
            }
            return String.valueOf(hit);
        }
    }

    /**
     * Tracks entities that have ContainedIn, ObjectVolume and ContainerVolume and whose
     * ContainedIn.container equals the avatar id.
     */
    private class PlayerContainers extends EntityContainer<ContainerView> {
        
        public PlayerContainers( EntityData ed, EntityId player ) {
            super( ed, ContainedIn.class, ObjectVolume.class, ContainerVolume.class );
            setFilter(Filters.fieldEquals(ContainedIn.class, "container", player)); 
        }

        @Override
        protected ContainerView addObject( Entity e ) {
            log.info( "add container:" + e );
            ContainerView view = new ContainerView(ContainerViewState.this, ed, e);
            updateObject(view, e);
            // Places the view at x 10 and y equal to its item size height plus 10. For example, an
            // item size y of 40 gives (10, 50).
            view.setPosition(10, view.getItemSize().y + 10);
            return view;
        }
        
        @Override
        protected void updateObject( ContainerView object, Entity e ) {
            log.info( "update container:" + object );
        }

        @Override
        protected void removeObject( ContainerView object, Entity e ) {
            log.info( "remove container:" + object );
            // Called when an entity leaves the filtered set or when the container stops, so the
            // view can free what it created.
            object.release();
        }
    }
}
