// Stand-in for an engine library that is not available: hosted service tracking each connection's object for state syncing.
package com.simsilica.ethereal;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.simsilica.mathd.Vec3d;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Plain: remembers each hosted connection's object id and position.  Body positions
 *  themselves reach the clients as components through BodyVisibility.
 */
public class EtherealHost extends AbstractHostedConnectionService {
    private final Map<HostedConnection, NetworkStateListener> listeners = new ConcurrentHashMap<>();

    public EtherealHost() {
        super(false);
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        listeners.putIfAbsent(conn, new NetworkStateListener());
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
        listeners.remove(conn);
    }

    public void setConnectionObject( HostedConnection conn, Long id, Vec3d pos ) {
        startHostingOnConnection(conn);
        listeners.get(conn).setSelf(id, pos);
    }

    public NetworkStateListener getStateListener( HostedConnection conn ) {
        return listeners.get(conn);
    }
}
