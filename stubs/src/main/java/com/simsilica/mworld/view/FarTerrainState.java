// Stand-in for an engine library that is not available: the far terrain, a coarse heightfield of 16x16 tiles around the player plus the map textures of that area.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Mesh;
import com.jme3.texture.Image;
import com.jme3.texture.Texture;
import com.jme3.texture.Texture2D;
import com.jme3.texture.image.ColorSpace;
import com.jme3.util.BufferUtils;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;

import java.nio.ByteBuffer;

/**
 *  The map textures hold one pixel per column for the 16x16 tiles around the player, whose
 *  tile is at index 8: pixel (px, pz) is column ((tileX - 8) * 32 + px, (tileZ - 8) * 32 + pz),
 *  image row pz at texture v = pz / 512 (v grows with world z).
 */
public class FarTerrainState extends HeightfieldState {

    public static final int TILES = 16;
    public static final int SIZE = TILES * 32;
    // Far mesh sample spacing in blocks and the hole left for the mid terrain
    private static final int STEP = 128;
    private static final int HOLE = 12 * 32;

    private Texture2D terrainTexture;
    private Texture2D fluidTexture;

    public VersionedReference<Integer> getTerrainTriangleCount() {
        return terrainTris.createReference();
    }

    public VersionedReference<Integer> getFluidTriangleCount() {
        return fluidTris.createReference();
    }

    public synchronized Texture getFarTerrainTexture() {
        if( terrainTexture == null ) {
            terrainTexture = createTexture();
            fluidTexture = createTexture();
        }
        return terrainTexture;
    }

    public Texture getFarFluidTexture() {
        getFarTerrainTexture();
        return fluidTexture;
    }

    private static Texture2D createTexture() {
        Image img = new Image(Image.Format.RGBA8, SIZE, SIZE, BufferUtils.createByteBuffer(SIZE * SIZE * 4), ColorSpace.Linear);
        Texture2D tex = new Texture2D(img);
        tex.setMagFilter(Texture.MagFilter.Nearest);
        return tex;
    }

    @Override
    protected void tileChanged( World world, TileId tile ) {
        ByteBuffer terrain = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        ByteBuffer fluid = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        double x0 = (tile.getX() - TILES / 2) * 1024.0 + 16;
        double z0 = (tile.getZ() - TILES / 2) * 1024.0 + 16;
        for( int pz = 0; pz < SIZE; pz++ ) {
            for( int px = 0; px < SIZE; px++ ) {
                float e = sample(world, x0 + px * 32, z0 + pz * 32, false);
                float f = sample(world, x0 + px * 32, z0 + pz * 32, true);
                ColorRGBA c = Float.isNaN(e) ? ColorRGBA.Black : colorOf(e, f >= e);
                terrain.put((byte)(c.r * 255)).put((byte)(c.g * 255)).put((byte)(c.b * 255)).put((byte)255);
                if( f >= e ) {
                    float depth = Math.min(1, (f - e) / 32);
                    fluid.put((byte)(40 - depth * 30)).put((byte)(90 - depth * 50)).put((byte)(200 - depth * 60)).put((byte)200);
                } else {
                    fluid.put((byte)0).put((byte)0).put((byte)0).put((byte)0);
                }
            }
        }
        terrain.flip();
        fluid.flip();
        getFarTerrainTexture();
        getApplication().enqueue(() -> {
            terrainTexture.getImage().setData(terrain);
            fluidTexture.getImage().setData(fluid);
        });
    }

    @Override
    protected Mesh[] build( World world, Vec3d avatar, Vec3d anchor ) {
        TileId tile = TileId.fromWorld(avatar.x, avatar.z);
        int n = TILES * 1024 / STEP;
        double x0 = (tile.getX() - TILES / 2) * 1024.0 + 16;
        double z0 = (tile.getZ() - TILES / 2) * 1024.0 + 16;
        float[][] h = new float[n][n];
        float[][] w = new float[n][n];
        ColorRGBA[][] c = new ColorRGBA[n][n];
        for( int i = 0; i < n; i++ ) {
            for( int j = 0; j < n; j++ ) {
                float e = sample(world, x0 + i * STEP, z0 + j * STEP, false);
                float f = sample(world, x0 + i * STEP, z0 + j * STEP, true);
                h[i][j] = e - 6;
                w[i][j] = f >= e ? f - 0.2f : Float.NaN;
                c[i][j] = colorOf(e, f >= e);
            }
        }
        Vec3d center = new Vec3d(Math.floor(avatar.x / 32) * 32 + 16, 0, Math.floor(avatar.z / 32) * 32 + 16);
        return new Mesh[] { gridMesh(h, c, x0, z0, STEP, anchor, center, HOLE),
                            gridMesh(w, null, x0, z0, STEP, anchor, center, HOLE) };
    }
}
