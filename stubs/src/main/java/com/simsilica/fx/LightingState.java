// Stand-in for an engine library that is not available: a sun (directional) and ambient light on the scene root that follow the time of day.
package com.simsilica.fx;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.light.AmbientLight;
import com.jme3.light.DirectionalLight;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

/**
 *  Time of day: 0 is sunrise (east horizon), 0.5 noon, 1 sunset (west horizon); values
 *  outside 0..1 put the sun below the horizon.
 */
public class LightingState extends BaseAppState {

    private DirectionalLight sun = new DirectionalLight();
    private AmbientLight ambient = new AmbientLight();
    private ColorRGBA sunColor = new ColorRGBA(1, 1, 1, 1);
    private float timeOfDay;

    public void setSunColor( ColorRGBA color ) {
        sunColor.set(color);
        resetLights();
    }

    public void setTimeOfDay( float t ) {
        this.timeOfDay = t;
        resetLights();
    }

    public float getTimeOfDay() {
        return timeOfDay;
    }

    /** Sun height above the horizon, -1..1. */
    public float getSunElevation() {
        return FastMath.sin(timeOfDay * FastMath.PI);
    }

    protected void resetLights() {
        float a = timeOfDay * FastMath.PI;
        // Rises in the east (+x), sets in the west, tilted a little to the south
        Vector3f toSun = new Vector3f(FastMath.cos(a), FastMath.sin(a), 0.3f).normalizeLocal();
        sun.setDirection(toSun.negate());
        float day = FastMath.clamp(getSunElevation() * 3, 0, 1);
        sun.setColor(sunColor.mult(day));
        float amb = 0.35f + 0.2f * day;
        ambient.setColor(new ColorRGBA(amb, amb, amb * 1.1f, 1));
    }

    @Override
    protected void initialize( Application app ) {
        resetLights();
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().addLight(sun);
        ((SimpleApplication)getApplication()).getRootNode().addLight(ambient);
    }

    @Override
    protected void onDisable() {
        ((SimpleApplication)getApplication()).getRootNode().removeLight(sun);
        ((SimpleApplication)getApplication()).getRootNode().removeLight(ambient);
    }
}
