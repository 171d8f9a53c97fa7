// Stand-in for an engine library that is not available: names the animation layers of an avatar entity.
package com.simsilica.crig.es;

import java.util.Arrays;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

public class AnimationConfig implements EntityComponent {
    private EntityId target;
    private LayerConfig[] layers;

    protected AnimationConfig() {
    }

    public AnimationConfig( EntityId target, LayerConfig... layers ) {
        this.target = target;
        this.layers = layers;
    }

    public EntityId getTarget() {
        return target;
    }

    public LayerConfig[] getLayers() {
        return layers;
    }

    @Override
    public String toString() {
        return "AnimationConfig[" + target + ", " + Arrays.toString(layers) + "]";
    }
}
