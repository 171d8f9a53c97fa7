// Stand-in for an engine library that is not available: the global table of block types by id (0 = air).
package com.simsilica.mblock;

import java.util.*;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.io.BlockTypeData;

public class BlockTypeIndex {
    private static final List<BlockType> types = new ArrayList<>();
    private static final Map<BlockName, List<BlockType>> byName = new HashMap<>();

    static {
        reset();
    }

    public static synchronized void reset() {
        types.clear();
        byName.clear();
        types.add(null);
    }

    public static synchronized void initialize( BlockTypeData data ) {
        for( BlockType type : data.createTypes(types.size()) ) {
            types.add(type);
            byName.computeIfAbsent(type.getName(), k -> new ArrayList<>()).add(type);
        }
    }

    /**
     *  Returns the id of the named type at the rotation (wrapped by the type's rotation count)
     *  or -1 if there is no such type.
     */
    public static synchronized int findType( BlockName name, int rotation ) {
        List<BlockType> list = byName.get(name);
        if( list == null ) {
            return -1;
        }
        return list.get(Math.floorMod(rotation, list.size())).getId();
    }

    public static synchronized BlockType get( int id ) {
        return id > 0 && id < types.size() ? types.get(id) : null;
    }

    public static synchronized int size() {
        return types.size();
    }

    public static synchronized int getRotationCount( BlockName name ) {
        List<BlockType> list = byName.get(name);
        return list == null ? 0 : list.size();
    }

    /**
     *  Creates a type whose bounds and face materials are turned rotation * 90 degrees about y
     *  (+x goes to +z).
     */
    public static BlockType createType( int id, BlockName name, int rotation, boolean solid,
                                        double[] min, double[] max, String[] faces ) {
        double x1 = min[0], z1 = min[2], x2 = max[0], z2 = max[2];
        String[] mats = faces.clone();
        for( int r = 0; r < rotation; r++ ) {
            // (x, z) -> (1 - z, x)
            double nx1 = 1 - z2, nx2 = 1 - z1;
            z1 = x1;
            z2 = x2;
            x1 = nx1;
            x2 = nx2;
            // +x -> +z -> -x -> -z -> +x
            String px = mats[0], nx = mats[1], pz = mats[4], nz = mats[5];
            mats[4] = px;
            mats[1] = pz;
            mats[5] = nx;
            mats[0] = nz;
        }
        BlockFactory factory = new BlockFactory(new Vec3d(x1, min[1], z1), new Vec3d(x2, max[1], z2));
        return new BlockType(id, name, rotation, solid, factory, mats);
    }
}
