// Stand-in for an engine library that is not available: a plain sky, the viewport background coloured from SkySettingsState and darkened with the sun.
package com.simsilica.fx.sky;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.simsilica.fx.LightingState;

/**
 * In this stub, flat is never read; each frame the viewport background becomes the sky colour
 * dimmed by sun elevation, restored on disable.
 */
public class SkyState extends BaseAppState {

    private boolean flat;
    private ColorRGBA original;

    public SkyState( boolean flat ) {
        this.flat = flat;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        original = getApplication().getViewPort().getBackgroundColor().clone();
    }

    @Override
    protected void onDisable() {
        getApplication().getViewPort().setBackgroundColor(original);
    }

    @Override
    public void update( float tpf ) {
        SkySettingsState settings = getState(SkySettingsState.class);
        LightingState lighting = getState(LightingState.class);
        if( settings == null ) {
            return;
        }
        float day = lighting == null ? 1 : FastMath.clamp(lighting.getSunElevation() * 3 + 0.15f, 0.1f, 1);
        ColorRGBA c = settings.getSkyColor().mult(day);
        c.a = 1;
        getApplication().getViewPort().setBackgroundColor(c);
    }
}
