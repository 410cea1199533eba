// Stand-in for the maker's entity-component library: the remote reads of a server's entity data, written from this project's callers.
package com.simsilica.es.client;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  The reads of a server's EntityData that a server shares over RMI for
 *  EntityDataClientService.  Component types travel by class name.
 */
public interface RemoteEntityData {

    /**
     *  Returns the entity's component of the named class, or null.
     */
    public EntityComponent getComponent( EntityId id, String type );

    /**
     *  As StringIndex.getStringId() on the server's strings.
     */
    public int getStringId( String s, boolean create );

    /**
     *  As StringIndex.getString() on the server's strings.
     */
    public String getString( int id );
}
