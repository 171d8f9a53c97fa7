// Stand-in for an engine library that is not available: functions that turn shape names into cell arrays.
package com.simsilica.ext.mblock;

import java.util.function.Function;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlocksFileFormat;

public class CellArrayFunctions {

    /**
     *  Names starting with "/" are .blocks resources, others are stored cell array file names
     *  with an optional "c_" (carved) prefix.
     */
    public static Function<String, CellArray> cellArrayStorage( CellArrayStorage storage ) {
        return name -> {
            if( name.startsWith("/") ) {
                try {
                    return BlocksFileFormat.loadCellArray(name);
                } catch( java.io.IOException e ) {
                    throw new RuntimeException("Error loading:" + name, e);
                }
            }
            return storage.get(CellArrayId.fromFileName(name));
        };
    }
}
