// Stand-in for the maker's entity-component library: the in-memory entity store, written from this project's callers.
package com.simsilica.es;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  An in-memory EntityData, safe to use from several threads.  When given
 *  a file it loads that file (if present) at construction, and close()
 *  writes the persistent components (those implementing PersistentComponent),
 *  the string index and the next entity id back to it as JSON.
 */
public class DefaultEntityData implements EntityData {

    static Logger log = LoggerFactory.getLogger(DefaultEntityData.class);

    private final File file;
    private final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private final Map<Class<?>, Map<EntityId, EntityComponent>> components = new HashMap<>();
    private final MemoryStringIndex strings = new MemoryStringIndex();
    private long nextId = 1;

    /**
     *  Creates the entity data, loading the file if it exists.  A null
     *  file means nothing is loaded or saved.
     */
    public DefaultEntityData( File file ) {
        this.file = file;
        if( file != null && file.exists() ) {
            load();
        }
    }

    @Override
    public synchronized EntityId createEntity() {
        return new EntityId(nextId++);
    }

    @Override
    public synchronized void removeEntity( EntityId id ) {
        for( Map<EntityId, EntityComponent> map : components.values() ) {
            map.remove(id);
        }
    }

    @Override
    public synchronized void removeComponent( EntityId id, Class<? extends EntityComponent> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        if( map != null ) {
            map.remove(id);
        }
    }

    @Override
    public synchronized void setComponent( EntityId id, EntityComponent component ) {
        components.computeIfAbsent(component.getClass(), k -> new LinkedHashMap<>()).put(id, component);
    }

    @Override
    public synchronized void setComponents( EntityId id, EntityComponent... list ) {
        for( EntityComponent c : list ) {
            setComponent(id, c);
        }
    }

    @Override
    public synchronized <T extends EntityComponent> T getComponent( EntityId id, Class<T> type ) {
        Map<EntityId, EntityComponent> map = components.get(type);
        return map == null ? null : type.cast(map.get(id));
    }

    @Override
    public synchronized EntityId findEntity( ComponentFilter<?> filter, Class<?>... types ) {
        Map<EntityId, EntityComponent> first = components.get(types[0]);
        if( first == null ) {
            return null;
        }
        for( EntityId id : first.keySet() ) {
            if( match(id, filter, types) != null ) {
                return id;
            }
        }
        return null;
    }

    @Override
    public EntitySet getEntities( ComponentFilter<?> filter, Class<?>... types ) {
        return new EntitySet(this, filter, types);
    }

    @Override
    public StringIndex getStrings() {
        return strings;
    }

    /**
     *  Saves to the file, if there is one.
     */
    @Override
    public void close() {
        // Saving to a file here belongs to this stub only. Zay-ES's DefaultEntityData keeps its
        // data in memory and writes nothing on close().
        if( file != null ) {
            save();
        }
    }

    /**
     *  Returns the current components, in the order of types, of every
     *  entity that has all of the types and passes the filter.
     */
    synchronized Map<EntityId, EntityComponent[]> query( ComponentFilter<?> filter, Class<?>[] types ) {
        Map<EntityId, EntityComponent[]> result = new LinkedHashMap<>();
        Map<EntityId, EntityComponent> first = components.get(types[0]);
        if( first == null ) {
            return result;
        }
        for( EntityId id : first.keySet() ) {
            EntityComponent[] values = match(id, filter, types);
            if( values != null ) {
                result.put(id, values);
            }
        }
        return result;
    }

    /**
     *  Returns the entity's components of the types, or null if one is
     *  missing or the filter does not pass.
     */
    private EntityComponent[] match( EntityId id, ComponentFilter<?> filter, Class<?>[] types ) {
        EntityComponent[] values = new EntityComponent[types.length];
        for( int i = 0; i < types.length; i++ ) {
            Map<EntityId, EntityComponent> map = components.get(types[i]);
            values[i] = map == null ? null : map.get(id);
            if( values[i] == null ) {
                return null;
            }
        }
        if( filter != null ) {
            Map<EntityId, EntityComponent> map = components.get(filter.getComponentType());
            EntityComponent c = map == null ? null : map.get(id);
            if( c == null || !filter.evaluate(c) ) {
                return null;
            }
        }
        return values;
    }

    private synchronized void load() {
        try( Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8) ) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            nextId = root.get("nextEntityId").getAsLong();
            for( JsonElement s : root.getAsJsonArray("strings") ) {
                strings.getStringId(s.getAsString(), true);
            }
            JsonArray list = root.getAsJsonArray("components");
            for( JsonElement e : list ) {
                JsonObject entry = e.getAsJsonObject();
                EntityId id = new EntityId(entry.get("entity").getAsLong());
                Class<?> type = Class.forName(entry.get("type").getAsString());
                setComponent(id, (EntityComponent)gson.fromJson(entry.get("value"), type));
            }
            log.info("Loaded " + list.size() + " components and " + strings.size() + " strings from:" + file);
        } catch( IOException e ) {
            throw new UncheckedIOException("Error reading:" + file, e);
        } catch( ClassNotFoundException e ) {
            throw new RuntimeException("Unknown component class in:" + file, e);
        }
    }

    private synchronized void save() {
        JsonObject root = new JsonObject();
        root.addProperty("nextEntityId", nextId);
        JsonArray stringList = new JsonArray();
        for( String s : strings.list() ) {
            stringList.add(s);
        }
        root.add("strings", stringList);
        JsonArray list = new JsonArray();
        for( Map.Entry<Class<?>, Map<EntityId, EntityComponent>> byType : components.entrySet() ) {
            if( !PersistentComponent.class.isAssignableFrom(byType.getKey()) ) {
                continue;
            }
            for( Map.Entry<EntityId, EntityComponent> c : byType.getValue().entrySet() ) {
                JsonObject entry = new JsonObject();
                entry.addProperty("entity", c.getKey().getId());
                entry.addProperty("type", byType.getKey().getName());
                entry.add("value", gson.toJsonTree(c.getValue()));
                list.add(entry);
            }
        }
        root.add("components", list);

        File dir = file.getAbsoluteFile().getParentFile();
        try {
            Files.createDirectories(dir.toPath());
            try( Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8) ) {
                gson.toJson(root, out);
            }
        } catch( IOException e ) {
            throw new UncheckedIOException("Error writing:" + file, e);
        }
        log.info("Saved " + list.size() + " components and " + stringList.size() + " strings to:" + file);
    }

    /**
     *  The string index: ids are positions in a list, starting at 0.
     */
    private static class MemoryStringIndex implements StringIndex {
        private final List<String> byId = new ArrayList<>();
        private final Map<String, Integer> ids = new HashMap<>();

        @Override
        public synchronized int getStringId( String s, boolean create ) {
            Integer id = ids.get(s);
            if( id != null ) {
                return id;
            }
            if( !create ) {
                return -1;
            }
            byId.add(s);
            ids.put(s, byId.size() - 1);
            return byId.size() - 1;
        }

        @Override
        public synchronized String getString( int id ) {
            return id >= 0 && id < byId.size() ? byId.get(id) : null;
        }

        synchronized List<String> list() {
            return new ArrayList<>(byId);
        }

        synchronized int size() {
            return byId.size();
        }
    }
}
