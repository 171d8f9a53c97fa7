package zenratia.net;

import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  The player's account on a server, shared over RMI: world, characters, play.
 */
public interface AccountSession {

    public EntityId getWorldEntity();

    /**
     * The server implementation returns the characters sorted by entity id.
     */
    public List<EntityId> getCharacters();

    /**
     * The name as the world manager resolves it for the entity.
     */
    public String getCharacterName( EntityId character );

    /**
     *  Creates a character with the given name; returns null for a null or empty name.
     */
    public EntityId createCharacter( String name );

    /**
     *  Starts the game session for the character on this connection.
     */
    public void play( EntityId character );
}
