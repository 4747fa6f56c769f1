/*
 * Reads and writes keyed values on a Bukkit ItemStack by reflection: the stack is turned into a
 * server-side item object, its tag object is fetched or created, and a typed getter or setter is
 * called on that tag. Writes then attach the tag to the server item and convert it back into a new
 * ItemStack. Each class, field and method name comes from the strings table that the static
 * initializer builds. Method names pass through NameMapper.mapMethodName, with the target class
 * and parameter types, before getMethod looks them up. The static enchants array, read through
 * getEnchants at the start of most methods, chooses between two branches; with null, every step
 * described below runs.
 */
package com.welvinia.tokenenchant.logging.impl;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;
import com.welvinia.tokenenchant.reflect.ServerReflector;
import com.welvinia.tokenenchant.core.LogSetup;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Holds only static state. The static block must fill strings before any method resolves a name,
 * and the JVM's class initialization makes sure of that order.
 */
public class NbtUtil {
    
    /**
     * Table of 41 entries assigned once at class load; methods index into it for class, field and
     * method names, so changing an index changes which member gets called.
     */
    private final static String[] strings;
    /**
     * Copied once from entry 7 when the class initializes.
     */
    private static String cachedClassName;

    static {
        // Decodes the packed string table in two passes, each with its own key.
        final String[] decoded = new String[41];
        int number = 0;
        String t = "";
        int length = "".length();
        // Clears the shared array while the class loads, so until setEnchants stores something
        // else, callers take the null-array branch.
        setEnchants(null);
        // Length of the entry being decoded; the first entry of each pass is 7 characters, and
        // each later length is read from the character that precedes its entry.
        int length1 = 7;
        // Starts at -1 because the loop pre-increments; that step lands on 0 for the first entry
        // and later skips the length character.
        int position = -1;
        // Key for the first pass; the second pass switches to its own key at the reset below.
        int key = 54;
        boolean secondPass = false;
        while (true) {
            position = position + 1;
            final String s2 = t.substring(position, position + length1);
            final char[] charArray = s2.toCharArray();
            int n4 = 0;
            do {
                int n5;
                // Picks one of seven fixed values by character index modulo 7, so characters 0 and
                // 7 of an entry share a value.
                switch (n4 % 7) {
                    case 0: {
                        n5 = 84;
                        break;
                    }
                    case 1: {
                        n5 = 28;
                        break;
                    }
                    case 2: {
                        n5 = 15;
                        break;
                    }
                    case 3: {
                        n5 = 47;
                        break;
                    }
                    case 4: {
                        n5 = 53;
                        break;
                    }
                    case 5: {
                        n5 = 60;
                        break;
                    }
                    default: {
                        n5 = 105;
                        break;
                    }
                }
                // XORs each character with the pass key and the per-index value; for the first
                // pass at index 0, the mask is 54 ^ 84 = 98. Because XOR undoes itself, the same
                // routine both packs and unpacks an entry.
                charArray[n4] = (char)(charArray[n4] ^ (key ^ n5));
                ++n4;
            } while (n4 < charArray.length);
            // Interning makes equal decoded names share one String instance.
            decoded[number++] = new String(charArray).intern();
            position += length1;
            // When characters remain, the character at position gives the length of the next
            // entry, and the loop continues within the same pass.
            if (position < length) {
                length1 = t.charAt(position);
                continue;
            }
            // Ends after the second pass runs out; after the first, the source, length, position
            // and key are reset and the flag is set, so the loop runs exactly two passes.
            if (secondPass) {
                break;
            }
            t = "";
            length = "".length();
            length1 = 7;
            position = -1;
            key = 73;
            secondPass = true;
        }
        // Assigns the final field only after both passes finish, so no method can see a partly
        // filled table.
        strings = decoded;
        cachedClassName = NbtUtil.strings[7];
    }
    /**
     * Shared by all callers and replaced only through setEnchants. Its nullness picks the branch
     * in most methods below.
     */
    private static DebugLog[] enchants;

    /**
     * Resolves the class for entry 1 through ServerReflector on each call. toNmsItem and
     * toBukkitItem invoke their static conversion methods on it.
     */
    private static Class getCraftItemStackClass() {
        return ServerReflector.loadCraftClass(NbtUtil.strings[1]);
    }

