/*
 * Reflection helpers in two groups. findSubclasses lists the class names at the location the owner
 * was loaded from, and optionally in every jar of a folder. It loads each class without
 * initialising it and keeps the concrete ones assignable to the type; failures are swallowed and
 * printed only in debug mode, so the result is whatever could be found. The member helpers walk up
 * the superclass chain to find fields and methods by name and make them accessible, while the
 * invoke and create helpers pick a method or constructor by testing the runtime argument types
 * through accepts.
 */
package com.welvinia.tokenenchant.core.util;

import com.welvinia.tokenenchant.core.CoreSettings;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Reflection helpers: finds the subclasses of a type in the plugin's own code and in
 * the jars of a folder, and reaches fields, methods and constructors by name.
 */
public class BaseModule {

    /**
     * Finds the classes of the code that the owner class was loaded from (a jar or a
     * classes directory) that extend or implement the given type.
     *
     * @param owner A class of the code to scan
     * @param type The type the found classes extend or implement
     * @return The classes found, neither abstract nor interfaces
     */
    public static <C extends Class<?>> List<C> findSubclasses(Class<?> owner, Class<?> type) {
        // A null folder means only the owner's own code is scanned.
        return findSubclasses(owner, type, null);
    }

    /**
     * Finds the classes that extend or implement the given type, in the code that the
     * owner class was loaded from and in the jars of the given folder.
     *
     * @param owner A class of the code to scan
     * @param type The type the found classes extend or implement
     * @param folder The folder whose jars are loaded and scanned too, or null
     * @return The classes found, neither abstract nor interfaces
     */
    public static <C extends Class<?>> List<C> findSubclasses(Class<?> owner, Class<?> type, File folder) {
        List<C> found = new ArrayList<>();
        // The owner's loader loads the scanned classes, and it is also the parent of the folder's
        // jar loader, so jar classes can see the plugin's own types.
        ClassLoader loader = owner.getClassLoader();

        try {
            // Without a code source there is no location to read, so the owner's code is skipped
            // and only the folder is scanned.
            CodeSource source = owner.getProtectionDomain().getCodeSource();
            if (source != null) {
                // The location URL becomes a File that is either a jar or a classes directory;
                // scan tells the two apart.
                scan(new File(source.getLocation().toURI()), type, loader, found);
            }
        } catch (Exception e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
        }

        // listFiles gives null when the folder is not a directory or can't be read; that case and
        // an empty listing both return only the owner's classes.
        File[] jars = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null || jars.length == 0) {
            return found;
        }

        try {
            URL[] urls = new URL[jars.length];
            for (int i = 0; i < jars.length; i++) {
                urls[i] = jars[i].toURI().toURL();
            }

            // the loader stays open: the classes found load their other classes through it
            ClassLoader jarLoader = new URLClassLoader(urls, loader);
            for (File jar : jars) {
                // All jars share one loader, so a class in one jar may refer to classes in
                // another.
                scan(jar, type, jarLoader, found);
            }
        } catch (Exception e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
        }

