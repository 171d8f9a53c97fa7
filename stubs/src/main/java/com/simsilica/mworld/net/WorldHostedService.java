// Stand-in for an engine library that is not available: shares the server's World with each connection over RMI and pushes cell changes to the clients.
package com.simsilica.mworld.net;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.jme3.network.service.rmi.RmiRegistry;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldHostedService extends AbstractHostedConnectionService {

    static Logger log = LoggerFactory.getLogger(WorldHostedService.class);

    /** Largest byte[] sent per call; jME messages must stay under 32 KB. */
    public static final int CHUNK_SIZE = 30000;

    private static final String ATTRIBUTE = WorldHostedService.class.getName();

    private final World world;
    private RmiHostedService rmi;
    private final List<WorldSessionImpl> sessions = new CopyOnWriteArrayList<>();
    private final CellChangeListener listener = this::cellChanged;

    public WorldHostedService( World world ) {
        super(true);
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        this.rmi = getService(RmiHostedService.class);
        if( rmi == null ) {
            throw new RuntimeException("WorldHostedService requires an RMI service.");
        }
        world.addCellChangeListener(listener);
    }

    @Override
    public void terminate( HostedServiceManager s ) {
        world.removeCellChangeListener(listener);
        super.terminate(s);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        log.debug("startHostingOnConnection(" + conn + ")");
        WorldSessionImpl session = new WorldSessionImpl(conn);
        conn.setAttribute(ATTRIBUTE, session);
        rmi.getRmiRegistry(conn).share(session, WorldSession.class);
        sessions.add(session);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        WorldSessionImpl session = conn.getAttribute(ATTRIBUTE);
        if( session != null ) {
            sessions.remove(session);
            conn.setAttribute(ATTRIBUTE, null);
        }
    }

    protected void cellChanged( int x, int y, int z, int value ) {
        for( WorldSessionImpl session : sessions ) {
            WorldSessionListener callback = session.getCallback();
            if( callback != null ) {
                callback.cellChanged(x, y, z, value);
            }
        }
    }

    private class WorldSessionImpl implements WorldSession {
        private final HostedConnection conn;
        private WorldSessionListener callback;
        // Flattened columns being sent in chunks, by column id
        private final Map<Long, byte[]> pending = new HashMap<>();

        public WorldSessionImpl( HostedConnection conn ) {
            this.conn = conn;
        }

        protected WorldSessionListener getCallback() {
            if( callback == null ) {
                RmiRegistry registry = rmi.getRmiRegistry(conn);
                callback = registry == null ? null : registry.getRemoteObject(WorldSessionListener.class);
            }
            return callback;
        }

        @Override
        public synchronized byte[] getColumnBytes( long columnId, int offset ) {
            // The first chunk flattens the column; later chunks slice the same bytes
            byte[] bytes = pending.get(columnId);
            if( offset == 0 || bytes == null ) {
                bytes = ColumnProtocol.toBytes(world.getColumn(new ColumnId(columnId)));
                pending.put(columnId, bytes);
            }
            int end = Math.min(bytes.length, offset + CHUNK_SIZE);
            if( end - offset < CHUNK_SIZE ) {
                pending.remove(columnId);
            }
            return Arrays.copyOfRange(bytes, Math.min(offset, end), end);
        }

        @Override
        public void setWorldCell( double x, double y, double z, int value ) {
            world.setWorldCell(new Vec3d(x, y, z), value);
        }

        @Override
        public TerrainImage getTerrainImage( int tileX, int tileZ, int type, int resolution ) {
            return world.getTerrainImage(new TileId(tileX, tileZ), TerrainImageType.values()[type],
                                         Resolution.values()[resolution]);
        }
    }
}
