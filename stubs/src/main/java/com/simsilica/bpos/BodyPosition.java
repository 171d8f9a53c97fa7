// Stand-in for an engine library that is not available: the current position of a physical body, updated in place each physics step.
package com.simsilica.bpos;

import com.simsilica.es.EntityComponent;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public class BodyPosition implements EntityComponent {
    private Vec3d location = new Vec3d();
    private Quatd orientation = new Quatd();

    public BodyPosition() {
    }

    public synchronized void set( Vec3d location, Quatd orientation ) {
        this.location = location.clone();
        this.orientation = orientation.clone();
    }

    public synchronized Vec3d getLastLocation() {
        return location;
    }

    public synchronized Quatd getLastOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        return "BodyPosition[" + location + ", " + orientation + "]";
    }
}
