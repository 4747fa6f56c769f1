/*
 * Registers a CEHandler's @EventHandler methods as Bukkit event handlers and removes them again
 * through unregister. A caller-supplied map can replace the priority of any method tagged with
 * EventPriorityHandler. Registration gathers public and declared methods and keeps those taking
 * exactly one Event subtype. It registers each one with a lambda executor that type-checks the
 * event and invokes the method reflectively. runListener and runTimedListener hold the same
 * check-invoke-wrap logic as standalone methods, the timed one also measuring synchronous events.
 * All log text comes from the strings array, which the static initializer fills once at class
 * load, before any method can read it.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.util.Preconditions;
import com.welvinia.tokenenchant.event.EventPriorityHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;

public class ListenerRegistry {

    /**
     * Only ever assigned, set to false at the end of the static initializer.
     */
    private static boolean initialized;

    /**
     * Get the event types this listener is listening for
     *
     * @return list of events
     */
    public static List<Class> getEventTypes(Class<?> sourceClass) {
        // Scans declared methods only, annotated or not, and adds every Event-typed parameter, so
        // two methods both taking the same event type put that class in the list twice.
        List<Class> ret = new ArrayList<>();
        for (Method m : sourceClass.getDeclaredMethods()) {
            for (Class<?> t : m.getParameterTypes()) {
                if (Event.class.isAssignableFrom(t)) {
                    ret.add(t);
                }
            }
        }
        return ret;
    }

    public static void unregister(Listener listener) {
        // Drops every registration owned by this listener from all handler lists, which covers
        // everything doRegisterListeners registered with it as owner.
        HandlerList.unregisterAll(listener);
    }

    public static boolean registerListeners(
            CEHandler handler,
            Plugin plugin,
            Map<String, EventPriority> overrides) {
        // Returns false only when reflecting over the handler's methods fails; methods with bad
        // signatures are logged and skipped, and the result is still true.
        return doRegisterListeners(handler, plugin, overrides);
    }

    private static boolean doRegisterListeners(
            final CEHandler listener,
            Plugin plugin,
            Map<String, EventPriority> overrides) {

        // Both checks run before any registration, so a null argument registers nothing.
        Preconditions.checkNotNull(plugin, strings[7]);
        Preconditions.checkNotNull(listener, strings[4]);

        PluginManager pluginManager = Bukkit.getPluginManager();

        Set<Method> methods;

        try {
            Method[] publicMethods = listener.getClass().getMethods();
            Method[] privateMethods = listener.getClass().getDeclaredMethods();
            // Public methods include inherited ones and declared methods include private ones; a
            // public method declared on the class appears in both arrays but is stored once, since
            // Method equality compares declaring class, name and signature. Capacity of the two
            // lengths summed at load factor 1.0 means the set never resizes while filling.
            methods = new HashSet<>(publicMethods.length + privateMethods.length, 1.0f);
            methods.addAll(Arrays.asList(publicMethods));
            methods.addAll(Arrays.asList(privateMethods));
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe(strings[3] + plugin.getDescription().getFullName()
                    + strings[8] + listener.getClass() + strings[2]
                    + e.getMessage() + strings[6]);
            return false;
        }

        for (final Method method : methods) {
            // Compiler-generated bridge methods copy the annotations of the method they forward
            // to, so skipping them stops a generic handler from being registered twice.
            if (method.isBridge() || method.isSynthetic()) {
                continue;
            }
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null) {
                continue;
            }
            EventPriorityHandler prio = method.getAnnotation(EventPriorityHandler.class);
            EventPriority priority = eh.priority();
            // For example, a method tagged with key "hit" and an overrides map holding "hit" ->
            // HIGHEST is registered at HIGHEST instead of its @EventHandler priority; a null map
            // leaves every priority unchanged.
            if (prio != null && overrides != null && overrides.containsKey(prio.key())) {
                try {
                    // do override
                    priority = overrides.get(prio.key());
                } catch (Throwable tt) {
                }
            }
            final boolean ignoreCancelled = eh.ignoreCancelled();
            Class<?> checkClass;
            // The assignment to checkClass only happens once the length test passes, because ||
            // short-circuits, so checkClass is set whenever the following lines run.
            if (method.getParameterTypes().length != 1
                    || !Event.class.isAssignableFrom(checkClass = method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName()
                        + strings[9]
                        + method.toGenericString()
                        + strings[0] + listener.getClass());
                continue;
            }
            final Class<? extends Event> eventClass = checkClass.asSubclass(Event.class);
            ReflectionHelper.findField(JavaPluginLoader.class, strings[10], true);
            method.setAccessible(true);
            // Bukkit may deliver events from a handler list shared with related event classes, so
            // the executor returns early for any event that is not an instance of the method's
            // parameter type.
            EventExecutor executor = (l, event) -> {
                try {
                    if (!eventClass.isAssignableFrom(event.getClass())) {
                        return;
                    }
                    method.invoke(l, event);
                } catch (Throwable t) {
                    // Method.invoke wraps the handler's own exception in
                    // InvocationTargetException, so the cause passed on is the exception the
                    // handler threw.
                    throw new EventException(t.getCause());
                }
            };
            // The CEHandler is the owner of each registration, which lets unregister remove them
            // as a group.
            pluginManager.registerEvent(eventClass, listener, priority, executor, plugin,
                    ignoreCancelled);
            if (TokenEnchantAPI.debug()) {
                TokenEnchantAPI.LOGGER.info(strings[5] + eventClass.getSimpleName()
                        + strings[1] + priority.name());
            }
        }
        return true;
    }

    /**
     * Same type check and invoke as runListener, with timing started and stopped only for
     * synchronous events and only when a timings handler is given.
     */
    private static void runTimedListener(Class<? extends Event> eventClass,
            org.spigotmc.CustomTimingsHandler timings,
            Method method, Listener listener, Event event) throws EventException {
        try {
            if (!eventClass.isAssignableFrom(event.getClass())) {
                return;
            }
            boolean isAsync = event.isAsynchronous();
            if (!isAsync) {
                if (timings != null) {
                    timings.startTiming();
                }
            }
            // An exception here skips stopTiming and goes straight to the catch, which rethrows
            // the invoked method's cause.
            method.invoke(listener, event);
            if (!isAsync) {
                if (timings != null) {
                    timings.stopTiming();
                }
            }
        } catch (Throwable throwable) {
            throw new EventException(throwable.getCause());
        }
    }

    private static void runListener(Class<? extends Event> eventClass, Method method,
            Listener listener, Event event) throws EventException {
        try {
            if (!eventClass.isAssignableFrom(event.getClass())) {
                return;
            }
            method.invoke(listener, event);
        } catch (Throwable t) {
            throw new EventException(t.getCause());
        }
    }
    /**
     * Indexed 0 through 10 by the log messages and the field lookup in doRegisterListeners.
     */
    private static final String[] strings;

    // Decodes the message strings used by this class
    static {
        // One slot per index read elsewhere in the class; the fill means a slot the loop never
        // writes still holds a non-null string.
        String[] string_data = new String[11];
        Arrays.fill(string_data, "");
        int string_code_local = 0;
        String string_code = "";
        int string_code_length = string_code.length();
        char string_code_mask = 5;
        int string_code_index = -1;
        string_temp: while (string_code_length > 0) {
            int string_key = 29;
            string_code_index++;
            String string_temp_string = string_code.substring(string_code_index,
                    string_code_index + string_code_mask);
            int string_code_step = -1;
            while (true) {
                char[] string_temp_char_array = string_temp_string.toCharArray();
                int length = string_temp_char_array.length;
                int i = 0;
                do {
                    int string_modified_value;
                    // Each character is XORed with string_key combined with a value that cycles
                    // every seven positions; the first segment uses key 29 and later segments use
                    // key 24, set near the end of the loop.
                    switch (i % 7) {
                        case 0:
                            string_modified_value = 124;
                            break;
                        case 1:
                            string_modified_value = 23;
                            break;
                        case 2:
                            string_modified_value = 91;
                            break;
                        case 3:
                            string_modified_value = 81;
                            break;
                        case 4:
                            string_modified_value = 87;
                            break;
                        case 5:
                            string_modified_value = 96;
                            break;
                        default:
                            string_modified_value = 29;
                            break;
                    }
                    string_temp_char_array[i] = (char) (string_temp_char_array[i]
                            ^ (string_key ^ string_modified_value));
                    i++;
                } while (i < length);
                String string_data_value = new String(string_temp_char_array).intern();
                switch (string_code_step) {
                    case 0:
                        string_data[string_code_local++] = string_data_value;
                        // After a segment is stored, the index moves past it and the character
                        // there gives the next segment's length; the loop ends once the index
                        // passes the end.
                        if ((string_code_index += string_code_mask) < string_code_length) {
                            string_code_mask = string_code.charAt(string_code_index);
                            break;
                        }
                        break string_temp;
                    default:
                        string_data[string_code_local++] = string_data_value;
                        if ((string_code_index += string_code_mask) < string_code_length) {
                            string_code_mask = string_code.charAt(string_code_index);
                            continue string_temp;
                        }
                        string_code = "";
                        string_code_length = string_code.length();
                        string_code_mask = 'A';
                        string_code_index = -1;
                        break;
                }
                string_key = 24;
                string_code_index++;
                string_temp_string = string_code.substring(string_code_index,
                        string_code_index + string_code_mask);
                string_code_step = 0;
            }
        }
        // Published only after every slot is written, so the methods above always read a complete
        // array.
        strings = string_data;
        initialized = false;
    }
}