        return found;
    }

    @SuppressWarnings("unchecked")
    private static <C extends Class<?>> void scan(File location, Class<?> type, ClassLoader loader, List<C> found)
            throws IOException {
        List<String> entries = new ArrayList<>();

        if (location.isDirectory()) {
            Path root = location.toPath();
            try (Stream<Path> paths = Files.walk(root)) {
                // Paths are made relative to the root and use '/' separators, so they look like
                // jar entry names such as com/x/Foo.class on every platform.
                paths.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/'))
                        .filter(name -> name.endsWith(".class"))
                        .forEach(entries::add);
            }
        } else {
            try (JarFile jar = new JarFile(location)) {
                jar.stream().map(JarEntry::getName)
                        .filter(name -> name.endsWith(".class"))
                        .forEach(entries::add);
            }
        }

        for (String entry : entries) {
            // Drops the six characters of ".class" and turns slashes into dots: com/x/Foo.class
            // becomes com.x.Foo, and an inner class keeps its $, as in com.x.Foo$Bar.
            String className = entry.substring(0, entry.length() - 6).replace('/', '.');
            try {
                // not initialised: only the type is looked at
                Class<?> clazz = Class.forName(className, false, loader);
                // The type itself is left out, and so are interfaces and abstract classes, which
                // could not be instantiated.
                if (clazz != type && type.isAssignableFrom(clazz) && !clazz.isInterface()
                        && !Modifier.isAbstract(clazz.getModifiers())) {
                    found.add((C) clazz);
                }
            } catch (Throwable ignored) {
                // a class whose dependencies are missing can't be one of them
            }
        }
    }

    /**
     * Finds a field of the class or of its superclasses.
     *
     * @param clazz The class
     * @param name The field's name
     * @param forceAccess Whether a field that is not public is made accessible
     * @return The field, or null if there is none
     */
    public static Field findField(Class<?> clazz, String name, boolean forceAccess) {
        // The nearest declaration wins: a field declared in the class hides a field of the same
        // name in a superclass.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                // Without forceAccess a non-public field is still returned, but reading or writing
                // it later may fail with IllegalAccessException.
                if (forceAccess) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }

        return null;
    }

    /**
     * Sets a field of the target object; nothing happens if it can't be set.
     *
     * @param target The object
     * @param name The field's name
     * @param value The new value
     * @param forceAccess Whether a field that is not public is made accessible
     */
    public static void setFieldValue(Object target, String name, Object value, boolean forceAccess) {
        // The search starts at the target's runtime class, so fields declared in a subclass are
        // found.
        Field field = findField(target.getClass(), name, forceAccess);
        if (field == null) {
            return;
        }

        try {
            // The value must fit the field's type, or Field.set throws IllegalArgumentException,
            // which is not caught here.
            field.set(target, value);
        } catch (IllegalAccessException e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the value of a field.
     *
     * @param target The object, or null for a static field
     * @param clazz The class that has the field
     * @param name The field's name
     * @param forceAccess Whether a field that is not public is made accessible
     * @return The value
     */
    public static Object getFieldValue(Object target, Class<?> clazz, String name, boolean forceAccess)
            throws ReflectiveOperationException {
        // The class is passed apart from the target so that a static field can be read with a null
        // target.
        Field field = findField(clazz, name, forceAccess);
        if (field == null) {
            throw new NoSuchFieldException(name);
        }

        return field.get(target);
    }

    /**
     * Finds a method of the class or of its superclasses and makes it accessible.
     *
     * @param clazz The class
     * @param name The method's name
     * @param parameterTypes The method's parameter types
     * @return The method
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // Parameter types must match exactly, and the first class up the chain that declares the
        // method wins.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
        }

        throw new NoSuchMethodException(clazz.getName() + '.' + name);
    }

    /**
     * Gets a constructor of the class and makes it accessible.
     *
     * @param clazz The class
     * @param parameterTypes The constructor's parameter types
     * @return The constructor
     */
    public static <T> Constructor<T> getConstructor(Class<T> clazz, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // Constructors are not inherited, so only those declared by this class itself are found.
        Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor;
    }

    /**
     * Creates an instance of the named class with the constructor that takes the argument.
     *
     * @param type The type of the instance
     * @param className The name of the class to create
     * @param argument The constructor's argument
     * @return The new instance
     */
    public static <T> T createInstance(Class<T> type, String className, Object argument)
            throws ReflectiveOperationException {
        Object[] arguments = {argument};
        // Class.forName resolves through this class's loader. Only one-argument constructors can
        // match, and the first that accepts the argument is used, in getDeclaredConstructors
        // order, which is unspecified.
        for (Constructor<?> constructor : Class.forName(className).getDeclaredConstructors()) {
            if (accepts(constructor.getParameterTypes(), arguments)) {
                constructor.setAccessible(true);
                return type.cast(constructor.newInstance(arguments));
            }
        }

        throw new NoSuchMethodException(className + ".<init>");
    }

    /**
     * Calls a static method of the class.
     *
     * @param clazz The class
     * @param name The method's name
     * @param arguments The arguments
     * @return What the method returns
     */
    public static Object invokeMethod(Class<?> clazz, String name, Object[] arguments)
            throws ReflectiveOperationException {
        // The receiver is null, so the matched method must be static.
        return findCallable(clazz, name, arguments).invoke(null, arguments);
    }

    /**
     * Calls a method of the target object.
     *
     * @param target The object
     * @param name The method's name
     * @param arguments The arguments
     * @return What the method returns
     */
    public static Object invokeMethod(Object target, String name, Object[] arguments)
            throws ReflectiveOperationException {
        // The search starts at the target's runtime class.
        return findCallable(target.getClass(), name, arguments).invoke(target, arguments);
    }

    /**
     * Loads a class by its name.
     *
     * @param name The class's name
     * @return The class
     */
    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        // Resolved through this class's loader, and the class is initialised.
        return Class.forName(name);
    }

    /**
     * Takes the first method of that name whose parameters accept the arguments, looking through
     * the class's declared methods and then each superclass. getDeclaredMethods has no set order,
     * so when several overloads accept the arguments, which one is chosen is not fixed. Interface
     * default methods are not searched.
     */
    private static Method findCallable(Class<?> clazz, String name, Object[] arguments) throws NoSuchMethodException {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method.getParameterTypes(), arguments)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }

        throw new NoSuchMethodException(clazz.getName() + '.' + name);
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] arguments) {
        // The number of arguments must equal the number of parameters exactly; varargs are not
        // expanded.
        if (parameterTypes.length != arguments.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            // Boxes a primitive parameter type, so int becomes Integer and an Integer argument
            // matches an int parameter; reference types pass through unchanged.
            Class<?> parameterType = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            // A null argument fits any reference parameter but no primitive one, and a non-null
            // argument must be an instance of the boxed type. Example: (int, String) accepts {5,
            // null} but rejects {null, "a"}.
            if (arguments[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(arguments[i])) {
                return false;
            }
        }

        return true;
    }
}
