package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;

/**
 *  Input function ids of the game and their default keys.
 */
public class MainGameFunctions {

    /** The input group of GameSessionState's "In Game" state; active only while playing. */
    public static final String IN_GAME = GameSessionState.STATE_IN_GAME;
    /**
     * This group stays active in every state, so jME Stats on F10 works in menus as well as in the
     * game.
     */
    public static final String GLOBAL = "Global";

    /**
     * A function fires only while its group is active, so these fire only while IN_GAME is active.
     */
    public static final FunctionId F_IN_GAME_MENU = new FunctionId(IN_GAME, "Game Menu");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(IN_GAME, "Player Menu");
    public static final FunctionId F_INVENTORY = new FunctionId(IN_GAME, "Inventory");
    /**
     * InputMapper identifies a function by its group and name string, not by this field's name.
     */
    public static final FunctionId F_PLAYER_EQUIPMENT = new FunctionId(IN_GAME, "Block Types");
    public static final FunctionId F_IN_GAME_HELP = new FunctionId(IN_GAME, "Help");
    public static final FunctionId F_PICK_BLOCK_TYPE = new FunctionId(IN_GAME, "Pick Block Type");
    public static final FunctionId F_THIRD_PERSON = new FunctionId(IN_GAME, "Third Person");

    public static final FunctionId F_JME_STATS = new FunctionId(GLOBAL, "jME Stats");

    /**
     * Maps each function to its default key and leaves GLOBAL active and IN_GAME off, whatever the
     * mapper's group state was before.
     */
    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        inputMapper.map(F_IN_GAME_MENU, KeyInput.KEY_ESCAPE);
        inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
        inputMapper.map(F_INVENTORY, KeyInput.KEY_I);
        inputMapper.map(F_PLAYER_EQUIPMENT, KeyInput.KEY_E);
        inputMapper.map(F_IN_GAME_HELP, KeyInput.KEY_F1);
        inputMapper.map(F_PICK_BLOCK_TYPE, KeyInput.KEY_C);
        inputMapper.map(F_THIRD_PERSON, KeyInput.KEY_F5);
        inputMapper.map(F_JME_STATS, KeyInput.KEY_F10);

        // Lemur only starts with its "default" group active
        inputMapper.activateGroup(GLOBAL);
        // Turned on by GameSessionState once a game is running
        inputMapper.deactivateGroup(IN_GAME);
    }
}
