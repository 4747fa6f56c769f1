package com.welvinia.tokenenchant.util;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class Preconditions {

    /**
     * Throws an {@link IllegalArgumentException} if the given boolean
     * expression is false.
     *
     * @param expr The boolean expression that is checked
     * @param errorPrefix The error prefix. The error message is the prefix
     *                    followed by the passed parameter.
     * @param parameter Object that will be interpolated after the error message
     */
    public static void checkArgument(boolean expr, String errorPrefix, Object parameter) {
        if (!expr) {
            throw new IllegalArgumentException(errorPrefix + parameter);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the given boolean
     * expression is false.
     *
     * @see #checkArgument(boolean)
     *
     * @param expr The boolean expression that is checked
     * @param errorPrefix The error prefix. The error message is the prefix
     *                    followed by the passed parameter.
     * @param parameter Long that will be interpolated after the error message
     */
    public static void checkArgument(boolean expr, String errorPrefix, long parameter) {
        if (!expr) {
            throw new IllegalArgumentException(errorPrefix + parameter);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the given boolean
     * expression is false.
     *
     * @see #checkArgument(boolean)
     *
     * @param expr The boolean expression that is checked
     * @param errorPrefix The error prefix. The error message is the prefix
     *                    followed by the passed parameter.
     * @param parameter double that will be interpolated after the error message
     */
    public static void checkArgument(boolean expr, String errorPrefix, double parameter) {
        if (!expr) {
            throw new IllegalArgumentException(errorPrefix + parameter);
        }
    }
 
    /**
     * Throws an {@link IllegalArgumentException} if the given boolean
     * expression is false.
     *
     * @see #checkArgument(boolean, String)
     *
     * @param expr The boolean expression that is checked
     * @param message The error message of the thrown exception
     */
    public static void checkArgument(boolean expr, String message) {
        if (!expr) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the given boolean
     * expression is false.
     *
     * @see #checkArgument(boolean, String)
     * 
     * @param expr The boolean expression that is checked
     */
    public static void checkArgument(boolean expr) {
        if (!expr) {
            throw new IllegalArgumentException(messages[3]);
        }
    }

    /**
     * Checks that the given object is not null.
     *
     * Throws an {@link IllegalArgumentException} if the given object is null.
     *
     * @param reference The object reference that is checked
     */
    public static void checkNotNull(Object reference) {
        checkNotNull(reference, messages[8]);
    }

    /**
     * Checks that the given object is not null.
     *
     * Throws an {@link IllegalArgumentException} if the given object is null,
     * using the given error message.
     *
     * @param reference The object reference that is checked
     * @param message The error message of the thrown exception
     */
    public static void checkNotNull(Object reference, String message) {
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks that the given object array is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the array is empty or is
     * null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(Collection)
     *
     * @param array the array to check
     */
    public static void checkNotEmpty(Object[] array) {
        checkNotEmpty(array, messages[0]);
    }

    /**
     * Checks that the given object array is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the array is empty or is
     * null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(String)
     *
     * @param array the array to check
     * @param message The error message of the thrown exception
     */
    public static void checkNotEmpty(Object[] array, String message) {
        boolean disabled = isDisabled();
        if ((!disabled && array == null) || array.length == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks that the given collection is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the collection is empty or
     * is null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(Collection)
     *
     * @param collection the collection to check
     * @param message The error message of the thrown exception
     */
    public static void checkNotEmpty(Collection<?> collection, String message) {
        boolean disabled = isDisabled();
        if ((!disabled && collection == null) || collection.size() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
    * Checks that the given collection is not empty and not null.
    *
    * Throws an {@link IllegalArgumentException} if the collection is empty or
    * is null.
    *
    * @see #checkNotNull(Object)
    * @see #checkNotEmpty(Collection)
    *
    * @param collection the collection to check
    */
    public static void checkNotEmpty(Collection<?> collection) {
        checkNotEmpty(collection, messages[1]);
    }

    /**
     * Checks that the given map is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the map is empty or is
     * null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(Collection)
     *
     * @param map the map to check
     * @param message The error message of the thrown exception
     */
    public static void checkNotEmpty(Map<?,?> map, String message) {
        boolean enabled = getEnabled();
        if ((enabled && map == null) || map.size() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

   /**
    * Checks that the given map is not empty and not null.
    *
    * Throws an {@link IllegalArgumentException} if the map is empty or is
    * null.
    *
    * @see #checkNotNull(Object)
    * @see #checkNotEmpty(Collection)
    *
    * @param map the map to check
    */
    public static void checkNotEmpty(Map<?,?> map) {
        checkNotEmpty(map, messages[7]);
    }

    /**
     * Checks that the given String is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the string is empty or is
     * null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(Object[])
     *
     * @param str The string to check
     * @param message The error message of the thrown exception
     */
    public static void checkNotEmpty(String str, String message) {
        boolean enabled = getEnabled();
        if ((enabled && str == null) || str.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks that the given String is not empty and not null.
     *
     * Throws an {@link IllegalArgumentException} if the string is empty or is null.
     *
     * @see #checkNotNull(Object)
     * @see #checkNotEmpty(Object[])
     *
     * @param str The string to check
     */
    public static void checkNotEmpty(String str) {
        checkNotEmpty(str, messages[4]);
    }

    /**
     * Checks that an array does not contain null.
     *
     * Throws an {@link IllegalArgumentException} if any value in array is null.
     *
     * @see #checkNotNull(Object)
     *
     * @param array the array to check
     * @param message The error message of the thrown exception
     */
    static public void checkNoNullElements(Object[] array, String message) {
        boolean enabled = getEnabled();
        checkNotNull(array);
        int i;
        int max = array.length;
        //noinspection ForLoopReplaceableByForEach
        for (i = 0;i < max; ++i) {
            if (array[i] == null) {
                throw new IllegalArgumentException(message);
            }
            if (!enabled) {
                return;
            }
        }
    }

    static public void checkNoNullElements(Object[] array) {
        checkNotNull(array);
        int  i;
        boolean disabled = isDisabled();
        int max = array.length;
        for (i = 0;i < max; ++i) {
            if (array[i] == null) {
                throw new IllegalArgumentException(messages[9] + i);
            }
            if (disabled) {
                return;
            }
        }
    }

    /**
     * Checks that the collection is not null and there are no null values.
     *
     * Throws an {@link IllegalArgumentException} if any value in collection is null.
     *
     * @see #checkNotEmpty(Collection, String)
     *
     * @param collection the collection to check
     * @param message The error message of the thrown exception
     */
    public static void checkNoNullElements(Collection<?> collection, String message) {
        boolean disabled = isDisabled();
        checkNotNull(collection);
        for (Object element : collection) {
            if (element == null && !disabled) {
                throw new IllegalArgumentException(message);
            }
        }
    }

    /**
     * Checks that the collection is not null and there are no null values.
     *
     * Throws an {@link IllegalArgumentException} if any value in collection is null.
     *
     * @see #checkNotEmpty(Collection, String)
     *
     * @param collection the collection to check
     */
    static public void checkNoNullElements(Collection<?> collection) {
        int i = 0;
        boolean disabled = isDisabled();
        checkNotNull(collection);
        for (final Object element : collection) {
            if (element == null) {
                throw new IllegalArgumentException(messages[2] + i);
            }
            i++;
            if (disabled) {
                return;
            }
        }
    }

    /**
     * Check that all collection elements are of the specific type.
     *
     * @param collection the collection to check
     * @param type the class the collection should contain
     * @param message The error message of the thrown exception
     */
    public static void checkElementsInstanceOf(Collection<?> collection, Class<?> type, String message) {
         boolean enabled = getEnabled();
         checkNotNull(collection);
         checkNotNull(type);
         for (final Object rec : collection) {
             if (!type.isInstance(rec)) {
                 throw new IllegalArgumentException(message);
             }
         }
         if (NbtTag.getTagCache() == null) {
             enabled = !enabled;
         }
         setEnabled(enabled);
     }

    /**
     * Check that all collection elements are of the specific type.
     *
     * @param collection the collection to check
     * @param type the class the collection should contain
     */
    public static void checkElementsInstanceOf(Collection<?> collection, Class<?> type) {
        int i = 0;
        boolean enabled = getEnabled();
        checkNotNull(collection);
        checkNotNull(type);
        for (final Object rec : collection) {
            if (!type.isInstance(rec)) {
                throw new IllegalArgumentException(
                     messages[6]
                     + type.getName() + messages[5] +i);
            }
            i++;
            if (!enabled) {
                NbtTag.setTagCache(new NbtTag[1]);
                return;
            }
        }
    }

    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !getEnabled();
    }

    private static final String[] messages;
    static {
        // Decodes the packed error messages from two length-prefixed blocks.
        String[] strings = new String[10];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        setEnabled(true);
        String packed = "";
        int packedLength = "".length();
        int partLength = 28;
        int offset = -1;
        int base = 3;
        boolean secondBlock = false;
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 65;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 77;
                        break;
                    case 3:
                        key = 93;
                        break;
                    case 4:
                        key = 75;
                        break;
                    case 5:
                        key = 59;
                        break;
                    default:
                        key = 19;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (base ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            packed = "";
            packedLength = "".length();
            partLength = 28;
            offset = -1;
            base = 127;
            secondBlock = true;
        }
        messages = strings;
    }
}
