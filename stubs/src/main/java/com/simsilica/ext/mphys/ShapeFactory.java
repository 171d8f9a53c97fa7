// Stand-in for an engine library that is not available: creates a shape for an entity's ShapeInfo.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityData;

public interface ShapeFactory<T> {
    T createShape( ShapeInfo info, EntityData ed );
}
