// Stand-in for an engine library that is not available: finds solid block cells of a world, by cell or along a ray.
package com.simsilica.mblock.phys;

import java.util.*;

import com.simsilica.mathd.*;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

public class MBlockCollisionSystem<T> {
    private World world;

    public MBlockCollisionSystem( World world ) {
        this.world = world;
    }

    public BlockType getSolidType( int x, int y, int z ) {
        BlockType type = BlockTypeIndex.get(MaskUtils.getType(world.getWorldCell(new Vec3d(x + 0.5, y + 0.5, z + 0.5))));
        return type != null && type.isSolid() ? type : null;
    }

    public boolean isSolid( int x, int y, int z ) {
        return getSolidType(x, y, z) != null;
    }

    /**
     *  Walks the cells along the ray (nearest first) and returns the hits on the bounds of the
     *  solid block types within maxDistance.
     */
    public Iterator<BlockIterator.Intersection> rayIterator( Rayd ray, double maxDistance ) {
        BlockIterator cells = new BlockIterator(ray, maxDistance);
        Vec3d o = ray.getOrigin();
        Vec3d d = ray.getDirection().normalize();
        return new Iterator<BlockIterator.Intersection>() {
            BlockIterator.Intersection next = advance();

            private BlockIterator.Intersection advance() {
                while( cells.hasNext() ) {
                    Vec3i cell = cells.next().getBlock();
                    BlockType type = getSolidType(cell.x, cell.y, cell.z);
                    BlockIterator.Intersection hit = type == null ? null : intersect(cell, type);
                    if( hit != null ) {
                        return hit;
                    }
                }
                return null;
            }

            // Slab test against the type's bounds inside the cell
            private BlockIterator.Intersection intersect( Vec3i cell, BlockType type ) {
                Vec3d lo = type.getFactory().getMin().addLocal(cell.x, cell.y, cell.z);
                Vec3d hi = type.getFactory().getMax().addLocal(cell.x, cell.y, cell.z);
                double tNear = Double.NEGATIVE_INFINITY, tFar = Double.POSITIVE_INFINITY;
                int axis = 0;
                for( int i = 0; i < 3; i++ ) {
                    if( d.get(i) == 0 ) {
                        if( o.get(i) < lo.get(i) || o.get(i) > hi.get(i) ) {
                            return null;
                        }
                        continue;
                    }
                    double t1 = (lo.get(i) - o.get(i)) / d.get(i);
                    double t2 = (hi.get(i) - o.get(i)) / d.get(i);
                    if( Math.min(t1, t2) > tNear ) {
                        tNear = Math.min(t1, t2);
                        axis = i;
                    }
                    tFar = Math.min(tFar, Math.max(t1, t2));
                }
                if( tNear > tFar || tFar < 0 || tNear > maxDistance ) {
                    return null;
                }
                Vec3d normal = new Vec3d();
                normal.set(axis, d.get(axis) > 0 ? -1 : 1);
                return new BlockIterator.Intersection(cell, o.add(d.mult(tNear)), normal);
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public BlockIterator.Intersection next() {
                if( next == null ) {
                    throw new NoSuchElementException();
                }
                BlockIterator.Intersection result = next;
                next = advance();
                return result;
            }
        };
    }
}
