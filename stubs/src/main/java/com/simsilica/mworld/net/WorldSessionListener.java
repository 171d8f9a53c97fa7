// Stand-in for an engine library that is not available: the RMI callback the server uses to tell a client about cell changes.
package com.simsilica.mworld.net;

import com.jme3.network.service.rmi.Asynchronous;

public interface WorldSessionListener {

    @Asynchronous
    public void cellChanged( int x, int y, int z, int value );
}
