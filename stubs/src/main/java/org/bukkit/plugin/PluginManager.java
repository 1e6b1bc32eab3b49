/*
 * Stand-in for Bukkit's PluginManager as an event bus: registerEvents finds a listener's
 * @EventHandler methods, and callEvent runs every handler whose event type matches.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {

    private record Handler(Listener listener, Method method, Class<?> type) { }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                    && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(listener, m, m.getParameterTypes()[0]));
            }
        }
    }

    /** A handler that throws is reported and the others still run, as on a real server. */
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.listener().getClass().getSimpleName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace();
            }
        }
    }
}
