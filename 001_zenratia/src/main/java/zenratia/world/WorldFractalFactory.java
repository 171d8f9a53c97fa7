package zenratia.world;

/**
 *  Creates the world fractal for a seed.
 */
public class WorldFractalFactory {

    public static final int SEA_LEVEL = 64;

    public static WorldFractal createSample( long seed ) {
        // Scales are in blocks; changing them changes every world's terrain.
        return new WorldFractal(seed, SEA_LEVEL, 2400, 700, 90);
    }
}
