// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

public interface ObjectAction<A,T> {
    public String getName();
    public Class[] getArgTypes();
    public boolean canRun( ActionEnvironment<A,T> env, ActionContext<A,T> context );
    public boolean run( ActionEnvironment<A,T> env, ActionContext<A,T> context, Object... args );
}
