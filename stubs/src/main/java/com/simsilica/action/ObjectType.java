// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

import java.util.*;

public class ObjectType<A,T> {
    private final String name;
    private final Map<String, ObjectAction<A,T>> actions = new LinkedHashMap<>();
    private final Map<String, Object> vars = new HashMap<>();

    public ObjectType( String name, List<ObjectAction<A,T>> actions ) {
        this.name = name;
        for( ObjectAction<A,T> a : actions ) {
            this.actions.put(a.getName(), a);
        }
    }

    public String getName() {
        return name;
    }

    public Set<String> getActionNames() {
        return actions.keySet();
    }

    public ObjectAction<A,T> getAction( String actionName ) {
        return actions.get(actionName);
    }

    /**
     *  The actions a player picks from a list: the ones whose name starts upper case.
     */
    public List<ObjectAction<A,T>> getContextActions() {
        List<ObjectAction<A,T>> result = new ArrayList<>();
        for( ObjectAction<A,T> a : actions.values() ) {
            if( !a.getName().isEmpty() && Character.isUpperCase(a.getName().charAt(0)) ) {
                result.add(a);
            }
        }
        return result;
    }

    public void setTypeVar( String var, Object value ) {
        vars.put(var, value);
    }

    @SuppressWarnings("unchecked")
    public <V> V getTypeVar( String var, V defaultValue ) {
        Object result = vars.get(var);
        return result == null ? defaultValue : (V)result;
    }

    @Override
    public String toString() {
        return "ObjectType[" + name + "]";
    }
}
