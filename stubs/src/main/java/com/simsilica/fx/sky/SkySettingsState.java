// Stand-in for an engine library that is not available: holds the sky settings (the sky colour).
package com.simsilica.fx.sky;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;

public class SkySettingsState extends BaseAppState {

    private ColorRGBA skyColor = new ColorRGBA(0.5f, 0.7f, 1f, 1);

    public ColorRGBA getSkyColor() {
        return skyColor;
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
