/*
 * Checks that PlayerMenuState keeps at most the selected submenu enabled, and only while the menu
 * itself is enabled. The submenus are empty BaseAppStates that start disabled, and showBar is
 * stubbed out, so no application or GUI is needed. onEnable and onDisable are called by hand
 * because the menu is never attached.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

import org.junit.Test;
import static org.junit.Assert.*;

public class PlayerMenuStateTest {

    static class Sub extends BaseAppState {
        Sub() {
            setEnabled(false);
        }
        protected void initialize( Application app ) {
        }
        protected void cleanup( Application app ) {
        }
        protected void onEnable() {
        }
        protected void onDisable() {
        }
    }

    static class Menu extends PlayerMenuState {
        @Override
        protected void showBar( boolean show ) {
        }
    }

    @Test
    public void onlyTheSelectedSubmenuIsOnWhileTheMenuIs() {
        Menu menu = new Menu();
        Sub map = new Sub();
        Sub inventory = new Sub();
        menu.addSubmenu("Map", map);
        menu.addSubmenu("Inventory", inventory);
        // The first submenu added becomes the selection.
        assertSame(map, menu.getSelected());

        // Switching while closed only changes the selection
        menu.select(inventory);
        assertFalse(inventory.isEnabled());
        // The selection goes back to map so that enabling the menu below turns map on.
        menu.select(map);

        menu.setEnabled(true);
        menu.onEnable();
        assertTrue(map.isEnabled());
        assertFalse(inventory.isEnabled());

        menu.select(inventory);
        assertFalse(map.isEnabled());
        assertTrue(inventory.isEnabled());

        menu.setEnabled(false);
        menu.onDisable();
        assertFalse(inventory.isEnabled());
        assertFalse(map.isEnabled());
    }
}
