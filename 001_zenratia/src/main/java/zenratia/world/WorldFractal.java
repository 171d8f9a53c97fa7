/*
 * Computes terrain height from three parts: a base from a broad continent noise, mountains
 * weighted by how much land the continent gives, and small detail. Each layer is fbm over value
 * noise whose lattice values come from hashing the seed, the layer number and the cell corner with
 * mix, so the same inputs always give the same height. getFractalHash folds the parameters and
 * sixteen fixed sample heights through mix as well.
 */
package zenratia.world;

/**
 *  Deterministic terrain elevation from a seed: a continent layer, mountains where the land is
 *  high and small detail, each a few octaves of value noise.
 */
public class WorldFractal {

    private final long seed;
    private final int seaLevel;
    private final double continentScale;
    private final double mountainScale;
    private final double detailScale;

    public WorldFractal( long seed, int seaLevel, double continentScale, double mountainScale, double detailScale ) {
        this.seed = seed;
        this.seaLevel = seaLevel;
        this.continentScale = continentScale;
        this.mountainScale = mountainScale;
        this.detailScale = detailScale;
    }

    public long getSeed() {
        return seed;
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    /**
     *  Terrain height at the world x, z, kept within 1..600.
     */
    public double getElevation( double x, double z ) {
        double continent = fbm(x / continentScale, z / continentScale, 4, 0);
        // A continent value near -1..1 puts the base around sea level - 82 to sea level + 98.
        double base = seaLevel + 8 + continent * 90;
        double mountain = Math.max(0, fbm(x / mountainScale, z / mountainScale, 4, 10));
        // A continent value of 0 or below gives no mountains, 0.25 or above gives full mountains,
        // and 0.1 gives 0.4.
        double land = Math.max(0, Math.min(1, continent * 4));
        double detail = fbm(x / detailScale, z / detailScale, 3, 20);
        // Squaring softens low mountain values: mountain 0.5 on full land adds 0.25 * 400 = 100
        // blocks.
        double e = base + mountain * mountain * 400 * land + detail * 6;
        return Math.max(1, Math.min(600, e));
    }

    /**
     *  A hash of the parameters and of a few sample elevations: changes when the terrain would.
     */
    public long getFractalHash() {
        long h = mix(seed ^ seaLevel);
        for( double v : new double[] { continentScale, mountainScale, detailScale } ) {
            h = mix(h ^ Double.doubleToLongBits(v));
        }
        for( int i = 0; i < 16; i++ ) {
            h = mix(h ^ Double.doubleToLongBits(getElevation(i * 1237 - 9000, i * 3571 - 20000)));
        }
        return h;
    }

    /**
     *  Sum of octaves of value noise, about -1..1.
     */
    private double fbm( double x, double z, int octaves, int layer ) {
        double sum = 0, amp = 1, total = 0;
        for( int i = 0; i < octaves; i++ ) {
            sum += noise(x, z, layer + i) * amp;
            total += amp;
            amp *= 0.5;
            x *= 2;
            z *= 2;
        }
        // Dividing by the amplitude sum (1.875 for four octaves) keeps the result in the lattice
        // range.
        return sum / total;
    }

    private double noise( double x, double z, int layer ) {
        int ix = (int)Math.floor(x), iz = (int)Math.floor(z);
        double fx = x - ix, fz = z - iz;
        // Smoothstep fade, 3f² - 2f³, so slopes are flat at the lattice corners.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(ix, iz, layer), b = lattice(ix + 1, iz, layer);
        double c = lattice(ix, iz + 1, layer), d = lattice(ix + 1, iz + 1, layer);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private double lattice( int x, int z, int layer ) {
        long h = mix(seed + layer * 0x9E3779B97F4A7C15L + x * 0x632BE59BD9B4E019L + z * 0x85157AF5L);
        // The top 53 bits scaled by 2^-52 give 0..2, which is shifted to -1..1.
        return (h >>> 11) * 0x1.0p-52 - 1;
    }

    private static long mix( long h ) {
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }
}
