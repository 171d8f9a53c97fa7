// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

public class ActionContext<A,T> {
    private final ObjectType<A,T> type;
    private final T target;

    public ActionContext( ObjectType<A,T> type, T target ) {
        this.type = type;
        this.target = target;
    }

    public T getTarget() {
        return target;
    }

    public ObjectType<A,T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ActionContext[" + target + ", " + (type == null ? null : type.getName()) + "]";
    }
}
