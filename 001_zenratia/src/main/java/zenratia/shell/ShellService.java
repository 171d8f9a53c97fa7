/*
 * Holds one root CommandShell and a map from entity ids to child shells, each built with the root
 * as its parent. initialize() stores the game system manager in the root under "systems".
 * createChildShell replaces any earlier shell for the same entity, and removeShell and terminate()
 * only drop map entries, leaving the root untouched.
 */
package zenratia.shell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.simsilica.es.EntityId;
import com.simsilica.sim.AbstractGameSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Keeps a root shell and one child shell per entity.  Child shells see the
 *  root's variables as defaults.
 */
public class ShellService extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(ShellService.class);

    private final CommandShell root = new CommandShell();
    private final Map<EntityId, CommandShell> shells = new ConcurrentHashMap<>();

    public CommandShell getRootShell() {
        return root;
    }

    public CommandShell createChildShell( EntityId entity ) {
        CommandShell shell = new CommandShell(root);
        shells.put(entity, shell);
        return shell;
    }

    public void removeShell( EntityId entity ) {
        shells.remove(entity);
    }

    @Override
    protected void initialize() {
        root.put("systems", getManager());
    }

    @Override
    protected void terminate() {
        shells.clear();
    }
}
