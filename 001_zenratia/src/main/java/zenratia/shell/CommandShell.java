package zenratia.shell;

import java.util.*;
import java.util.function.Consumer;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingPropertyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs lines as Groovy scripts over the shell's variables.  Results and
 *  errors go to the output.  A child shell reads its parent's variables
 *  when it has none of that name itself.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    private final CommandShell parent;
    /**
     * A synchronized map, because scripts and put() may reach it from different threads;
     * setVariables can swap in another map.
     */
    private Map<String, Object> variables = Collections.synchronizedMap(new HashMap<>());
    /**
     * Output goes to the log until setOutput is called.
     */
    private Consumer<String> output = line -> log.info(line);
    private final GroovyShell groovy;

    public CommandShell() {
        this(null);
    }

    public CommandShell( CommandShell parent ) {
        this.parent = parent;
        // The binding reads and writes this shell's variables, so script variables and put() share
        // one store.
        this.groovy = new GroovyShell(new ShellBinding());
    }

    public void put( String name, Object value ) {
        variables.put(name, value);
    }

    public Object get( String name ) {
        // Uses containsKey, not a null check, so a variable set to null here hides the parent's
        // value.
        if( variables.containsKey(name) ) {
            return variables.get(name);
        }
        return parent == null ? null : parent.get(name);
    }

    public boolean has( String name ) {
        return variables.containsKey(name) || (parent != null && parent.has(name));
    }

    /**
     *  Makes the map this shell's variable store.  Variables already set that
     *  the map does not hold are copied into it.
     */
    public void setVariables( Map<String, Object> map ) {
        // Copies into the new map without overwriting its entries; after this the old map is not
        // used.
        for( Map.Entry<String, Object> e : variables.entrySet() ) {
            map.putIfAbsent(e.getKey(), e.getValue());
        }
        this.variables = map;
    }

    public Consumer<String> getOutput() {
        return output;
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    /**
     *  Runs the line and sends its result (when not null) or its error to the
     *  output.
     */
    public synchronized void execute( String line ) {
        // The method is synchronized, so lines run one at a time.
        Object result;
        try {
            result = groovy.evaluate(line);
        } catch( Exception e ) {
            log.warn("Error executing:" + line, e);
            output.accept("Error:" + (e.getMessage() != null ? e.getMessage() : e.toString()));
            return;
        }
        if( result != null ) {
            output.accept(String.valueOf(result));
        }
    }

    private class ShellBinding extends Binding {
        @Override
        public Object getVariable( String name ) {
            if( !has(name) ) {
                // Unknown names throw MissingPropertyException, which Groovy expects from a
                // Binding.
                throw new MissingPropertyException(name, getClass());
            }
            return get(name);
        }

        @Override
        public boolean hasVariable( String name ) {
            return has(name);
        }

        @Override
        public void setVariable( String name, Object value ) {
            // Script assignments always go to this shell, never to the parent, even when the
            // parent has the name.
            variables.put(name, value);
        }

        @Override
        public Map getVariables() {
            return variables;
        }
    }
}
