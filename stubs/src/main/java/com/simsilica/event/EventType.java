// Stand-in for the maker's event bus: event types, written from this project's callers.
package com.simsilica.event;

/**
 *  A named type of event.  Listeners receive events of this type through
 *  their method of the same name.
 */
public class EventType<E> {

    private final String name;
    private final Class<E> eventClass;

    private EventType( String name, Class<E> eventClass ) {
        this.name = name;
        this.eventClass = eventClass;
    }

    public static <E> EventType<E> create( String name, Class<E> eventClass ) {
        return new EventType<>(name, eventClass);
    }

    public String getName() {
        return name;
    }

    public Class<E> getEventClass() {
        return eventClass;
    }

    @Override
    public String toString() {
        return "EventType[" + name + "]";
    }
}
