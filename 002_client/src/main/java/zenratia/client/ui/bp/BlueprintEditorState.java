/*
 * Edits block blueprints inside the player menu. The left side lists the avatar's blueprint
 * entities. The right side holds two name fields, a layer selector and a SIZE by SIZE button grid
 * showing one Y layer of a SIZE-cubed CellArray. open loads a blueprint's cells from the session
 * into that area at the blueprint's stored offset. Grid clicks and typed text become Edit objects
 * on an undo stack. save trims the area to the box around its filled cells and sends it with the
 * names, scale and carved flag. Each frame, update rebuilds the list when blueprint entities
 * change, records text edits, and turns off the in-game input group while a field has focus.
 * initialize must run before open, since open uses the fields it builds.
 */
package zenratia.client.ui.bp;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.text.DocumentModel;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mworld.io.CellArrayProtocol;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.ui.PlayerMenuState;
import zenratia.es.BlueprintInfo;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.net.BlueprintData;
import zenratia.net.client.GameSessionClientService;

/**
 *  The blueprint editor, the "Blueprints" tab of the player menu: lists the player's
 *  blueprints and edits one (or a new one) in a SIZE cubed area, one layer at a time.
 *  Every change is an Edit that Undo takes back; Save sends the filled cells to the server.
 */
public class BlueprintEditorState extends BaseAppState {

    /**
     * The edge of the editable cube: 10 layers of 10 by 10 cells.
     */
    private static final int SIZE = 10;

    private EntityData ed;
    private GameSessionClientService session;
    /**
     * Entities whose BlueprintInfo parent is the avatar, holding the name, object name and shape
     * that open and the list need.
     */
    private EntitySet blueprints;
    /**
     * Entities named "Build Wand" with an ObjectFocus; getSelectedType reads the block type from
     * them.
     */
    private EntitySet wands;

    private Container window;
    private Container list;
    protected TextField name;
    protected TextField objectName;
    private FieldChanges nameChanges;
    private FieldChanges objectNameChanges;
    private Label layerLabel;
    /**
     * Indexed as grid[x][z]: the button for column x, row z of the shown layer.
     */
    private Button[][] grid = new Button[SIZE][SIZE];

    /**
     * Null while editing a new blueprint; sent as is by save.
     */
    private EntityId blueprintId;
    /**
     * scale and carved are read from the blueprint's shape and sent back unchanged; a new
     * blueprint gets 0.25 and not carved.
     */
    private double scale;
    private boolean carved;
    private CellArray area;
    private int layer;
    /**
     * Undo stack with the newest edit last; open clears it.
     */
    private Deque<Edit> edits = new ArrayDeque<>();
    /**
     * Whether setTyping has currently deactivated the in-game input group.
     */
    private boolean typing;

    public BlueprintEditorState() {
        setEnabled(false);
    }

    /**
     *  Loads a blueprint's name, object name and cells, placed at its offset; null starts a new one.
     */
    public void open( Entity bp ) {
        blueprintId = bp == null ? null : bp.getId();
        // A fresh area on each open, so cells of the previous blueprint cannot remain.
        area = new CellArray(SIZE, SIZE, SIZE);
        scale = 0.25;
        carved = false;
        name.setText(bp == null ? "" : bp.get(BlueprintInfo.class).getName());
        objectName.setText(bp == null ? "" : bp.get(ObjectName.class).getName(ed));
        if( bp != null ) {
            String shape = bp.get(ShapeInfo.class).getShapeName(ed);
            scale = bp.get(ShapeInfo.class).getScale();
            carved = shape.startsWith("c_");
            // Fetches the cell array bytes by the id parsed from the shape name, decodes them, and
            // copies them in at the stored offset; cells outside the area are dropped.
            copy(CellArrayProtocol.fromBytes(session.getCellArrayBytes(CellArrayId.fromFileName(shape).getId())),
                 area, bp.get(BlueprintInfo.class).getOffset());
        }
        edits.clear();
        // Passing false takes the loaded text as the baseline without recording it, so undo cannot
        // take back the loading.
        nameChanges.update(false);
        objectNameChanges.update(false);
        setLayer(0);
    }

    /**
     *  Copies the cells of from into to, moved by offset, as far as to reaches.
     */
    protected static void copy( CellArray from, CellArray to, Vec3i offset ) {
        // Each range starts where the target index reaches 0 and stops where either array ends.
        // For example, with offset x 8, source size 5 and target size 10, x runs 0 to 1 and writes
        // to 8 and 9; with offset x -2 it starts at 2 and writes to 0.
        for( int y = Math.max(0, -offset.y); y < Math.min(from.getSizeY(), to.getSizeY() - offset.y); y++ ) {
            for( int z = Math.max(0, -offset.z); z < Math.min(from.getSizeZ(), to.getSizeZ() - offset.z); z++ ) {
                for( int x = Math.max(0, -offset.x); x < Math.min(from.getSizeX(), to.getSizeX() - offset.x); x++ ) {
                    to.setCell(x + offset.x, y + offset.y, z + offset.z, from.getCell(x, y, z));
                }
            }
        }
    }

