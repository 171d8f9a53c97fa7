/*
 * Checks that a MapComponent given its colour and alpha before any layout gets a material whose
 * Color combines both. It also checks that removing it from its GuiControl and adding it back
 * re-attaches the same geometry. A real asset manager built from the platform config lets the
 * material load without an application.
 */
package zenratia.client.ui;

import com.jme3.asset.AssetManager;
import com.jme3.material.MatParam;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.system.JmeSystem;
import com.simsilica.lemur.core.GuiControl;

import org.junit.Test;
import static org.junit.Assert.*;

public class MapComponentTest {

    @Test
    public void colorSetBeforeLayoutAndReattachedMapStillDraw() {
        AssetManager assets = JmeSystem.newAssetManager(JmeSystem.getPlatformAssetConfigURL());
        MapComponent map = new MapComponent(assets, null, null);
        map.setColor(ColorRGBA.Red);
        map.setAlpha(0.5f);

        Node panel = new Node("panel");
        GuiControl control = new GuiControl("map");
        panel.addControl(control);
        control.setComponent("map", map);
        control.setSize(new Vector3f(100, 100, 0));

        Geometry geom = (Geometry)panel.getChild("map");
        MatParam color = geom.getMaterial().getParam("Color");
        assertNotNull(color);
        // Red (1,0,0) with alpha 0.5 gives (1,0,0,0.5).
        assertEquals(new ColorRGBA(1, 0, 0, 0.5f), color.getValue());

        // Taken off its panel and put back, the map is drawn again
        control.removeComponent("map");
        assertNull(panel.getChild("map"));
        control.setComponent("map", map);
        // assertSame shows that the old geometry is reused, not rebuilt.
        assertSame(geom, panel.getChild("map"));
    }
}
