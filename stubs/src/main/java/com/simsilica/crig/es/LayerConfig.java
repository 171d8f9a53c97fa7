// Stand-in for an engine library that is not available: one animation layer of a character rig: a bone mask and its animations.
package com.simsilica.crig.es;

import java.util.Arrays;

public class LayerConfig {
    private String mask;
    private String[] animations;

    protected LayerConfig() {
    }

    public LayerConfig( String mask, String... animations ) {
        this.mask = mask;
        this.animations = animations;
    }

    @Override
    public String toString() {
        return "LayerConfig[" + mask + ", " + Arrays.toString(animations) + "]";
    }
}
