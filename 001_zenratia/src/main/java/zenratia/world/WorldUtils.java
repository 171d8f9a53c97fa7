package zenratia.world;

import java.awt.image.BufferedImage;

import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Spawn search and map images over a world fractal.
 */
public class WorldUtils {

    static Logger log = LoggerFactory.getLogger(WorldUtils.class);

    private static final int SPAWN_STEP = 4;
    private static final int SPAWN_MAX_RINGS = 1000;

    /**
     *  Returns the nearest dry land (elevation above sea level + 1) found by
     *  walking square rings outward from 0, 0.  y is the elevation there.
     *  Falls back to 0, 0 when no land is found.
     */
    public static Vec3d findSpawn( WorldFractal fractal ) {
        double minElevation = fractal.getSeaLevel() + 1;
        // Ring r is every cell with max(|i|, |j|) == r, so ring 0 is the origin alone and ring 1
        // is its 8 neighbours. Cells are SPAWN_STEP blocks apart, so the search reaches 4000
        // blocks each way and samples up to about 4 million elevations before falling back.
        for( int r = 0; r <= SPAWN_MAX_RINGS; r++ ) {
            for( int i = -r; i <= r; i++ ) {
                for( int j = -r; j <= r; j++ ) {
                    // Only border cells of the square are sampled, so no cell is sampled twice.
                    if( Math.abs(i) != r && Math.abs(j) != r ) {
                        continue;  // inside the ring, already checked
                    }
                    int x = i * SPAWN_STEP;
                    int z = j * SPAWN_STEP;
                    double e = fractal.getElevation(x, z);
                    if( e > minElevation ) {
                        return new Vec3d(x, e, z);
                    }
                }
            }
        }
        log.warn("No dry land found for spawn, using 0, 0");
        return new Vec3d(0, fractal.getElevation(0, 0), 0);
    }

    /**
     *  Returns a size x size image of the area starting at x, z that is
     *  worldSize blocks wide, coloured by elevation relative to sea level.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, int size, double x, double z, double worldSize ) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // Blocks per pixel, e.g. worldSize 1024 over size 256 gives 4.
        double scale = worldSize / size;
        int sea = fractal.getSeaLevel();
        for( int i = 0; i < size; i++ ) {
            for( int j = 0; j < size; j++ ) {
                double e = fractal.getElevation(x + i * scale, z + j * scale);
                // Image x follows world x and image y follows world z.
                image.setRGB(i, j, elevationColor(e - sea));
            }
        }
        return image;
    }

    /**
     *  Colour for a height relative to sea level.
     */
    public static int elevationColor( double h ) {
        if( h < 0 ) {
            // Deeper water is darker
            double f = Math.max(0, 1 + h / 64);
            return rgb(20 * f, 60 + 80 * f, 120 + 100 * f);
        }
        if( h < 2 ) {
            return rgb(220, 205, 150);  // sand
        }
        if( h < 40 ) {
            return rgb(60, 150 - h * 1.5, 50);  // greens
        }
        if( h < 90 ) {
            return rgb(120 - (h - 40) * 0.4, 95 - (h - 40) * 0.3, 60);  // browns
        }
        if( h < 150 ) {
            double g = 110 + (h - 90);
            return rgb(g, g, g);  // greys
        }
        return rgb(245, 245, 250);  // snow
    }

    private static int rgb( double r, double g, double b ) {
        // Channels are cast without clamping. The branches above keep each within 0..255; a value
        // outside would spill into the neighbouring channel.
        return ((int)r << 16) | ((int)g << 8) | (int)b;
    }
}
