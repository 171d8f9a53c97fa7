// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

import java.util.Arrays;

/**
 *  A choice offered to the player: an action name, the target to run it on
 *  (null = the prompt's target) and its arguments.  Plain fields for jME's FieldSerializer.
 */
public class Option<T> {
    public T target;
    public String name;
    public Object[] args;

    public Option() {
    }

    public Option( String name ) {
        this(null, name);
    }

    public Option( T target, String name, Object... args ) {
        this.target = target;
        this.name = name;
        this.args = args;
    }

    public T getTarget() {
        return target;
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args == null ? new Object[0] : args;
    }

    @Override
    public String toString() {
        return "Option[" + target + ", " + name + ", " + Arrays.asList(getArgs()) + "]";
    }
}
