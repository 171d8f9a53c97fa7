// Stand-in for an engine library that is not available: the RMI interface a client uses to read and edit the server's world.
package com.simsilica.mworld.net;

import com.jme3.network.service.rmi.Asynchronous;

import com.simsilica.mworld.tile.TerrainImage;

public interface WorldSession {

    /**
     *  Returns up to CHUNK_SIZE bytes of the column's flattened form starting
     *  at offset.  A shorter (or empty) chunk is the last one.
     */
    public byte[] getColumnBytes( long columnId, int offset );

    @Asynchronous
    public void setWorldCell( double x, double y, double z, int value );

    public TerrainImage getTerrainImage( int tileX, int tileZ, int type, int resolution );
}
