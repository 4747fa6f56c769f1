/*
 * Resolves server-internal classes and methods by reflection through a version-dependent package
 * name, and checks text inside a class resource from the plugin's own jar against static field
 * values or static no-arg methods. The static initializer first XOR-decodes length-prefixed
 * segments into a 17-entry string table. It then caches the server version tag, the player handle
 * method and an optional one-String lookup method. Every other member reads that table or those
 * caches, so none of them works until the class has initialized. The resource checks call
 * openClassResource to find the jar entry and then scan its text line by line.
 */
package com.welvinia.tokenenchant.reflect;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;
import com.welvinia.tokenenchant.core.platform.version.VersionCheck;
import com.welvinia.tokenenchant.core.scan.ClassScanner;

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

/**
 * Reflection helpers for server internals and for checks against class resources in the plugin jar.
 */
public class ServerReflector extends ClassScanner {

    /**
     * Server version text placed between a package prefix from the table and a class name in
     * loadNmsClass and loadCraftClass.
     */
    private static String versionTag;
    /**
     * Stays null if resolving it in the static block throws; getPlayerHandle then catches the
     * resulting exception and returns null.
     */
    private static Method playerHandleMethod;

    /**
     * Substrings that cancel a match when found on the matched resource line; the loops start at
     * index 1 when the target method was not found, so entry 0 only counts when a method exists.
     */
    private static String[] markers;
    /**
     * Stays null if any step of its resolution throws, which invokeLookupMethod checks before use.
     */
    private static Method lookupMethod;

    private static final String strings[];

