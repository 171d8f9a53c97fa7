/*
 * Builds a scene node holding an item's block model for the container views. The model is made
 * from the item's ShapeInfo through the session's shape factory and the container state's geometry
 * factory, then shifted so its bounding-box centre sits at this node's origin. The node's name and
 * its "oid" user data carry the entity id, and runAction forwards a named action for that item to
 * the game session.
 */
package zenratia.client.ui;

import com.jme3.bounding.BoundingBox;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.phys.MBlockShape;

import zenratia.client.GameSessionState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The 3D model of an item for the container views, centred on this node.  The "oid"
 *  user data lets picks find the item.
 */
public class ItemView extends Node {
    static Logger log = LoggerFactory.getLogger(ItemView.class);

    private ContainerViewState state;
    private EntityId id;
    final Node model = new Node("model");
    /**
     * Full width, height and depth of the model: twice the box extent, so it includes the block
     * scale. It stays zero when the item has no ShapeInfo or the bound is not a box.
     */
    final Vector3f size = new Vector3f();

    public ItemView( ContainerViewState state, Entity item ) {
        super("item:" + item.getId());
        this.state = state;
        this.id = item.getId();
        setUserData("oid", id.getId());

        EntityData ed = state.getEntityData();
        ShapeInfo info = ed.getComponent(id, ShapeInfo.class);
        if( info != null ) {
            MBlockShape shape = state.getState(GameSessionState.class, true).getShapeFactory().createShape(info, ed);
            Node blocks = state.getGeomFactory().generateBlocks(new Node("blocks"), shape.getCells(), null, false);
            blocks.setLocalScale((float)shape.getScale());
            model.attachChild(blocks);
            // The world bound is only current after this update, which runs after the scale is set
            // so the bound includes it.
            model.updateGeometricState();
            if( model.getWorldBound() instanceof BoundingBox ) {
                BoundingBox bb = (BoundingBox)model.getWorldBound();
                bb.getExtent(size).multLocal(2);
                // Moves the blocks inside the model; for example, a box centred at (0.5, 1, 0.5)
                // is shifted by (-0.5, -1, -0.5).
                blocks.move(bb.getCenter().negate());
            }
        }
        attachChild(model);
    }

    public EntityId getEntityId() {
        return id;
    }

    public void runAction( String name ) {
        state.getGameSession().runAction(id, name);
    }
}
