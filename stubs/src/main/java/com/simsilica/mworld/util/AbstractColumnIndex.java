// Stand-in for the maker's voxel world engine: keeps the columns around a center loaded, written from this project's callers.
package com.simsilica.mworld.util;

import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.ColumnId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 *  Keeps an object loaded for every column within radius (in columns, a
 *  square) of a center column.  Moving the center loads the columns that
 *  came into range and releases those that left it.
 */
public abstract class AbstractColumnIndex<T> {

    private final int radius;
    private final Map<ColumnId, T> columns = new LinkedHashMap<>();
    private ColumnId center;

    protected AbstractColumnIndex( int radius ) {
        this.radius = radius;
    }

    protected abstract T loadColumn( ColumnId id );

    protected abstract void releaseColumn( ColumnId id, T column );

    /**
     *  Moves the center.  A null center releases every column.
     */
    public void setCenterColumnId( ColumnId center ) {
        this.center = center;
        Set<ColumnId> wanted = new HashSet<>();
        if( center != null ) {
            Vec3i origin = center.getWorld(null);
            for( int x = -radius; x <= radius; x++ ) {
                for( int z = -radius; z <= radius; z++ ) {
                    wanted.add(ColumnId.fromWorld(origin.x + x * ColumnId.SIZE, 0,
                                                  origin.z + z * ColumnId.SIZE));
                }
            }
        }
        for( Iterator<Map.Entry<ColumnId, T>> it = columns.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ColumnId, T> e = it.next();
            if( !wanted.contains(e.getKey()) ) {
                it.remove();
                releaseColumn(e.getKey(), e.getValue());
            }
        }
        for( ColumnId id : wanted ) {
            if( !columns.containsKey(id) ) {
                columns.put(id, loadColumn(id));
            }
        }
    }

    /**
     *  A read-only view of the loaded column objects.
     */
    public Collection<T> getColumns() {
        return Collections.unmodifiableCollection(columns.values());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[center=" + center + ", radius=" + radius + "]";
    }
}
