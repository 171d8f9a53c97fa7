// Stand-in for an engine library that is not available: walks the cells a ray passes through, nearest first.
package com.simsilica.mworld;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class BlockIterator implements Iterator<BlockIterator.Intersection> {
    private Vec3d origin;
    private Vec3d dir;
    private double maxDistance;
    private int[] cell = new int[3];
    private int[] step = new int[3];
    private double[] tMax = new double[3];
    private double[] tDelta = new double[3];
    private double t;
    private int axis = -1;

    public BlockIterator( Rayd ray, double maxDistance ) {
        this.origin = ray.getOrigin();
        this.dir = ray.getDirection().normalize();
        this.maxDistance = maxDistance;
        for( int i = 0; i < 3; i++ ) {
            double o = origin.get(i);
            double d = dir.get(i);
            cell[i] = (int)Math.floor(o);
            step[i] = d > 0 ? 1 : d < 0 ? -1 : 0;
            tDelta[i] = d == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d);
            double next = d > 0 ? cell[i] + 1 - o : o - cell[i];
            tMax[i] = d == 0 ? Double.POSITIVE_INFINITY : next * tDelta[i];
        }
    }

    public boolean hasNext() {
        return t <= maxDistance;
    }

    /**
     *  Returns the cell the ray is in, entered at getPoint() (nudged just inside the cell) through
     *  the face with getNormal().
     */
    public Intersection next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        Vec3d normal = new Vec3d();
        if( axis >= 0 ) {
            normal.set(axis, -step[axis]);
        }
        Intersection result = new Intersection(new Vec3i(cell[0], cell[1], cell[2]),
                                               origin.add(dir.mult(t + 1e-6)), normal);
        axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
        t = tMax[axis];
        tMax[axis] += tDelta[axis];
        cell[axis] += step[axis];
        return result;
    }

    public static class Intersection {
        private Vec3i block;
        private Vec3d point;
        private Vec3d normal;

        public Intersection( Vec3i block, Vec3d point, Vec3d normal ) {
            this.block = block;
            this.point = point;
            this.normal = normal;
        }

        public Vec3i getBlock() {
            return block;
        }

        public Vec3d getPoint() {
            return point;
        }

        public Vec3d getNormal() {
            return normal;
        }

        @Override
        public String toString() {
            return "Intersection[" + block + ", " + point + ", " + normal + "]";
        }
    }
}
