package com.welvinia.tokenenchant.reflect;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.core.base.ClassFinder;
import com.welvinia.tokenenchant.remap.NameRemapper;
import com.welvinia.tokenenchant.core.util.version.VersionCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.bukkit.entity.Player;

public class ReflectionHelper extends ClassFinder {

    private static String version;
    private static Method playerMethod;
    private static String[] excludedMarkers;
    private static Method lookupMethod;
    private static final String[] strings;

    static {
        String[] decoded = new String[17];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        int key = 36;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // each chunk is xored with the key and a repeating mask of seven values
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 32;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 9;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0007';
            position = -1;
            key = 109;
        }
        strings = decoded;
        version = VersionCheck.getPackageVersion();
        try {
            Class<?> playerClass = loadVersionedClass(strings[13]);
            Class<?>[] noParams = new Class[0];
            playerMethod = playerClass.getMethod(NameRemapper.remapMethod(strings[10], playerClass, noParams), noParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        excludedMarkers = new String[0];
        try {
            loadClass(strings[7]);
            Class<?> lookupClass = loadClass(strings[4]);
            Class<?>[] params = {String.class};
            lookupMethod = lookupClass.getDeclaredMethod(NameRemapper.remapMethod("", lookupClass, params), params);
        } catch (Throwable e) {
        }
    }

    public static Object callPlayerMethod(final Player player) {
        try {
            try {
                return playerMethod.invoke(player);
            } catch (Exception e) {
                try {
                    if (LogHolder.initialized) {
                        e.printStackTrace();
                    }
                    return null;
                } catch (Exception e1) {
                    throw wrapThrowable(e1);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Class<?> loadClass(final String str) {
        try {
            try {
                return Class.forName(NameRemapper.remapDescriptor(strings[6] + version + "" + str));
            } catch (Exception e) {
                try {
                    if (LogHolder.initialized) {
                        e.printStackTrace();
                    }
                    return null;
                } catch (Exception e1) {
                    throw wrapThrowable(e1);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Class<?> loadVersionedClass(final String str) {
        try {
            try {
                return Class.forName(NameRemapper.remapDescriptor(strings[14] + version + "" + str));
            } catch (Exception e) {
                try {
                    if (LogHolder.initialized) {
                        e.printStackTrace();
                    }
                    return null;
                } catch (Exception e1) {
                    throw wrapThrowable(e1);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Object invokeNoArgMethod(final Object obj) {
        try {
            Class<?> type = obj.getClass();
            Class<?>[] noParams = new Class[0];
            final Method declaredMethod = type.getDeclaredMethod(NameRemapper.remapMethod(strings[16], type, noParams), noParams);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(obj);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    private static String findValueInResource(final Class<?> type, final String... markers) {
        final int guard = TokenEnchant.getGuard();
        String value = null;
        boolean found = false;
        try {
            final BufferedReader reader = openJarEntry(type, type.getResource('/' + type.getName().replace('.', '/') + strings[0]));
            if (reader != null) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (guard != 0) {
                        return null;
                    }
                    if (line.contains(markers[0])) {
                        found = true;
                    }
                    if (!line.contains(markers[1]) || !line.contains(markers[2])) {
                        continue;
                    }
                    value = line.substring(line.indexOf(markers[1]) + markers[1].length(), line.indexOf(markers[2]));
                }
            }
            reader.close();
        } catch (Exception e) {
            if (guard != 0) {
                return null;
            }
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
        }
        return found ? value : null;
    }

    private static BufferedReader openJarEntry(final Class<?> type, final URL url) {
        final int guard = TokenEnchant.getGuardLimit();
        BufferedReader reader = null;
        final String entryName = type.getName().replace('.', '/') + strings[2];
        try {
            CodeSource source = type.getProtectionDomain().getCodeSource();
            if (guard != 0 && source == null) {
                return reader;
            }
            final URL location = source.getLocation();
            final File file = new File(location.toURI());
            final JarFile jarFile = new JarFile(new File(location.toURI()));
            final JarInputStream stream = new JarInputStream(new FileInputStream(file));
            JarEntry entry;
            do {
                entry = stream.getNextJarEntry();
                if (entry == null && guard != 0) {
                    return reader;
                }
            } while (!entry.getName().equals(entryName));
            reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry)));
        } catch (Exception e) {
        }
        return reader;
    }

    private static boolean checkFieldHashes(final Class<?> clazz, final String fieldName, final Class<?>... types) {
        final String expected = findValueInResource(clazz, strings[5], strings[12], strings[11], strings[1]);
        final int guard = TokenEnchant.getGuard();
        boolean result = true;
        final String hash = "" + clazz.getName().hashCode();
        for (Class<?> type : types) {
            try {
                final String value = ((String) findField(type, fieldName, true).get(null)).replace(hash, "");
                String compared = expected;
                if (guard == 0) {
                    if (compared == null) {
                        continue;
                    }
                    compared = value;
                }
                boolean equal = compared.equals(expected);
                if (guard == 0 && equal) {
                    continue;
                }
                result = equal;
            } catch (Exception e) {
                return false;
            }
            if (guard == 0) {
                return result;
            }
            break;
        }
        return result;
    }

    private static String decodeFieldValue(final Class<?> clazz, final String fieldName, final String hash, final int index) {
        try {
            final Field field = findField(clazz, fieldName, true);
            field.setAccessible(true);
            final String raw = (String) field.get(null);
            final long prefix = Long.parseLong(hash) * index;
            return raw.substring(("" + prefix).length(), raw.lastIndexOf(hash));
        } catch (Exception e) {
            if (LogHolder.initialized) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static boolean verifyFieldValues(final Class<?> clazz, final String fieldName, final Class<?>... types) {
        final int guard = TokenEnchant.getGuard();
        final String expected = findValueInResource(clazz, strings[8], strings[3], strings[9], strings[15]);
        final String hash = "" + clazz.getName().hashCode();
        final String decoded = decodeFieldValue(clazz, fieldName, hash, 1);
        String compared = decoded;
        if (guard == 0) {
            if (compared == null) {
                return false;
            }
            compared = expected;
            if (compared == null) {
                return false;
            }
        }
        int index = compared.equals(decoded) ? 1 : 0;
        if (guard == 0) {
            if (index == 0) {
                return false;
            }
            index = 2;
        }
        for (Class<?> type : types) {
            final String value = decodeFieldValue(type, fieldName, hash, index);
            if (guard == 0 && value == null) {
                return false;
            }
            final boolean equal = value.equals(decoded);
            if (guard != 0) {
                return equal;
            }
            if (!equal) {
                return false;
            }
            index++;
        }
        return true;
    }

    private static int parseIntSafe(final String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static boolean scanResourceMarkers(final Class<?> clazz, final String s, final String s2, final String... markers) {
        boolean markerFound = false;
        final int guard = TokenEnchant.getGuardLimit();
        boolean keysFound = false;
        Method method = null;
        final String methodName = markers[0];
        final String first = markers[1];
        final String second = markers[2];
        final String third = markers[3];
        parseIntSafe(first);
        parseIntSafe(second);
        parseIntSafe(third);
        try {
            final Class<?>[] noParams = new Class[0];
            final Method declaredMethod = clazz.getDeclaredMethod(NameRemapper.remapMethod(methodName, clazz, noParams), noParams);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            final BufferedReader reader = openJarEntry(clazz, clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[0]));
            if (guard == 0 || reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    if (guard == 0) {
                        // in this mode only the first line is checked
                        return line.contains(methodName);
                    }
                    markerFound = line.contains(methodName) || markerFound;
                    if (line.contains(first) && line.contains(second) && line.contains(third)) {
                        keysFound = true;
                    }
                    if (markerFound && keysFound) {
                        // a line holding an excluded marker clears the match
                        for (int i = method != null ? 0 : 1; i < excludedMarkers.length; i++) {
                            if (line.contains(excludedMarkers[i])) {
                                keysFound = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception e) {
        }
        if (guard == 0) {
            return markerFound;
        }
        final boolean matched = markerFound && keysFound;
        if (!matched || method == null) {
            return false;
        }
        try {
            method.setAccessible(true);
            method.invoke(null);
            return matched;
        } catch (RuntimeException e) {
            return false;
        } catch (Throwable t) {
            return matched;
        }
    }

    private static boolean scanResourceFlags(final Class<?> clazz, final String s, final String s2, final String... markers) {
        boolean markerFound = false;
        boolean keysFound = false;
        Method method = null;
        final int guard = TokenEnchant.getGuardLimit();
        final String methodName = markers[0];
        final String first = markers[1];
        final String second = markers[2];
        final String third = markers[3];
        parseIntSafe(first);
        parseIntSafe(second);
        parseIntSafe(third);
        try {
            final Class<?>[] noParams = new Class[0];
            final Method declaredMethod = clazz.getDeclaredMethod(NameRemapper.remapMethod(methodName, clazz, noParams), noParams);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            final BufferedReader reader = openJarEntry(clazz, clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[0]));
            if (guard == 0 || reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    if (guard == 0) {
                        // in this mode only the first line is checked
                        return line.contains(methodName);
                    }
                    markerFound = line.contains(methodName) || markerFound;
                    if (line.contains(first) && line.contains(second) && line.contains(third)) {
                        keysFound = true;
                    }
                    if (markerFound && keysFound) {
                        // a line holding an excluded marker clears the match
                        for (int i = method != null ? 0 : 1; i < excludedMarkers.length; i++) {
                            if (line.contains(excludedMarkers[i])) {
                                keysFound = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception e) {
        }
        if (guard == 0) {
            return markerFound;
        }
        final boolean matched = markerFound && keysFound;
        if (!matched || method == null) {
            return false;
        }
        try {
            method.setAccessible(true);
            method.invoke(null);
            return matched;
        } catch (RuntimeException e) {
            return false;
        } catch (Throwable t) {
            return matched;
        }
    }

    private static long parseLongSafe(final String s) {
        try {
            return Long.parseLong(s);
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static String extractResourceValue(final Class<?> clazz, final String s, final String s2, final String... markers) {
        boolean markerFound = false;
        boolean keysFound = false;
        Method method = null;
        final String methodName = markers[0];
        final int guard = TokenEnchant.getGuardLimit();
        final String first = markers[1];
        final String second = markers[2];
        final String third = markers[3];
        final String fourth = markers[4];
        final String fifth = markers[5];
        final String sixth = markers[6];
        final String seventh = markers[7];
        parseIntSafe(second);
        parseIntSafe(third);
        parseIntSafe(fourth);
        parseIntSafe(fifth);
        parseIntSafe(sixth);
        parseIntSafe(seventh);
        try {
            final Class<?>[] noParams = new Class[0];
            final Method declaredMethod = clazz.getDeclaredMethod(NameRemapper.remapMethod(methodName, clazz, noParams), noParams);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            final BufferedReader reader = openJarEntry(clazz, clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[0]));
            if (guard == 0 || reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    if (guard == 0) {
                        // in this mode only the first line is read
                        return "";
                    }
                    markerFound = line.contains(methodName) || markerFound;
                    if (line.contains(first) && line.contains(second) && line.contains(third) && line.contains(fourth)
                            && line.contains(fifth) && line.contains(sixth) && line.contains(seventh)) {
                        keysFound = true;
                    }
                    if (markerFound && keysFound) {
                        // a line holding an excluded marker clears the match
                        for (int i = method != null ? 0 : 1; i < excludedMarkers.length; i++) {
                            if (line.contains(excludedMarkers[i])) {
                                keysFound = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception e) {
        }
        if (guard == 0) {
            return "";
        }
        if (!(markerFound && keysFound) || method == null) {
            return "";
        }
        try {
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Throwable t) {
            return "";
        }
    }

    public static Object invokeLookupMethod(final String str) {
        final int guard = TokenEnchant.getGuardLimit();
        final Object method = lookupMethod;
        if (guard == 0) {
            return method;
        }
        if (method == null) {
            return null;
        }
        try {
            return lookupMethod.invoke(null, "" + str + "");
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Throwable wrapThrowable(final Throwable t) {
        return t;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

}
