/*
 * Remote interface the server shares for each game session, which the client calls over jME RMI.
 * Methods marked @Asynchronous return nothing and let the caller go on without waiting. The
 * others, such as the cell array fetches and the blueprint saves, block until the server answers.
 */
package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

import zenratia.es.MovementInput;

/**
 *  The player's game session, shared by the server over RMI.
 */
public interface GameSession {

    public EntityId getAvatar();

    public EntityId getCharacter();

    @Asynchronous
    public void setMovementInput( MovementInput input );

    @Asynchronous
    public void executeShell( String cmd );

    @Asynchronous
    public void executeCommand( int cmdId, EntityId subject, Object... parms );

    @Asynchronous
    public void executeCommand( String cmd, EntityId subject, Object... parms );

    @Asynchronous
    public void runAction( EntityId target, int actionId, Object... parms );

    @Asynchronous
    public void runAction( EntityId target, String actionName, Object... parms );

    public byte[] getCellArrayBytes( long id );

    public CellArray getCellArray( CellArrayId id );

    /**
     * Takes the cells as a separate byte array because BlueprintData.array is transient and is not
     * sent with the object.
     */
    public void saveBlueprintData( BlueprintData bpData, byte[] cellArray );

    public void saveBlueprintData( BlueprintData bpData );
}
