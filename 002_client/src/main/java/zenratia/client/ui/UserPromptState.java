/*
 * Turns the prompts and option lists received from the game session into a Lemur window. An inner
 * listener, registered in initialize and removed in cleanup, forwards both kinds of message. Each
 * window holds a label with the text, a container for option buttons and a Close button. Options
 * that arrive without an open window first open an empty list prompt. Choosing an option runs its
 * action on the option's target or the prompt's, then closes the window and tells
 * GameSessionState. List prompts are placed next to the screen point a registered location
 * function gives for the target; other prompts are centred.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector3f;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.style.ElementId;

import java.util.List;
import java.util.function.Function;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.view.ActivationInputState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shows the prompts and option lists the server sends: a dialog with its text, or a
 *  small list of option buttons near the prompt's target.  A chosen option runs as an
 *  action through the game session.
 */
public class UserPromptState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(UserPromptState.class);

    GameSession session;
    /**
     * The entity the current prompt is about. Options without their own target use it, and place
     * passes it to the location function.
     */
    EntityId target;
    private PromptType type;
    private Container window;
    private Container options;
    private Function<EntityId,Vector3f> locationFunction;
    private PromptListener listener = new PromptListener();

    public UserPromptState() {
        setEnabled(false);
    }

    public void setLocationFunction( Function<EntityId,Vector3f> f ) {
        // Only one location function is held, so a later call replaces the earlier one.
        this.locationFunction = f;
    }

    /**
     *  Prompts placed by the function's owner go with it.
     */
    public void clearLocationFunction( Function<EntityId,Vector3f> f ) {
        // The match is by identity: only the object that was set can clear it, and clearing it
        // also removes the open window.
        if( locationFunction == f ) {
            locationFunction = null;
            clear();
        }
    }

    public void clear() {
        if( window != null ) {
            window.removeFromParent();
            window = null;
        }
    }

    protected void close() {
        clear();
        // Unlike clear, this also notifies GameSessionState, the counterpart of openPrompt in
        // showPrompt.
        getState(GameSessionState.class, true).closePrompt();
    }

    protected void choose( Option<EntityId> option ) {
        // The option's own target wins; when it is null, the prompt's target is used.
        EntityId t = option.getTarget() != null ? option.getTarget() : target;
        log.info("choose(" + option + ") on:" + t);
        session.runAction(t, option.getName(), option.getArgs());
        close();
    }

    protected void showPrompt( EntityId target, PromptType type, String text ) {
        // Only one window exists at a time, so a new prompt replaces the open one along with its
        // options.
        clear();
        this.target = target;
        this.type = type;
        window = new Container();
        window.setLocalScale(1.5f);
        if( type == PromptType.List ) {
            // List prompts show their text with the window title style.
            window.addChild(new Label(text, new ElementId("window.title")));
        } else {
            window.addChild(new Label(text));
        }
        options = window.addChild(new Container());
        window.addChild(new Button("Close")).addClickCommands(source -> close());

        // Free the mouse
        if( getState(ActivationInputState.class).isEnabled() ) {
            getState(GameSessionState.class, true).openPrompt();
        }
        place();
        getState(GuiState.class).getGuiRoot().attachChild(window);
    }

    protected void showOptions( EntityId target, List<Option<EntityId>> list ) {
        // Opening an empty list prompt first guarantees that the options container below exists.
        if( window == null ) {
            showPrompt(target, PromptType.List, "");
        }
        for( Option<EntityId> option : list ) {
            options.addChild(new Button(option.getName())).addClickCommands(source -> choose(option));
        }
        // Placed again because the added buttons change the window's preferred size.
        place();
    }

    protected void place() {
        // loc is null for non-list prompts, when no function is set, or when the function returns
        // null; all three cases centre the window.
        Vector3f loc = type == PromptType.List && locationFunction != null ? locationFunction.apply(target) : null;
        if( loc == null ) {
            getState(GuiState.class).center(window);
        } else {
            // Kept on screen: Lemur panels hang down from their top left corner
            Vector3f size = window.getPreferredSize().mult(window.getLocalScale().x);
            // For example, a target at x 700 and a window 200 wide on an 800-wide screen give
            // min(710, 600) = 600, so the right edge stays on screen. Taking the larger of loc.y
            // and the height keeps the bottom edge above y 0.
            float x = Math.min(loc.x + 10, getState(GuiState.class).getGuiSize().x - size.x);
            window.setLocalTranslation(x, Math.max(loc.y, size.y), 0);
        }
        // The z offset of 100 is added after placement so the prompt draws in front of GUI
        // elements at lower z.
        window.move(0, 0, 100);
    }

    @Override
    protected void initialize( Application app ) {
        session = getState(GameSessionState.class, true).getGameSession();
        getState(GameSessionState.class, true).addGameSessionListener(listener);
    }

    @Override
    protected void cleanup( Application app ) {
        getState(GameSessionState.class, true).removeGameSessionListener(listener);
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
        // Only the window is removed; the session listener stays registered until cleanup.
        clear();
    }

    private class PromptListener extends DefaultGameSessionListener {
        @Override
        public void showPrompt( EntityId target, PromptType type, String prompt ) {
            UserPromptState.this.showPrompt(target, type, prompt);
        }

        @Override
        public void showOptions( EntityId target, List<Option<EntityId>> options ) {
            UserPromptState.this.showOptions(target, options);
        }
    }
}
