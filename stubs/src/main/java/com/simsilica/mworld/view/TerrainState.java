// Stand-in for an engine library that is not available: the mid-range terrain, a heightfield of one sample per column around the player below the block view.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;
import com.jme3.scene.Mesh;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.World;

public class TerrainState extends HeightfieldState {

    // Samples each side of the player's column and the block view hole (in columns)
    private static final int RADIUS = 16;
    private static final int HOLE = 3;

    @Override
    protected Mesh[] build( World world, Vec3d avatar, Vec3d anchor ) {
        int n = RADIUS * 2 + 1;
        double x0 = (Math.floor(avatar.x / 32) - RADIUS) * 32 + 16;
        double z0 = (Math.floor(avatar.z / 32) - RADIUS) * 32 + 16;
        float[][] h = new float[n][n];
        ColorRGBA[][] c = new ColorRGBA[n][n];
        for( int i = 0; i < n; i++ ) {
            for( int j = 0; j < n; j++ ) {
                double x = x0 + i * 32, z = z0 + j * 32;
                float e = sample(world, x, z, false);
                float f = sample(world, x, z, true);
                // Kept a little below the blocks so the block view covers it
                h[i][j] = e - 2;
                c[i][j] = colorOf(e, f >= e);
            }
        }
        Vec3d center = new Vec3d(x0 + RADIUS * 32, 0, z0 + RADIUS * 32);
        return new Mesh[] { gridMesh(h, c, x0, z0, 32, anchor, center, HOLE * 32 + 16), null };
    }
}
