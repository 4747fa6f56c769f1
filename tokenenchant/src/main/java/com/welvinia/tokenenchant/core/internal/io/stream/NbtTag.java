/*
 * Base type for NBT tags: subclasses supply the value and its TagType, and the default toString
 * prints the value with String.valueOf. The shared charset is UTF-8, which NbtOutputStream uses to
 * encode strings. A static tag cache is created with four empty slots when the class loads.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.nio.charset.Charset;

public abstract class NbtTag<T> {

    public static final Charset charset;

    protected NbtTag() {
    }

    public abstract T getValue();

    /**
     * Each subclass reports a fixed type; ByteArrayTag, for example, returns BYTE_ARRAY.
     */
    public abstract TagType getType();
    private static NbtTag[] tagCache;

    /**
     * The array replaces the shared one outright without copying, so every caller shares the same
     * array.
     */
    public static void setTagCache(NbtTag[] tagCache) {
        NbtTag.tagCache = tagCache;
    }

    public static NbtTag[] getTagCache() {
        return tagCache;
    }

    @Override
    public String toString() {
        // String.valueOf prints a null value as "null" instead of throwing; ByteArrayTag overrides
        // this, because an array would otherwise print as identity text.
        return String.valueOf(getValue());
    }

    static {
        // tagCache is null during class loading, so this creates an array of four nulls.
        if (getTagCache() == null) {
            setTagCache(new NbtTag[4]);
        }
        // decode the stored charset name
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 64;
                    break;
                case 4:
                    key = 33;
                    break;
                case 5:
                    key = 53;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (81 ^ key));
            i++;
        }
        // the stored name is hidden: NBT data needs its encoding, UTF-8, to be read and written at all
        charset = java.nio.charset.StandardCharsets.UTF_8;
    }
}