    static {
        // count advances once per decoded segment across both blocks, so the table slots follow
        // decoding order.
        String[] decoded = new String[17];
        int count = 0;

        String value = "";
        int length = value.length();
        // Length of the next segment: the first length is given here, and each later length is the
        // char that follows a segment.
        char marker = 13;
        // Starts at -1 because the loop pre-increments past the length char before each segment;
        // for the first segment index becomes 0 and substring(0, 13) is taken.
        int index = -1;
        int key = 93;
        boolean secondBlock = false;

        // each segment is prefixed by its length; the first block uses key 93, the second key 41
        while (true) {
            index++;
            String segment = value.substring(index, index + marker);

            char[] chars = segment.toCharArray();
            int position = 0;
            do {
                int xorKey;
                // The per-char value cycles with period 7 over position, so position 8 uses case 1
                // (8 % 7 = 1). Each char is XORed with key ^ that value, which means the same text
                // decodes differently under the two block keys.
                switch (position % 7) {
                    case 0: {
                        xorKey = 80;
                        break;
                    }
                    case 1: {
                        xorKey = 64;
                        break;
                    }
                    case 2: {
                        xorKey = 38;
                        break;
                    }
                    case 3: {
                        xorKey = 35;
                        break;
                    }
                    case 4: {
                        xorKey = 43;
                        break;
                    }
                    case 5: {
                        xorKey = 44;
                        break;
                    }
                    default: {
                        xorKey = 22;
                    }
                }

                chars[position] = (char) (chars[position] ^ (key ^ xorKey));
                position++;
            } while (position < chars.length);

            decoded[count++] = new String(chars).intern();

            // After the segment, index points at the next length char; while it is inside value
            // that char becomes marker, and the next pass pre-increments past it.
            index += marker;
            if (index < length) {
                marker = value.charAt(index);
                continue;
            }
            // The first block's end resets value, length, key and the first length for the second
            // block; the second block's end leaves the loop.
            if (secondBlock) {
                break;
            }
            value = "";
            length = value.length();
            marker = 6;
            index = -1;
            key = 41;
            secondBlock = true;
        }

        strings = decoded;
        // Set before the lookups below because both class loaders build every class name from it.
        versionTag = VersionCheck.getServerVersion();

        try {
            // loadCraftClass returns null on failure, so getMethod then throws and the catch below
            // leaves playerHandleMethod null.
            Class<?> craftPlayerClass = loadCraftClass(strings[3]);
            String handleMethodName = strings[1];
            Class<?>[] params = new Class<?>[0];

            // getMethod finds public methods only, including inherited ones, under the name
            // NameMapper returns for this owner and parameter list.
            playerHandleMethod = craftPlayerClass.getMethod(NameMapper.mapMethodName(handleMethodName, craftPlayerClass, params), params);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // The line-matching checks index this array, so it must be non-null before any of them
        // runs.
        markers = new String[0];

        try {
            // The return value is discarded; the call only performs the class lookup.
            loadNmsClass(strings[7]);

            // If this class is not found, resolverClass is null, getDeclaredMethod throws, and the
            // catch leaves lookupMethod null.
            Class<?> resolverClass = loadNmsClass(strings[14]);
            Class<?>[] params = new Class<?>[1];
            params[0] = String.class;

            lookupMethod = resolverClass.getDeclaredMethod(NameMapper.mapMethodName("", resolverClass, params), params);
        } catch (Throwable throwable) {
            // the lookup method is optional; invokeLookupMethod handles its absence
        }
    }

    /**
     * Any failure, including an unresolved playerHandleMethod, returns null; the stack trace is
     * printed only when LogSetup.enabled is set.
     */
    public static Object getPlayerHandle(Player bukkitPlayer) {
        try {
            return playerHandleMethod.invoke(bukkitPlayer);
        } catch (Exception exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds prefix + versionTag + name, maps it through NameMapper.mapClassName, then loads it;
     * returns null on failure.
     */
    public static Class<?> loadNmsClass(String nmsClassString) {
        try {
            return Class.forName(NameMapper.mapClassName(strings[2] + versionTag + "" + nmsClassString));
        } catch (Exception exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same scheme as loadNmsClass, with strings[11] as the prefix.
     */
    public static Class<?> loadCraftClass(String craftClassString) {
        try {
            return Class.forName(NameMapper.mapClassName(strings[11] + versionTag + "" + craftClassString));
        } catch (Exception exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            return null;
        }
    }

    /**
     * getDeclaredMethod searches only the handle's own runtime class, not its superclasses.
     * Reflective failures return null, but a null handle throws NullPointerException, which is not
     * caught here.
     */
    public static Object invokeHandleMethod(Object handle) {
        try {
            Method method = handle.getClass().getDeclaredMethod(NameMapper.mapMethodName(strings[8], handle.getClass(), new Class<?>[0]));
            method.setAccessible(true);
            return method.invoke(handle);
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    /**
     * args[0] is a presence marker, and args[1] and args[2] delimit the value. The result comes
     * from the last line containing both delimiters, for example "key=abc;" with "key=" and ";"
     * gives "abc". The method returns null unless some line contained args[0], and it reads no
     * argument past args[2].
     */
    private static String readResourceValue(Class<?> clazz, String... args) {
        String result = null;
        boolean markerSeen = false;

        try {
            // The resource path is the class's slash-separated name plus the suffix strings[13].
            URL resourceUrl = clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[13]);
            BufferedReader reader = openClassResource(clazz, resourceUrl);
            if (reader != null) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains(args[0])) {
                        markerSeen = true;
                    }
                    if (line.contains(args[1]) && line.contains(args[2])) {
                        // If the first args[2] comes before the end of the first args[1],
                        // substring throws and the outer catch ends the scan, keeping any earlier
                        // result.
                        result = line.substring(line.indexOf(args[1]) + args[1].length(), line.indexOf(args[2]));
                    }
                }
            }
            reader.close();
        } catch (Exception exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
        }
        return markerSeen ? result : null;
    }

    /**
     * Returns a reader on the code-source jar entry named like the class plus strings[13]; returns
     * null if there is no code source, no such entry or any exception. Callers close the reader.
     */
    private static BufferedReader openClassResource(Class clazz, URL oldResult) {
        BufferedReader reader = null;
        String entryName = clazz.getName().replace('.', '/') + strings[13];
        try {
            CodeSource source = clazz.getProtectionDomain().getCodeSource();
            // Without a code source there is no jar location to open.
            if (source == null) {
                return reader;
            }
            URL location = source.getLocation();
            // If the location is a directory rather than a jar, the JarFile constructor throws and
            // the catch returns null.
            File file = new File(location.toURI());
            JarFile jar = new JarFile(new File(location.toURI()));
            JarInputStream zip = new JarInputStream(new FileInputStream(file));
            JarEntry entry;
            // Entries are scanned in order with the stream; the name must equal entryName exactly,
            // which has no leading slash, as jar entry names do not.
            do {
                entry = zip.getNextJarEntry();
                if (entry == null) {
                    return reader;
                }
            } while (!entry.getName().equals(entryName));
            reader = new BufferedReader(new InputStreamReader(jar.getInputStream(entry)));
        } catch (Exception ignored) {
        }
        return reader;
    }

    /**
     * Each class in expectedModifiers must hold a String field whose text, with every copy of
     * clazz's name hash removed, equals the resource fingerprint. If the fingerprint is null, only
     * exceptions fail the check, and empty varargs return true.
     */
    private static boolean checkClassIntegrity(Class<?> clazz, String fieldName, Class<?>... expectedModifiers) {
        String docFingerprint = readResourceValue(clazz
                , strings[16]
                , strings[10]
                , strings[0]
                , strings[9]);

        // The hash may be negative, so its text such as "-42" includes the minus sign, and that
        // whole text is what gets removed.
        String classHash = "" + clazz.getName().hashCode();
        for (Class<?> modifier : expectedModifiers) {
            try {
                Field field = readHashedFieldValue(modifier, fieldName, true);
                String value = ((String) field.get(null)).replace(classHash, "");
                if (docFingerprint != null && !value.equals(docFingerprint)) {
                    return false;
                }
            } catch (Exception exception) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stored text is a prefix, then the value, then the hash digits. The prefix length equals
     * the digit count of hash × key. With hash "15" and key 2 the product is 30, so the prefix has
     * 2 chars, and "ABhello15" yields substring(2, 7) = "hello".
     */
    private static String readHashedField(Class<?> fieldClass, String fieldName, String classHash, int key) {
        String result;
        try {
            Field field = readHashedFieldValue(fieldClass, fieldName, true);
            field.setAccessible(true);

            String stored = (String) field.get(null);
            long modifierSum = Long.parseLong(classHash) * key;
            String keyStr = "" + modifierSum;
            // If the hash text is absent, lastIndexOf returns -1, substring throws, and the method
            // returns null.
            result = stored.substring(keyStr.length(), stored.lastIndexOf(classHash));
        } catch (Exception exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            result = null;
        }
        return result;
    }

    /**
     * clazz's own field is read with key 1 and must equal the resource value. Each class in
     * expectedModifiers is then read with keys 2, 3 and so on in order, and must give the same
     * value; any null fails the check.
     */
    private static boolean checkFieldMatches(Class<?> clazz, String fieldName, Class<?>... expectedModifiers) {
        String expectedValue = readResourceValue(clazz
                , strings[5]
                , strings[4]
                , strings[6]
                , strings[12]);

        String classHash = "" + clazz.getName().hashCode();
        String baseValue = readHashedField(clazz, fieldName, classHash, 1);
        if (baseValue == null || expectedValue == null || !expectedValue.equals(baseValue)) {
            return false;
        }
        int multiplier = 2;
        for (Class<?> modifier : expectedModifiers) {
            String altValue = readHashedField(modifier, fieldName, classHash, multiplier);
            if (altValue == null || !altValue.equals(baseValue)) {
                return false;
            }
            multiplier++;
        }
        return true;
    }

    /**
     * Returns 0 for null or non-numeric text, since parseInt's NumberFormatException is caught.
     */
    private static int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * args[0] names a static no-arg method declared on clazz and also serves as a text marker;
     * args[1] to args[3] must all appear on one line. When both are found and the method exists,
     * invoking it decides the result.
     */
    private static boolean checkResourceMarkers(Class<?> clazz, String fieldName, String modifier, String... args) {
        boolean match1a = false;
        boolean match1b = false;
        Method method = null;
        String locationName = args[0];
        String methodName = args[1];
        String value1 = args[2];
        String value2 = args[3];

        parseIntOrZero(methodName);
        parseIntOrZero(value1);
        parseIntOrZero(value2);

        try {
            Class<?>[] params = new Class<?>[0];
            Method declaredMethod = clazz.getDeclaredMethod(NameMapper.mapMethodName(locationName, clazz, params), params);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            URL resourceUrl = clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[13]);
            BufferedReader reader = openClassResource(clazz, resourceUrl);
            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    // Both flags stay set once true, so the marker and the values may sit on
                    // different lines; the scan stops at the first line where both hold, and only
                    // that line is checked against markers.
                    match1a = line.contains(locationName) || match1a;
                    if (line.contains(methodName) && line.contains(value1) && line.contains(value2)) {
                        match1b = true;
                    }
                    if (match1a && match1b) {
                        // a marker on the matching line invalidates the values
                        for (int i = method != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                match1b = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception ignored) {
        }

        boolean result = match1a && match1b;
        if (!result || method == null) {
            return false;
        }
        try {
            method.setAccessible(true);
            // invoke with a null receiver only works for static methods; an instance method throws
            // NullPointerException, which returns false.
            method.invoke(null);
            return result;
        } catch (RuntimeException exception) {
            return false;
        } catch (Throwable throwable) {
            // An exception thrown by the invoked method arrives wrapped in
            // InvocationTargetException, which is not a RuntimeException, so it still returns
            // true.
            return result;
        }
    }

    /**
     * Same logic as checkResourceMarkers, but it reads the resource named with suffix strings[15]
     * instead of strings[13].
     */
    private static boolean checkResourceFlags(Class<?> clazz, String fieldName, String modifier, String... args) {
        String[] methodNames = args;
        String locationName = methodNames[0];
        String markerName1 = methodNames[1];
        String markerName2 = methodNames[2];
        String fallbackMarker = methodNames[3];
        parseIntOrZero(markerName1);
        parseIntOrZero(markerName2);
        parseIntOrZero(fallbackMarker);

        boolean markerMatch1 = false;
        boolean markerMatch2 = false;

        Method method = null;
        try {
            Class<?>[] params = new Class<?>[0];
            Method declaredMethod = clazz.getDeclaredMethod(NameMapper.mapMethodName(locationName, clazz, params), params);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            URL resourceUrl = clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[15]);
            BufferedReader reader = openClassResource(clazz, resourceUrl);
            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    markerMatch1 = line.contains(locationName) || markerMatch1;
                    if (line.contains(markerName1) && line.contains(markerName2) && line.contains(fallbackMarker)) {
                        markerMatch2 = true;
                    }
                    if (markerMatch1 && markerMatch2) {
                        // a marker on the matching line invalidates the values
                        for (int i = method != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                markerMatch2 = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception ignored) {
        }

        boolean result = markerMatch1 && markerMatch2;
        if (!result || method == null) {
            return false;
        }
        try {
            method.setAccessible(true);
            method.invoke(null);
            return result;
        } catch (RuntimeException exception) {
            return false;
        } catch (Throwable throwable) {
            return result;
        }
    }

    /**
     * Returns 0 for null or non-numeric text.
     */
    private static long parseLongOrZero(String value) {
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Needs eight args: args[0] is both the method name and a marker, and args[1] to args[7] must
     * all be on one line. On a match it returns the method's String result, which is null if the
     * method returns null. A missing match or method, or any throwable including a non-String
     * result, gives "".
     */
    private static String readResourceString(Class<?> clazz, String fieldName, String modifier, String... args) {
        String none = "";

        String markerName1 = args[0];
        String markerName2 = args[1];
        String markerValue1 = args[2];
        String markerValue2 = args[3];
        String markerValue3 = args[4];
        String markerValue4 = args[5];
        String markerValue5 = args[6];
        String markerValue6 = args[7];

        parseIntOrZero(markerValue1);
        parseIntOrZero(markerValue2);
        parseIntOrZero(markerValue3);
        parseIntOrZero(markerValue4);
        parseIntOrZero(markerValue5);
        parseIntOrZero(markerValue6);

        boolean markerMatch2 = false;
        boolean markerMatch3 = false;
        Method method = null;

        try {
            Class<?>[] params = new Class<?>[0];
            Method declaredMethod = clazz.getDeclaredMethod(NameMapper.mapMethodName(markerName1, clazz, params), params);
            declaredMethod.setAccessible(true);
            method = declaredMethod;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            URL resourceUrl = clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[13]);
            BufferedReader reader = openClassResource(clazz, resourceUrl);
            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    markerMatch2 = line.contains(markerName1) || markerMatch2;
                    if (line.contains(markerName2)
                            && line.contains(markerValue1)
                            && line.contains(markerValue2)
                            && line.contains(markerValue3)
                            && line.contains(markerValue4)
                            && line.contains(markerValue5)
                            && line.contains(markerValue6)) {
                        markerMatch3 = true;
                    }
                    if (markerMatch2 && markerMatch3) {
                        // a marker on the matching line invalidates the values
                        for (int i = method != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                markerMatch3 = false;
                                break;
                            }
                        }
                        break;
                    }
                    line = reader.readLine();
                }
                reader.close();
            }
        } catch (Exception ignored) {
        }

        boolean result = markerMatch2 && markerMatch3;
        if (!result || method == null) {
            return none;
        }
        try {
            method.setAccessible(true);
            return (String) method.invoke(null);
        } catch (Throwable throwable) {
            return none;
        }
    }

    /**
     * The empty-string concatenation turns a null name into "null". An InvocationTargetException
     * prints the exception the method threw. Other runtime exceptions, such as
     * IllegalArgumentException, propagate to the caller.
     */
    public static Object invokeLookupMethod(String name) {
        if (lookupMethod == null) {
            return null;
        }
        try {
            return lookupMethod.invoke(null, "" + name + "");
        } catch (InvocationTargetException | IllegalAccessException reflectiveOperationException) {
            if (reflectiveOperationException instanceof InvocationTargetException) {
                ((InvocationTargetException) reflectiveOperationException).getTargetException().printStackTrace();
            } else {
                reflectiveOperationException.printStackTrace();
            }
            return null;
        }
    }

}
