package zenratia.cmd;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import com.simsilica.sim.AbstractGameSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the registered commands and runs them by name.
 */
public class CommandSystem<S, T> extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(CommandSystem.class);

    /**
     * A concurrent map, so registering and looking up from different threads needs no extra
     * locking.
     */
    private final Map<String, Command<S, T>> commands = new ConcurrentHashMap<>();

    public void registerCommand( String name, Command<S, T> cmd ) {
        // A second registration under the same name replaces the first.
        commands.put(name, cmd);
    }

    public Set<String> getCommandNames() {
        // Returns a sorted snapshot; commands registered later do not show in it.
        return Collections.unmodifiableSet(new TreeSet<>(commands.keySet()));
    }

    /**
     *  Runs the named command and returns true, or logs the unknown name and
     *  returns false.
     */
    public boolean execute( Context<S> ctx, String cmd, T subject, Object... parms ) {
        // ConcurrentHashMap rejects null keys, so a null name is treated as unknown instead of
        // throwing.
        Command<S, T> command = cmd == null ? null : commands.get(cmd);
        if( command == null ) {
            log.warn("Unknown command:" + cmd + " from:" + ctx);
            return false;
        }
        command.execute(ctx, cmd, subject, parms);
        return true;
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }
}
