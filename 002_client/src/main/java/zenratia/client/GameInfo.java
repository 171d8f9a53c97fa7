package zenratia.client;

import com.simsilica.es.EntityId;

import java.io.File;

/**
 *  A game to return to: the world's folder and the character played in it.
 */
public class GameInfo {
    public File worldDir;
    /**
     * May be null; NetworkState then lets the player choose a character instead of playing this
     * one.
     */
    public EntityId character;
    public String characterName;

    public GameInfo( File worldDir, EntityId character, String characterName ) {
        this.worldDir = worldDir;
        this.character = character;
        this.characterName = characterName;
    }

    @Override
    public String toString() {
        return "GameInfo[" + worldDir + ", " + character + ", " + characterName + "]";
    }
}
