// Stand-in for an engine library that is not available: writes and reads box fills.
package com.simsilica.mworld.tile.morph;

import java.io.*;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.io.ObjectProtocol;

public class BoxFillProtocol implements ObjectProtocol<BoxFill> {
    public void write( BoxFill fill, DataOutput out ) throws IOException {
        writeVec(fill.getMin(), out);
        writeVec(fill.getMax(), out);
        out.writeInt(fill.getType());
    }

    public BoxFill read( DataInput in ) throws IOException {
        return new BoxFill(readVec(in), readVec(in), in.readInt());
    }

    static void writeVec( Vec3i v, DataOutput out ) throws IOException {
        out.writeInt(v.x);
        out.writeInt(v.y);
        out.writeInt(v.z);
    }

    static Vec3i readVec( DataInput in ) throws IOException {
        return new Vec3i(in.readInt(), in.readInt(), in.readInt());
    }
}
