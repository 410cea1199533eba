// Stand-in for the game's server side of the client services: the entity data reads behind EntityDataClientService.
package zenratia.net.host;

import com.jme3.network.service.AbstractHostedService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.client.RemoteEntityData;
import com.simsilica.sim.GameSystemManager;

/**
 *  Shares the reads of the game's EntityData with every connection, as
 *  the RemoteEntityData that EntityDataClientService looks up.  Needs
 *  RmiHostedService added before it.
 */
public class EntityDataHostedService extends AbstractHostedService {

    private final GameSystemManager systems;

    public EntityDataHostedService( GameSystemManager systems ) {
        this.systems = systems;
    }

    @Override
    protected void onInitialize( HostedServiceManager s ) {
        getService(RmiHostedService.class).shareGlobal(new Reader(), RemoteEntityData.class);
    }

    private class Reader implements RemoteEntityData {

        private EntityData getEntityData() {
            return systems.get(EntityData.class, true);
        }

        @Override
        public EntityComponent getComponent( EntityId id, String type ) {
            try {
                Class<? extends EntityComponent> c = Class.forName(type).asSubclass(EntityComponent.class);
                return getEntityData().getComponent(id, c);
            } catch( ClassNotFoundException e ) {
                throw new IllegalArgumentException("Unknown component type:" + type, e);
            }
        }

        @Override
        public int getStringId( String s, boolean create ) {
            return getEntityData().getStrings().getStringId(s, create);
        }

        @Override
        public String getString( int id ) {
            return getEntityData().getStrings().getString(id);
        }
    }
}
