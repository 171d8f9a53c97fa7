/*
 * Tests WorldViewState's leaf meshing without a renderer, using a one-column world, a geometry
 * factory that records each cell array it meshes, and a job state that runs each job at once on
 * the calling thread. One test checks that a changed cell queues its leaf and that processChanges
 * rebuilds only that leaf. The other checks the leaves affectedLeaves returns for a cell inside a
 * leaf, on its borders, and at negative or bottom coordinates.
 */
package zenratia.client.view;

import com.jme3.scene.Node;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImage;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import static org.junit.Assert.*;

public class WorldViewStateTest {

    /** One column (0,0) with a block in leaf 2; every other column is air. */
    static class TestWorld implements World {
        ColumnData column = new ColumnData(new ColumnId(0, 0), 21);
        List<CellChangeListener> listeners = new ArrayList<>();

        TestWorld() {
            column.setCell(5, 70, 5, 1);
        }
        public int getWorldCell( Vec3d world ) { return 0; }
        /**
         * Writes into the column first, then tells each listener, which is how the view learns of
         * the change.
         */
        public void setWorldCell( Vec3d world, int value ) {
            column.setWorldCell((int)world.x, (int)world.y, (int)world.z, value);
            for( CellChangeListener l : listeners ) {
                l.cellChanged((int)world.x, (int)world.y, (int)world.z, value);
            }
        }
        public ColumnData getColumn( ColumnId id ) {
            // Any id other than (0,0) gets a new empty ColumnData, so those columns hold no blocks
            // to mesh.
            return id.equals(column.getColumnId()) ? column : new ColumnData(id, 21);
        }
        public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) { return null; }
        public void addCellChangeListener( CellChangeListener l ) { listeners.add(l); }
        public void removeCellChangeListener( CellChangeListener l ) { listeners.remove(l); }
    }

    /**
     * Records each cells array it is asked to mesh and attaches an empty node in place of real
     * geometry, so tests can count meshing.
     */
    static class CountingFactory extends GeometryFactory {
        List<CellArray> meshed = new ArrayList<>();
        CountingFactory() {
            super(false, new HashMap<>());
        }
        @Override
        public Node generateBlocks( Node parent, CellArray cells, CellArray lights, boolean smooth ) {
            meshed.add(cells);
            parent.attachChild(new Node("mesh"));
            return parent;
        }
    }

    /** Runs each job at once, worker part then update part. */
    static class DirectJobs extends JobState {
        @Override
        public void execute( Job job ) {
            // Both parts run synchronously, so meshing has finished when setCenter or
            // processChanges returns and the asserts need no waiting.
            job.runOnWorker();
            job.runOnUpdate();
        }
    }

    @Test
    public void changedCellRemeshesItsLeaf() {
        TestWorld world = new TestWorld();
        CountingFactory factory = new CountingFactory();
        WorldViewState view = new WorldViewState();
        view.initialize(world, factory, new DirectJobs());
        view.setViewRadius(1);
        view.setCenter(new ColumnId(0, 0));
        // Only the one non-empty leaf of the 9 columns is meshed
        assertEquals(1, factory.meshed.size());
        assertEquals(1, view.getLeafNodeCount());

        // (6,70,5) lies inside leaf 2 of column (0,0), away from every border, so only that leaf
        // is due. The listener only queues the leaf, as the unchanged count shows before
        // processChanges.
        world.setWorldCell(new Vec3d(6, 70, 5), 1);
        assertEquals(1, factory.meshed.size());
        view.processChanges();
        assertEquals(2, factory.meshed.size());
        // The remesh gets the column's own leaf 2 cell array. The leaf count stays 1, so no second
        // leaf node was added.
        assertSame(world.column.getCells(2), factory.meshed.get(1));
        assertEquals(1, view.getLeafNodeCount());
    }

    @Test
    public void borderCellsTouchNeighbourLeaves() {
        // (5,70,5) is away from every border of its column and leaf, so only its own leaf is
        // returned.
        Set<WorldViewState.LeafId> inner = WorldViewState.affectedLeaves(5, 70, 5);
        assertEquals(1, inner.size());
        assertTrue(inner.contains(new WorldViewState.LeafId(new ColumnId(0, 0), 2)));

        // x = 31 and y = 64 sit on the east and bottom borders of leaf 2 of column (0,0)
        Set<WorldViewState.LeafId> border = WorldViewState.affectedLeaves(31, 64, 5);
        // The three are its own leaf, leaf 2 of column (1,0) beside it, and leaf 1 of the same
        // column below it; z = 5 adds no neighbour.
        assertEquals(3, border.size());
        assertTrue(border.contains(new WorldViewState.LeafId(new ColumnId(1, 0), 2)));
        assertTrue(border.contains(new WorldViewState.LeafId(new ColumnId(0, 0), 1)));

        // Negative coordinates and the world's bottom
        Set<WorldViewState.LeafId> low = WorldViewState.affectedLeaves(-32, 0, -1);
        assertEquals(3, low.size());
        assertTrue(low.contains(new WorldViewState.LeafId(new ColumnId(-2, -1), 0)));
    }
}
