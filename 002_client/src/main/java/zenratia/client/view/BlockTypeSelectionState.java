/*
 * Lets the player choose the block type of the held build tool, sending each choice as a
 * "selectType" action on the tool through the game session. The state starts disabled. open
 * enables it, each enable builds a fresh modal window with one button per unrotated block type,
 * and onDisable removes that window. setTool must follow the held item: it adds the pick-key
 * delegate for the first non-null tool and removes it when the tool becomes null. pickBlockType
 * casts its ray from the eye and camera references taken in initialize.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.MainGameFunctions;
import zenratia.es.ObjectFocus;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Lets the player choose the block type of the held build tool: a window listing the
 *  block types, 'C' for the type under the cursor and the wheel for the type's rotation.
 */
public class BlockTypeSelectionState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(BlockTypeSelectionState.class);

    private EntityId tool;
    private Container window;
    private VersionedReference<Vec3d> eyeRef;
    private VersionedReference<Quatd> facingRef;

    public BlockTypeSelectionState() {
        // Disabled at construction, so no window appears until open is called.
        setEnabled(false);
    }

    public void open() {
        setEnabled(true);
    }

    /**
     *  The tool whose "selectType" action receives the choices; null when the held item
     *  is no build tool.  'C' picks the type under the cursor only while a tool is set.
     */
    public void setTool( EntityId tool ) {
        // Only a change between no tool and some tool touches the delegate, so switching tools
        // never adds a second delegate or drops the first.
        if( this.tool == null && tool != null ) {
            GuiGlobals.getInstance().getInputMapper().addDelegate(MainGameFunctions.F_PICK_BLOCK_TYPE, this, "pickBlockType");
        } else if( this.tool != null && tool == null ) {
            GuiGlobals.getInstance().getInputMapper().removeDelegate(MainGameFunctions.F_PICK_BLOCK_TYPE, this, "pickBlockType");
        }
        this.tool = tool;
    }

    protected GameSession getSession() {
        return getState(GameSessionState.class, true).getGameSession();
    }

    protected void selectType( int type ) {
        log.info("selectType(" + type + ") for:" + tool);
        // Without a tool, or with a type id of 0 or below, nothing is sent.
        if( tool != null && type > 0 ) {
            getSession().runAction(tool, "selectType", type);
        }
    }

    /**
     *  Turns the tool's current block type by delta rotations when the type has any.
     */
    public void adjustRotation( int delta ) {
        if( tool == null ) {
            return;
        }
        EntityData ed = getState(GameSessionState.class, true).getEntityData();
        ObjectFocus focus = ed.getComponent(tool, ObjectFocus.class);
        // Only a focus naming a block type gives a type, looked up by id; anything else leaves it
        // null.
        BlockType type = focus != null && focus.isBlockType() ? BlockTypeIndex.get((int)focus.getId()) : null;
        if( type == null || BlockTypeIndex.getRotationCount(type.getName()) < 2 ) {
            return;
        }
        // Asks for the same named type at the shifted rotation: rotation 1 with delta -1 asks for
        // rotation 0.
        selectType(BlockTypeIndex.findType(type.getName(), type.getRotation() + delta));
    }

    /**
     *  Selects the type of the block under the centre of the view.
     */
    public void pickBlockType() {
        World world = getState(GameSessionState.class, true).getWorld();
        // World-space ray from the eye along the camera's +z, searched up to 10 units.
        Rayd ray = new Rayd(eyeRef.get(), facingRef.get().mult(Vec3d.UNIT_Z));
        Iterator<BlockIterator.Intersection> it = new MBlockCollisionSystem<EntityId>(world).rayIterator(ray, 10);
        if( it.hasNext() ) {
            Vec3i b = it.next().getBlock();
            // Reads the world cell at the block's centre, half a unit in on each axis, and takes
            // the type from that cell value.
            selectType(MaskUtils.getType(world.getWorldCell(new Vec3d(b.x + 0.5, b.y + 0.5, b.z + 0.5))));
        }
    }

    @Override
    protected void initialize( Application app ) {
        AvatarState avatar = getState(AvatarState.class, true);
        eyeRef = avatar.createEyePositionReference();
        facingRef = avatar.createCameraOrientationReference();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        window = new Container();
        window.setLocalScale(1.5f);
        window.addChild(new Label("Block Types", new ElementId("window.title")));
        Container list = window.addChild(new Container());
        List<BlockType> types = new ArrayList<>();
        // Id 0 is skipped, and only rotation 0 of each type is listed; the wheel reaches the other
        // rotations through adjustRotation.
        for( int id = 1; id < BlockTypeIndex.size(); id++ ) {
            BlockType type = BlockTypeIndex.get(id);
            if( type != null && type.getRotation() == 0 ) {
                types.add(type);
            }
        }
        int count = types.size();
        // Uses as many columns as a 16-row limit needs, then spreads the types evenly over them:
        // 40 types give 3 columns of 14 rows, 10 types one column of 10, and an empty list 1 row.
        int rows = Math.max(1, (int)Math.ceil(count / Math.ceil(count / 16.0)));
        for( int i = 0; i < count; i++ ) {
            BlockType type = types.get(i);
            // i % rows is the row and i / rows the column, so types fill each column top to
            // bottom.
            Button button = list.addChild(new Button(String.valueOf(type.getName())), i % rows, i / rows);
            button.addClickCommands(source -> {
                selectType(type.getId());
                getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);
            });
        }
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
