/*
 * Carries the entity that was hit, the hit location and the surface normal as public mutable
 * fields, which `toString` prints through Guava's `MoreObjects` helper.
 */
package zenratia.sim;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectHit {
    static Logger log = LoggerFactory.getLogger(ObjectHit.class);

    public EntityId entityId;
    public Vec3d location;
    public Vec3d normal;

    /**
     * Leaves all three fields null until a caller assigns them.
     */
    protected ObjectHit() {
    }

    public ObjectHit( EntityId entityId, Vec3d location, Vec3d normal ) {
        this.entityId = entityId;
        this.location = location;
        this.normal = normal;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper( getClass().getSimpleName() )
                .add( "entityId", entityId )
                .add( "location", location )
                .add( "normal", normal )
                .toString();
    }
}
