// Stand-in for the maker's entity-component library: the entity store API, written from this project's callers.
package com.simsilica.es;

/**
 *  Stores entities and their components.  An entity is just an id; it
 *  holds at most one component of each class.  Implementations must be
 *  safe to use from several threads.  DefaultEntityData is the in-memory one.
 */
public interface EntityData {

    /**
     *  Returns a new, unused entity id.
     */
    EntityId createEntity();

    /**
     *  Removes all components of the entity.
     */
    void removeEntity( EntityId id );

    /**
     *  Removes the entity's component of the given class.
     */
    void removeComponent( EntityId id, Class<? extends EntityComponent> type );

    /**
     *  Sets the entity's component of the component's class, replacing any
     *  previous one of that class.
     */
    void setComponent( EntityId id, EntityComponent component );

    /**
     *  Sets several components at once.
     */
    void setComponents( EntityId id, EntityComponent... components );

    /**
     *  Returns the entity's component of the given class, or null.
     */
    <T extends EntityComponent> T getComponent( EntityId id, Class<T> type );

    /**
     *  Returns the first entity that has all of the given component types
     *  and whose component of the filter's type passes the filter, or null
     *  if there is none.  A null filter passes every entity.
     */
    EntityId findEntity( ComponentFilter<?> filter, Class<?>... types );

    /**
     *  Returns a new, empty set of the entities that have all of the given
     *  component types and pass the filter (null passes all).  Call
     *  applyChanges() on it to fill it and release() when done.
     */
    EntitySet getEntities( ComponentFilter<?> filter, Class<?>... types );

    /**
     *  Returns the string table shared by this entity data.
     */
    StringIndex getStrings();

    /**
     *  Releases this entity data, saving it where the implementation persists.
     */
    void close();
}
