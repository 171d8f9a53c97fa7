/*
 * Sets up a single player game. startSinglePlayer attaches a HostedGameState for the world and a
 * ConnectionState to its loopback port. Once connected, it listens for the avatar and then either
 * plays the character stored in the GameInfo or attaches CharacterState so the player can choose
 * one. When the server reports the avatar, the chooser is removed and a GameSessionState is
 * attached if none exists. cleanup closes the connection before the host.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;

import zenratia.client.CharacterState;
import zenratia.client.ConfigurationState;
import zenratia.client.GameInfo;
import zenratia.client.GameSessionState;
import zenratia.net.AccountSession;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Starts games: hosts a single player world locally, connects to it, lets the
 *  player pick a character and starts the game session once the avatar is known.
 */
public class NetworkState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    private GameInfo gameInfo;
    private HostedGameState host;
    private ConnectionState connection;

    public void startSinglePlayer( WorldManager world, GameInfo gameInfo ) {
        log.info("startSinglePlayer(" + world + ", " + gameInfo + ")");
        this.gameInfo = gameInfo;
        host = new HostedGameState(world);
        connection = new ConnectionState("127.0.0.1", host.getPort(), this::connected);
        // The host is attached first, so its server is started in initialize before the connection
        // state tries to connect.
        getStateManager().attach(host);
        getStateManager().attach(connection);
    }

    public ConnectionState getConnection() {
        return connection;
    }

    protected void connected() {
        log.info("connected()");
        // The listener is added before play or the chooser, so the avatar reply cannot arrive
        // unheard.
        connection.getService(GameSessionClientService.class).addGameSessionListener(new DefaultGameSessionListener() {
                public void setAvatar( EntityId avatar ) {
                    avatarSet(avatar);
                }
            });
        // Without a GameInfo, or with one that has no character, the player chooses a character.
        if( gameInfo != null && gameInfo.character != null ) {
            play(gameInfo.character);
        } else {
            chooseCharacter();
        }
    }

    protected void chooseCharacter() {
        getStateManager().attach(new CharacterState());
    }

    protected void startGame() {
        getStateManager().attach(new GameSessionState());
    }

    /**
     *  Plays the character and remembers it as the last game.
     */
    public void play( EntityId character ) {
        log.info("play(" + character + ")");
        AccountSession account = connection.getService(AccountSession.class);
        String name = account.getCharacterName(character);
        // Saved under "lastGame" before play is sent, with the hosted world's folder, so the game
        // can be reopened later.
        getState(ConfigurationState.class, true).setGameInfo("lastGame",
                new GameInfo(host.getWorld().getInfo().getDir(), character, name));
        account.play(character);
    }

    protected void avatarSet( EntityId avatar ) {
        log.info("avatarSet(" + avatar + ")");
        CharacterState chars = getState(CharacterState.class);
        if( chars != null ) {
            getStateManager().detach(chars);
        }
        // Prevents a second GameSessionState if the avatar is set again.
        if( getState(GameSessionState.class) == null ) {
            startGame();
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
        // The client disconnects before the host closes its server and the world.
        if( connection != null ) {
            connection.close();
        }
        if( host != null ) {
            host.close();
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
