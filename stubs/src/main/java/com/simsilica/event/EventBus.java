// Stand-in for the maker's event bus, written from this project's callers.
package com.simsilica.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A global event bus.  Each event is dispatched to every listener of its
 *  type by calling the listener's method named after the event type, which
 *  takes the event as its one argument and may be protected.
 */
public class EventBus {

    static Logger log = LoggerFactory.getLogger(EventBus.class);

    private static final Map<EventType, List<Dispatch>> listeners = new ConcurrentHashMap<>();

    public static void addListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(new Dispatch(listener, type));
        }
    }

    public static void removeListener( Object listener, EventType... types ) {
        for( EventType type : types ) {
            List<Dispatch> list = listeners.get(type);
            if( list != null ) {
                list.removeIf(d -> d.listener == listener);
            }
        }
    }

    public static <E> void publish( EventType<E> type, E event ) {
        List<Dispatch> list = listeners.get(type);
        if( list == null ) {
            return;
        }
        for( Dispatch d : list ) {
            d.dispatch(event);
        }
    }

    private static class Dispatch {
        private final Object listener;
        private final Method method;

        public Dispatch( Object listener, EventType type ) {
            this.listener = listener;
            this.method = findMethod(listener.getClass(), type);
        }

        private static Method findMethod( Class<?> c, EventType type ) {
            for( ; c != null; c = c.getSuperclass() ) {
                try {
                    Method m = c.getDeclaredMethod(type.getName(), type.getEventClass());
                    m.setAccessible(true);
                    return m;
                } catch( NoSuchMethodException e ) {
                    // Look in the super class
                }
            }
            throw new IllegalArgumentException("No method " + type.getName() + " on listener");
        }

        public void dispatch( Object event ) {
            try {
                method.invoke(listener, event);
            } catch( IllegalAccessException | InvocationTargetException e ) {
                throw new RuntimeException("Error dispatching:" + event + " to:" + listener, e);
            }
        }
    }
}
