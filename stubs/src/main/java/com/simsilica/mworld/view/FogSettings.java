// Stand-in for an engine library that is not available: the fog colour and distance shared by the terrain views.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;

public class FogSettings {
    private ColorRGBA fogColor = new ColorRGBA(0.7f, 0.7f, 0.9f, 1);
    private float fogDistance = 1024;

    public void setFogColor( ColorRGBA fogColor ) {
        this.fogColor = fogColor;
    }

    public void setFogDistance( float fogDistance ) {
        this.fogDistance = fogDistance;
    }
}
