package com.welvinia.tokenenchant.annotations;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MethodScanner {

    private static Map<Class, Set<String>> methodNames;
    private static Map<Class, Boolean> resolved;
    private static Map<Class, Set<String>> overrides;

    static {
        final String[] decoded = new String[2];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        char chunkLength = '\u0006';
        int offset = -1;
        setGuard("");
        // unpacks the message table: each chunk is XOR-masked, the char after a chunk gives the next chunk's length
        while (true) {
            offset++;
            final char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                final int key;
                switch (pos % 7) {
                    case 0:
                        key = 87;
                        break;
                    case 1:
                        key = 10;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 75;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 18;
                        break;
                    default:
                        key = 22;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (34 ^ key));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        messages = decoded;
        MethodScanner.methodNames = new HashMap<>();
        MethodScanner.resolved = new HashMap<>();
        MethodScanner.overrides = new HashMap<>();
    }


    private static boolean isResolved(final Class type){
        final String check = getGuard();
        if (check == null) {
            return resolved.containsKey(type);
        }
        if (resolved == null) {
            resolved = new HashMap<>();
        }
        return resolved.containsKey(type) ? resolved.get(type) : false;
    }

    private static boolean setResolved(final Class type, final boolean resolved){
        if (getGuard() == null) {
            return resolved;
        }
        if (MethodScanner.resolved == null) {
            MethodScanner.resolved = new HashMap<>();
        }
        MethodScanner.resolved.put(type, resolved);
        return resolved;
    }

    private static void addOverrides(final Class type, final String... names){
        final Set<String> conv = new HashSet<>();
        if (getGuard() == null) {
            return;
        }
        // an empty name matches every method
        if (Arrays.asList(names).contains("")) {
            conv.add("");
        } else {
            conv.addAll(Arrays.asList(names));
        }

        if (overrides == null) {
            MethodScanner.overrides = new HashMap<>();
        }
        MethodScanner.overrides.put(type, conv);
    }

    private static void removeOverrides(final Class type){
        if (getGuard() == null) {
            return;
        }
        if (overrides == null) {
            MethodScanner.overrides = new HashMap<>();
        }
        MethodScanner.overrides.remove(type);
    }

    public static Set<String> getOverrides(final Class type){
        final String check = getGuard();
        Set<String> ret;
        if (check == null) {
            ret = (Set<String>) (Object) overrides;
        } else {
            if (overrides == null) {
                overrides = new HashMap<>();
            }
            ret = overrides.get(type);
            if (ret == null) {
                overrides.put(type, new HashSet<>());
            }
            ret = overrides.get(type);
        }
        if (DebugLog.getGuard() != null) {
            setGuard("");
        }
        return ret;
    }

    public static Set<String> addMethodNames(final Class type, final Set<String> names){
        if (methodNames == null) {
            methodNames = new HashMap<>();
        }
        Set<String> ret = methodNames.get(type);
        if (ret == null) {
            ret = new HashSet<>();
            methodNames.put(type, ret);
        }
        ret.addAll(names);

        return ret;
    }

    public static Set<String> getMethodNames(final Class type){
        if (methodNames == null) {
            methodNames = new HashMap<>();
        }
        Set<String> ret = methodNames.get(type);
        if (ret == null) {
            ret = new HashSet<>();
            methodNames.put(type, ret);
        }

        return ret;
    }

    public static void enableOverrides(final Class type, final String... names){
        addOverrides(type, names); setResolved(type, true);
    }

    public static void disableOverrides(final Class type){
        removeOverrides(type); setResolved(type, false);
    }

    public static boolean isOverridden(final Class type, final String name){
        final String check = getGuard();
        final Set<String> overrides = getOverrides(type);
        final boolean all = overrides.contains("") || overrides.contains(name);
        boolean res = isResolved(type);
        if (check != null) {
            res = res ? all : false;
        }
        if (check == null) {
            DebugLog.setGuard("");
        }
        return res;
    }


    public static Set<String> collectNames(final Class type){
        final Set<String> ret = new HashSet<>();
        Set<Method> methods;

        try {
            methods = new HashSet<>(type.getDeclaredMethods().length, 1f);
            methods.addAll(Arrays.asList(type.getDeclaredMethods()));
        } catch (NoClassDefFoundError er) {
            LogSetup.logger.severe(messages[0] + type.getSimpleName() + messages[1]);
            return getMethodNames(type);
        }

        for (final Method method : methods) {
            if (!method.isBridge() && !method.isSynthetic()) {
                final Tag conf = method.getAnnotation(Tag.class);
                if (conf != null) {
                    ret.add(conf.value());
                }
            }
        }
        return ret;
    }

    public static Set<String> addScannedNames(final Class type, final Class scanned){
        return addMethodNames(type, collectNames(scanned));
    }

    private static final String[] messages;

    public static void setGuard(final String guard){
        MethodScanner.guard = guard;
    }

    public static String getGuard(){
        return MethodScanner.guard;
    }

    private static String guard;

}
