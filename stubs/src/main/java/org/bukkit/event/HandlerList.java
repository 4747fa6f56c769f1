// Stand-in for the Bukkit API's HandlerList: the listeners registered for one event type, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener registered twice is added twice here, while Bukkit's HandlerList throws
        // IllegalStateException when that listener is already registered.
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) {
        handlers.removeIf(r -> r.getListener() == listener);
    }

    public synchronized void unregister(Plugin plugin) {
        handlers.removeIf(r -> r.getPlugin() == plugin);
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(listener);
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(plugin);
            }
        }
    }
}
