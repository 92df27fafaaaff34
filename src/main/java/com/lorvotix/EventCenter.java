/*
 * A single shared registry maps event names to lists of callbacks. Handlers are registered under a
 * name, and invoking that name runs each of them synchronously on the caller's thread, in the
 * order they were added.
 */
package com.lorvotix;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Event Center class to run events
 */
public class EventCenter {
    public static final EventCenter instance = new EventCenter();

    public static final String EVENT_NEED_LOGIN = "event:need_login";

    private HashMap<String, List<EventHandler>> events;

    public interface EventHandler {
        void run();
    }

    private EventCenter() {
        events = new HashMap<String, List<EventHandler>>();
    }

    public void addEventHandler(String event, EventHandler handler) {
        // The list is created on first registration, and duplicates are not checked, so adding the
        // same handler twice makes it run twice.
        if (!events.containsKey(event)) {
            events.put(event, new LinkedList<EventHandler>());
        }
        List<EventHandler> handlers = events.get(event);
        handlers.add(handler);

    }

    public void invokeEvent(String name) {
        List<EventHandler> handlers = events.get(name);
        // Nothing registered for this event yet
        if (handlers == null) {
            return;
        }
        // An exception thrown by a handler propagates to the caller and skips the handlers after
        // it.
        for (EventHandler handler : handlers) {
            handler.run();
        }
    }

}
