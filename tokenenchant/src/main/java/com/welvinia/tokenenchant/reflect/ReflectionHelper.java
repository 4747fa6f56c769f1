package com.welvinia.tokenenchant.reflect;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.core.internal.io.stream.NameResolver;
import com.welvinia.tokenenchant.version.VersionChecker;
import com.welvinia.tokenenchant.core.util.BaseModule;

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

public class ReflectionHelper extends BaseModule {

    private static String version;
    private static Method getHandleMethod;
    private static String[] markers;
    private static Method lookupMethod;

    private static final String[] encodedNames;

    static {
        String[] names = new String[17];
        java.util.Arrays.fill(names, "");
        int index = 0;

        // The name table is stored in two encoded segments made of length-prefixed parts
        String segment = "";
        int segmentLength = "".length();

        char prefixLength = '\u000b';
        int position = -1;
        int step = 100;
        boolean lastSegment = false;

        while (segmentLength > 0) {
            position += 1;
            String segmentPart = segment.substring(position, position + prefixLength);

            char[] keyArray = segmentPart.toCharArray();
            int keyIndex = 0;

            do {
                int xorKey;

                switch (keyIndex % 7) {
                    case 0:
                        xorKey = 21;
                        break;
                    case 1:
                        xorKey = 9;
                        break;
                    case 2:
                        xorKey = 50;
                        break;
                    case 3:
                        xorKey = 45;
                        break;
                    case 4:
                        xorKey = 58;
                        break;
                    case 5:
                        xorKey = 47;
                        break;
                    default:
                        xorKey = 10;
                        break;
                }

                keyArray[keyIndex] = (char) (keyArray[keyIndex] ^ (step ^ xorKey));
                keyIndex += 1;
            } while (keyIndex < keyArray.length);

            String result = new String(keyArray).intern();
            names[index++] = result;
            position += prefixLength;

            if (position < segmentLength) {
                prefixLength = segment.charAt(position);
                continue;
            }

            if (lastSegment) {
                break;
            }

            segment = "";
            segmentLength = "".length();
            prefixLength = '\u0012';
            position = -1;
            step = 30;
            lastSegment = true;
        }

        encodedNames = names;
        version = VersionChecker.getServerVersion();
        try {
            Class<?> getHandleMethodClass = loadNmsClass(encodedNames[15]);
            String handleMethod = encodedNames[10];
            Class<?>[] methodParameters = new Class<?>[0];
            String remappedMethodName = NameResolver.remapMethodName(handleMethod, getHandleMethodClass, methodParameters);
            getHandleMethod = getHandleMethodClass.getMethod(remappedMethodName, methodParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        markers = new String[0];

        try {
            loadCraftClass(encodedNames[6]);
            Class<?> lookupMethodClass = loadCraftClass(encodedNames[2]);
            Class<?>[] methodParameters = { String.class };
            String remappedLookupMethodName = NameResolver.remapMethodName("", lookupMethodClass, methodParameters);
            lookupMethod = lookupMethodClass.getDeclaredMethod(remappedLookupMethodName, methodParameters);
        } catch (Throwable ignored) {
        }
    }

    public static Object getPlayerHandle(Player player) {
        try {
            return getHandleMethod.invoke(player);
        } catch (Exception e) {
            if(CoreSettings.debug) {
            	e.printStackTrace();
            }
            return null;
        }
    }

    public static Class<?> loadCraftClass(String className) {
        try {
            String fullClassName = NameResolver.remapDescriptor(encodedNames[13] + version + "" + className);
            return Class.forName(fullClassName);
        } catch (Exception e) {
            if(CoreSettings.debug) {
            	e.printStackTrace();
            }
            return null;
        }
    }

    public static Class<?> loadNmsClass(String className) {
        try {
            String fullClassName = NameResolver.remapDescriptor(encodedNames[3] + version + "" + className);
            return Class.forName(fullClassName);
        } catch (Exception e) {
            if(CoreSettings.debug) {
            	e.printStackTrace();
            }
            return null;
        }
    }

    public static Object invokeHiddenMethod(final Object target) {
        try {
            Class<?> targetClass = target.getClass();
        	String methodName = encodedNames[11];

            Class<?>[] parameterTypes = new Class<?>[0]; 
            String remappedMethodName = NameResolver.remapMethodName(methodName, targetClass, parameterTypes);

            final Method declaredMethod = targetClass.getDeclaredMethod(remappedMethodName, parameterTypes);
            declaredMethod.setAccessible(true);

            return declaredMethod.invoke(target);
        } catch (final ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static String readResourceValue(Class<?> clazz, String... segments) {

        boolean active = false;
        String result = null;

        try {
            String resourcePath = '/' + clazz.getName().replace('.', '/') + encodedNames[12];
            URL resourceUrl = clazz.getResource(resourcePath);

            BufferedReader reader = openClassResource(clazz, resourceUrl);

            String line;
            while (reader != null && (line = reader.readLine()) != null) {

                if (line.contains(segments[0])) {
                    active = true;
                }

                if (!line.contains(segments[1])) {
                    continue;
                }

                if (!line.contains(segments[2])) {
                    continue;
                }

                int segmentStart = line.indexOf(segments[1]) + segments[1].length();
                result = line.substring(segmentStart, line.indexOf(segments[2]));
            }

            reader.close();
        } catch (Exception e) {
            if(CoreSettings.debug) {
            	e.printStackTrace();
            }
        }

        return active ? result : null;
    }

    private static BufferedReader openClassResource(Class<?> clazz, java.net.URL resourceUrl) {

        BufferedReader reader = null;
        String resourcePath = clazz.getName().replace('.', '/') + encodedNames[12];

        try {
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            if (codeSource == null) {
                return null;
            }

            URL location = codeSource.getLocation();
            File jarFile = new File(location.toURI());
            JarFile jar = new JarFile(new File(location.toURI()));
            JarInputStream inputStream = new JarInputStream(new FileInputStream(jarFile));

            JarEntry jarEntry;
            while (true) {
                jarEntry = inputStream.getNextJarEntry();
                if (jarEntry == null) {
                    return reader;
                }
                if (jarEntry.getName().equals(resourcePath)) break;
            }

            reader = new BufferedReader(new InputStreamReader(jar.getInputStream(jarEntry)));
        } catch (Exception ignored) {
        }

        return reader;
    }

    private static boolean matchesVersion(Class<?> clazz, String resourceKey, Class<?>... classesToCheck) {

        String versionMarker1 = readResourceValue(clazz, encodedNames[9], encodedNames[5], encodedNames[1], encodedNames[16]);
        boolean result = true;

        String classMarker = "" + clazz.getName().hashCode();

        for (Class<?> current : classesToCheck) {
            try {
                String extracted = (String) findField(current, resourceKey, true).get(null);
                String normalized = extracted.replace(classMarker, "");
                if (versionMarker1 != null && !normalized.equals(versionMarker1)) {
                    result = false;
                }
            } catch (Exception e) {
                return false;
            }

            if (!result) {
                break;
            }
        }

        return result;
    }

    private static String readMarkedValue(Class<?> clazz, String resourceKey, String classMarker, int multiplier) {
        String result = null;
        try {
            Field field = findField(clazz, resourceKey, true);
            field.setAccessible(true);
            String rawValue = (String) field.get(null);
            long parsed = Long.parseLong(classMarker);
            long computedNumber = parsed * (long) multiplier;
            String computedString = "" + computedNumber;
            int startIndex = computedString.length();
            int endIndex = rawValue.lastIndexOf(classMarker);
            result = rawValue.substring(startIndex, endIndex);
        } catch (Exception e) {
            if(CoreSettings.debug) {
            	e.printStackTrace();
            }
        }
        return result;
    }

    private static boolean verifyHashedFields(Class<?> clazz, String resourceKey, Class<?>... classesToCheck) {
        String versionString = readResourceValue(clazz, encodedNames[0], encodedNames[4], encodedNames[14], encodedNames[7]);
        String classNameMarker = "" + clazz.getName().hashCode();
        String baseValue = readMarkedValue(clazz, resourceKey, classNameMarker, 1);

        if (baseValue != null && versionString != null) {
            if (versionString.equals(baseValue)) {
                int multiplier = 2;
                for (Class<?> current : classesToCheck) {
                    String checkedValue = readMarkedValue(current, resourceKey, classNameMarker, multiplier);
                    if (checkedValue == null) {
                        return false;
                    }
                    boolean matches = checkedValue.equals(baseValue);

                    if (!matches) {
                        return false;
                    }
                    multiplier++;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    private static int parseIntOrZero(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static boolean checkMethodSignature(Class<?> clazz, String methodName, String deobfName, String... segments) {

        Method resolvedMethod = null;

        String targetMethod = segments[0];
        String methodSig = segments[1];
        String methodSig2 = segments[2];
        String methodSig3 = segments[3];

        parseIntOrZero(methodSig);
        parseIntOrZero(methodSig2);
        parseIntOrZero(methodSig3);

        boolean found1 = false;
        boolean found2 = false;

        try {
            final Class<?>[] parameterTypes = new Class<?>[0];
            final String remappedMethodName = NameResolver.remapMethodName(targetMethod, clazz, parameterTypes);
            final Method m = clazz.getDeclaredMethod(remappedMethodName, parameterTypes);
            m.setAccessible(true);
            resolvedMethod = m;
        } catch (Throwable ignored) {
        	ignored.printStackTrace();
        }


        try {
            String resourcePath = '/' + clazz.getName().replace('.', '/') + encodedNames[12];
            URL resourceUrl = clazz.getResource(resourcePath);

            BufferedReader reader = openClassResource(clazz, resourceUrl);

            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    found1 = line.contains(targetMethod) || found1;

                    boolean allSegments = line.contains(methodSig) && line.contains(methodSig2) && line.contains(methodSig3);
                    found2 = allSegments || found2;

                    if (found1 && found2) {
                        // a blocked marker on the matching line rejects it; the first marker only counts without a resolved method
                        for (int i = resolvedMethod != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                found2 = false;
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

        boolean result = found1 && found2;

        if (result && resolvedMethod != null) {
            try {
                resolvedMethod.setAccessible(true);
                resolvedMethod.invoke(null);
                return result;
            } catch (RuntimeException ex) {
                return false;
            } catch (Throwable ex) {
                return result;
            }
        }

        return false;

    }
    private static boolean verifyMethodPatterns(Class<?> clazz, String methodName, String deobfName, String... segments) {

        Method resolvedMethod = null;

        String targetMethod = segments[0];
        String methodSig = segments[1];
        String methodSig2 = segments[2];
        String methodSig3 = segments[3];

        parseIntOrZero(methodSig);
        parseIntOrZero(methodSig2);
        parseIntOrZero(methodSig3);

        boolean found1 = false;
        boolean found2 = false;

        try {
            final Class<?>[] parameterTypes = new Class<?>[0];
            final String remappedMethodName = NameResolver.remapMethodName(targetMethod, clazz, parameterTypes);
            final Method m = clazz.getDeclaredMethod(remappedMethodName, parameterTypes);
            m.setAccessible(true);
            resolvedMethod = m;
        } catch (Throwable ignored) {
        	ignored.printStackTrace();
        }


        try {
            String resourcePath = '/' + clazz.getName().replace('.', '/') + encodedNames[12];
            URL resourceUrl = clazz.getResource(resourcePath);

            BufferedReader reader = openClassResource(clazz, resourceUrl);

            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    found1 = line.contains(targetMethod) || found1;

                    boolean allSegments = line.contains(methodSig) && line.contains(methodSig2) && line.contains(methodSig3);
                    found2 = allSegments || found2;

                    if (found1 && found2) {
                        // a blocked marker on the matching line rejects it; the first marker only counts without a resolved method
                        for (int i = resolvedMethod != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                found2 = false;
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

        boolean result = found1 && found2;

        if (result && resolvedMethod != null) {
            try {
                resolvedMethod.setAccessible(true);
                resolvedMethod.invoke(null);
                return result;
            } catch (RuntimeException ex) {
                return false;
            } catch (Throwable ex) {
                return result;
            }
        }

        return false;

    }

    private static long parseLongOrZero(String value) {
        long result = 0L;
        try {
            result = Long.parseLong(value);
        } catch (Throwable ignored) {
        }
        return result;
    }

    private static String extractMethodResult(Class<?> clazz, String methodName, String deobfName, String... segments) {
        String result = "";
        boolean found1 = false;
        boolean found2 = false;
        Method targetMethod = null;

        String methodName2 = segments[0];
        String segmentA = segments[1];
        String segmentB = segments[2];
        String segmentC = segments[3];
        String segmentD = segments[4];
        String segmentE = segments[5];
        String segmentF = segments[6];
        String segmentG = segments[7];

        parseIntOrZero(segmentB);
        parseIntOrZero(segmentC);
        parseIntOrZero(segmentD);
        parseIntOrZero(segmentE);
        parseIntOrZero(segmentF);
        parseIntOrZero(segmentG);


        try {
            Class<?>[] parameterTypes = new Class<?>[0];
            String remappedMethodName = NameResolver.remapMethodName(methodName2, clazz, parameterTypes);
            Method m = clazz.getDeclaredMethod(remappedMethodName, parameterTypes);
            m.setAccessible(true);
            targetMethod = m;
        } catch (Throwable ignored) {
        	ignored.printStackTrace();
        }

        try {
            String resourcePath = '/' + clazz.getName().replace('.', '/') + encodedNames[8];
            URL resourceUrl = clazz.getResource(resourcePath);

            BufferedReader reader = openClassResource(clazz, resourceUrl);

            if (reader != null) {
                String line = reader.readLine();
                while (line != null) {
                    found1 = line.contains(methodName2) || found1;

                    boolean allSegments = line.contains(segmentA) && line.contains(segmentB)
                            && line.contains(segmentC) && line.contains(segmentD)
                            && line.contains(segmentE) && line.contains(segmentF)
                            && line.contains(segmentG);
                    found2 = allSegments || found2;

                    if (found1 && found2) {
                        // a blocked marker on the matching line rejects it; the first marker only counts without a resolved method
                        for (int i = targetMethod != null ? 0 : 1; i < markers.length; i++) {
                            if (line.contains(markers[i])) {
                                found2 = false;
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

        boolean matched = found1 && found2;

        if (matched && targetMethod != null) {
            try {
                targetMethod.setAccessible(true);
                Object invokeResult = targetMethod.invoke(null);
                return (String) invokeResult;
            } catch (Throwable ignored) {
                return result;
            }
        }

        return result;

    }

    public static Object invokeLookupMethod(String arg) {

        Object result = null;
        Exception exception = null;

        if (lookupMethod != null) {

            try {
                String prefix = "";
                String suffix = "";
                String argString = prefix + arg + suffix;
                result = lookupMethod.invoke(null, argString);
                return result;
            } catch (InvocationTargetException | IllegalAccessException ex) {
                exception = ex;
            }

            if (exception instanceof InvocationTargetException) {
                ((InvocationTargetException) exception).getTargetException().printStackTrace();
            } else {
                exception.printStackTrace();
            }
        }

        return result;
    }
}
