// Stand-in for an engine library that is not available: plain top-down sunlight (full sun above the highest solid cell, fading below it).
package com.simsilica.mworld.db;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.LightUtils;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.ColumnData;

public class InitialSunlightProcessor implements ColumnPostProcessor {

    public static final int MIN_LIGHT = 2;

    public void apply( ColumnData col, ColumnDb source ) {
        boolean[] solid = MaskPostProcessor.typeTable(BlockType::isSolid);
        // Height of the highest solid cell per x, z (-1 for none)
        int[] heights = new int[32 * 32];
        int start = col.getHeight() - 1;
        while( start >= 0 && col.getCells(start >> 5) == null ) {
            start -= 32;
        }
        for( int i = 0; i < heights.length; i++ ) {
            int y = start;
            while( y >= 0 && !isSolid(solid, col.getCell(i & 31, y, i >> 5)) ) {
                y--;
            }
            heights[i] = y;
        }
        for( int leaf = 0; leaf < col.getLeafCount(); leaf++ ) {
            CellArray cells = col.getCells(leaf);
            col.setLights(leaf, null);
            if( cells == null ) {
                continue;
            }
            int[] array = cells.getArray();
            CellArray lights = null;
            for( int i = 0; i < array.length; i++ ) {
                int x = i & 31, z = (i >> 5) & 31, y = (leaf << 5) + (i >> 10);
                int light;
                if( !isSolid(solid, array[i]) ) {
                    light = sun(heights, x, y, z);
                } else {
                    // Visible solid cells take the light of the brightest open face
                    int mask = MaskUtils.getSideMask(array[i]);
                    light = mask == 0 ? LightUtils.DIRECT_SUN : 0;
                    for( int f = 0; f < 6; f++ ) {
                        if( (mask & (1 << f)) != 0 ) {
                            int[] d = MaskPostProcessor.DIRS[f];
                            light = Math.max(light, sun(heights, x + d[0], y + d[1], z + d[2]));
                        }
                    }
                }
                if( light != LightUtils.DIRECT_SUN && lights == null ) {
                    lights = new CellArray(32, 32, 32);
                    java.util.Arrays.fill(lights.getArray(), 0, i, LightUtils.DIRECT_SUN);
                }
                if( lights != null ) {
                    lights.getArray()[i] = light;
                }
            }
            col.setLights(leaf, lights);
        }
    }

    /**
     *  Relights the whole column.
     */
    public void cellChanged( ColumnData col, int x, int y, int z, ColumnDb source ) {
        apply(col, source);
    }

    private static boolean isSolid( boolean[] solid, int raw ) {
        int type = MaskUtils.getType(raw);
        return type != 0 && type < solid.length && solid[type];
    }

    private static int sun( int[] heights, int x, int y, int z ) {
        int h = heights[Math.max(0, Math.min(31, x)) + Math.max(0, Math.min(31, z)) * 32];
        return y > h ? LightUtils.DIRECT_SUN : Math.max(MIN_LIGHT, LightUtils.DIRECT_SUN - (h - y));
    }
}
