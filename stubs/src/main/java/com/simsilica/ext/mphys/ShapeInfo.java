// Stand-in for an engine library that is not available: names an entity's shape (kept as a string id) and its scale.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

public class ShapeInfo implements PersistentComponent {
    private int shapeId;
    private double scale;

    public ShapeInfo() {
    }

    public ShapeInfo( int shapeId, double scale ) {
        this.shapeId = shapeId;
        this.scale = scale;
    }

    public static ShapeInfo create( String name, double scale, EntityData ed ) {
        return new ShapeInfo(ed.getStrings().getStringId(name, true), scale);
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    public double getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return "ShapeInfo[" + shapeId + ", scale=" + scale + "]";
    }
}
