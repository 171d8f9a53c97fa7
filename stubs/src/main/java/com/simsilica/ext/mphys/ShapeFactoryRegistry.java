// Stand-in for an engine library that is not available: picks a shape factory by shape name and caches the shapes by name and scale.
package com.simsilica.ext.mphys;

import java.util.*;
import java.util.function.Predicate;

import com.simsilica.es.EntityData;

/**
 * In this stub, the first registered predicate matching the shape name picks the factory, else the
 * default, and shapes are cached by name and scale forever.
 */
public class ShapeFactoryRegistry<T> implements ShapeFactory<T> {
    private final Map<Predicate<String>, ShapeFactory<T>> factories = new LinkedHashMap<>();
    private final Map<String, T> cache = new HashMap<>();
    private ShapeFactory<T> defaultFactory;

    public void setDefaultFactory( ShapeFactory<T> factory ) {
        this.defaultFactory = factory;
    }

    public void registerFactory( Predicate<String> names, ShapeFactory<T> factory ) {
        factories.put(names, factory);
    }

    @Override
    public synchronized T createShape( ShapeInfo info, EntityData ed ) {
        String name = info.getShapeName(ed);
        String key = name + "@" + info.getScale();
        T result = cache.get(key);
        if( result == null ) {
            ShapeFactory<T> factory = defaultFactory;
            for( Map.Entry<Predicate<String>, ShapeFactory<T>> e : factories.entrySet() ) {
                if( e.getKey().test(name) ) {
                    factory = e.getValue();
                    break;
                }
            }
            if( factory == null ) {
                throw new IllegalArgumentException("No shape factory for:" + name);
            }
            result = factory.createShape(info, ed);
            cache.put(key, result);
        }
        return result;
    }
}
