// Stand-in for an engine library that is not available: writes and reads sphere fills.
package com.simsilica.mworld.tile.morph;

import java.io.*;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.io.ObjectProtocol;

public class SphereFillProtocol implements ObjectProtocol<SphereFill> {
    public void write( SphereFill fill, DataOutput out ) throws IOException {
        out.writeDouble(fill.getCenter().x);
        out.writeDouble(fill.getCenter().y);
        out.writeDouble(fill.getCenter().z);
        out.writeDouble(fill.getRadius());
        out.writeInt(fill.getType());
    }

    public SphereFill read( DataInput in ) throws IOException {
        return new SphereFill(new Vec3d(in.readDouble(), in.readDouble(), in.readDouble()), in.readDouble(), in.readInt());
    }
}
