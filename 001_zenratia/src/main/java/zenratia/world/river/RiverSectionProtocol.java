/*
 * Serialises a RiverSection as the eight doubles from getValues and reads them back in the same
 * order, casting the last three to int for the bed, water and top levels.
 */
package zenratia.world.river;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.simsilica.mworld.io.ObjectProtocol;

/**
 *  Writes and reads river sections as their eight numbers.
 */
public class RiverSectionProtocol implements ObjectProtocol<RiverSection> {

    public void write( RiverSection section, DataOutput out ) throws IOException {
        for( double v : section.getValues() ) {
            out.writeDouble(v);
        }
    }

    public RiverSection read( DataInput in ) throws IOException {
        double[] v = new double[8];
        for( int i = 0; i < v.length; i++ ) {
            v[i] = in.readDouble();
        }
        return new RiverSection(v[0], v[1], v[2], v[3], v[4], (int)v[5], (int)v[6], (int)v[7]);
    }
}
