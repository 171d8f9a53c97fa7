// Stand-in for an engine library that is not available: far tree billboards (plain: holds its material and clip distance).
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;

public class TreeState extends BaseAppState {
    private Material materialFactory;
    private float clipDistance;

    public void setMaterialFactory( Material m ) {
        this.materialFactory = m;
    }

    public void setClipDistance( float d ) {
        this.clipDistance = d;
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
