// RenteNo's stand-in for the Paper server API.
package org.bukkit.plugin;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.*;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    // Calls every @EventHandler method of the listeners whose one parameter accepts the event.
    public void callEvent(Object event) {
        for (Listener l : listeners) {
            for (Method m : l.getClass().getDeclaredMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1
                        || !m.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(l, event);
                } catch (ReflectiveOperationException e) {
                    // A handler's exception stops dispatch here, unlike Bukkit, which logs it and
                    // calls the remaining handlers.
                    throw new IllegalStateException(m.toString(), e instanceof InvocationTargetException t ? t.getCause() : e);
                }
            }
        }
    }
}
