// Stand-in for an engine library that is not available: far structure point clouds (plain: holds its material, clip distance and worker pool).
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;

public class PointCloudState extends BaseAppState {
    private String workerPoolId;
    private Material materialFactory;
    private float clipDistance;

    public PointCloudState( boolean points ) {
    }

    public PointCloudState workerPoolId( String id ) {
        this.workerPoolId = id;
        return this;
    }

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
