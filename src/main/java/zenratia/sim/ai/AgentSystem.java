package zenratia.sim.ai;

import com.google.common.base.Function;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.MPhysSystem;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.RigidBody;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.es.AgentType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Maintains a map of AgentDrivers for the current active agent
 *  entities.
 */
public class AgentSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(AgentSystem.class);
    
    private EntityData ed;
    private MPhysSystem<MBlockShape> physics;
    private AgentContainer agents;
    private AgentBodyInitializer initializer = new AgentBodyInitializer();
    private PhysicsSpace<EntityId, MBlockShape> space;

    public AgentSystem() {
    }
 
    /**
     *  Returns the RigidBody for the specified EntityId or null
     *  if there is none.
     */
    public RigidBody<EntityId, MBlockShape> getBody( EntityId id ) {
        // Returns null when no body exists; valid only after initialize.
        return space.getBinIndex().getRigidBody(id);
    }

    @Override
    protected void initialize() {
 
        ed = getSystem(EntityData.class);
        if( ed == null ) {
            throw new RuntimeException( this.getClass().getName() + " system requires an EntityData object.");
        }
        physics = getSystem(MPhysSystem.class);
        if( physics == null ) {
            throw new RuntimeException( this.getClass().getName() + " system requires the MPhysSystem system.");
        }
        space = physics.getPhysicsSpace();
        // Covers bodies created after their agent entity. addObject covers bodies that already
        // exist, so either order attaches the driver.
        physics.getBodyFactory().addDynamicInitializer(initializer);
    }

    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        // The body initializer reads this container; bodies created before start or after stop
        // find it null and get no driver.
        agents = new AgentContainer(ed);
        agents.start();
    }

    @Override
    public void update( SimTime time ) {
        agents.update();
    }

    @Override
    public void stop() {
        agents.stop();
        agents = null;
    }

    private class AgentContainer extends EntityContainer<AgentDriver> {

        public AgentContainer( EntityData ed ) {
            super(ed, AgentType.class);
        }

        @Override
        public AgentDriver[] getArray() {
            return (AgentDriver[])super.getArray();
        }

        @Override
        protected AgentDriver addObject( Entity e ) {

            log.info("addObject(" + e + ")");

            // The actual creation of the mechanism to drive the entity is
            // encapsulated mostly in the driver class
            AgentDriver result = new AgentDriver(physics, e.getId());
            
            // In this case, we're linking an object that is
            // already in the physics system so just make sure
            // we get control of its drive.
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            log.info("existing body:" + body);            
            // If the body does not exist yet, AgentBodyInitializer attaches the driver when it is
            // created.
            if( body != null ) {
                body.setControlDriver(result);
                body.wakeUp();
            }
                 
            // Runs at once so a new agent gets its animation config and probe.
            updateObject(result, e);
            
            return result;
        }

        @Override
        protected void updateObject( AgentDriver driver, Entity e ) {

            if( log.isTraceEnabled() )
                log.trace("updateObject(" + e + ")");                   

            // Just pass along the agent type and have the driver sort it out.
            AgentType type = e.get(AgentType.class);
            driver.changeAgentType(type);                        
        }

        @Override
        protected void removeObject( AgentDriver driver, Entity e ) {
            log.info("removeObject(" + e + ")");
            RigidBody<EntityId, MBlockShape> body = space.getBinIndex().getRigidBody(e.getId());
            if( body != null ) {
                body.setControlDriver(null);
            }
        }
    }

    private class AgentBodyInitializer implements Function<RigidBody<EntityId, MBlockShape>, Void> {
        @Override
        public Void apply( RigidBody<EntityId, MBlockShape> body ) {
            // Bodies without a tracked agent are left untouched.
            AgentDriver driver = agents == null ? null : agents.getObject(body.id);
            log.info("MovementBodyInitializer.apply(" + body + ")  driver:" + driver);
            if( driver != null ) {
                body.setControlDriver(driver);
            }
            // Function returning Void can only return null.
            return null;
        }
    }
}
