/*
 * Tests the object actions that TemporaryObjectSetup.setupTypes registers, in an in-memory
 * DefaultEntityData with no network or game loop. Each test gets a fresh registry and an action
 * environment for a player named Alice, whose activator is a proxy; prompts and option names are
 * captured into lists for the assertions.
 */
package zenratia.net.server;

import com.simsilica.action.*;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.es.base.DefaultEntityData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.es.ContainedIn;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectTypeInfo;
import zenratia.sim.Activator;

/**
 *  The action rules the game's object jobs rest on, with the real TemporaryObjectSetup types.
 */
public class ObjectActionsTest {

    private EntityData ed = new DefaultEntityData();
    private ObjectTypeRegistry<Activator,EntityId> types;
    private ActionEnvironment<Activator,EntityId> env;
    private EntityId player;
    private List<String> prompts = new ArrayList<>();
    private List<String> options = new ArrayList<>();

    @Before
    public void setUp() {
        types = new ObjectTypeRegistry<>(id -> {
            ObjectTypeInfo info = ed.getComponent(id, ObjectTypeInfo.class);
            return info == null ? null : info.getTypeName(ed);
        });
        TemporaryObjectSetup.setupTypes(null, types, ed, null, null);
        player = ed.createEntity();
        ed.setComponent(player, new Name("Alice"));
        // The proxy answers getId with the player id and returns null from any other call.
        Activator activator = (Activator)Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { Activator.class }, (p, m, args) -> "getId".equals(m.getName()) ? player : null);
        env = types.createEnvironment(activator);
        // Prompts are recorded as type:text and option lists by name only.
        env.setPromptProvider(new PromptProvider<Activator,EntityId>() {
            public void showPrompt( EntityId target, PromptType type, String prompt ) {
                prompts.add(type + ":" + prompt);
            }
            public void showOptions( EntityId target, List<Option<EntityId>> list ) {
                for( Option<EntityId> o : list ) {
                    options.add(o.getName());
                }
            }
        });
    }

    /**
     * Creates an entity of the given object type owned by the player and held in container at slot
     * 0, 0.
     */
    private EntityId item( String type, EntityId container ) {
        EntityId id = ed.createEntity();
        ed.setComponents(id, ObjectTypeInfo.create(type, ed), new ContainedIn(player, container, 0, 0));
        return id;
    }

    @Test
    public void wrongArgumentTypesAreRefused() {
        EntityId wand = item("BuildWand", player);
        // A string argument and a missing argument are both refused and leave selectedType unset.
        assertFalse(env.runAction(wand, "selectType", "3"));
        assertFalse(env.runAction(wand, "selectType"));
        assertNull(env.getVar("selectedType", null));

        assertTrue(env.runAction(wand, "selectType", 3));
        // getVar returns the stored 3, not the default of 1.
        assertEquals(Integer.valueOf(3), env.getVar("selectedType", 1));
        assertEquals(ObjectFocus.blockType(3), ed.getComponent(wand, ObjectFocus.class));
    }

    @Test
    public void untypedObjectsFallBackToDefaultLook() {
        EntityId chair = ed.createEntity();
        ed.setComponents(chair, new Name("Chair"), new CreatedBy(player));
        // An entity without ObjectTypeInfo resolves to the Default type, which refuses Equip but
        // allows Look.
        assertEquals("Default", types.getType(chair).getName());
        assertFalse(env.runAction(chair, "Equip"));

        assertTrue(env.runAction(chair, "Look"));
        // The Look dialog lists the name, the id and the creator's Name.
        assertEquals("Dialog:Chair\nID:" + chair.getId() + "\nCreated by:Alice\n", prompts.get(0));
    }

    @Test
    public void backpackListsOnlyContextActions() {
        EntityId pack = item("Backpack", player);
        EntityId sword = item("Sword", pack);
        ed.setComponent(sword, new Name("Sword"));
        assertTrue(env.runAction(pack, "itemActions", sword));
        assertEquals("List:Sword", prompts.get(0));
        // Only the item's context actions are offered: Equip and Look.
        assertEquals(List.of("Equip", "Look"), options);

        // Not in this container: no interaction
        EntityId other = item("Axe", player);
        // Refused because the item's container is the player, not this pack.
        assertFalse(env.runAction(pack, "itemActions", other));
    }

    @Test
    public void equipOnlyOwnItems() {
        EntityId wand = item("BuildWand", player);
        assertTrue(env.runAction(wand, "Equip"));
        assertEquals("Digger", ed.getComponent(player, Holding.class).getManipulatorTypeName(ed));

        EntityId foreign = ed.createEntity();
        // Held on the player but owned by another entity, so Equip is refused and the wand stays
        // held.
        ed.setComponents(foreign, ObjectTypeInfo.create("Sword", ed), new ContainedIn(ed.createEntity(), player, 0, 0));
        assertFalse(env.runAction(foreign, "Equip"));
        assertEquals(wand, ed.getComponent(player, Holding.class).getTarget());
    }

    @Test
    public void objectToolWheelWithoutBlueprints() {
        EntityId tool = item("ObjectTool", player);
        // rotate fails with no blueprints, and also when the selected blueprint is not one of the
        // player's, leaving the tool without a focus.
        assertFalse(env.runAction(tool, "rotate", 1));
        // A blueprint selected earlier that the player no longer has
        env.setVar("selectedBlueprint", ed.createEntity());
        assertFalse(env.runAction(tool, "rotate", -1));
        assertNull(ed.getComponent(tool, ObjectFocus.class));
    }
}
