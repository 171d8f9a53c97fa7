/*
 * While enabled, takes over the command console's entry handler and saves the earlier one so
 * onDisable can restore it; it also listens to the game session and passes server console messages
 * on to MessageState. runCommand turns a slash line into a command name plus arguments for
 * executeCommand with the avatar, and sends any other non-empty line to executeShell. update
 * watches the console's enabled flag and switches the game's input groups only when that flag
 * changes. initialize must run before these, because it fetches the session, the avatar and the
 * console, and maps Enter to opening the console when nothing else is mapped.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.simsilica.es.EntityId;
import com.simsilica.input.MovementFunctions;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import java.util.Arrays;

import zenratia.client.GameSessionState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sends the lines typed in the console (Enter) to the player's shell on the server, or
 *  as a server command when they start with "/", and shows the console messages the server
 *  sends back.
 */
public class ShellState extends BaseAppState implements CommandEntry {
    static Logger log = LoggerFactory.getLogger(ShellState.class);

    GameSession session;
    EntityId avatar;
    private CommandConsoleState console;
    private CommandEntry previous;
    private ConsoleListener listener = new ConsoleListener();
    private boolean consoleOpen;

    /**
     *  Returns false so the console closes after each line.
     */
    @Override
    public boolean runCommand( String line ) {
        line = line.trim();
        log.info("runCommand(" + line + ")");
        if( line.startsWith("/") ) {
            // For example, "/give  stone 5" splits into ["give", "stone", "5"], which sends
            // command "give" with arguments "stone" and "5"; a bare "/" gives a single empty word,
            // so the command name is empty.
            String[] words = line.substring(1).trim().split("\\s+");
            // The cast passes the copied words as the varargs array itself, not as one Object
            // argument.
            session.executeCommand(words[0], avatar, (Object[])Arrays.copyOfRange(words, 1, words.length));
        } else if( !line.isEmpty() ) {
            session.executeShell(line);
        }
        return false;
    }

    @Override
    protected void initialize( Application app ) {
        session = getState(GameSessionState.class, true).getGameSession();
        avatar = session.getAvatar();
        console = getState(CommandConsoleState.class, true);
        InputMapper im = GuiGlobals.getInstance().getInputMapper();
        // Enter is mapped only when no mapping exists, so any existing binding for opening the
        // console is kept.
        if( !im.hasMappings(CommandConsoleState.F_OPEN_CONSOLE) ) {
            im.map(CommandConsoleState.F_OPEN_CONSOLE, KeyInput.KEY_RETURN);
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        // previous is the handler active before this state and is put back in onDisable.
        previous = console.getCommandEntry();
        console.setCommandEntry(this);
        getState(GameSessionState.class, true).addGameSessionListener(listener);
    }

    /**
     *  While the console is open the game's keys and mouse are off, so typing a line
     *  does not also move, dig or open menus.
     */
    @Override
    public void update( float tpf ) {
        boolean open = console.isEnabled();
        // Only a change of the open flag does anything, so the groups are not reactivated on every
        // frame.
        if( open == consoleOpen ) {
            return;
        }
        consoleOpen = open;
        InputMapper im = GuiGlobals.getInstance().getInputMapper();
        if( open ) {
            im.deactivateGroup(GameSessionState.STATE_IN_GAME);
            im.deactivateGroup(MovementFunctions.GROUP_MOVEMENT);
            im.deactivateGroup(ActivationInputState.GROUP_ACTIVATION);
        } else {
            im.activateGroup(GameSessionState.STATE_IN_GAME);
            // On close, movement and activation input come back only if their states are still
            // enabled, so a state that was turned off while the console was open stays without
            // input.
            if( getState(MovementState.class).isEnabled() ) {
                im.activateGroup(MovementFunctions.GROUP_MOVEMENT);
            }
            if( getState(ActivationInputState.class).isEnabled() ) {
                im.activateGroup(ActivationInputState.GROUP_ACTIVATION);
            }
        }
    }

    @Override
    protected void onDisable() {
        console.setCommandEntry(previous);
        getState(GameSessionState.class, true).removeGameSessionListener(listener);
    }

    /**
     * Forwards the session's console messages to MessageState so they show on screen.
     */
    private class ConsoleListener extends DefaultGameSessionListener {
        @Override
        public void newConsoleMessage( String msg ) {
            getState(MessageState.class, true).addMessage(msg);
        }
    }
}
