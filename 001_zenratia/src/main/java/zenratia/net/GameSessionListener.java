/*
 * Callbacks the server makes into the client during a game session. Each method is @Asynchronous,
 * so the server does not wait for the client to handle it. GameSessionClientService shares an
 * implementation and relays each call to its local listeners.
 */
package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  Server to client callbacks of a game session.
 */
public interface GameSessionListener {

    @Asynchronous
    public void setAvatar( EntityId avatar );

    @Asynchronous
    public void showPrompt( EntityId target, PromptType type, String prompt );

    @Asynchronous
    public void showOptions( EntityId target, List<Option<EntityId>> options );

    @Asynchronous
    public void newConsoleMessage( String msg );
}
