// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ObjectTypeRegistry<A,T> implements Iterable<ObjectType<A,T>> {
    private final Function<T,String> typeNameLookup;
    private final Map<String, ObjectType<A,T>> types = new ConcurrentHashMap<>();
    private ObjectType<A,T> defaultType;

    public ObjectTypeRegistry( Function<T,String> typeNameLookup ) {
        this.typeNameLookup = typeNameLookup;
    }

    public void setDefaultType( ObjectType<A,T> type ) {
        this.defaultType = type;
    }

    public ObjectType<A,T> getDefaultType() {
        return defaultType;
    }

    public ObjectType<A,T> registerType( ObjectType<A,T> type ) {
        types.put(type.getName(), type);
        return type;
    }

    public ObjectType<A,T> getType( String name ) {
        return types.get(name);
    }

    /**
     *  The registered type named by the target's type name, else the default type.
     */
    public ObjectType<A,T> getType( T target ) {
        String name = typeNameLookup.apply(target);
        ObjectType<A,T> result = name == null ? null : types.get(name);
        return result == null ? defaultType : result;
    }

    public ActionContext<A,T> getContext( T target ) {
        return new ActionContext<>(getType(target), target);
    }

    public ActionEnvironment<A,T> createEnvironment( A activator ) {
        return new ActionEnvironment<>(this, activator);
    }

    @Override
    public Iterator<ObjectType<A,T>> iterator() {
        return types.values().iterator();
    }
}
