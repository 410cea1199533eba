// Stand-in for the maker's entity-component library: the client's view of a server's entity data, written from this project's callers.
package com.simsilica.es.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.EntitySet;
import com.simsilica.es.StringIndex;

/**
 *  A client service whose getEntityData() reads the server's entity data:
 *  components and strings, each read a blocking call to the RemoteEntityData
 *  the server shares.  It changes nothing on the server: the write and
 *  query methods throw UnsupportedOperationException.  Needs RmiClientService
 *  added before it.  getEntityData() is valid from construction; the remote
 *  object is looked up on the first read.
 */
public class EntityDataClientService extends AbstractClientService {

    private RmiClientService rmiService;
    private RemoteEntityData delegate;
    private final EntityData entityData = new RemoteView();
    private final StringIndex strings = new RemoteStrings();

    public EntityDataClientService() {
    }

    public EntityData getEntityData() {
        return entityData;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        this.rmiService = getService(RmiClientService.class);
        if( rmiService == null ) {
            throw new RuntimeException("EntityDataClientService requires RMI service");
        }
    }

    private RemoteEntityData getDelegate() {
        if( delegate == null ) {
            delegate = rmiService.getRemoteObject(RemoteEntityData.class);
            if( delegate == null ) {
                throw new RuntimeException("No remote entity data found");
            }
        }
        return delegate;
    }

    private class RemoteView implements EntityData {

        @Override
        public <T extends EntityComponent> T getComponent( EntityId id, Class<T> type ) {
            return type.cast(getDelegate().getComponent(id, type.getName()));
        }

        @Override
        public StringIndex getStrings() {
            return strings;
        }

        @Override
        public EntityId createEntity() {
            throw new UnsupportedOperationException("Remote entity data is read-only");
        }

        @Override
        public void removeEntity( EntityId id ) {
            throw new UnsupportedOperationException("Remote entity data is read-only");
        }

        @Override
        public void removeComponent( EntityId id, Class<? extends EntityComponent> type ) {
            throw new UnsupportedOperationException("Remote entity data is read-only");
        }

        @Override
        public void setComponent( EntityId id, EntityComponent component ) {
            throw new UnsupportedOperationException("Remote entity data is read-only");
        }

        @Override
        public void setComponents( EntityId id, EntityComponent... components ) {
            throw new UnsupportedOperationException("Remote entity data is read-only");
        }

        @Override
        public EntityId findEntity( ComponentFilter<?> filter, Class<?>... types ) {
            throw new UnsupportedOperationException("Remote queries are not supported");
        }

        /**
         * This stub throws here, unlike Zay-ES, whose client-side entity data returns entity sets
         * that the server keeps up to date.
         */
        @Override
        public EntitySet getEntities( ComponentFilter<?> filter, Class<?>... types ) {
            throw new UnsupportedOperationException("Remote queries are not supported");
        }

        @Override
        public void close() {
        }
    }

    private class RemoteStrings implements StringIndex {

        @Override
        public int getStringId( String s, boolean create ) {
            return getDelegate().getStringId(s, create);
        }

        @Override
        public String getString( int id ) {
            return getDelegate().getString(id);
        }
    }
}
