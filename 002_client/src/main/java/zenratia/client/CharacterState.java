/*
 * Builds the character window from the account service that ConnectionState provides. refresh
 * reloads the ids and their names into two lists kept in the same order, so a list box index picks
 * the matching id. Create shows a name form, and a valid name makes the character, reselects it
 * and hides the form again. Play passes the selected id to NetworkState.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedList;

import java.util.List;

import zenratia.client.net.ConnectionState;
import zenratia.client.net.NetworkState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The character screen: lists the account's characters, creates new ones
 *  and plays the selected one.
 */
public class CharacterState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CharacterState.class);

    private AccountSession account;
    /**
     * Same order as names: index i in the list box is characters.get(i).
     */
    private List<EntityId> characters;
    /**
     * The list box watches this versioned list, so refilling it here redraws the list.
     */
    private final VersionedList<String> names = new VersionedList<>();
    private Container window;
    private ListBox<String> list;
    private Container createForm;
    private TextField nameField;

    protected void refresh() {
        // Replaced on every refresh, so indexes from before a create are not reused.
        characters = account.getCharacters();
        names.clear();
        for( EntityId id : characters ) {
            names.add(account.getCharacterName(id));
        }
    }

    protected void showMessage( String message ) {
        OptionPanelState options = getState(OptionPanelState.class);
        if( options != null ) {
            options.show("Characters", message, new Action[0]);
        }
    }

    protected void showCreate() {
        // The form has no parent only while hidden, so repeated clicks do not add it twice.
        if( createForm.getParent() == null ) {
            window.addChild(createForm);
            // The window is centred again because the added form changes its size.
            getState(GuiState.class, true).center(window);
            GuiGlobals.getInstance().requestFocus(nameField);
        }
    }

    /**
     *  Creates a character with the name; an empty name is refused with a message.
     */
    public EntityId create( String name ) {
        if( name == null || name.trim().isEmpty() ) {
            showMessage("Please enter a name for the character.");
            return null;
        }
        EntityId id = account.createCharacter(name.trim());
        refresh();
        // indexOf uses the refreshed list, so the new character becomes the selection.
        list.getSelectionModel().setSelection(characters.indexOf(id));
        // The form is hidden and focus released only after a successful create; a refused name
        // keeps the form open.
        createForm.removeFromParent();
        GuiGlobals.getInstance().releaseFocus(nameField);
        return id;
    }

    protected void play() {
        Integer sel = list.getSelectionModel().getSelection();
        // The selection may be null before any click, or out of range after a refresh shrinks the
        // list.
        if( sel == null || sel < 0 || sel >= characters.size() ) {
            showMessage("Please select a character.");
            return;
        }
        getState(NetworkState.class, true).play(characters.get(sel));
    }

    @Override
    protected void initialize( Application app ) {
        // ConnectionState must already be attached, as getState with true requires it.
        account = getState(ConnectionState.class, true).getService(AccountSession.class);
        window = new Container();
        window.setLocalScale(1.5f);
        window.addChild(new Label("Characters"));
        list = window.addChild(new ListBox<>(names));
        list.setVisibleItems(6);
        Container buttons = window.addChild(new Container());
        buttons.addChild(new Button("Create Character")).addClickCommands(source -> showCreate());
        // Child index 1 places Play beside Create Character in the button row.
        buttons.addChild(new Button("Play"), 1).addClickCommands(source -> play());
        createForm = new Container();
        createForm.addChild(new Label("Name:"));
        nameField = createForm.addChild(new TextField(""), 1);
        nameField.setPreferredWidth(200);
        createForm.addChild(new Button("Create"), 2).addClickCommands(source -> create(nameField.getText()));
        // Fills the list once at start; after that it changes only after a create.
        refresh();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class, true).center(window);
        // Centred before attaching, so it appears in place.
        getState(GuiState.class, true).getGuiRoot().attachChild(window);
    }

    @Override
    protected void onDisable() {
        // The name field would keep the keyboard focus and swallow the game's keys
        GuiGlobals.getInstance().releaseFocus(nameField);
        window.removeFromParent();
    }
}
