// Stand-in for an engine library that is not available: generates columns on demand, keeps recent ones and stores edited ones as files.
package com.simsilica.mworld.db;

import java.io.*;
import java.util.*;
import java.util.function.Function;
import java.util.zip.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;

public class GeneratedColumnDb implements ColumnDb {
    static Logger log = LoggerFactory.getLogger(GeneratedColumnDb.class);

    private static final int CACHE_SIZE = 400;

    private File dir;
    private Function<ColumnId, ColumnData> generator;
    private Set<ColumnData> edited = new HashSet<>();
    private Map<ColumnId, ColumnData> cache = new LinkedHashMap<>(16, 0.75f, true) {
        protected boolean removeEldestEntry( Map.Entry<ColumnId, ColumnData> e ) {
            if( size() <= CACHE_SIZE ) {
                return false;
            }
            if( edited.remove(e.getValue()) ) {
                write(e.getValue());
            }
            return true;
        }
    };

    public GeneratedColumnDb( File dir, Function<ColumnId, ColumnData> generator ) {
        this.dir = dir;
        this.generator = generator;
    }

    public synchronized ColumnData getColumn( ColumnId id ) {
        ColumnData col = cache.get(id);
        if( col == null ) {
            col = read(id);
            if( col == null ) {
                col = generator.apply(id);
            }
            cache.put(id, col);
        }
        return col;
    }

    public synchronized void cellChanged( ColumnData col, int x, int y, int z ) {
        edited.add(col);
    }

    public void recalculate( ColumnData col ) {
    }

    public synchronized void flush() {
        for( ColumnData col : edited ) {
            write(col);
        }
        edited.clear();
    }

    private File getFile( ColumnId id ) {
        return new File(dir, Long.toHexString(id.getId()) + ".col");
    }

    protected void write( ColumnData col ) {
        dir.mkdirs();
        File f = getFile(col.getColumnId());
        try( DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                                        new DeflaterOutputStream(new FileOutputStream(f)))) ) {
            out.writeInt(col.getLeafCount());
            for( int i = 0; i < col.getLeafCount(); i++ ) {
                CellArray cells = col.getCells(i);
                out.writeBoolean(cells != null);
                if( cells != null ) {
                    for( int v : cells.getArray() ) {
                        out.writeInt(MaskUtils.setSideMask(v, 0));
                    }
                }
            }
        } catch( IOException e ) {
            throw new RuntimeException("Error writing column:" + f, e);
        }
        log.debug("Stored edited column:" + f);
    }

    protected ColumnData read( ColumnId id ) {
        File f = getFile(id);
        if( !f.exists() ) {
            return null;
        }
        try( DataInputStream in = new DataInputStream(new BufferedInputStream(
                                        new InflaterInputStream(new FileInputStream(f)))) ) {
            ColumnData col = new ColumnData(id, in.readInt());
            for( int i = 0; i < col.getLeafCount(); i++ ) {
                if( in.readBoolean() ) {
                    CellArray cells = new CellArray(ColumnData.LEAF_SIZE, ColumnData.LEAF_SIZE, ColumnData.LEAF_SIZE);
                    int[] array = cells.getArray();
                    for( int j = 0; j < array.length; j++ ) {
                        array[j] = in.readInt();
                    }
                    col.setCells(i, cells);
                }
            }
            return col;
        } catch( IOException e ) {
            throw new RuntimeException("Error reading column:" + f, e);
        }
    }
}
