package zenratia.world;

import java.util.function.IntUnaryOperator;

/**
 *  Maps a terrain type to the far point cloud's point type: grass with foliage gives its foliage
 *  level (1..15), everything else -1 (no points).
 */
public class PointTypeMapping implements IntUnaryOperator {
    public int applyAsInt( int terrainType ) {
        // Negative types have no base type, so they are rejected first.
        if( terrainType < 0 || TerrainTypes.getBaseType(terrainType) != TerrainTypes.GRASS ) {
            return -1;
        }
        int foliage = TerrainTypes.getFoliageLevel(terrainType);
        // Foliage level 0 means bare grass, which gives no points.
        return foliage == 0 ? -1 : foliage;
    }
}
