// Stand-in for an engine library that is not available: marks the columns the tile's inserts touch and merges their top blocks into the terrain image types.
package com.simsilica.mworld.tile.insert;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.TerrainTypeFunction;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileFunction;

public class ApplyInsertsFunction implements TileFunction {
    private BlockRegistry registry;
    private TerrainTypeFunction typeFunction;
    private IntCombiner typeMerge;

    public ApplyInsertsFunction( BlockRegistry registry, TerrainTypeFunction typeFunction, IntCombiner typeMerge ) {
        this.registry = registry;
        this.typeFunction = typeFunction;
        this.typeMerge = typeMerge;
    }

    public void apply( Tile tile ) {
        InsertLayer layer = tile.get(InsertLayer.class);
        TerrainImage image = tile.getImage(TerrainImageType.Terrain);
        Vec3i base = tile.getId().getWorld(null);
        for( Insert insert : layer.getInserts() ) {
            Vec3i min = insert.getLocation(), max = insert.getMax();
            for( int cx = Math.max(0, (min.x - base.x) >> 5); cx <= Math.min(31, (max.x - base.x) >> 5); cx++ ) {
                for( int cz = Math.max(0, (min.z - base.z) >> 5); cz <= Math.min(31, (max.z - base.z) >> 5); cz++ ) {
                    layer.addActiveBin((short)(cx + cz * 32));
                    // The image sample sits at the column centre
                    int x = base.x + cx * 32 + 16 - min.x, z = base.z + cz * 32 + 16 - min.z;
                    if( image == null || x < 0 || z < 0 || x >= insert.getCells().getSizeX() || z >= insert.getCells().getSizeZ() ) {
                        continue;
                    }
                    for( int y = insert.getCells().getSizeY() - 1; y >= 0; y-- ) {
                        String name = insert.getName(x, y, z);
                        if( name != null ) {
                            int type = registry.getType(name);
                            int merged = typeMerge.apply(image.getType(cx, cz), typeFunction.apply(type, type));
                            image.setType(cx, cz, merged == -2 ? -1 : merged);
                            image.setElevation(cx, cz, Math.max(image.getElevation(cx, cz), min.y + y + 1));
                            break;
                        }
                    }
                }
            }
        }
    }
}
