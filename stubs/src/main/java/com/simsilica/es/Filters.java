// Stand-in for the maker's entity-component library: filter factories, written from this project's callers.
package com.simsilica.es;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

/**
 *  Factory methods for common component filters.
 */
public class Filters {

    private Filters() {
    }

    /**
     *  Returns a filter that passes components whose named field (which may
     *  be private or declared in a superclass) equals the value.
     */
    public static <T extends EntityComponent> ComponentFilter<T> fieldEquals( Class<T> type, String field, Object value ) {
        return new FieldEquals<>(type, field, value);
    }

    /**
     *  Returns a filter that passes components that pass every one of the
     *  given filters.
     */
    public static <T extends EntityComponent> ComponentFilter<T> and( Class<T> type, ComponentFilter<?>... filters ) {
        return new AndFilter<>(type, List.of(filters));
    }

    private static class FieldEquals<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final Field field;
        private final Object value;

        public FieldEquals( Class<T> type, String name, Object value ) {
            this.type = type;
            this.field = findField(type, name);
            this.value = value;
        }

        private static Field findField( Class<?> type, String name ) {
            for( Class<?> c = type; c != null; c = c.getSuperclass() ) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f;
                } catch( NoSuchFieldException e ) {
                    // keep looking in the superclass
                }
            }
            throw new IllegalArgumentException("No field '" + name + "' in " + type.getName());
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            if( !type.isInstance(c) ) {
                return false;
            }
            try {
                return Objects.equals(field.get(c), value);
            } catch( IllegalAccessException e ) {
                throw new RuntimeException("Error reading field:" + field, e);
            }
        }

        @Override
        public String toString() {
            return "FieldEquals[" + type.getSimpleName() + "." + field.getName() + "==" + value + "]";
        }
    }

    private static class AndFilter<T extends EntityComponent> implements ComponentFilter<T> {
        private final Class<T> type;
        private final List<ComponentFilter<?>> filters;

        public AndFilter( Class<T> type, List<ComponentFilter<?>> filters ) {
            this.type = type;
            this.filters = filters;
        }

        @Override
        public Class<T> getComponentType() {
            return type;
        }

        @Override
        public boolean evaluate( EntityComponent c ) {
            for( ComponentFilter<?> f : filters ) {
                if( !f.evaluate(c) ) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "And" + filters;
        }
    }
}
