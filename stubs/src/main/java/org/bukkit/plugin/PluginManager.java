/*
 * Stand-in for the Bukkit API's plug-in manager: it knows the plug-ins by name and calls the
 * listeners' event handlers, by priority, for each event that the server fires.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** The plug-ins and their listeners. */
public final class PluginManager {

    private record Handler(Object listener, Method method, Plugin plugin, EventPriority priority) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Each method of the listener marked as an event handler is called for its event from now on. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, plugin, handler.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Hands an event to every handler that takes it. */
    public void callEvent(Object event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (Throwable t) {
                    Server.fail("Could not pass " + event.getClass().getSimpleName() + " to "
                            + h.listener.getClass().getSimpleName(), t);
                }
            }
        }
    }

    /** A plug-in is enabled. */
    public void enabled(String name, Plugin plugin) {
        plugins.put(name, plugin);
    }

    /** A plug-in is disabled: it and its listeners are gone. */
    public void disabled(String name, Plugin plugin) {
        plugins.remove(name);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
