// Stand-in for an engine library that is not available: writes and reads an insert layer.
package com.simsilica.mworld.tile.insert;

import java.io.*;
import java.util.List;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.io.ObjectProtocol;

public class InsertLayerProtocol implements ObjectProtocol<InsertLayer> {
    public void write( InsertLayer layer, DataOutput out ) throws IOException {
        List<Insert> inserts = layer.getInserts();
        out.writeInt(inserts.size());
        for( Insert insert : inserts ) {
            Vec3i loc = insert.getLocation();
            CellArray cells = insert.getCells();
            for( int v : new int[] { loc.x, loc.y, loc.z, cells.getSizeX(), cells.getSizeY(), cells.getSizeZ(), insert.getPalette().length } ) {
                out.writeInt(v);
            }
            for( String name : insert.getPalette() ) {
                out.writeUTF(name);
            }
            for( int v : cells.getArray() ) {
                out.writeShort(v);
            }
        }
    }

    public InsertLayer read( DataInput in ) throws IOException {
        InsertLayer layer = new InsertLayer();
        for( int i = in.readInt(); i > 0; i-- ) {
            Vec3i loc = new Vec3i(in.readInt(), in.readInt(), in.readInt());
            CellArray cells = new CellArray(in.readInt(), in.readInt(), in.readInt());
            String[] palette = new String[in.readInt()];
            for( int j = 0; j < palette.length; j++ ) {
                palette[j] = in.readUTF();
            }
            int[] array = cells.getArray();
            for( int j = 0; j < array.length; j++ ) {
                array[j] = in.readShort();
            }
            layer.add(new Insert(loc, palette, cells));
        }
        return layer;
    }
}
