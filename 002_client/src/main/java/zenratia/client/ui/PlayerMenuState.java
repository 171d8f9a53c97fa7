/*
 * Keeps a tab bar with one button per registered sub-state and switches between those sub-states.
 * Only the selected one is enabled, and only while this menu is enabled. Sub-states may register
 * through addSubmenu before initialize has built the bar; their names are kept, and the buttons
 * are made once the bar exists. The first sub-state added becomes the selection. Attaching this
 * menu also attaches a new MapViewState, which is detached with it.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.component.SpringGridLayout;

import java.util.ArrayList;
import java.util.List;

import zenratia.client.GuiState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The player menu (Tab): a bar of tabs at the top of the screen, each switching on its
 *  own sub-state (map, inventory, ...).  Only the selected sub-state is enabled, and only
 *  while the menu is.
 */
public class PlayerMenuState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    private Container bar;
    /**
     * The two lists run in parallel: the name at index i labels the sub-state at index i, and
     * initialize pairs them into buttons.
     */
    private List<BaseAppState> submenus = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private BaseAppState current;
    private MapViewState mapView;

    public PlayerMenuState() {
        // The menu starts hidden, so onEnable runs only when something later enables it.
        setEnabled(false);
    }

    public void addSubmenu( String name, BaseAppState state ) {
        submenus.add(state);
        names.add(name);
        if( bar != null ) {
            addButton(name, state);
        }
        // The first sub-state added becomes the selection; later ones wait for a tab click.
        if( current == null ) {
            select(state);
        }
    }

    public BaseAppState getSelected() {
        return current;
    }

    public void select( BaseAppState state ) {
        if( state == current ) {
            return;
        }
        // A sub-state's enabled flag follows the menu's. While the menu is disabled, a switch only
        // records the selection, and onEnable turns it on later.
        if( current != null && isEnabled() ) {
            current.setEnabled(false);
        }
        current = state;
        if( current != null && isEnabled() ) {
            current.setEnabled(true);
        }
    }

    protected void addButton( String name, BaseAppState state ) {
        Button button = bar.addChild(new Button(name));
        button.addClickCommands(source -> select(state));
        // The bar is attached again so showBar recomputes the centred position, because each new
        // button widens it.
        if( isEnabled() ) {
            showBar(true);
        }
    }

    protected void showBar( boolean show ) {
        if( !show ) {
            bar.removeFromParent();
            return;
        }
        Vector2f size = getState(GuiState.class).getGuiSize();
        // The preferred size is in unscaled units, so it is multiplied by the 1.5 scale. For
        // example, a bar 200 wide takes 300 pixels and on an 800-wide screen starts at x 250.
        Vector3f pref = bar.getPreferredSize().mult(bar.getLocalScale().x);
        // Lemur panels hang down from their top-left corner, so this puts the bar's top 10 pixels
        // below the screen top, at z 20.
        bar.setLocalTranslation((size.x - pref.x) * 0.5f, size.y - 10, 20);
        getState(GuiState.class).getGuiRoot().attachChild(bar);
    }

    @Override
    protected void initialize( Application app ) {
        bar = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.Even, FillMode.Even));
        bar.setLocalScale(1.5f);
        // Adds buttons for sub-states that registered while the bar was still null.
        for( int i = 0; i < submenus.size(); i++ ) {
            addButton(names.get(i), submenus.get(i));
        }
    }

    /**
     *  Nothing else starts the map: it is attached right after this menu (so it is its
     *  first tab) and registers itself as a sub-menu when it initializes.
     */
    @Override
    public void stateAttached( AppStateManager stateManager ) {
        mapView = new MapViewState();
        stateManager.attach(mapView);
    }

    @Override
    public void stateDetached( AppStateManager stateManager ) {
        stateManager.detach(mapView);
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        showBar(true);
        if( current != null ) {
            current.setEnabled(true);
        }
    }

    @Override
    protected void onDisable() {
        showBar(false);
        if( current != null ) {
            current.setEnabled(false);
        }
    }
}
