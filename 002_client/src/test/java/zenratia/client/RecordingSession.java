/*
 * A GameSession for client tests that makes no network calls. The shell method and the
 * string-named command and action methods each append a readable line to the public calls list,
 * which tests compare with expected strings. Every other method does nothing or returns a fixed
 * value: entity 1 or null.
 */
package zenratia.client;

import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenratia.es.MovementInput;
import zenratia.net.BlueprintData;
import zenratia.net.GameSession;

/**
 *  A game session for client tests that records the calls a client makes.
 */
public class RecordingSession implements GameSession {
    /**
     * Entries read "shell:<cmd>", "command:<cmd> <subject> [args]" and
     * "action:<target>.<name>[args]". The command form has a space before the argument list and
     * the action form has none.
     */
    public List<String> calls = new ArrayList<>();

    public EntityId getAvatar() {
        return new EntityId(1);
    }

    public EntityId getCharacter() {
        return new EntityId(1);
    }

    public void setMovementInput( MovementInput input ) {
    }

    public void executeShell( String cmd ) {
        calls.add("shell:" + cmd);
    }

    public void executeCommand( int cmdId, EntityId subject, Object... parms ) {
    }

    public void executeCommand( String cmd, EntityId subject, Object... parms ) {
        // Arrays.asList prints the varargs, so no arguments give "[]" and two give "[fast, now]".
        calls.add("command:" + cmd + " " + subject + " " + Arrays.asList(parms));
    }

    public void runAction( EntityId target, int actionId, Object... parms ) {
    }

    public void runAction( EntityId target, String actionName, Object... parms ) {
        calls.add("action:" + target + "." + actionName + Arrays.asList(parms));
    }

    public byte[] getCellArrayBytes( long id ) {
        return null;
    }

    public CellArray getCellArray( CellArrayId id ) {
        return null;
    }

    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray ) {
    }

    public void saveBlueprintData( BlueprintData bpData ) {
    }
}
