// Stand-in for an engine library that is not available: where a body or object is placed in the world.
package com.simsilica.ext.mphys;

import com.simsilica.es.PersistentComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Grid;

public class SpawnPosition implements PersistentComponent {
    private Vec3d location;
    private Quatd orientation;

    public SpawnPosition() {
    }

    public SpawnPosition( Grid grid, Vec3d location, Quatd orientation ) {
        this.location = location.clone();
        this.orientation = orientation.clone();
    }

    public Vec3d getLocation() {
        return location.clone();
    }

    public Quatd getOrientation() {
        return orientation.clone();
    }

    @Override
    public String toString() {
        return "SpawnPosition[" + location + ", " + orientation + "]";
    }
}
