// Stand-in for the Bukkit API's PluginManager: the loaded plug-ins, and the events handed to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        // An exception from onEnable propagates from here, unlike Bukkit, which logs it and goes
        // on; Bukkit also registers the plug-in's commands at this point.
        if (!plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                System.err.println("[Server] Error occurred while disabling " + plugin.getDescription().getFullName());
                t.printStackTrace();
            }
            // Services the plug-in registered stay, unlike Bukkit, which also unregisters them and
            // the plug-in's message channels.
            HandlerList.unregisterAll(plugin);
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Declared methods of every superclass are searched, private ones too, while Bukkit takes
        // only the class's public and own declared methods; Bukkit also refuses a plug-in that is
        // not enabled.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventHandler eh = method.getAnnotation(EventHandler.class);
                if (eh == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
                method.setAccessible(true);
                registerEvent(type, listener, eh.priority(), (l, event) -> {
                    if (!type.isInstance(event)) {
                        return;
                    }
                    try {
                        method.invoke(l, event);
                    } catch (InvocationTargetException e) {
                        throw new EventException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new EventException(e);
                    }
                }, plugin, eh.ignoreCancelled());
            }
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // the list is kept by a superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no static getHandlerList in " + type.getName());
    }

    public void callEvent(Event event) {
        // There is no thread check here, unlike Bukkit, which throws when a synchronous event is
        // called off the main thread.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (Throwable t) {
                System.err.println("[Server] Could not pass event " + event.getEventName() + " to "
                        + registration.getPlugin().getName());
                (t instanceof EventException && t.getCause() != null ? t.getCause() : t).printStackTrace();
            }
        }
    }
}