    public void setLayer( int layer ) {
        // Clamped to 0 through SIZE-1, so Down at layer 0 and Up at layer 9 leave the layer as it
        // is.
        this.layer = Math.max(0, Math.min(SIZE - 1, layer));
        layerLabel.setText("Layer: " + this.layer);
        for( int z = 0; z < SIZE; z++ ) {
            for( int x = 0; x < SIZE; x++ ) {
                grid[x][z].setText(cellText(area.getCell(x, this.layer, z)));
            }
        }
    }

    protected String cellText( int cell ) {
        if( cell == 0 ) {
            // Empty cells show "-". Other cells show the block type's name, or the raw value if
            // the type is unknown, cut to four characters (for example "stone" becomes "ston").
            return "-";
        }
        BlockType type = BlockTypeIndex.get(MaskUtils.getType(cell));
        String text = type == null ? String.valueOf(cell) : String.valueOf(type.getName());
        return text.substring(0, Math.min(4, text.length()));
    }

    /**
     *  Clears a filled cell of the current layer or fills an empty one with the Build Wand's type.
     */
    public void clickCell( int x, int z ) {
        int previous = area.getCell(x, layer, z);
        // The edit keeps the previous value, so undo restores a cleared cell with its exact type.
        apply(new CellEdit(x, layer, z, previous == 0 ? getSelectedType() : 0, previous));
    }

    /**
     *  The Build Wand's selected block type; like the wand's fill, 1 until one was selected.
     */
    protected int getSelectedType() {
        // Applying pending changes first lets a type just picked on the wand count. If there are
        // several wands, the first one the set's iterator returns is used.
        wands.applyChanges();
        ObjectFocus focus = wands.isEmpty() ? null : wands.iterator().next().get(ObjectFocus.class);
        return focus != null && focus.isBlockType() ? (int)focus.getId() : 1;
    }

    protected void apply( Edit edit ) {
        // The edit is done before it is pushed; undo pops the last one and reverses it.
        edit.doEdit();
        edits.add(edit);
    }

    public void undo() {
        if( !edits.isEmpty() ) {
            edits.removeLast().undoEdit();
            // Undoing a text edit changes a field. Syncing without recording keeps that reverted
            // text from being recorded as new typing.
            nameChanges.update(false);
            objectNameChanges.update(false);
        }
    }

    /**
     *  Sends the blueprint with the filled cells' bounds as its offset and cell array.
     */
    public void save() {
        // min starts above and max below every index, so the first filled cell sets both; max.x is
        // still -1 only when no cell is filled.
        Vec3i min = new Vec3i(SIZE, SIZE, SIZE);
        Vec3i max = new Vec3i(-1, -1, -1);
        for( int y = 0; y < SIZE; y++ ) {
            for( int z = 0; z < SIZE; z++ ) {
                for( int x = 0; x < SIZE; x++ ) {
                    if( area.getCell(x, y, z) != 0 ) {
                        min.minLocal(x, y, z);
                        max.maxLocal(x, y, z);
                    }
                }
            }
        }
        if( max.x < 0 ) {
            getState(GuiState.class, true).showError("Blueprint", "A blueprint needs at least one cell.");
            return;
        }
        BlueprintData data = new BlueprintData();
        data.blueprintId = blueprintId;
        data.name = name.getText();
        data.objectName = objectName.getText();
        data.offset = min;
        data.scale = scale;
        data.carved = carved;
        // For example, filled cells spanning (2,0,3) to (4,1,3) give a 3 by 2 by 1 array with
        // offset (2,0,3); copying with the negated min moves (2,0,3) to (0,0,0).
        data.array = new CellArray(max.x - min.x + 1, max.y - min.y + 1, max.z - min.z + 1);
        copy(area, data.array, new Vec3i(-min.x, -min.y, -min.z));
        session.saveBlueprintData(data);
        // A saved new blueprint shows in the list; the form starts the next new one
        if( blueprintId == null ) {
            open(null);
        }
    }

    protected void refreshList() {
        list.clearChildren();
        // Rebuilt sorted by name on each change, with New always last.
        blueprints.stream().sorted(Comparator.comparing(e -> e.get(BlueprintInfo.class).getName()))
                  .forEach(e -> list.addChild(new Button(e.get(BlueprintInfo.class).getName()))
                                    .addClickCommands(source -> open(e)));
        list.addChild(new Button("New")).addClickCommands(source -> open(null));
    }

