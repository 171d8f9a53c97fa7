// Stand-in for an engine library that is not available: the mass of a physical body.
package com.simsilica.ext.mphys;

import com.simsilica.es.PersistentComponent;

public class Mass implements PersistentComponent {
    private double mass;

    public Mass() {
    }

    public Mass( double mass ) {
        this.mass = mass;
    }

    @Override
    public String toString() {
        return "Mass[" + mass + "]";
    }
}
