// Stand-in for the maker's entity-component library: live entity sets, written from this project's callers.
package com.simsilica.es;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *  The set of entities that have all of the given component types and
 *  pass the filter.  It starts empty; applyChanges() brings it up to date
 *  with the entity data.  A set is meant to be used from one thread.
 */
public class EntitySet extends AbstractSet<Entity> {

    private final DefaultEntityData ed;
    private final ComponentFilter<?> filter;
    private final Class<?>[] types;
    private final Map<EntityId, Entity> entities = new LinkedHashMap<>();
    private final Set<Entity> added = new LinkedHashSet<>();
    private final Set<Entity> changed = new LinkedHashSet<>();
    private final Set<Entity> removed = new LinkedHashSet<>();
    private boolean released;

    EntitySet( DefaultEntityData ed, ComponentFilter<?> filter, Class<?>[] types ) {
        this.ed = ed;
        this.filter = filter;
        this.types = types.clone();
    }

    /**
     *  Refreshes the set from the entity data: adds new matches, drops
     *  entities that no longer match and updates changed component values.
     *  Returns true if anything was added, changed or removed.
     */
    public boolean applyChanges() {
        added.clear();
        changed.clear();
        removed.clear();
        if( released ) {
            return false;
        }
        Map<EntityId, EntityComponent[]> current = ed.query(filter, types);

        for( Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if( !current.containsKey(e.getId()) ) {
                it.remove();
                removed.add(e);
            }
        }
        for( Map.Entry<EntityId, EntityComponent[]> entry : current.entrySet() ) {
            Entity e = entities.get(entry.getKey());
            if( e == null ) {
                e = new Entity(entry.getKey(), types, entry.getValue());
                entities.put(e.getId(), e);
                added.add(e);
            } else if( isDifferent(e.getValues(), entry.getValue()) ) {
                e.setValues(entry.getValue());
                changed.add(e);
            }
        }
        return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }

    private static boolean isDifferent( EntityComponent[] a, EntityComponent[] b ) {
        for( int i = 0; i < a.length; i++ ) {
            if( a[i] != b[i] ) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Entities added by the last applyChanges().
     */
    Set<Entity> getAddedEntities() {
        // This method and the changed and removed ones are package-private in this stub. In Zay-ES
        // they are public, so code outside the package can read a set's added, changed and removed
        // entities.
        return added;
    }

    /**
     *  Entities whose components changed in the last applyChanges().
     */
    Set<Entity> getChangedEntities() {
        return changed;
    }

    /**
     *  Entities removed by the last applyChanges().
     */
    Set<Entity> getRemovedEntities() {
        return removed;
    }

    /**
     *  Empties the set and stops it from refreshing.  Entity objects
     *  already handed out keep their last values.
     */
    public void release() {
        released = true;
        entities.clear();
        added.clear();
        changed.clear();
        removed.clear();
    }

    @Override
    public Iterator<Entity> iterator() {
        return entities.values().iterator();
    }

    @Override
    public int size() {
        return entities.size();
    }
}
