/*
 * Describes one straight river segment as a morph fill: getMin and getMax bound the cells it may
 * touch, and apply decides for each cell whether to keep it, clear it or fill it with water.
 * getValues returns the eight constructor arguments in constructor order, which
 * RiverSectionProtocol relies on to write a section and rebuild it.
 */
package zenratia.world.river;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.tile.morph.MorphFill;

/**
 *  A straight piece of river bed between two points: within radius of the segment every cell
 *  above the bed is dug out, and the lowest ones up to the water level are water.
 */
public class RiverSection extends MorphFill {

    private double x1, z1, x2, z2;
    private double radius;
    private int bed;
    private int water;
    private int top;

    public RiverSection( double x1, double z1, double x2, double z2, double radius, int bed, int water, int top ) {
        this.x1 = x1;
        this.z1 = z1;
        this.x2 = x2;
        this.z2 = z2;
        this.radius = radius;
        this.bed = bed;
        this.water = water;
        this.top = top;
    }

    public double[] getValues() {
        return new double[] { x1, z1, x2, z2, radius, bed, water, top };
    }

    public Vec3i getMin() {
        // The box starts at bed + 1, so cells at the bed height fall outside it; x and z widen by
        // the radius and are floored to cell coordinates.
        return new Vec3i((int)Math.floor(Math.min(x1, x2) - radius), bed + 1, (int)Math.floor(Math.min(z1, z2) - radius));
    }

    public Vec3i getMax() {
        return new Vec3i((int)Math.floor(Math.max(x1, x2) + radius), top, (int)Math.floor(Math.max(z1, z2) + radius));
    }

    public int apply( int x, int y, int z, int existing ) {
        double px = x + 0.5 - x1, pz = z + 0.5 - z1;
        double dx = x2 - x1, dz = z2 - z1;
        // t projects the cell centre onto the segment, clamped to 0..1 so points past an end
        // measure to that end; the 1e-9 floor avoids dividing by zero when both ends coincide.
        // Example: ends (0,0) and (10,0), cell 12,1 gives centre offset 12.5,1.5, t = 1.25 clamped
        // to 1, squared distance 8.5, which is more than 6.25 for radius 2.5, so the cell is kept.
        double t = Math.max(0, Math.min(1, (px * dx + pz * dz) / Math.max(1e-9, dx * dx + dz * dz)));
        double ex = px - t * dx, ez = pz - t * dz;
        if( ex * ex + ez * ez > radius * radius ) {
            return existing;
        }
        // Within the radius, cells above the water level become 0 and those at or below it become
        // water.
        if( y > water ) {
            return 0;
        }
        // If the block set has no water cube the lookup gives 0 or less and the cell is cleared;
        // otherwise the type is tagged with the Morph generation bits.
        int type = BlockTypeIndex.findType(new BlockName("water", "cube"), 0);
        return type <= 0 ? 0 : type | CellGenType.Morph.getBits();
    }
}
