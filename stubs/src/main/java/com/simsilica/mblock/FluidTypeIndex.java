// Stand-in for an engine library that is not available: the global table of fluid types by id (0 = none).
package com.simsilica.mblock;

import java.util.*;

import com.simsilica.mblock.io.FluidTypeData;

public class FluidTypeIndex {
    private static final List<String> names = new ArrayList<>();

    public static synchronized void reset() {
        names.clear();
    }

    public static synchronized void initialize( FluidTypeData data ) {
        for( String line : data.getLines() ) {
            names.add(line.split(" ")[0]);
        }
    }
}
