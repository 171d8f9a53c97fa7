// Stand-in for an engine library that is not available: common part of the terrain views, a plain heightfield mesh built from the world's terrain images.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.state.BlackboardState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Reads the avatar position and the floating scene origin from the blackboard
 *  ("avatarPosition", "sceneOrigin": VersionedHolder<Vec3d> in world coordinates) and
 *  rebuilds its mesh on a worker thread whenever the avatar enters another column.
 */
public abstract class HeightfieldState extends BaseAppState {
    static Logger log = LoggerFactory.getLogger(HeightfieldState.class);

    private ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "terrain-view");
        t.setDaemon(true);
        return t;
    });
    private static Map<String, TerrainImage> images = new ConcurrentHashMap<>();

    protected Node node = new Node("terrain");
    private boolean wireframe;
    private int radials = 360;
    private double minStep = 1;
    private double growth = 1;
    private float horizontalLimit = 0.01f;
    private float verticalLimit = 0.01f;
    private Material materialFactory;
    private Material material;
    private Material fluidMaterial;
    protected VersionedHolder<Integer> terrainTris = new VersionedHolder<>(0);
    protected VersionedHolder<Integer> fluidTris = new VersionedHolder<>(0);

    private VersionedHolder<Vec3d> pos;
    private VersionedHolder<Vec3d> origin;
    private long lastColumn = Long.MIN_VALUE;
    private TileId lastTile; // only used on the worker thread
    private volatile boolean building;
    private volatile Mesh[] built;
    private Vec3d builtAnchor;
    private Vec3d anchor = new Vec3d();

    public VersionedReference<Integer> getTriangleCount() {
        return terrainTris.createReference();
    }

    public void setWireframe( boolean f ) {
        this.wireframe = f;
        if( material != null ) {
            material.getAdditionalRenderState().setWireframe(f);
            fluidMaterial.getAdditionalRenderState().setWireframe(f);
        }
    }
    public boolean isWireframe() { return wireframe; }
    public void setRadials( int r ) { this.radials = r; }
    public int getRadials() { return radials; }
    public void setMinStep( double d ) { this.minStep = d; }
    public double getMinStep() { return minStep; }
    public void setGrowth( double d ) { this.growth = d; }
    public double getGrowth() { return growth; }
    public void setHorizontalLimit( float f ) { this.horizontalLimit = f; }
    public float getHorizontalLimit() { return horizontalLimit; }
    public void setVerticalLimit( float f ) { this.verticalLimit = f; }
    public float getVerticalLimit() { return verticalLimit; }
    public void setMaterialFactory( Material m ) { this.materialFactory = m; }

    protected World getWorld() {
        return getState(BlackboardState.class).get(World.class);
    }

    /** Terrain (fluid=false) or fluid image of a tile, cached; null when not available. */
    protected TerrainImage getImage( World world, TileId tile, boolean fluid ) {
        String key = tile.getId() + (fluid ? "f" : "t");
        TerrainImage img = images.get(key);
        if( img == null ) {
            img = world.getTerrainImage(tile, fluid ? TerrainImageType.Fluid : TerrainImageType.Terrain, Resolution.High);
            if( img == null ) {
                return null;
            }
            if( images.size() > 2000 ) {
                images.clear();
            }
            images.put(key, img);
        }
        return img;
    }

    /** Elevation of the column holding world x, z or NaN; fluid images give NaN where dry. */
    protected float sample( World world, double x, double z, boolean fluid ) {
        TileId tile = TileId.fromWorld(x, z);
        TerrainImage img = getImage(world, tile, fluid);
        if( img == null ) {
            return Float.NaN;
        }
        int size = img.getSize();
        int cx = (int)Math.floor((x - tile.getX() * 1024.0) * size / 1024);
        int cz = (int)Math.floor((z - tile.getZ() * 1024.0) * size / 1024);
        float e = img.getElevation(Math.min(size - 1, cx), Math.min(size - 1, cz));
        return fluid && e < 0 ? Float.NaN : e;
    }

    /** Colour of a terrain sample; underwater ground is sand. */
    protected static ColorRGBA colorOf( float elevation, boolean underwater ) {
        if( underwater ) {
            return new ColorRGBA(0.76f, 0.7f, 0.5f, 1);
        }
        float g = Math.max(0, Math.min(1, elevation / 672f));
        if( g < 0.55f ) {
            return new ColorRGBA(0.25f + g * 0.3f, 0.5f - g * 0.2f, 0.15f, 1);
        } else if( g < 0.8f ) {
            return new ColorRGBA(0.5f, 0.45f, 0.38f, 1);
        }
        return new ColorRGBA(0.95f, 0.95f, 0.97f, 1);
    }

    /**
     *  Builds a grid mesh of n x n samples spaced step apart starting at world x0, z0,
     *  relative to anchor.  Quads with a NaN corner or inside hole (world square around
     *  holeCenter, null for none) are skipped.
     */
    protected static Mesh gridMesh( float[][] h, ColorRGBA[][] colors, double x0, double z0, double step,
                                    Vec3d anchor, Vec3d holeCenter, double hole ) {
        int n = h.length;
        List<Integer> idx = new ArrayList<>();
        float[] pos = new float[n * n * 3];
        float[] norms = new float[n * n * 3];
        float[] cols = new float[n * n * 4];
        for( int i = 0; i < n; i++ ) {
            for( int j = 0; j < n; j++ ) {
                int v = i * n + j;
                float y = Float.isNaN(h[i][j]) ? 0 : h[i][j];
                pos[v * 3] = (float)(x0 + i * step - anchor.x);
                pos[v * 3 + 1] = y;
                pos[v * 3 + 2] = (float)(z0 + j * step - anchor.z);
                float dx = hOf(h, i + 1, j, y) - hOf(h, i - 1, j, y);
                float dz = hOf(h, i, j + 1, y) - hOf(h, i, j - 1, y);
                Vector3f norm = new Vector3f(-dx, (float)(2 * step), -dz).normalizeLocal();
                System.arraycopy(norm.toArray(null), 0, norms, v * 3, 3);
                ColorRGBA c = colors != null && colors[i][j] != null ? colors[i][j] : ColorRGBA.White;
                System.arraycopy(c.toArray(null), 0, cols, v * 4, 4);
                if( i == n - 1 || j == n - 1 ) {
                    continue;
                }
                if( Float.isNaN(h[i][j]) || Float.isNaN(h[i + 1][j]) || Float.isNaN(h[i][j + 1]) || Float.isNaN(h[i + 1][j + 1]) ) {
                    continue;
                }
                if( holeCenter != null ) {
                    double cx = x0 + (i + 0.5) * step;
                    double cz = z0 + (j + 0.5) * step;
                    if( Math.abs(cx - holeCenter.x) < hole && Math.abs(cz - holeCenter.z) < hole ) {
                        continue;
                    }
                }
                int a = v, b = v + 1, c2 = v + n, d = v + n + 1;
                idx.add(a); idx.add(b); idx.add(d);
                idx.add(a); idx.add(d); idx.add(c2);
            }
        }
        Mesh mesh = new Mesh();
        mesh.setBuffer(VertexBuffer.Type.Position, 3, pos);
        mesh.setBuffer(VertexBuffer.Type.Normal, 3, norms);
        mesh.setBuffer(VertexBuffer.Type.Color, 4, cols);
        int[] ia = new int[idx.size()];
        for( int k = 0; k < ia.length; k++ ) {
            ia[k] = idx.get(k);
        }
        mesh.setBuffer(VertexBuffer.Type.Index, 3, BufferUtils.createIntBuffer(ia));
        mesh.updateBound();
        return mesh;
    }

    private static float hOf( float[][] h, int i, int j, float def ) {
        if( i < 0 || j < 0 || i >= h.length || j >= h.length || Float.isNaN(h[i][j]) ) {
            return def;
        }
        return h[i][j];
    }

    /**
     *  Called on the worker thread: returns the terrain and fluid meshes (either may be null)
     *  with vertices relative to anchor.
     */
    protected abstract Mesh[] build( World world, Vec3d avatar, Vec3d anchor );

    /** Called on the worker thread each time the avatar enters another tile. */
    protected void tileChanged( World world, TileId tile ) {
    }

    @Override
    protected void initialize( Application app ) {
        material = materialFactory != null ? materialFactory.clone()
                 : new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        material.getAdditionalRenderState().setWireframe(wireframe);
        fluidMaterial = new Material(app.getAssetManager(), "Common/MatDefs/Misc/Unshaded.j3md");
        fluidMaterial.setColor("Color", new ColorRGBA(0.2f, 0.35f, 0.7f, 0.7f));
        fluidMaterial.getAdditionalRenderState().setBlendMode(com.jme3.material.RenderState.BlendMode.Alpha);
        fluidMaterial.getAdditionalRenderState().setWireframe(wireframe);
    }

    @Override
    protected void cleanup( Application app ) {
        worker.shutdownNow();
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(node);
    }

    @Override
    protected void onDisable() {
        node.removeFromParent();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update( float tpf ) {
        if( pos == null ) {
            BlackboardState bb = getState(BlackboardState.class);
            pos = bb == null ? null : (VersionedHolder<Vec3d>)bb.get("avatarPosition");
            origin = bb == null ? null : (VersionedHolder<Vec3d>)bb.get("sceneOrigin");
            if( pos == null || origin == null ) {
                pos = null;
                return;
            }
        }
        Vec3d p = pos.getObject();
        long column = ColumnId.fromWorld(p.x, p.z).getId();
        if( column != lastColumn && !building ) {
            lastColumn = column;
            building = true;
            World world = getWorld();
            Vec3d at = p.clone();
            TileId tile = TileId.fromWorld(at.x, at.z);
            Vec3d a = tile.getWorld(null).toVec3d();
            worker.execute(() -> {
                try {
                    if( !tile.equals(lastTile) ) {
                        lastTile = tile;
                        tileChanged(world, tile);
                    }
                    Mesh[] meshes = build(world, at, a);
                    builtAnchor = a;
                    built = meshes;
                } catch( Exception e ) {
                    log.error("Error building terrain", e);
                } finally {
                    building = false;
                }
            });
        }
        Mesh[] meshes = built;
        if( meshes != null ) {
            built = null;
            anchor = builtAnchor;
            node.detachAllChildren();
            int[] tris = new int[2];
            for( int i = 0; i < 2; i++ ) {
                if( meshes[i] == null ) {
                    continue;
                }
                Geometry geom = new Geometry(i == 0 ? "terrain" : "fluid", meshes[i]);
                geom.setMaterial(i == 0 ? material : fluidMaterial);
                if( i == 1 ) {
                    geom.setQueueBucket(RenderQueue.Bucket.Transparent);
                }
                node.attachChild(geom);
                tris[i] = meshes[i].getTriangleCount();
            }
            terrainTris.updateObject(tris[0]);
            fluidTris.updateObject(tris[1]);
        }
        Vec3d o = origin.getObject();
        node.setLocalTranslation((float)(anchor.x - o.x), (float)(anchor.y - o.y), (float)(anchor.z - o.z));
    }
}
