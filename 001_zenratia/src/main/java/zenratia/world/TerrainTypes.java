package zenratia.world;

/**
 *  Terrain type values: base type in the low 8 bits, foliage level in bits 8-11.
 */
public class TerrainTypes {

    public static final int SAND = 0;
    public static final int DIRT = 1;
    public static final int STONE = 2;
    public static final int GRASS = 9;

    public static int getBaseType( int type ) {
        return type & 0xFF;
    }

    public static int getFoliageLevel( int type ) {
        // E.g. 0x509 is grass (9) with foliage level 5.
        return (type >> 8) & 0xF;
    }
}
