/*
 * Static factories that each create a new Material on every call, so a caller can change its copy
 * without touching any other. Terrain uses jME's lighting definition with vertex colours switched
 * on and white material colours. Far terrain has the same settings under a different name. Tree
 * billboards use one fixed unshaded colour, and point clouds use unshaded vertex colours.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;

/**
 *  Materials for the terrain views: lit, vertex coloured terrain; plain colours for the
 *  tree billboards and point clouds.
 */
public class TerrainMaterials {

    public static Material terrainMaterial( Application app ) {
        Material m = new Material(app.getAssetManager(), "Common/MatDefs/Light/Lighting.j3md");
        m.setBoolean("UseVertexColor", true);
        m.setBoolean("UseMaterialColors", true);
        // White diffuse and ambient colours leave the vertex colours as the only tint.
        m.setColor("Diffuse", ColorRGBA.White);
        m.setColor("Ambient", ColorRGBA.White);
        m.setName("terrain");
        return m;
    }

    public static Material farTerrainMaterial( Application app ) {
        // Same settings as the near terrain; only the name differs, and the instance is separate.
        Material m = terrainMaterial(app);
        m.setName("farTerrain");
        return m;
    }

    public static Material treeBillboardMaterial( Application app ) {
        Material m = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        m.setColor("Color", new ColorRGBA(0.15f, 0.35f, 0.1f, 1));
        // Face culling is off, so the billboard quads show from both sides.
        m.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Off);
        m.setName("trees");
        return m;
    }

    public static Material pointCloudMaterial( Application app ) {
        Material m = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        m.setBoolean("VertexColor", true);
        m.setName("pointCloud");
        return m;
    }
}
