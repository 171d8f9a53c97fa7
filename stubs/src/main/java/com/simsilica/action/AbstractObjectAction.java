// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

public abstract class AbstractObjectAction<A,T> implements ObjectAction<A,T> {
    private final String name;
    private final Class[] argTypes;

    public AbstractObjectAction( String name, Class... argTypes ) {
        this.name = name;
        this.argTypes = argTypes;
    }

    public String getName() {
        return name;
    }

    public Class[] getArgTypes() {
        return argTypes;
    }

    public boolean canRun( ActionEnvironment<A,T> env, ActionContext<A,T> context ) {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
