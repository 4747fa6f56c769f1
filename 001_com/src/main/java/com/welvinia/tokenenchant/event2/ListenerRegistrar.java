/*
 * Registers a listener's EventHandler methods with Bukkit's plugin manager, building one event
 * executor per method that checks the event type and invokes the method reflectively. A handler's
 * priority comes from its annotation unless its EventAlias key appears in the supplied map. When a
 * class named in the strings table can be loaded, the executor times synchronous events with
 * CustomTimingsHandler; otherwise a compat executor is built by reflection. Log text and reflected
 * class, field and method names are taken from the strings table filled in the static block. Most
 * paths check the static key, which setKey controls.
 */
package com.welvinia.tokenenchant.event2;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.core.validate.Validation;
import com.welvinia.tokenenchant.reflect.ServerReflector;

import java.lang.reflect.Field;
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
     * A null key makes findEventTypes return an empty list, makes registerListener return at its
     * first method, and makes the plain executor skip invocation; executors read it at each event,
     * not at registration.
     */
    private static String key;
    /**
     * Assigned once in the static block and read only at fixed indexes.
     */
    private static final String[] strings;

    static {
        // Decode the string table: two blocks of length-prefixed segments,
        // each XOR-masked with a block key and a rotating 7-value mask.
        String[] decoded = new String[19];
        // Index of the next table slot; each segment of either block fills one slot.
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // Length of the first segment of the first block; later lengths are read from the char
        // right after each segment.
        int segmentLength = '!';
        // Starts at -1 because the loop increments before reading; the same increment later steps
        // past each length char.
        int offset = -1;
        int blockKey = 71;
        boolean lastBlock = false;
        // Starts the key as non-null, so the key checks elsewhere pass by default.
        setKey("");
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 60;
                        break;
                    case 3:
                        mask = 67;
                        break;
                    case 4:
                        mask = 88;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (blockKey ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            // While data remains, the char at offset holds the next segment's length.
            if (offset < dataLength) {
                segmentLength = data.charAt(offset);
                continue;
            }
            // When the first block runs out, its data, first length and key are replaced by the
            // second block's; lastBlock ends the loop once that block also runs out.
            if (lastBlock) break;
            data = "";
            dataLength = ""
                    .length();
            segmentLength = '\u0018';
            offset = -1;
            blockKey = 51;
            lastBlock = true;
        }
        strings = decoded;
    }

    /**
     * Returns each parameter type that is Event or a subtype, from the class's own declared
     * methods only, not inherited ones; a type used by several methods appears once per use.
     */
    public static List<Class<?>> findEventTypes(Class<?> clazz)  {
        String key = getKey();
        List<Class<?>> rval = new ArrayList<>();

        // Collect the Event parameter types of all declared methods
        scan:
        for (Method m : clazz.getDeclaredMethods()) {
            for (Class<?> c : m.getParameterTypes()) {
                if (key == null) break scan;
                if (!Event.class.isAssignableFrom(c)) continue;
                rval.add(c);
            }
        }
        if (DebugLog.getTag() != null) setKey("");
        return rval;
    }

    /**
     * Removes every registration of this listener from all handler lists.
     */
    public static void unregister(Listener listener) {
        HandlerList.unregisterAll(listener);
    }

    /**
     * Returns false only when reading the listener's methods throws NoClassDefFoundError; invalid
     * handlers are logged and skipped without changing the result. A null priorities map leaves
     * every annotation priority in place.
     */
    public static boolean registerListener(Listener listener, Plugin plugin,
            Map<String, EventPriority> priorities) {
        boolean rval = true;
        String key = getKey();
        Validation.notNull(plugin, strings[18]);
        Validation.notNull(listener, strings[14]);
        PluginManager pm = Bukkit.getPluginManager();
        Set<Method> methods;
        try {
            Method[] publicMethods = listener.getClass().getMethods();
            Method[] privateMethods = listener.getClass().getDeclaredMethods();
            // getMethods adds inherited public methods and getDeclaredMethods adds the class's own
            // non-public ones; the set keeps one copy of methods found by both, and a load factor
            // of 1.0 with this capacity fits every entry without resizing.
            methods = new HashSet<>(
                    publicMethods.length + privateMethods.length, 1.0f);
            methods.addAll(Arrays.asList(publicMethods));
            methods.addAll(Arrays.asList(privateMethods));
        } catch (NoClassDefFoundError e) {
            plugin.getLogger().severe(strings[4] + plugin.getDescription().getFullName() + strings[15]
                    + listener.getClass() + strings[5] + e.getMessage() + strings[2]);
            return false;
        }

        // HashSet order is unspecified, so handlers are not registered in declaration order.
        for (Method method : methods) {
            if (key == null) return method.isBridge();
            if (method.isBridge() || method.isSynthetic()) {
                if (key != null) continue;
                DebugLog.setTag("");
            }
            EventHandler eh = method.getAnnotation(EventHandler.class);
            // Methods without EventHandler are not handlers and are ignored silently.
            if (eh == null) continue;
            EventPriority ePrio = eh.priority();
            EventAlias ea = method.getAnnotation(EventAlias.class);
            // A priority configured for the method's alias overrides the annotation's
            if (ea != null && priorities != null && priorities.containsKey(ea.key())) {
                try {
                    ePrio = priorities.get(ea.key());
                } catch (Throwable ignored) {
                }
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            // A handler must take exactly one Event parameter; for example, a method taking
            // (PlayerEvent, int) is logged as severe and skipped.
            if (parameterTypes.length != 1 || !Event.class.isAssignableFrom(parameterTypes[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + strings[13] + method.toGenericString() + strings[16] + listener.getClass());
                continue;
            }
            final Class<? extends Event> checkClass = parameterTypes[0].asSubclass(Event.class);
            // Looked up for each handler; when it is null, no timings handler is created.
            final Field timingField = ServerReflector.findField(JavaPluginLoader.class, strings[6], true);
            // Lets private and protected handlers be invoked.
            method.setAccessible(true);

            // The type test drops events that are not instances of the handler's parameter type.
            EventExecutor executor = (eventListener, event) -> {
                String checksumToken = getKey();
                try {
                    if (checksumToken == null) return;
                    if (checkClass.isAssignableFrom(event.getClass()))
                        method.invoke(eventListener, event);
                } catch (Throwable t) {
                    // Wraps the cause, which for an InvocationTargetException is the exception
                    // thrown by the handler itself.
                    throw new EventException(t.getCause());
                }
            };

            try {
                // If this class cannot be loaded, control jumps to the compat branch below.
                Class.forName(strings[0]);
                final CustomTimingsHandler timings = timingField != null ? new CustomTimingsHandler(
                        strings[1] + plugin.getDescription().getFullName() +
                                strings[12] + listener.getClass().getName() +
                                strings[11] + method.getName() + "" +
                                checkClass.getSimpleName() + "", JavaPluginLoader.pluginParentTimer)
                        : null;
                executor = (eventListener, event) -> {
                    String checksumToken2 = getKey();
                    try {
                        if (checksumToken2 == null) {
                            if (checkClass.isAssignableFrom(event.getClass())) return;
                            timings.stopTiming();
                            return;
                        }
                        if (!checkClass.isAssignableFrom(event.getClass())) return;
                        boolean asynch = event.isAsynchronous();
                        // Timing runs only for synchronous events and only when a timings handler
                        // exists.
                        if (!asynch && timings != null) timings.startTiming();
                        method.invoke(eventListener, event);
                        if (!asynch && timings != null) timings.stopTiming();
                    } catch (Throwable t) {
                        throw new EventException(t.getCause());
                    }
                };
            } catch (Throwable t) {
                // Any failure in this fallback is swallowed, leaving executor as it was last
                // assigned.
                try {
                    final Class<?> CLASS_TIMED_EXECUTOR_COMPAT = Class
                            .forName(strings[3]);
                    executor = (EventExecutor) ServerReflector.getConstructor(
                            CLASS_TIMED_EXECUTOR_COMPAT,
                            new Class[] { Plugin.class, Method.class,
                                    checkClass }).newInstance(executor,
                                    plugin, method, checkClass);
                    Field f = ServerReflector.findField(
                            CLASS_TIMED_EXECUTOR_COMPAT, strings[8], true);
                    f.setAccessible(true);
                    f.set(executor, ServerReflector.invokeMethod(
                            Class.forName(strings[17]),
                            strings[10], new Object[] {
                                    plugin.getName(),
                                    strings[7]
                                            + listener.getClass().getName()
                                            + strings[9]
                                            + checkClass.getSimpleName()
                                            + "" }));
                } catch (Throwable t2) {
                }
            }

            // The cancellation filter comes from the annotation; the priority may come from the
            // alias map.
            pm.registerEvent(checkClass, listener, ePrio, executor, plugin, eh.ignoreCancelled());
        }

        return rval;
    }

    /**
     * Executors read the key at each event, so a change also affects handlers that are already
     * registered.
     */
    public static void setKey(String key) {
        ListenerRegistrar.key = key;
    }

    public static String getKey() {
        return key;
    }
}
