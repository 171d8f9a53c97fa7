// Stand-in for an engine library that is not available: decides which body positions a client's entity data sees.
package com.simsilica.bpos.net;

import com.simsilica.bpos.BodyPosition;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.server.ComponentVisibility;
import com.simsilica.ethereal.NetworkStateListener;

import java.util.Queue;
import java.util.Set;

/**
 *  Plain: lets every body position through; the normal change stream delivers updates.
 */
public class BodyVisibility implements ComponentVisibility {
    private EntityData ed;

    public BodyVisibility( NetworkStateListener netState ) {
    }

    @Override
    public Class<? extends EntityComponent> getComponentType() {
        return BodyPosition.class;
    }

    @Override
    public void initialize( EntityData ed ) {
        this.ed = ed;
    }

    @Override
    public <T extends EntityComponent> T getComponent( EntityId entityId, Class<T> type ) {
        return ed.getComponent(entityId, type);
    }

    @Override
    public Set<EntityId> getEntityIds( ComponentFilter filter ) {
        return ed.findEntities(filter, BodyPosition.class);
    }

    @Override
    public boolean collectChanges( Queue<EntityChange> updates ) {
        return false;
    }
}
