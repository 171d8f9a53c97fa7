/*
 * Keeps one ColumnView for each column in the square of viewRadius around the avatar's column;
 * each ColumnView holds up to LEAF_COUNT leaf nodes, one for each LEAF_SIZE-tall slab. Meshing
 * runs in MeshJob on the job pool: runOnWorker builds the nodes off the update thread, and
 * runOnUpdate hands them to ColumnView.apply, which compares job versions and drops results older
 * than those already shown. Cell changes come in through the world listener, are queued, and are
 * turned into per-column sets of leaves during update. Each update first re-places nodes if the
 * origin moved, then runs any full remesh caused by a setting change, then the queued changes,
 * then recentring.
 */
package zenratia.client.view;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.scene.Node;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mworld.CellChangeListener;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.World;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Meshes the 32^3 leaves of the columns within viewRadius around the avatar on the
 *  "regularWorkers" job pool and remeshes the leaves whose cells change.
 */
public class WorldViewState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(WorldViewState.class);

    public static final int LEAF_SIZE = ColumnData.LEAF_SIZE;
    /**
     * Leaves are stacked LEAF_COUNT high, so valid cell y runs from 0 to LEAF_SIZE * LEAF_COUNT -
     * 1.
     */
    public static final int LEAF_COUNT = 21;

    private World world;
    private GeometryFactory geomFactory;
    private JobState jobs;
    private Node root = new Node("blocks");
    private VersionedReference<Vec3d> posRef;
    private VersionedReference<Vec3d> originRef;

    private int viewRadius = 3;
    private boolean smoothLighting = true;
    private boolean maskDebug;
    /**
     * Set by the lighting and mask debug setters and cleared by the next update, which remeshes
     * every column.
     */
    private boolean resetAll;

    /**
     * A null center makes the next update recentre even if the avatar has not moved.
     */
    private ColumnId center;
    private Map<ColumnId, ColumnView> columns = new HashMap<>();
    // Changes arrive on any thread and are handled in update()
    private Queue<int[]> changes = new ConcurrentLinkedQueue<>();
    /**
     * Only the coordinates are kept; the leaves read their cells again when they are meshed.
     */
    private CellChangeListener changeListener = (x, y, z, value) -> changes.add(new int[] { x, y, z });

    public WorldViewState() {
    }

    public int getViewRadius() {
        return viewRadius;
    }

    public void setViewRadius( int r ) {
        // Clamped to 1..7; for example, 10 becomes 7 and 0 becomes 1. Clearing center makes the
        // next update rebuild the view square.
        r = Math.max(1, Math.min(7, r));
        if( r == viewRadius ) {
            return;
        }
        this.viewRadius = r;
        center = null;
    }

    public boolean isSmoothLighting() {
        return smoothLighting;
    }

    public void setSmoothLighting( boolean f ) {
        if( f != smoothLighting ) {
            smoothLighting = f;
            // The remesh itself happens in the next update, not here.
            resetAll = true;
        }
    }

    public boolean isMaskDebug() {
        return maskDebug;
    }

    public void setMaskDebug( boolean f ) {
        if( f != maskDebug ) {
            maskDebug = f;
            resetAll = true;
        }
    }

    /** Number of leaf nodes currently in the scene (mostly for tests and stats). */
    public int getLeafNodeCount() {
        int count = 0;
        for( ColumnView cv : columns.values() ) {
            for( Node n : cv.leaves ) {
                // Leaves with an empty mesh, or not yet meshed, are null and not counted.
                count += n != null ? 1 : 0;
            }
        }
        return count;
    }

    protected Node getRoot() {
        return root;
    }

    @Override
    protected void initialize( Application app ) {
        GameSessionState gs = getState(GameSessionState.class, true);
        initialize(gs.getWorld(), gs.getGeometryFactory(), getState("regularWorkers", JobState.class));
        AvatarState avatar = getState(AvatarState.class, true);
        posRef = avatar.createPositionReference();
        originRef = avatar.createOriginReference();
    }

    /** Sets up the world, mesher and job pool; split out so tests can run without an app. */
    protected void initialize( World world, GeometryFactory geomFactory, JobState jobs ) {
        this.world = world;
        this.geomFactory = geomFactory;
        this.jobs = jobs;
        // Registered here and removed in cleanup; until then, changes from any thread only fill
        // the queue.
        world.addCellChangeListener(changeListener);
    }

    @Override
    protected void cleanup( Application app ) {
        world.removeCellChangeListener(changeListener);
    }

    @Override
    protected void onEnable() {
        ((SimpleApplication)getApplication()).getRootNode().attachChild(root);
    }

    @Override
    protected void onDisable() {
        root.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // When the origin moves, every existing leaf node gets a new translation without
        // remeshing.
        if( originRef.update() ) {
            for( ColumnView cv : columns.values() ) {
                cv.place();
            }
        }
        if( resetAll ) {
            resetAll = false;
            for( ColumnView cv : columns.values() ) {
                // Null means every leaf, and each call gives the column a new version, so results
                // from older jobs are dropped.
                cv.remesh(null);
            }
        }
        processChanges();
        // The avatar's position objects are replaced, never changed in place
        if( posRef.update() || center == null ) {
            ColumnId col = ColumnId.fromWorld(posRef.get());
            // Only crossing into another column recentres the view.
            if( !col.equals(center) ) {
                setCenter(col);
            }
        }
    }

    /** Makes the columns within viewRadius of col visible and drops those further away. */
    protected void setCenter( ColumnId col ) {
        this.center = col;
        for( Iterator<ColumnView> it = columns.values().iterator(); it.hasNext(); ) {
            ColumnView cv = it.next();
            // Columns are kept until they are more than viewRadius + 1 away, a one-column margin:
            // with radius 3, a column 4 away stays and one 5 away is released.
            if( distance(cv.id, col) > viewRadius + 1 ) {
                // release marks the column so results from its jobs still in flight are ignored.
                cv.release();
                it.remove();
            }
        }
        List<ColumnId> needed = new ArrayList<>();
        for( int x = -viewRadius; x <= viewRadius; x++ ) {
            for( int z = -viewRadius; z <= viewRadius; z++ ) {
                ColumnId id = new ColumnId(col.getX() + x, col.getZ() + z);
                if( !columns.containsKey(id) ) {
                    needed.add(id);
                }
            }
        }
        // New columns are queued nearest first.
        needed.sort((a, b) -> Integer.compare(distance(a, col), distance(b, col)));
        for( ColumnId id : needed ) {
            ColumnView cv = new ColumnView(id);
            columns.put(id, cv);
            cv.remesh(null);
        }
    }

    private static int distance( ColumnId a, ColumnId b ) {
        // Chessboard distance: (0, 0) to (3, -5) is 5.
        return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ()));
    }

    /** Remeshes the leaves touched by the cell changes heard since the last call. */
    protected void processChanges() {
        Map<ColumnId, Set<Integer>> byColumn = new HashMap<>();
        // Drains the queue; a change added during the loop is either taken in this loop or left
        // for the next frame.
        for( int[] c; (c = changes.poll()) != null; ) {
            for( LeafId leaf : affectedLeaves(c[0], c[1], c[2]) ) {
                // The set removes duplicates, so many changes in one leaf cause a single remesh of
                // it.
                byColumn.computeIfAbsent(leaf.column, k -> new HashSet<>()).add(leaf.leaf);
            }
        }
        for( Map.Entry<ColumnId, Set<Integer>> e : byColumn.entrySet() ) {
            ColumnView cv = columns.get(e.getKey());
            // Columns not in view are skipped; a column that comes into view later is fully meshed
            // when it is created.
            if( cv != null ) {
                cv.remesh(e.getValue());
            }
        }
    }

    /**
     *  The leaf holding world cell x, y, z plus each neighbour leaf that shares the face
     *  the cell touches when the cell lies on a leaf border.
     */
    public static Set<LeafId> affectedLeaves( int x, int y, int z ) {
        Set<LeafId> result = new HashSet<>();
        // The cell itself plus its six face neighbours; neighbours in the same leaf collapse in
        // the set. A cell at y = LEAF_SIZE is in leaf 1, and its y - 1 neighbour is in leaf 0, so
        // both leaves are remeshed.
        int[][] offsets = { {0, 0, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1} };
        for( int[] o : offsets ) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            // Neighbours outside the column's height add nothing, such as the one below y = 0.
            if( ny < 0 || ny >= LEAF_SIZE * LEAF_COUNT ) {
                continue;
            }
            // The x and z neighbours can fall in the next column, so a change on a column border
            // also remeshes the leaf on the other side.
            result.add(new LeafId(ColumnId.fromWorld(nx, nz), ny / LEAF_SIZE));
        }
        return result;
    }

    /** Cells of a leaf with every side visible (mask debug). */
    protected static CellArray allSides( CellArray cells ) {
        CellArray copy = new CellArray(cells.getSizeX(), cells.getSizeY(), cells.getSizeZ());
        int[] src = cells.getArray();
        int[] dst = copy.getArray();
        for( int i = 0; i < src.length; i++ ) {
            // Cells of type 0 keep their value; every other cell has its side mask replaced with
            // 63.
            dst[i] = MaskUtils.getType(src[i]) == 0 ? src[i] : MaskUtils.setSideMask(src[i], 63);
        }
        return copy;
    }

    /**
     * Value key of a column and a leaf index; equals and hashCode let sets treat equal pairs as
     * one.
     */
    public static class LeafId {
        public final ColumnId column;
        public final int leaf;

        public LeafId( ColumnId column, int leaf ) {
            this.column = column;
            this.leaf = leaf;
        }

        @Override
        public boolean equals( Object o ) {
            return o instanceof LeafId && ((LeafId)o).column.equals(column) && ((LeafId)o).leaf == leaf;
        }

        @Override
        public int hashCode() {
            return Objects.hash(column, leaf);
        }

        @Override
        public String toString() {
            return "LeafId[" + column + ", " + leaf + "]";
        }
    }

    private class ColumnView {
        ColumnId id;
        /**
         * World-space corner of the column, used when placing leaf nodes.
         */
        Vec3i base;
        Node[] leaves = new Node[LEAF_COUNT];
        /**
         * The highest job version already applied to each leaf; version counts this column's
         * remesh requests.
         */
        int[] applied = new int[LEAF_COUNT];
        int version;
        boolean released;

        ColumnView( ColumnId id ) {
            this.id = id;
            this.base = id.getWorld(null);
        }

        void place() {
            for( int i = 0; i < LEAF_COUNT; i++ ) {
                if( leaves[i] != null ) {
                    place(leaves[i], i);
                }
            }
        }

        void place( Node node, int leaf ) {
            Vec3d o = originRef == null ? new Vec3d() : originRef.get();
            // A leaf's height is its index times LEAF_SIZE; with no origin reference, as on the
            // test setup path, the origin is zero.
            node.setLocalTranslation((float)(base.x - o.x), (float)(leaf * LEAF_SIZE - o.y), (float)(base.z - o.z));
        }

        /** Meshes the given leaves (null = all) on a worker. */
        void remesh( Collection<Integer> which ) {
            // Each job gets a higher version than every earlier job for this column, and it
            // captures the current lighting and debug flags when it is queued.
            jobs.execute(new MeshJob(this, which, ++version, smoothLighting, maskDebug));
        }

        void apply( int leaf, Node node, int jobVersion ) {
            // Results older than those already applied are dropped; if job 3 has been applied and
            // job 2 finishes later, job 2 changes nothing.
            if( released || jobVersion < applied[leaf] ) {
                return;
            }
            applied[leaf] = jobVersion;
            if( leaves[leaf] != null ) {
                leaves[leaf].removeFromParent();
            }
            leaves[leaf] = node;
            // A null node, from an empty leaf, only removes the old node.
            if( node != null ) {
                place(node, leaf);
                root.attachChild(node);
            }
        }

        void release() {
            released = true;
            for( Node n : leaves ) {
                if( n != null ) {
                    n.removeFromParent();
                }
            }
        }
    }

    private class MeshJob implements Job {
        ColumnView cv;
        Collection<Integer> which;
        int version;
        boolean smooth;
        boolean debug;
        Node[] result = new Node[LEAF_COUNT];
        boolean[] done = new boolean[LEAF_COUNT];

        MeshJob( ColumnView cv, Collection<Integer> which, int version, boolean smooth, boolean debug ) {
            this.cv = cv;
            this.which = which;
            this.version = version;
            this.smooth = smooth;
            this.debug = debug;
        }

        @Override
        public void runOnWorker() {
            // done stays all false, so runOnUpdate applies nothing for a released column.
            if( cv.released ) {
                return;
            }
            ColumnData data = world.getColumn(cv.id);
            // Bounded by both LEAF_COUNT and the column's own leaf count.
            for( int i = 0; i < LEAF_COUNT && i < data.getLeafCount(); i++ ) {
                if( which != null && !which.contains(i) ) {
                    continue;
                }
                // done is set before the null check, so a leaf that no longer has cells gets its
                // old node removed.
                done[i] = true;
                CellArray cells = data.getCells(i);
                if( cells == null ) {
                    continue;
                }
                CellArray lights = debug ? null : data.getLights(i);
                Node node = geomFactory.generateBlocks(new Node("leaf:" + cv.id.getX() + "," + i + "," + cv.id.getZ()),
                                                       debug ? allSides(cells) : cells, lights, smooth);
                // An empty result becomes null, so no empty nodes enter the scene.
                result[i] = node.getQuantity() > 0 ? node : null;
            }
        }

        @Override
        public double runOnUpdate() {
            for( int i = 0; i < LEAF_COUNT; i++ ) {
                if( done[i] ) {
                    cv.apply(i, result[i], version);
                }
            }
            return 1;
        }
    }
}
