/*
 * Server side of accounts: each connection gets its own AccountSessionImpl, shared over that
 * connection's RMI registry as AccountSession. Characters are entities with a Name and an
 * ObjectTypeInfo whose type is "Character"; creating one adds both components, and listing them
 * searches for both. play() hands the connection and the character to GameSessionHostedService,
 * which must also be registered on the server.
 */
package zenratia.net.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;

import java.util.ArrayList;
import java.util.List;

import zenratia.es.ObjectTypeInfo;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shares an AccountSession with every connection: the world entity, the characters,
 *  and play(), which starts the connection's game session.
 */
public class AccountHostedService extends AbstractHostedConnectionService {
    static Logger log = LoggerFactory.getLogger(AccountHostedService.class);

    public static final String CHARACTER_TYPE = "Character";

    private WorldManager worldManager;
    private RmiHostedService rmiService;

    public AccountHostedService( WorldManager worldManager ) {
        // Passing true makes the base class call startHostingOnConnection for every new
        // connection, so the account session is shared without an explicit call.
        super(true);
        this.worldManager = worldManager;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        rmiService = getService(RmiHostedService.class);
        if( rmiService == null ) {
            throw new RuntimeException("AccountHostedService requires an RMI service.");
        }
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        // Shared per connection, so each AccountSessionImpl knows its own connection when play()
        // starts the game session.
        rmiService.getRmiRegistry(conn).share(new AccountSessionImpl(conn), AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        log.debug("stopHostingOnConnection(" + conn + ")");
    }

    protected EntityData getEntityData() {
        return worldManager.getEntityData();
    }

    private class AccountSessionImpl implements AccountSession {
        private HostedConnection conn;

        public AccountSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        public EntityId getWorldEntity() {
            return worldManager.getWorldEntity();
        }

        public List<EntityId> getCharacters() {
            EntityData ed = getEntityData();
            // Interns the type name with create set to true, so the id exists even before any
            // character is made, and the filter matches the id that createCharacter stores.
            int typeId = ed.getStrings().getStringId(CHARACTER_TYPE, true);
            ComponentFilter<ObjectTypeInfo> filter = Filters.fieldEquals(ObjectTypeInfo.class, "typeId", typeId);
            // Requires both components, so an entity typed Character without a Name is left out;
            // the result set is copied into a list so it can be sorted.
            List<EntityId> result = new ArrayList<>(ed.findEntities(filter, ObjectTypeInfo.class, Name.class));
            // A null comparator sorts by natural order, so characters come back ordered by
            // EntityId.
            result.sort(null);
            return result;
        }

        public String getCharacterName( EntityId character ) {
            return worldManager.getName(character);
        }

        public EntityId createCharacter( String name ) {
            // A blank name such as "  " yields null. Otherwise the name is stored trimmed, though
            // the log line prints it untrimmed.
            if( name == null || name.trim().isEmpty() ) {
                return null;
            }
            EntityData ed = getEntityData();
            EntityId result = ed.createEntity();
            ed.setComponents(result, new Name(name.trim()), ObjectTypeInfo.create(CHARACTER_TYPE, ed));
            log.info("Created character:" + name + " as:" + result);
            return result;
        }

        public void play( EntityId character ) {
            log.info("play(" + character + ") on:" + conn);
            // Looks up the game session service at call time and starts hosting on this connection
            // with the chosen character.
            getService(GameSessionHostedService.class).startHostingOnConnection(conn, character);
        }
    }
}
