// Stand-in for an engine library that is not available: a physical shape made of block cells at a scale.
package com.simsilica.mblock.phys;

import com.simsilica.mblock.CellArray;

public class MBlockShape {
    private CellArray cells;
    private double scale;

    public MBlockShape( CellArray cells, double scale ) {
        this.cells = cells;
        this.scale = scale;
    }

    public CellArray getCells() {
        return cells;
    }

    public double getScale() {
        return scale;
    }
}
