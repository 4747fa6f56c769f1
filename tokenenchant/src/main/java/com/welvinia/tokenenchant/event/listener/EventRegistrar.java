package com.welvinia.tokenenchant.event.listener;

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

import com.welvinia.tokenenchant.util.Preconditions;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

public class EventRegistrar {

    // Messages and reflective names, stored encoded in length-prefixed chunks
    private static final String[] STRINGS;

    static {
        final String[] strings = new String[19];
        Arrays.fill(strings, "");
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int key = 121;
        boolean lastBlock = false;
        int position = -1;
        while (dataLength > 0) {
            position++;
            strings[count++] = decode(data.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            // second block, decoded with another key
            data = "";
            dataLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 33;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    private static String decode(final String chunk, final int key) {
        final char[] chars = chunk.toCharArray();
        int i = 0;
        // the first character is always decoded
        do {
            final int mask;
            switch (i % 7) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 54;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 29;
                    break;
                case 4:
                    mask = 64;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public static List<Class<?>> getEventParameterTypes(final Class<?> listener) {
        final List<Class<?>> types = new ArrayList();
        for (final Method method : listener.getDeclaredMethods()) {
            for (final Class<?> clz : method.getParameterTypes()) {
                if (org.bukkit.event.Event.class.isAssignableFrom(clz)) {
                    types.add(clz);
                }
            }
        }
        return types;
    }

    public static void unregisterListener(final Listener listener) {
        HandlerList.unregisterAll(listener);
    }

    public static boolean registerListener(final Listener listener, final Plugin plugin,
            final Map<String, EventPriority> defaults) {

        Preconditions.checkNotNull(plugin, STRINGS[9]);
        Preconditions.checkNotNull(listener, STRINGS[4]);

        final PluginManager pm = Bukkit.getPluginManager();

        final Set<Method> methods;
        try {
            final Method[] publicMethodsArray = listener.getClass().getMethods();
            final Method[] privateMethodsArray = listener.getClass().getDeclaredMethods();
            methods = new HashSet(publicMethodsArray.length + privateMethodsArray.length, 1.0f);
            methods.addAll(Arrays.asList(publicMethodsArray));
            methods.addAll(Arrays.asList(privateMethodsArray));
        } catch (final NoClassDefFoundError e) {
            plugin.getLogger().severe(STRINGS[11] + plugin.getDescription().getFullName() +
                    STRINGS[7] + listener.getClass() +
                    STRINGS[8] + e.getMessage() + STRINGS[3]);
            return false;
        }

        for (final Method method : methods) {

            final EventHandler eh = method.getAnnotation(EventHandler.class);

            if (!method.isBridge() && !method.isSynthetic() && null != eh) {

                EventPriority priority = eh.priority();
                final PriorityOverride priorityOverride = method.getAnnotation(PriorityOverride.class);
                if (null != priorityOverride && null != defaults && defaults.containsKey(priorityOverride.key())) {
                    try {
                        priority = defaults.get(priorityOverride.key());
                    } catch (final Throwable ignored) {
                        // keep the handler's own priority
                    }
                }

                final Class<?> checkClass;
                if (method.getParameterTypes().length != 1 ||
                        !Event.class.isAssignableFrom(checkClass = method.getParameterTypes()[0])) {
                    plugin.getLogger().severe(plugin.getDescription().getFullName() +
                            STRINGS[5] +
                            method.toGenericString() + STRINGS[0] + listener.getClass());
                    continue;
                }

                final Class<? extends Event> eventClass = checkClass.asSubclass(Event.class);

                final Field timings = ReflectionHelper.findField(
                        JavaPluginLoader.class,
                        STRINGS[1],
                        true);

                method.setAccessible(true);

                EventExecutor eventExecutor = (l, event) -> {
                    try {
                        if (eventClass.isAssignableFrom(event.getClass())) {
                            method.invoke(l, event);
                        }
                    } catch (final Throwable t) {
                        throw new EventException(t.getCause());
                    }
                };

                try {
                    // The timed executor is used only where the timings handler class exists
                    Class.forName(STRINGS[18]);
                    final CustomTimingsHandler timings2 = timings == null ? null : new CustomTimingsHandler(
                            STRINGS[6] + plugin.getDescription().getFullName() +
                                    STRINGS[10] + listener.getClass().getName() +
                                    STRINGS[16] + method.getName() + "" +
                                    eventClass.getSimpleName() + "",
                            JavaPluginLoader.pluginParentTimer);
                    eventExecutor = (l, event) -> {
                        try {
                            if (eventClass.isAssignableFrom(event.getClass())) {
                                if (event.isAsynchronous()) {
                                    method.invoke(l, event);
                                } else {
                                    if (timings2 != null) {
                                        timings2.startTiming();
                                    }
                                    method.invoke(l, event);
                                    if (timings2 != null) {
                                        timings2.stopTiming();
                                    }
                                }
                            }
                        } catch (final Throwable t) {
                            throw new EventException(t.getCause());
                        }
                    };
                } catch (final Throwable t) {
                    try {
                        final Class<?> executorClass = Class.forName(STRINGS[13]);
                        eventExecutor = (EventExecutor) ReflectionHelper.getConstructor(executorClass,
                                new Class[]{Plugin.class,
                                        Method.class,
                                        eventClass}).newInstance(eventExecutor, plugin, method, eventClass);
                        final Field nameField = ReflectionHelper.findField(executorClass, STRINGS[17], true);
                        nameField.setAccessible(true);
                        nameField.set(eventExecutor,
                                ReflectionHelper.invokeMethod(
                                        Class.forName(STRINGS[2]),
                                        STRINGS[12],
                                        new Object[]{plugin.getName(),
                                                STRINGS[15] +
                                                        listener.getClass().getName() +
                                                        STRINGS[14] + eventClass.getSimpleName() + ""}
                                ));
                    } catch (final Throwable t2) {
                        // do nothing
                    }
                }
                pm.registerEvent(eventClass, listener, priority, eventExecutor, plugin, eh.ignoreCancelled());
            }
        }
        return true;
    }
}
