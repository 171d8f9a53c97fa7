// Stand-in for an engine library that is not available: meshes the visible block faces of a cell array, one geometry per material.
package com.simsilica.mblock.geom;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.renderer.queue.RenderQueue.Bucket;
import com.jme3.scene.*;
import com.jme3.scene.VertexBuffer.Type;
import com.jme3.util.BufferUtils;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.*;
import com.simsilica.mworld.db.MaskPostProcessor;

public class GeometryFactory {
    static Logger log = LoggerFactory.getLogger(GeometryFactory.class);

    private static final float[] SHADE = { 0.8f, 0.8f, 1f, 0.55f, 0.9f, 0.7f };

    private final boolean model;
    private final Map<String, Material> materials;

    public GeometryFactory( boolean model, Map<String, Material> materials ) {
        this.model = model;
        this.materials = materials;
    }

    public Node generateBlocks( Node parent, CellArray cells, CellArray lights, boolean smoothLighting ) {
        Map<String, MeshBuilder> builders = new TreeMap<>();
        int sx = cells.getSizeX(), sy = cells.getSizeY(), sz = cells.getSizeZ();
        for( int y = 0; y < sy; y++ ) {
            for( int z = 0; z < sz; z++ ) {
                for( int x = 0; x < sx; x++ ) {
                    int raw = cells.getCell(x, y, z);
                    BlockType type = BlockTypeIndex.get(MaskUtils.getType(raw));
                    if( type == null ) {
                        continue;
                    }
                    int mask = model ? computeMask(cells, x, y, z, type) : MaskUtils.getSideMask(raw);
                    for( int f = 0; f < 6; f++ ) {
                        if( (mask & (1 << f)) == 0 ) {
                            continue;
                        }
                        String mat = type.getMaterial(f);
                        float light = light(lights, x, y, z, f) * SHADE[f];
                        builders.computeIfAbsent(mat, k -> new MeshBuilder()).addFace(x, y, z, type, f, light);
                    }
                }
            }
        }
        for( Map.Entry<String, MeshBuilder> e : builders.entrySet() ) {
            Material mat = materials.get(e.getKey());
            if( mat == null ) {
                log.warn("No material for:" + e.getKey());
                continue;
            }
            Geometry geom = new Geometry(e.getKey(), e.getValue().build());
            geom.setMaterial(mat);
            if( mat.getAdditionalRenderState().getBlendMode() == BlendMode.Alpha ) {
                geom.setQueueBucket(Bucket.Transparent);
            }
            parent.attachChild(geom);
        }
        return parent;
    }

    /**
     *  A face is hidden when the neighbour inside the array is a solid full cube or the same type.
     */
    private static int computeMask( CellArray cells, int x, int y, int z, BlockType type ) {
        int mask = 0;
        for( int f = 0; f < 6; f++ ) {
            int[] d = MaskPostProcessor.DIRS[f];
            int nx = x + d[0], ny = y + d[1], nz = z + d[2];
            if( inside(cells, nx, ny, nz) ) {
                BlockType n = BlockTypeIndex.get(MaskUtils.getType(cells.getCell(nx, ny, nz)));
                if( n != null && (n == type || n.isSolid() && n.getFactory().isFullCube()) ) {
                    continue;
                }
            }
            mask |= 1 << f;
        }
        return mask;
    }

    private static boolean inside( CellArray c, int x, int y, int z ) {
        return x >= 0 && y >= 0 && z >= 0 && x < c.getSizeX() && y < c.getSizeY() && z < c.getSizeZ();
    }

    /**
     *  Brightness 0.25..1 from the light of the neighbour the face looks into (or the cell's own
     *  light if brighter or the neighbour is outside the array).
     */
    private static float light( CellArray lights, int x, int y, int z, int f ) {
        if( lights == null ) {
            return 1;
        }
        int level = lights.getCell(x, y, z);
        int[] d = MaskPostProcessor.DIRS[f];
        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
        if( inside(lights, nx, ny, nz) ) {
            level = Math.max(level, lights.getCell(nx, ny, nz));
        }
        return 0.25f + 0.75f * Math.min(level, LightUtils.DIRECT_SUN) / LightUtils.DIRECT_SUN;
    }

    private static class MeshBuilder {
        List<Float> pos = new ArrayList<>();
        List<Float> colors = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();

        void addFace( int x, int y, int z, BlockType type, int f, float light ) {
            Vec3d min = type.getFactory().getMin();
            Vec3d max = type.getFactory().getMax();
            double[] lo = { x + min.x, y + min.y, z + min.z };
            double[] hi = { x + max.x, y + max.y, z + max.z };
            int a = f / 2, u = (a + 1) % 3, v = (a + 2) % 3;
            boolean positive = (f % 2) == 0;
            int base = pos.size() / 3;
            double[][] uv = { {lo[u], lo[v]}, {hi[u], lo[v]}, {hi[u], hi[v]}, {lo[u], hi[v]} };
            for( double[] c : uv ) {
                double[] p = new double[3];
                p[a] = positive ? hi[a] : lo[a];
                p[u] = c[0];
                p[v] = c[1];
                pos.add((float)p[0]);
                pos.add((float)p[1]);
                pos.add((float)p[2]);
                Collections.addAll(colors, light, light, light, 1f);
            }
            int[] order = positive ? new int[] {0, 1, 2, 0, 2, 3} : new int[] {0, 2, 1, 0, 3, 2};
            for( int i : order ) {
                indexes.add(base + i);
            }
        }

        Mesh build() {
            Mesh mesh = new Mesh();
            mesh.setBuffer(Type.Position, 3, BufferUtils.createFloatBuffer(toArray(pos)));
            mesh.setBuffer(Type.Color, 4, BufferUtils.createFloatBuffer(toArray(colors)));
            int[] idx = new int[indexes.size()];
            for( int i = 0; i < idx.length; i++ ) {
                idx[i] = indexes.get(i);
            }
            mesh.setBuffer(Type.Index, 3, BufferUtils.createIntBuffer(idx));
            mesh.updateBound();
            return mesh;
        }

        private static float[] toArray( List<Float> list ) {
            float[] result = new float[list.size()];
            for( int i = 0; i < result.length; i++ ) {
                result[i] = list.get(i);
            }
            return result;
        }
    }
}
