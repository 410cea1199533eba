// Stand-in for the maker's physics extension: the shape component of physical entities, written from this project's callers.
package com.simsilica.ext.mphys;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.PersistentComponent;

/**
 *  Names the shape of an entity's body, as an id in the entity data's
 *  string index.  An entity with a ShapeInfo and a SpawnPosition gets a
 *  body from the MPhysSystem.  It persists with the world.
 */
public class ShapeInfo implements EntityComponent, PersistentComponent {

    private int shapeId;

    private ShapeInfo() {
    }

    public ShapeInfo( int shapeId ) {
        this.shapeId = shapeId;
    }

    public int getShapeId() {
        return shapeId;
    }

    public String getShapeName( EntityData ed ) {
        return ed.getStrings().getString(shapeId);
    }

    @Override
    public String toString() {
        return "ShapeInfo[shapeId=" + shapeId + "]";
    }
}
