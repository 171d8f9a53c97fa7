// Stand-in for an engine library that is not available: reads .blocks model files. Text: first line "sizeX sizeY sizeZ", then boxes
// "x1 y1 z1 x2 y2 z2 name:shape [rotation]" (x2.. exclusive) filled with that block type.
package com.simsilica.mblock.io;

import java.io.*;
import java.util.List;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;

public class BlocksFileFormat {

    public static CellArray loadCellArray( String resource ) throws IOException {
        List<String> lines = BlockTypeData.read(resource);
        if( lines == null ) {
            throw new FileNotFoundException("Resource not found:" + resource);
        }
        int[] size = ints(lines.get(0).split(" "));
        CellArray result = new CellArray(size[0], size[1], size[2]);
        for( String line : lines.subList(1, lines.size()) ) {
            String[] p = line.split(" ");
            int[] b = ints(p);
            String[] name = p[6].split(":");
            int type = BlockTypeIndex.findType(new BlockName(name[0], name[1]), p.length > 7 ? Integer.parseInt(p[7]) : 0);
            if( type < 0 ) {
                throw new IOException("Unknown block type:" + p[6] + " in:" + resource);
            }
            for( int y = b[1]; y < b[4]; y++ ) {
                for( int z = b[2]; z < b[5]; z++ ) {
                    for( int x = b[0]; x < b[3]; x++ ) {
                        result.setCell(x, y, z, type);
                    }
                }
            }
        }
        return result;
    }

    private static int[] ints( String[] p ) {
        int n = Math.min(p.length, 6);
        int[] result = new int[n];
        for( int i = 0; i < n; i++ ) {
            result[i] = Integer.parseInt(p[i]);
        }
        return result;
    }
}
