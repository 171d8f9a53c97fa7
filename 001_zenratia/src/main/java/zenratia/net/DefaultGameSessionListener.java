/*
 * Implements each GameSessionListener callback as an empty method, so a client listener can extend
 * it and override only the callbacks it needs.
 */
package zenratia.net;

import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;

import java.util.List;

/**
 *  A GameSessionListener that does nothing, to override selectively.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    public void setAvatar( EntityId avatar ) {
    }

    public void showPrompt( EntityId target, PromptType type, String prompt ) {
    }

    public void showOptions( EntityId target, List<Option<EntityId>> options ) {
    }

    public void newConsoleMessage( String msg ) {
    }
}