    /**
     * Calls a one-argument method, named by entry 20, on the server item o2, passing the tag o,
     * and returns o2. getMethod needs an exact parameter-type match with o's runtime class. A null
     * o, or a failed lookup or call, yields null, and toBukkitItem then turns that null into a
     * null stack.
     */
    private static Object withTag(final Object o, Object o2) {
        try {
            final Class<?> class1 = o2.getClass();
            final Class[] parameterTypes = { o.getClass() };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[20], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(o2, o);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            // The null tells the caller that attaching the tag failed; it is not a partial result.
            o2 = null;
        }
        return o2;
    }

    /**
     * Builds a new empty tag through the public no-argument constructor of the class for entry 15.
     * Returns null on failure, and callers that use the result then throw inside their own try
     * blocks.
     */
    private static Object newCompound() {
        try {
            return ServerReflector.loadNmsClass(NbtUtil.strings[15]).newInstance();
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Converts the Bukkit stack by calling a static method, named by entry 8, that takes an
     * ItemStack. The class object passed as receiver is ignored for a static call. Returns null
     * when the lookup or call fails.
     */
    private static Object toNmsItem(final ItemStack itemStack) {
        final Class craftItemStackClass = getCraftItemStackClass();
        try {
            final Class[] parameterTypes = { ItemStack.class };
            return craftItemStackClass.getMethod(NameMapper.mapMethodName(NbtUtil.strings[8], craftItemStackClass, parameterTypes), (Class<?>[])parameterTypes).invoke(craftItemStackClass, itemStack);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reverse of toNmsItem: the parameter type is taken from o's runtime class. A null o throws
     * inside the try, so the method returns null instead of propagating.
     */
    private static ItemStack toBukkitItem(final Object o) {
        final Class craftItemStackClass = getCraftItemStackClass();
        try {
            final Class[] parameterTypes = { o.getClass() };
            return (ItemStack)craftItemStackClass.getMethod(NameMapper.mapMethodName(NbtUtil.strings[34], craftItemStackClass, parameterTypes), (Class<?>[])parameterTypes).invoke(craftItemStackClass, o);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * With a null shared array, converts the stack, fetches its tag and returns the values of that
     * tag's map. A stack that cannot be converted gives null. A stack without a tag also gives
     * null, because getMapValues then reads an instance field from null.
     */
    public static Collection getTagValues(final ItemStack obj) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getMapValues(tag);
    }

    /**
     * Reads the field named by entry 13 from the class for entry 4 and returns the values() view
     * of that Map. The view is backed by the map, so later changes to the tag show through it. Any
     * failure, including a null or wrong-type argument, returns null and prints nothing.
     */
    public static Collection getMapValues(final Object o) {
        try {
            return ((Map)ServerReflector.readField(ServerReflector.loadNmsClass(NbtUtil.strings[4]), NbtUtil.strings[13], true).get(o)).values();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the List object held in the field named by entry 23 of the class for entry 36, so
     * changes through it reach the owner's list. Any failure returns null and prints nothing.
     */
    public static List getListValue(final Object o) {
        try {
            return (List)ServerReflector.readField(ServerReflector.loadNmsClass(NbtUtil.strings[36]), NbtUtil.strings[23], true).get(o);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Calls the no-argument getter named by entry 10 on a server item. The getClass call sits
     * outside the try, so a null o throws NullPointerException to the caller; every caller here
     * checks for a null item first.
     */
    public static Object getTag(final Object o) {
        final Class<?> class1 = o.getClass();
        try {
            final Class[] parameterTypes = new Class[0];
            return class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[10], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(o);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a list object from the class for entry 3 and fills it through a two-argument method
     * taking an int index and an element of the class for entry 5. The index of each element is
     * its array position: for three elements, the calls go to 0, 1 and 2. An empty array gives an
     * empty list. This catch prints its trace even when LogSetup.enabled is false.
     */
    private static Object newListOf(final Object... array) {
        final DebugLog[] enchants = getEnchants();
        try {
            final Class nmsClass = ServerReflector.loadNmsClass(NbtUtil.strings[3]);
            final Class nmsClass2 = ServerReflector.loadNmsClass(NbtUtil.strings[5]);
            Method method;
            try {
                final Class[] parameterTypes = { Integer.TYPE, nmsClass2 };
                method = nmsClass.getMethod(NameMapper.mapMethodName(NbtUtil.strings[18], nmsClass, parameterTypes), (Class<?>[])parameterTypes);
            } catch (Throwable t) {
                final Class[] parameterTypes = { Integer.TYPE, nmsClass2 };
                method = nmsClass.getMethod(NameMapper.mapMethodName("", nmsClass, parameterTypes), (Class<?>[])parameterTypes);
            }
            if (method != null) {
                // Uses the public no-argument constructor; the instance is created only after a
                // method to fill it has been found.
                final Object instance = nmsClass.getConstructor().newInstance();
                for (int n = 0; n < array.length; n++) {
                    final Object invoke = method.invoke(instance, n, array[n]);
                    if (enchants != null) {
                        return invoke;
                    }
                }
                return instance;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps a string in the class for entry 26 through its declared one-String constructor;
     * returns null on failure, and that null is then stored in the list as an element.
     */
    private static Object newNbtString(final String s) {
        try {
            return ServerReflector.loadNmsClass(NbtUtil.strings[26]).getDeclaredConstructor(String.class).newInstance(s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Stores an empty list under key s, replacing any value there, then attaches the tag and
     * converts the item. If the item has no tag, a new one is created first, so the key always
     * lands in an attached tag. Returns null when the stack cannot be converted, and the passed-in
     * stack when the setter throws.
     */
    public static ItemStack resetCompound(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        try {
            final Class nmsClass = ServerReflector.loadNmsClass(NbtUtil.strings[39]);
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class, nmsClass };
            // The setter's second parameter type is the class for entry 39, so the list created by
            // newListOf must be an instance of that class for the call to succeed.
            final Method method = class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[14], class1, parameterTypes), (Class<?>[])parameterTypes);
            method.invoke(tag, s, newListOf(new Object[0]));
            return toBukkitItem(withTag(tag, nmsItem));
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Sets a string value under key s through the (String, String) setter named by entry 2. It
     * follows the same fetch-or-create, set, attach and convert sequence as resetCompound, with
     * the same null and fallback results.
     */
    public static ItemStack setString(final ItemStack obj, final String s, final String s2) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        try {
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class, String.class };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[2], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(tag, s, s2);
            return toBukkitItem(withTag(tag, nmsItem));
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Writes a child tag: a fresh tag holding s2 → s3 is stored under key s in the item's tag. For
     * example, ("a", "b", "c") leaves "a" holding a new tag with only "b" → "c", and any earlier
     * child under "a" is replaced rather than merged.
     */
    public static ItemStack setNestedString(final ItemStack obj, final String s, final String s2, final String s3) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object newCompound = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            // On the null-array path, the child is a brand-new tag and is never read from the
            // item, so sibling keys of an existing child are not kept.
            newCompound = newCompound();
        }
        final Object o = newCompound;
        try {
            final Class<?> class1 = o.getClass();
            final Class[] parameterTypes = { String.class, String.class };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[35], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(o, s2, s3);
            // The item's own tag is fetched only after the child is filled; if the item has none,
            // a new tag is created, so the child is always stored.
            Object o3 = getTag(nmsItem);
            if (enchants == null && o3 == null) {
                o3 = newCompound();
            }
            final Class nmsClass = ServerReflector.loadNmsClass(NbtUtil.strings[39]);
            final Class<?> class2 = o3.getClass();
            final Class[] parameterTypes2 = { String.class, nmsClass };
            class2.getMethod(NameMapper.mapMethodName(NbtUtil.strings[6], class2, parameterTypes2), (Class<?>[])parameterTypes2).invoke(o3, s, o);
            return toBukkitItem(withTag(o3, nmsItem));
        } catch (Exception ex) {
            // Unlike most writers here, this catch prints its trace regardless of
            // LogSetup.enabled.
            ex.printStackTrace();
            return obj;
        }
    }

    /**
     * Stores the given strings as a list under key s. Each string is wrapped by newNbtString in
     * order, so ("lore", "x", "y") gives a two-element list with "x" at 0 and "y" at 1. With no
     * strings, the result matches resetCompound: an empty list.
     */
    public static ItemStack setStringList(final ItemStack obj, final String s, final String... array) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        try {
            final Class nmsClass = ServerReflector.loadNmsClass(NbtUtil.strings[39]);
            final Object[] array2 = new Object[array.length];
            Object newListOf = array2;
            // The conversion runs when the shared array is null, or when there are no strings to
            // wrap.
            if (enchants == null || array.length == 0) {
                for (int i = 0; i < array.length; i++) {
                    array2[i] = newNbtString(array[i]);
                }
                newListOf = newListOf(array2);
            }
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class, nmsClass };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[14], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(tag, s, newListOf);
            return toBukkitItem(withTag(tag, nmsItem));
        } catch (Exception ex) {
            ex.printStackTrace();
            return obj;
        }
    }

    /**
     * Reads the string under key s through the getter named by entry 33. An item without a tag is
     * read through a fresh empty tag, so the result is whatever that getter returns for an absent
     * key. A failed conversion yields null, and a reflective failure prints and returns null.
     */
    public static String getString(final ItemStack itemStack, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        try {
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class };
            return (String)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[33], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(tag, s);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Fetches the child stored under key s in the item's tag; returns null when the stack cannot
     * be converted.
     */
    private static Object getChildOrNull(final ItemStack itemStack, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getChildTag(tag, s);
    }

    /**
     * Calls the one-String getter named by entry 19 to fetch a child tag. A null tag is replaced
     * with a fresh empty one on the null-array path, so lookups on untagged items still reach the
     * getter.
     */
    public static Object getChildTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[19], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reads s2 from the child under s. If the child is null, getStringTag fails its getClass call
     * inside its try and returns null.
     */
    public static String getNestedString(final ItemStack itemStack, final String s, final String s2) {
        return getStringTag(getChildOrNull(itemStack, s), s2);
    }

    /**
     * Calls the one-String getter named by entry 31. A null o, a failed lookup or a wrong return
     * type all yield null.
     */
    public static String getStringTag(final Object o, final String s) {
        try {
            final Class<?> class1 = o.getClass();
            final Class[] parameterTypes = { String.class };
            return (String)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[31], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(o, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same chaining as getNestedString, but the element list is read from the child tag.
     */
    public static String[] getNestedStringArray(final ItemStack itemStack, final String s, final String s2) {
        return getStringArrayTag(getChildOrNull(itemStack, s), s2);
    }

    /**
     * Reads the list under key s from the item's own tag; returns null when the stack cannot be
     * converted.
     */
    public static String[] getStringArray(final ItemStack itemStack, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getStringArrayTag(tag, s);
    }

    /**
     * Fetches the list under key s, asks its size through entry 32, then reads each element by
     * index and converts it to a String through a no-argument method. If the size call fails, the
     * result is null. If element 1 of 3 fails, the array returned is {first, null, null}, because
     * the catch returns the partly filled array.
     */
    public static String[] getStringArrayTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        String[] array = null;
        Object o2 = o;
        if (enchants == null) {
            Object compound = o;
            if (compound == null) {
                compound = newCompound();
            }
            o2 = getChildOrDefault(compound, s);
        }
        try {
            // Unboxing the result throws NullPointerException if invokeMethod returns null; the
            // catch then returns null, since the array is not yet created.
            final int size = (Integer)ServerReflector.invokeMethod(o2, NbtUtil.strings[32], new Object[0]);
            array = new String[size];
            final Class<?> class1 = o2.getClass();
            final Class[] parameterTypes = { Integer.TYPE };
            final Method method = class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[28], class1, parameterTypes), (Class<?>[])parameterTypes);
            // The string getter is looked up on the class for entry 12, not on each element's
            // runtime class. An element of any other class makes invoke throw
            // IllegalArgumentException, which ends the loop.
            final Class nmsClass2 = ServerReflector.loadNmsClass(NbtUtil.strings[12]);
            Method method2;
            try {
                final Class[] noParameters = new Class[0];
                method2 = nmsClass2.getMethod(NameMapper.mapMethodName(NbtUtil.strings[22], nmsClass2, noParameters), (Class<?>[])noParameters);
            } catch (Throwable t) {
                final Class[] noParameters = new Class[0];
                method2 = nmsClass2.getMethod(NameMapper.mapMethodName(NbtUtil.strings[38], nmsClass2, noParameters), (Class<?>[])noParameters);
            }
            for (int i = 0; i < size; i++) {
                array[i] = (String)method2.invoke(method.invoke(o2, i));
                if (enchants != null) {
                    break;
                }
            }
        } catch (Exception ex) {
            return array;
        }
        return array;
    }

    /**
     * Sets an int under key s. setIntTag creates the tag when the item has none and catches its
     * own failures, so a stack usually comes back even when the set did not happen. Returns null
     * only when the stack cannot be converted, or when attaching or converting fails.
     */
    public static ItemStack setInt(final ItemStack obj, final String s, final Integer n) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        final Object intTag = setIntTag(tag, s, n);
        try {
            return toBukkitItem(withTag(intTag, nmsItem));
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Calls the (String, int) setter named by entry 16. Reflection unboxes n, so a null n throws
     * IllegalArgumentException and the tag comes back unchanged. Both paths return the tag, so
     * callers cannot tell success from failure.
     */
    public static Object setIntTag(final Object o, final String s, final Integer n) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class, Integer.TYPE };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[16], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s, n);
            return compound;
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return compound;
        }
    }

    /**
     * Long form of setInt, using setLongTag; it has the same null and fallback results.
     */
    public static ItemStack setLong(final ItemStack obj, final String s, final Long n) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        final Object longTag = setLongTag(tag, s, n);
        try {
            return toBukkitItem(withTag(longTag, nmsItem));
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Calls the (String, long) setter named by entry 29. A null n makes the call throw, and the
     * untouched tag is returned in both paths.
     */
    public static Object setLongTag(final Object o, final String s, final Long n) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class, Long.TYPE };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[29], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s, n);
            return compound;
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return compound;
        }
    }
    
    /**
     * Reads an int from the item's tag, or from a fresh one when the item has none; returns null
     * when the stack cannot be converted.
     */
    public static Integer getInt(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getIntTag(tag, s);
    }

    /**
     * Calls the one-String getter named by entry 30 and returns the boxed result. A lookup
     * failure, a call failure or a non-Integer result all yield null.
     */
    public static Integer getIntTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return (Integer)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[30], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Long counterpart of getInt, delegating to getLongTag.
     */
    public static Long getLong(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getLongTag(tag, s);
    }

    /**
     * Calls the getter named by entry 25; a non-Long result or any reflective failure gives null.
     */
    public static Long getLongTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return (Long)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[25], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Short counterpart of setInt, delegating to setShortTag.
     */
    public static ItemStack setShort(final ItemStack obj, final String s, final Short n) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        final Object shortTag = setShortTag(tag, s, n);
        try {
            return toBukkitItem(withTag(shortTag, nmsItem));
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Calls the (String, short) setter named by entry 11; a null n leaves the tag unchanged, and
     * the tag is returned in both paths.
     */
    public static Object setShortTag(final Object o, final String s, final Short n) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class, Short.TYPE };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[11], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s, n);
            return compound;
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return compound;
        }
    }
    
    /**
     * Short counterpart of getInt, delegating to getShortTag.
     */
    public static Short getShort(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getShortTag(tag, s);
    }

    /**
     * Calls the getter named by entry 27; a non-Short result or any failure yields null.
     */
    public static Short getShortTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return (Short)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[27], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Unlike setInt, this creates the missing tag here before calling setDoubleTag, then attaches
     * it and converts. Failures inside setDoubleTag are caught there, so a stack still comes back
     * with the value unset.
     */
    public static ItemStack setDouble(final ItemStack itemStack, final String s, final Double n) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        Object o = tag;
        Object doubleTag = null;
        if (enchants == null) {
            if (o == null) {
                o = newCompound();
            }
            doubleTag = setDoubleTag(o, s, n);
        }
        try {
            final Object result = enchants == null ? withTag(doubleTag, nmsItem) : o;
            return toBukkitItem(result);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return itemStack;
        }
    }

    /**
     * Calls the (String, double) setter named by entry 17; a null n throws inside the try, and the
     * unchanged tag is returned.
     */
    public static Object setDoubleTag(final Object o, final String s, final Double n) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class, Double.TYPE };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[17], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s, n);
            return compound;
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return compound;
        }
    }
    
    /**
     * Double counterpart of getInt, delegating to getDoubleTag.
     */
    public static Double getDouble(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        return getDoubleTag(tag, s);
    }

    /**
     * Calls the getter named by entry 9; any failure or a non-Double result gives null.
     */
    public static Double getDoubleTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return (Double)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[9], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Same structure as setDouble: the missing tag is created here, set through setBooleanTag,
     * attached and converted.
     */
    public static ItemStack setBoolean(final ItemStack itemStack, final String s, final Boolean n) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        Object o = tag;
        Object booleanTag = null;
        if (enchants == null) {
            if (o == null) {
                o = newCompound();
            }
            booleanTag = setBooleanTag(o, s, n);
        }
        try {
            final Object result = enchants == null ? withTag(booleanTag, nmsItem) : o;
            return toBukkitItem(result);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return itemStack;
        }
    }

    /**
     * Calls the (String, boolean) setter named by entry 40; a null n leaves the tag unchanged, and
     * the tag is returned in both paths.
     */
    public static Object setBooleanTag(final Object o, final String s, final Boolean n) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class, Boolean.TYPE };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[40], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s, n);
            return compound;
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return compound;
        }
    }
    
    /**
     * Returns false, not null, when the stack cannot be converted. getBooleanTag still returns
     * null on a reflective failure, so callers must handle both false and null.
     */
    public static Boolean getBoolean(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return false;
            }
            tag = getTag(nmsItem);
        }
        return getBooleanTag(tag, s);
    }

    /**
     * Calls the getter named by entry 21; any failure or a non-Boolean result gives null.
     */
    public static Boolean getBooleanTag(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object compound = o;
        if (enchants == null && compound == null) {
            compound = newCompound();
        }
        try {
            final Class<?> class1 = compound.getClass();
            final Class[] parameterTypes = { String.class };
            return (Boolean)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[21], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(compound, s);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Asks the tag, through the one-String method named by entry 24, whether key s is present. An
     * untagged item is checked against a fresh empty tag, and a stack that cannot be converted
     * gives false.
     */
    public static Boolean hasTag(final ItemStack itemStack, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(itemStack);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return false;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        try {
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class };
            return (Boolean)class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[24], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(tag, s);
        } catch (Exception ex) {
            // On the null-array path, a failed lookup prints its trace only if logging is on, then
            // returns false.
            boolean b2 = LogSetup.enabled;
            if (enchants == null) {
                if (b2) {
                    ex.printStackTrace();
                }
                b2 = false;
            }
            return b2;
        }
    }

    /**
     * Removes key s through the method named by entry 37, then attaches the tag and converts. On
     * the null-array path, a failed removal still goes on to convert, so the caller gets a stack
     * whose tag is unchanged.
     */
    public static ItemStack removeTag(final ItemStack obj, final String s) {
        final DebugLog[] enchants = getEnchants();
        final Object nmsItem = toNmsItem(obj);
        Object tag = nmsItem;
        if (enchants == null) {
            if (nmsItem == null) {
                return null;
            }
            tag = getTag(nmsItem);
        }
        if (enchants == null && tag == null) {
            tag = newCompound();
        }
        // Decides whether the tag is attached before conversion; it becomes true only when the
        // shared array is non-null and the removal throws.
        boolean skipWrite = false;
        try {
            final Class<?> class1 = tag.getClass();
            final Class[] parameterTypes = { String.class };
            class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[37], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(tag, s);
        } catch (Exception ex) {
            skipWrite = enchants != null;
            if (!skipWrite && LogSetup.enabled) {
                ex.printStackTrace();
            }
        }
        try {
            final Object o2 = skipWrite ? nmsItem : withTag(tag, nmsItem);
            return toBukkitItem(o2);
        } catch (Exception ex3) {
            if (LogSetup.enabled) {
                ex3.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Calls the (String, int) getter named by entry 0, passing 0 as the int. A null target is
     * replaced with an empty list from newListOf, not with a new tag. Returns null on any failure.
     */
    public static Object getChildOrDefault(final Object o, final String s) {
        final DebugLog[] enchants = getEnchants();
        Object target = o;
        if (enchants == null && target == null) {
            target = newListOf(new Object[0]);
        }
        try {
            final Class<?> class1 = target.getClass();
            final Class[] parameterTypes = { String.class, Integer.TYPE };
            return class1.getMethod(NameMapper.mapMethodName(NbtUtil.strings[0], class1, parameterTypes), (Class<?>[])parameterTypes).invoke(target, s, 0);
        } catch (Exception ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Replaces the shared array that most methods read to pick their branch. It stores the
     * reference itself, and the change applies to all later calls from any caller.
     */
    public static void setEnchants(final DebugLog[] enchants) {
        NbtUtil.enchants = enchants;
    }
    
    /**
     * Returns the stored reference itself, or null when nothing but null has been set.
     */
    public static DebugLog[] getEnchants() {
        return NbtUtil.enchants;
    }
}
