// Stand-in for an engine library that is not available: a store of cell arrays by id.
package com.simsilica.mblock.db;

import com.simsilica.mblock.CellArray;

public interface CellArrayStorage {
    CellArrayId store( CellArray cells );

    CellArray get( CellArrayId id );
}
