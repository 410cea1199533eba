// Stand-in for the maker's entity-component library: the object-per-entity container, written from this project's callers.
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Keeps one object of type T for each entity that has all of the given
 *  component types.  Subclasses create, update and drop the objects; the
 *  container calls them from start(), update() and stop(), which must be
 *  called from one thread.  getObject() may be called from any thread.
 */
public abstract class EntityContainer<T> {

    private final EntityData ed;
    private final Class<?>[] types;
    private final Class<?> objectType;
    private final Map<EntityId, T> objects = new ConcurrentHashMap<>();
    private EntitySet entities;
    private T[] array;

    protected EntityContainer( EntityData ed, Class<?>... types ) {
        this.ed = ed;
        this.types = types.clone();
        this.objectType = findObjectType();
    }

    /**
     *  The class given for T by the subclass, so getArray() can return an
     *  array of that class; Object when it cannot be found.
     */
    private Class<?> findObjectType() {
        Class<?> c = getClass();
        while( c.getSuperclass() != EntityContainer.class ) {
            c = c.getSuperclass();
        }
        Type parent = c.getGenericSuperclass();
        if( parent instanceof ParameterizedType ) {
            Type arg = ((ParameterizedType)parent).getActualTypeArguments()[0];
            if( arg instanceof Class ) {
                return (Class<?>)arg;
            }
        }
        return Object.class;
    }

    /**
     *  Starts tracking entities and creates objects for those that
     *  already match.
     */
    public void start() {
        entities = ed.getEntities(null, types);
        update();
    }

    /**
     *  Applies entity changes: removes objects of entities that stopped
     *  matching, adds objects for new ones, updates the changed ones.
     *  Returns true if anything changed.
     */
    public boolean update() {
        if( !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            T object = addObject(e);
            if( object != null ) {
                objects.put(e.getId(), object);
            }
        }
        for( Entity e : entities.getChangedEntities() ) {
            T object = objects.get(e.getId());
            if( object != null ) {
                updateObject(object, e);
            }
        }
        array = null;
        return true;
    }

    /**
     *  Removes all objects and stops tracking entities.
     */
    public void stop() {
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        objects.clear();
        entities.release();
        entities = null;
        array = null;
    }

    /**
     *  Returns the current objects.  The array's class is T[] when the
     *  subclass names T directly, so a subclass may cast it.
     */
    @SuppressWarnings("unchecked")
    public T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(objectType, 0));
        }
        return array;
    }

    /**
     *  Returns the object of the entity, or null if it has none.
     */
    public T getObject( EntityId id ) {
        return objects.get(id);
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );
}
