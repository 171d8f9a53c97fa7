// Stand-in for an engine library that is not available: keeps cell arrays as files named by a hash of their content.
package com.simsilica.mworld.db;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mworld.io.CellArrayProtocol;

public class DefaultCellArrayStorage implements CellArrayStorage {
    private File dir;

    public DefaultCellArrayStorage( File dir ) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public CellArrayId store( CellArray cells ) {
        long hash = 31 * (31L * (31L * cells.getSizeX() + cells.getSizeY()) + cells.getSizeZ());
        hash = hash * 1_000_003L + Arrays.hashCode(cells.getArray());
        CellArrayId id = new CellArrayId(hash & Long.MAX_VALUE);
        File file = new File(dir, id.toFileName());
        if( !file.exists() ) {
            try {
                Files.write(file.toPath(), CellArrayProtocol.toBytes(cells));
            } catch( IOException e ) {
                throw new RuntimeException("Error writing:" + file, e);
            }
        }
        return id;
    }

    @Override
    public CellArray get( CellArrayId id ) {
        File file = new File(dir, id.toFileName());
        if( !file.exists() ) {
            return null;
        }
        try {
            return CellArrayProtocol.fromBytes(Files.readAllBytes(file.toPath()));
        } catch( IOException e ) {
            throw new RuntimeException("Error reading:" + file, e);
        }
    }
}
