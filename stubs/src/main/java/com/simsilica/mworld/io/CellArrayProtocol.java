// Stand-in for an engine library that is not available: flattens cell arrays to compressed bytes and back.
package com.simsilica.mworld.io;

import java.io.*;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.simsilica.mblock.CellArray;

public class CellArrayProtocol {

    public static byte[] toBytes( CellArray cells ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes)) ) {
                write(cells, out);
            }
            return bytes.toByteArray();
        } catch( IOException e ) {
            throw new RuntimeException("Error writing cells", e);
        }
    }

    public static CellArray fromBytes( byte[] data ) {
        try( DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data))) ) {
            return read(in);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading cells", e);
        }
    }

    public static void write( CellArray cells, DataOutput out ) throws IOException {
        out.writeInt(cells.getSizeX());
        out.writeInt(cells.getSizeY());
        out.writeInt(cells.getSizeZ());
        for( int v : cells.getArray() ) {
            out.writeInt(v);
        }
    }

    public static CellArray read( DataInput in ) throws IOException {
        CellArray result = new CellArray(in.readInt(), in.readInt(), in.readInt());
        int[] array = result.getArray();
        for( int i = 0; i < array.length; i++ ) {
            array[i] = in.readInt();
        }
        return result;
    }
}
