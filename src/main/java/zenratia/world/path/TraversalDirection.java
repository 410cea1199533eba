package zenratia.world.path;

/**
 *  A marker to differentiate the type of traversal
 *  we might be trying to match a path to.
 */
public enum TraversalDirection {
    /**
     *  A path that leads in toward a center point, such
     *  as a crop field.  Paths should direct toward the
     *  staging location.
     */
    In,
    /**
     *  A path that leads out into the forest floor, such
     *  as an exit path.  Paths should start at the staging
     *  location.
     */
    Out,
    /**
     *  A path that can be either in or out.
     */
    InOrOut;
    
}
