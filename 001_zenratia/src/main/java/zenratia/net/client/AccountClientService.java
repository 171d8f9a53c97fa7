/*
 * Client-side AccountSession that forwards each call to the account object the server shares over
 * RMI. getAccountSession() looks the remote object up on first use and caches it in delegate. The
 * RMI client service must be present when the client service manager initializes this service,
 * because every call goes through it.
 */
package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import java.util.List;

import zenratia.net.AccountSession;

/**
 *  Client side of the account: the server's AccountSession over RMI.
 */
public class AccountClientService extends AbstractClientService implements AccountSession {

    private RmiClientService rmiService;
    private AccountSession delegate;

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        // Fails at start-up when no RmiClientService was added to the client, since each forwarded
        // call needs it.
        rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("AccountClientService requires RMI service");
        }
    }

    /**
     *  The server shares the account session when the connection starts; waits a little
     *  for it to arrive.
     */
    public AccountSession getAccountSession() {
        // Polls every 10 ms for up to 10 seconds. For example, an object that arrives after 50 ms
        // is found on about the sixth try, while a lookup that still finds nothing after the
        // deadline throws.
        long end = System.currentTimeMillis() + 10000;
        while( delegate == null ) {
            delegate = rmiService.getRemoteObject(AccountSession.class);
            if( delegate != null ) {
                break;
            }
            if( System.currentTimeMillis() > end ) {
                throw new RuntimeException("No account session found");
            }
            try {
                Thread.sleep(10);
            } catch( InterruptedException e ) {
                throw new RuntimeException("Interrupted waiting for account session", e);
            }
        }
        // Once found, the cached delegate lets later calls skip the loop.
        return delegate;
    }

    public EntityId getWorldEntity() {
        return getAccountSession().getWorldEntity();
    }

    public List<EntityId> getCharacters() {
        return getAccountSession().getCharacters();
    }

    public String getCharacterName( EntityId character ) {
        return getAccountSession().getCharacterName(character);
    }

    public EntityId createCharacter( String name ) {
        return getAccountSession().createCharacter(name);
    }

    public void play( EntityId character ) {
        getAccountSession().play(character);
    }
}
