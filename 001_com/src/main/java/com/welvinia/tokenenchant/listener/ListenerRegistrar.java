/*
 * Registers every method of a CEHandler object that carries Bukkit's EventHandler annotation with
 * the server's plugin manager, wrapping each in an EventExecutor that invokes it by reflection. A
 * method's annotated priority can be replaced through a map keyed by its EventPriorityHandler key.
 * The log and precondition messages all come from the messages table, which the static initializer
 * builds by XOR-ing character chunks when the class loads. The helpers list a class's event
 * parameter types, unregister a listener everywhere, and run a handler inside a timings section.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.reflect.ServerReflector;
import com.welvinia.tokenenchant.core.validation.Preconditions;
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
import org.spigotmc.CustomTimingsHandler;

public class ListenerRegistrar {

    /**
     * Only methods declared on the class itself are scanned, not inherited ones. A type is added
     * once for each parameter that has it, so duplicates are kept.
     */
    public static List<Class> findEventParameterTypes(final Class<?> clazz) {
        final List<Class> classList = new ArrayList<>();
        for (Method method : clazz.getDeclaredMethods()) {
            for (Class parameter : method.getParameterTypes()) {
                if (Event.class.isAssignableFrom(parameter)) {
                    classList.add(parameter);
                }
            }
        }
        return classList;
    }

    /**
     * This also removes registrations made by registerHandlerMethods, because those pass the
     * handler as the listener.
     */
    public static void unregisterListener(Listener listener) {
        HandlerList.unregisterAll(listener);
    }

    /**
     * Returns false only when the handler's methods can't be read. Rejected methods are logged but
     * still end in true.
     */
    public static boolean registerListeners(final CEHandler handler,
                                            final Plugin plugin,
                                            final Map<String, EventPriority> priorityOverrides) {
        return registerHandlerMethods(
                handler,
                plugin,
                priorityOverrides);
    }

    private static boolean registerHandlerMethods(final CEHandler handler,
                                                  final Plugin plugin,
                                                  final Map<String,
                                                          EventPriority> priorityOverrides) {
        // Both null checks run before any reflection.
        Preconditions.requireNonNull(plugin, messages[5]);
        Preconditions.requireNonNull(handler, messages[10]);
        final PluginManager manager = Bukkit.getPluginManager();
        final Set<Method> methods;
        try {
            final Method[] publicMethods = handler.getClass().getMethods();
            final Method[] privateMethods = handler.getClass().getDeclaredMethods();
            // getMethods includes inherited public methods and getDeclaredMethods includes private
            // ones. Merging them into a set drops methods found in both, so none is registered
            // twice. Sizing the set to the sum with load factor 1.0 avoids rehashing.
            methods = new HashSet<>(publicMethods.length + privateMethods.length, 1.0f);
            methods.addAll(Arrays.asList(publicMethods));
            methods.addAll(Arrays.asList(privateMethods));
        } catch (NoClassDefFoundError e) {
            // A signature that names a class which can't be loaded aborts the whole registration,
            // so nothing from this handler is registered.
            plugin.getLogger().severe(new StringBuilder().append(messages[0]).
                    append(plugin.getDescription().getFullName()).
                    append(messages[7]).
                    append(handler.getClass()).
                    append(messages[8]).
                    append(e.getMessage()).
                    append(messages[1]).
                    toString());
            return false;
        }
        for (Method method : methods) {
            final Method m = method;
            // Skip bridge and synthetic methods
            if (m.isBridge() || m.isSynthetic()) {
                continue;
            }
            final EventHandler eventHandler = m.getAnnotation(EventHandler.class);
            if (eventHandler == null) {
                continue;
            }
            // This annotation is optional. Its key selects an entry in priorityOverrides.
            final EventPriorityHandler eventPriority = m.getAnnotation(EventPriorityHandler.class);
            // Apply a configured priority override, if any
            EventPriority priority = eventHandler.priority();
            // The override applies only when the annotation, the map and the key are all present.
            // For example, a key mapped to HIGH replaces an annotated NORMAL.
            if (eventPriority != null && priorityOverrides != null &&
                    priorityOverrides.containsKey(eventPriority.key())) {
                try {
                    priority = priorityOverrides.get(eventPriority.key());
                } catch (Throwable ignored) {
                    // keep the annotated priority
                }
            }
            final EventExecutor eventExecutor;
            // A method must take exactly one parameter of an Event type. A method taking (Player,
            // Event) goes to the else branch and is skipped.
            if (m.getParameterTypes().length == 1 &&
                    Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                final Class eventClass = m.getParameterTypes()[0].
                        asSubclass(Event.class);
                // Runs before each registration, with a field name taken from the messages table.
                // Nothing from this call is kept here.
                ServerReflector.checkFieldFlag(
                        JavaPluginLoader.class,
                        messages[2],
                        true);
                // Needed so that non-public methods taken from getDeclaredMethods can be invoked
                // by the executor.
                m.setAccessible(true);
                // Events of the declared class or a subclass are passed on, and any other event is
                // dropped silently. The wrapped cause is the handler's own exception when invoke
                // throws InvocationTargetException.
                eventExecutor = ((listener, event) -> {
                    // Safety to ensure event class match
                    try {
                        if (eventClass.isAssignableFrom(event.getClass())) {
                            method.invoke(listener, event);
                        }
                    } catch (Throwable t) {
                        throw new EventException(t.getCause());
                    }
                });
                // Register listener
                manager.registerEvent(
                        eventClass,
                        handler,
                        priority,
                        eventExecutor,
                        plugin,
                        eventHandler.ignoreCancelled());
                // The debug line records the event's simple name and the priority actually used,
                // after any override.
                if (TokenEnchantAPI.debug()) {
                    TokenEnchantAPI.LOGGER.info(new StringBuilder().
                            append(messages[6]).
                            append(eventClass.getSimpleName()).
                            append(messages[9]).
                            append(priority.name()).
                            toString());
                }
            } else {
                // The message names the plugin, the method's generic signature and the handler
                // class.
                plugin.getLogger().severe(
                        new StringBuilder().
                                append(plugin.getDescription().getFullName()).
                                append(messages[4]).
                                append(m.toGenericString()).
                                append(messages[3]).
                                append(handler.getClass()).
                                toString());
            }
        }
        return true;
    }

    // Encrypted string table, decoded once on class load.
    private static boolean initialized;
    /**
     * Replaced by setStrings from outside. The static initializer sets it to a new four-slot
     * array.
     */
    private static String[] strings;
    /**
     * Holds eleven entries, indexes 0 through 10, all read by registerHandlerMethods.
     */
    private static final String[] messages;

    public static void setStrings(String[] strings) {
        ListenerRegistrar.strings = strings;
    }

    public static String[] getStrings() {
        return ListenerRegistrar.strings;
    }

    static {
        final String[] decoded = new String[11];
        int count = 0;
        setStrings(new String[4]);
        String encoded = "";
        // encodedLength bounds the walk through the current block. chunkLength is the size of the
        // first chunk.
        int encodedLength = "".length();
        int chunkLength = 7;
        int position = -1;
        int seed = 26;
        boolean secondBlock = false;
        while (true) {
            position++;
            // position starts at -1 and is incremented first, so each chunk begins one character
            // after the length character that came before it.
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by index within the chunk, so the key
                // repeats every seven characters.
                switch (index % 7) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 43;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 110;
                        break;
                }
                // The seed is 26 in the first block and 45 in the second, so the same mask index
                // yields a different key in each block.
                chars[index] = (char) (chars[index] ^ (seed ^ mask));
                index++;
            } while (index < chars.length);
            // count grows by one for each chunk, across both blocks together, so the two blocks
            // must hold eleven chunks between them.
            decoded[count++] = new String(chars).intern();
            // Each chunk is followed by the length of the next one
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // The first time a block runs out, the loop switches to the second block. The second
            // time, it stops.
            if (secondBlock) {
                break;
            }
            // The second block starts with its own text, a first chunk length of 4 and seed 45.
            encoded = "";
            encodedLength = "".length();
            chunkLength = 4;
            position = -1;
            seed = 45;
            secondBlock = true;
        }
        messages = decoded;
        initialized = false;
    }

    /**
     * Works like the lambda executor but times the invocation. Events that don't match clazz
     * return before any timing starts.
     */
    private static void invokeTimed(final Class clazz, final CustomTimingsHandler customTimingsHandler,
                                    final Method method, final Listener listener, final Event event)
            throws EventException {
        try {
            if (!clazz.isAssignableFrom(event.getClass())) {
                return;
            }
            // Read once, so that starting and stopping the timer follow the same decision.
            final boolean async = event.isAsynchronous();
            // Timings are only tracked for synchronous events
            if (!async && customTimingsHandler != null) {
                customTimingsHandler.startTiming();
            }
            method.invoke(listener, event);
            if (!async && customTimingsHandler != null) {
                customTimingsHandler.stopTiming();
            }
        } catch (Throwable t) {
            // Passes on the underlying cause, as the lambda executor does.
            throw new EventException(t.getCause());
        }
    }
}
