package zenratia;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.*;

import com.jme3.material.Material;

import com.jme3.scene.*;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.base.DefaultEntityData;
import com.simsilica.ext.mphys.*;
import com.simsilica.mathd.*;
import com.simsilica.mblock.*;
import com.simsilica.mblock.geom.GeometryFactory;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.*;
import com.simsilica.mworld.tile.*;
import com.simsilica.sim.GameSystemManager;
import com.simsilica.sim.SimTime;

/**
 *  Rules the build and move jobs depend on: only visible block faces are meshed
 *  and a falling body comes to rest on solid ground.
 */
public class BlockRulesTest {

    private int stone;

    @Before
    public void setUp() throws Exception {
        BlockTypeIndex.reset();
        BlockTypeIndex.initialize(BlockTypeData.load("/blocks.bset"));
        stone = BlockTypeIndex.findType(new BlockName("stone", "cube"), 0);
    }

    private static int triangles( Node node ) {
        int count = 0;
        for( Spatial s : node.getChildren() ) {
            count += ((Geometry)s).getMesh().getTriangleCount();
        }
        return count;
    }

    @Test
    public void meshesOnlyVisibleFaces() {
        CellArray cells = new CellArray(2, 1, 1);
        cells.setCell(0, 0, 0, stone);
        cells.setCell(1, 0, 0, stone);
        // Model meshing hides the two faces the cells share: 10 quads
        Map<String, Material> mats = Collections.singletonMap("stone", new Material());
        Node node = new GeometryFactory(true, mats).generateBlocks(new Node(), cells, null, false);
        assertEquals(20, triangles(node));
        // World meshing draws what the side masks say: only the top of one cell
        cells.setCell(0, 0, 0, MaskUtils.setSideMask(stone, 1 << 2));
        cells.setCell(1, 0, 0, MaskUtils.setSideMask(stone, 0));
        node = new GeometryFactory(false, mats).generateBlocks(new Node(), cells, null, false);
        assertEquals(2, triangles(node));
    }

    @Test
    public void fallingBodyStopsOnSolidCell() {
        // Stone below y = 10, air above
        World world = new World() {
            public int getWorldCell( Vec3d p ) { return p.y < 10 ? stone : 0; }
            public void setWorldCell( Vec3d p, int value ) { }
            public ColumnData getColumn( ColumnId id ) { return null; }
            public TerrainImage getTerrainImage( TileId id, TerrainImageType type, Resolution res ) { return null; }
            public void addCellChangeListener( CellChangeListener l ) { }
            public void removeCellChangeListener( CellChangeListener l ) { }
        };
        GameSystemManager systems = new GameSystemManager();
        EntityData ed = new DefaultEntityData();
        systems.register(EntityData.class, ed);
        MPhysSystem phys = new MPhysSystem(new MBlockCollisionSystem<>(world));
        systems.addSystem(phys);
        systems.initialize();

        EntityId id = ed.createEntity();
        ed.setComponents(id, new SpawnPosition(null, new Vec3d(5.5, 20, 5.5), new Quatd()), new Mass(60));
        SimTime time = new SimTime();
        for( int i = 1; i < 200; i++ ) {
            time.update(i * 16_000_000L);
            phys.update(time);
        }
        MPhysSystem.Body body = phys.getBody(id);
        assertTrue(body.onGround);
        assertEquals(10, body.position.y, 0.01);
        assertEquals(10, ed.getComponent(id, com.simsilica.bpos.BodyPosition.class).getLastLocation().y, 0.01);
    }
}
