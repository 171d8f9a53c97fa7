// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One activator's view of the actions: its variables and its prompt provider.
 */
public class ActionEnvironment<A,T> {
    static Logger log = LoggerFactory.getLogger(ActionEnvironment.class);

    private final ObjectTypeRegistry<A,T> registry;
    private final A activator;
    private final Map<String, Object> variables = Collections.synchronizedMap(new HashMap<>());
    private PromptProvider<A,T> promptProvider;

    public ActionEnvironment( ObjectTypeRegistry<A,T> registry, A activator ) {
        this.registry = registry;
        this.activator = activator;
    }

    public A getActivator() {
        return activator;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    @SuppressWarnings("unchecked")
    public <V> V getVar( String name, V defaultValue ) {
        Object result = variables.get(name);
        return result == null ? defaultValue : (V)result;
    }

    public void setVar( String name, Object value ) {
        if( value == null ) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }

    public void setPromptProvider( PromptProvider<A,T> promptProvider ) {
        this.promptProvider = promptProvider;
    }

    /**
     *  Runs the named action of the target's type (or of the default type) after
     *  checking the arguments against the action's argument types.
     */
    public boolean runAction( T target, String name, Object... args ) {
        if( args == null ) {
            args = new Object[0];
        }
        ActionContext<A,T> context = registry.getContext(target);
        ObjectAction<A,T> action = context.getType() == null ? null : context.getType().getAction(name);
        if( action == null && registry.getDefaultType() != null ) {
            action = registry.getDefaultType().getAction(name);
        }
        if( action == null ) {
            log.warn("No action:" + name + " for:" + context);
            return false;
        }
        Class[] types = action.getArgTypes();
        if( types.length != args.length ) {
            log.warn("Wrong argument count for:" + name + " expected:" + Arrays.asList(types) + " got:" + Arrays.asList(args));
            return false;
        }
        for( int i = 0; i < types.length; i++ ) {
            if( args[i] != null && !types[i].isInstance(args[i]) ) {
                log.warn("Wrong argument type for:" + name + " expected:" + Arrays.asList(types) + " got:" + Arrays.asList(args));
                return false;
            }
        }
        if( !action.canRun(this, context) ) {
            log.info("Action:" + name + " can not run for:" + context);
            return false;
        }
        return action.run(this, context, args);
    }

    public void showPrompt( T target, PromptType type, String prompt ) {
        if( promptProvider == null ) {
            log.warn("No prompt provider for:" + prompt);
            return;
        }
        promptProvider.showPrompt(target, type, prompt);
    }

    public void showOptions( T target, List<Option<T>> options ) {
        if( promptProvider == null ) {
            log.warn("No prompt provider for:" + options);
            return;
        }
        promptProvider.showOptions(target, options);
    }
}
