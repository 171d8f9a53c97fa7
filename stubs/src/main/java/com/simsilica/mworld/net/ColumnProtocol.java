// Stand-in for an engine library that is not available: flattens a column's leaf cells and lights to compressed bytes and back.
package com.simsilica.mworld.net;

import java.io.*;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.simsilica.mblock.CellArray;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.io.CellArrayProtocol;

public class ColumnProtocol {

    public static byte[] toBytes( ColumnData col ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(bytes), 65536)) ) {
                out.writeInt(col.getLeafCount());
                for( int i = 0; i < col.getLeafCount(); i++ ) {
                    writeArray(out, col.getCells(i));
                    writeArray(out, col.getLights(i));
                }
            }
            return bytes.toByteArray();
        } catch( IOException e ) {
            throw new RuntimeException("Error writing column:" + col.getColumnId(), e);
        }
    }

    public static ColumnData fromBytes( ColumnId id, byte[] data ) {
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(new InflaterInputStream(new ByteArrayInputStream(data)), 65536)) ) {
            int leafCount = in.readInt();
            ColumnData col = new ColumnData(id, leafCount);
            for( int i = 0; i < leafCount; i++ ) {
                col.setCells(i, readArray(in));
                col.setLights(i, readArray(in));
            }
            return col;
        } catch( IOException e ) {
            throw new RuntimeException("Error reading column:" + id, e);
        }
    }

    private static void writeArray( DataOutputStream out, CellArray array ) throws IOException {
        out.writeBoolean(array != null);
        if( array != null ) {
            CellArrayProtocol.write(array, out);
        }
    }

    private static CellArray readArray( DataInputStream in ) throws IOException {
        return in.readBoolean() ? CellArrayProtocol.read(in) : null;
    }
}
