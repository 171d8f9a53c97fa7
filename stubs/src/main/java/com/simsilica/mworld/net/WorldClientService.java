// Stand-in for an engine library that is not available: the client's World, reading columns from the server over RMI and caching them.
package com.simsilica.mworld.net;

import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.concurrent.*;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldClientService extends AbstractClientService implements World {

    static Logger log = LoggerFactory.getLogger(WorldClientService.class);

    private static final int CACHE_SIZE = 400;

    private RmiClientService rmi;
    private volatile WorldSession session;
    private final List<CellChangeListener> listeners = new CopyOnWriteArrayList<>();
    // Listeners run off the network thread: they may read columns, which waits for that thread
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WorldClientEvents");
            t.setDaemon(true);
            return t;
        });
    private final Map<ColumnId, ColumnData> cache = new LinkedHashMap<ColumnId, ColumnData>(64, 0.75f, true) {
            protected boolean removeEldestEntry( Map.Entry<ColumnId, ColumnData> eldest ) {
                return size() > CACHE_SIZE;
            }
        };

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmi = getService(RmiClientService.class);
        if( rmi == null ) {
            throw new RuntimeException("WorldClientService requires RMI service");
        }
        rmi.share(new ListenerImpl(), WorldSessionListener.class);
    }

    protected WorldSession getSession() {
        // The server shares the session when the connection is added; it
        // may take a moment to arrive.
        for( int i = 0; session == null && i < 200; i++ ) {
            session = rmi.getRemoteObject(WorldSession.class);
            if( session == null ) {
                try {
                    Thread.sleep(50);
                } catch( InterruptedException e ) {
                    throw new RuntimeException("Interrupted waiting for world session", e);
                }
            }
        }
        if( session == null ) {
            throw new RuntimeException("World session not available from server");
        }
        return session;
    }

    @Override
    public ColumnData getColumn( ColumnId id ) {
        synchronized( cache ) {
            ColumnData col = cache.get(id);
            if( col != null ) {
                return col;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk;
        do {
            chunk = getSession().getColumnBytes(id.getId(), bytes.size());
            bytes.write(chunk, 0, chunk.length);
        } while( chunk.length == WorldHostedService.CHUNK_SIZE );
        ColumnData col = ColumnProtocol.fromBytes(id, bytes.toByteArray());
        synchronized( cache ) {
            cache.put(id, col);
        }
        return col;
    }

    @Override
    public int getWorldCell( Vec3d world ) {
        int x = (int)Math.floor(world.x);
        int y = (int)Math.floor(world.y);
        int z = (int)Math.floor(world.z);
        return getColumn(ColumnId.fromWorld(world)).getWorldCell(x, y, z);
    }

    @Override
    public void setWorldCell( Vec3d world, int value ) {
        getSession().setWorldCell(world.x, world.y, world.z, value);
    }

    @Override
    public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) {
        return getSession().getTerrainImage(id.getX(), id.getZ(), type.ordinal(), res.ordinal());
    }

    @Override
    public void addCellChangeListener( CellChangeListener l ) {
        listeners.add(l);
    }

    @Override
    public void removeCellChangeListener( CellChangeListener l ) {
        listeners.remove(l);
    }

    protected void cellChanged( int x, int y, int z, int value ) {
        // The server recomputed masks and light around the cell, so the cached
        // columns touching it are dropped and read again when next needed.
        synchronized( cache ) {
            for( int dx = -1; dx <= 1; dx++ ) {
                for( int dz = -1; dz <= 1; dz++ ) {
                    cache.remove(ColumnId.fromWorld(x + dx, z + dz));
                }
            }
        }
        events.execute(() -> {
            for( CellChangeListener l : listeners ) {
                l.cellChanged(x, y, z, value);
            }
        });
    }

    @Override
    public void terminate( ClientServiceManager s ) {
        events.shutdown();
        super.terminate(s);
    }

    private class ListenerImpl implements WorldSessionListener {
        @Override
        public void cellChanged( int x, int y, int z, int value ) {
            WorldClientService.this.cellChanged(x, y, z, value);
        }
    }
}