    @Override
    protected void initialize( Application app ) {
        ed = getState(ConnectionState.class, true).getEntityData();
        session = getState(ConnectionState.class, true).getService(GameSessionClientService.class);
        // Registers as the "Blueprints" tab; PlayerMenuState enables this state while that tab is
        // selected and the menu is shown.
        getState(PlayerMenuState.class, true).addSubmenu("Blueprints", this);
        blueprints = ed.getEntities(Filters.fieldEquals(BlueprintInfo.class, "parent", session.getAvatar()),
                                    BlueprintInfo.class, ObjectName.class, ShapeInfo.class);
        wands = ed.getEntities(Filters.fieldEquals(Name.class, "name", "Build Wand"), Name.class, ObjectFocus.class);

        window = new Container(new BorderLayout());
        window.setLocalScale(1.5f);
        list = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even)),
                               BorderLayout.Position.West);
        Container editor = window.addChild(new Container(), BorderLayout.Position.Center);
        Container form = editor.addChild(new Container());
        form.addChild(new Label("Name:"));
        name = form.addChild(new TextField(""), 1);
        name.setPreferredWidth(200);
        form.addChild(new Label("Object Name:"));
        objectName = form.addChild(new TextField(""), 1);
        nameChanges = new FieldChanges("name", name);
        objectNameChanges = new FieldChanges("objectName", objectName);
        Container layers = editor.addChild(new Container());
        layers.addChild(new Button("Down")).addClickCommands(source -> setLayer(layer - 1));
        layerLabel = layers.addChild(new Label(""), 1);
        layers.addChild(new Button("Up"), 2).addClickCommands(source -> setLayer(layer + 1));
        Container cells = editor.addChild(new Container());
        for( int z = 0; z < SIZE; z++ ) {
            for( int x = 0; x < SIZE; x++ ) {
                // Copies of the loop variables, because a lambda can only capture effectively
                // final locals.
                int cx = x, cz = z;
                // Placed at row z, column x, so each grid row is one z across the x values.
                grid[x][z] = cells.addChild(new Button(""), z, x);
                grid[x][z].setPreferredSize(new Vector3f(40, 20, 0));
                grid[x][z].addClickCommands(source -> clickCell(cx, cz));
            }
        }
        Container buttons = editor.addChild(new Container());
        buttons.addChild(new Button("Undo")).addClickCommands(source -> undo());
        buttons.addChild(new Button("Save"), 1).addClickCommands(source -> save());
        refreshList();
        open(null);
    }

    @Override
    protected void cleanup( Application app ) {
        blueprints.release();
        wands.release();
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class, true).center(window);
        window.move(0, 0, 10);
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
    }

    /**
     *  Typed text is recorded as edits; while a field has focus the game's keys are off, so
     *  typing a name does not also open menus.
     */
    @Override
    public void update( float tpf ) {
        // applyChanges returns true only when the set changed.
        if( blueprints.applyChanges() ) {
            refreshList();
        }
        nameChanges.update(true);
        objectNameChanges.update(true);
        // Focus is checked every frame, but setTyping only switches the input group when the state
        // changes.
        setTyping(name.getControl(GuiControl.class).isFocused() || objectName.getControl(GuiControl.class).isFocused());
    }

    protected void setTyping( boolean typing ) {
        if( typing == this.typing ) {
            return;
        }
        this.typing = typing;
        if( typing ) {
            GuiGlobals.getInstance().getInputMapper().deactivateGroup(GameSessionState.STATE_IN_GAME);
        } else {
            GuiGlobals.getInstance().getInputMapper().activateGroup(GameSessionState.STATE_IN_GAME);
        }
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
        // Restores in-game input if the menu is closed while a field still has focus.
        setTyping(false);
    }

    /**
     *  Turns the text typed into a field into a TextFieldEdit; typing on in the same field
     *  extends the last one.
     */
    private class FieldChanges {
        private final String label;
        private final TextField field;
        /**
         * Tracks the document version, so update only compares texts after the document changed.
         */
        private final VersionedReference<DocumentModel> ref;
        /**
         * The field's text at the last update.
         */
        private String text;
        /**
         * The text before the current run of typing; undo returns the field to it.
         */
        private String start;
        private Edit last;

        public FieldChanges( String label, TextField field ) {
            this.label = label;
            this.field = field;
            this.ref = field.getDocumentModel().createReference();
            this.text = field.getText();
        }

        public void update( boolean record ) {
            if( ref.update() && record && !field.getText().equals(text) ) {
                // If this field's last edit is still the newest, it is replaced by one running
                // from the same start to the current text. For example, typing "a" then "b" into
                // an empty field leaves one edit. If another edit came in between, a new run
                // starts from the previous text.
                if( last != null && edits.peekLast() == last ) {
                    edits.removeLast();
                } else {
                    start = text;
                }
                last = new TextFieldEdit(label, field, field.getText(), start);
                edits.add(last);
            }
            // Remembered even when not recording, so text set by open or undo becomes the
            // baseline.
            text = field.getText();
        }
    }

    private class CellEdit implements Edit {
        private final int x, y, z, value, previous;

        public CellEdit( int x, int y, int z, int value, int previous ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.value = value;
            this.previous = previous;
        }

        public String toDisplay() {
            return "cell " + x + "," + y + "," + z + "=" + value;
        }

        public void doEdit() {
            set(value);
        }

        public void undoEdit() {
            set(previous);
        }

        private void set( int cell ) {
            area.setCell(x, y, z, cell);
            // Shows the layer of the changed cell, so an undo jumps to the layer where the change
            // was made.
            setLayer(y);
        }
    }
}
