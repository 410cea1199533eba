package zenratia.world;

import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.sim.AbstractGameSystem;

import zenratia.world.es.WorldAge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the loaded world: its WorldInfo and its world entity,
 *  which is created on the first start and kept in world.info.
 */
public class WorldManager extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;
    private EntityData ed;
    private EntityId worldEntity;

    public WorldManager( WorldInfo info ) {
        this.info = info;
    }

    public WorldInfo getWorldInfo() {
        return info;
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    @Override
    protected void initialize() {
        ed = getSystem(EntityData.class, true);

        if( info.getWorldEntity() == null ) {
            worldEntity = ed.createEntity();
            ed.setComponents(worldEntity, new Name(info.getName()), new WorldAge(0));
            info.setWorldEntity(worldEntity.getId());
            WorldLibrary.store(info);
            log.info("Created world entity:" + worldEntity + " for:" + info);
        } else {
            worldEntity = new EntityId(info.getWorldEntity());
        }
    }

    @Override
    protected void terminate() {
    }
}
