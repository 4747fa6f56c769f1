/*
 * Read-only pairing of a tag name with an NBT tag, used as a Map.Entry so it can be passed to
 * NbtOutputStream.writeEntry. toString joins three parts: the name formatted by
 * NbtText.formatName, a separator set in the static block, and the tag's own text. equals and
 * hashCode depend on both key and value and accept null for either.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.util.Map;

public final class NbtEntry<T extends NbtTag> implements Map.Entry<String, T> {

    private static final String separator;

    static {
        // decode the stored separator text
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 37;
                    break;
                case 4:
                    key = 115;
                    break;
                case 5:
                    key = 12;
                    break;
                default:
                    key = 87;
                    break;
            }
            // Same position-keyed XOR as in ByteArrayTag, but with base 114 and a different
            // seven-value cycle.
            chars[i] = (char) (chars[i] ^ (114 ^ key));
            i++;
        }
        separator = new String(chars).intern();
    }

    private final String key;
    private final T value;

    public NbtEntry(String key, T value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public T setValue(T value) {
        // Entries cannot be changed, so any attempt to replace the value throws, as Map.Entry
        // allows for unmodifiable entries.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // String concatenation prints a null value as "null" rather than throwing.
        return NbtText.formatName(getKey()) + separator + getValue();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Example: a null key and a null value give 37*(37*3+0)+0 = 4107.
        hash = 37 * hash + (this.key == null ? 0 : this.key.hashCode());
        hash = 37 * hash + (this.value == null ? 0 : this.value.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NbtEntry<?> other = (NbtEntry<?>) obj;
        if (this.key == null ? other.key != null : !this.key.equals(other.key)) {
            return false;
        }
        // The same reference, including both being null, counts as equal; after that, a null value
        // here cannot match a non-null one.
        if (this.value == other.value) {
            return true;
        }
        if (this.value == null) {
            return false;
        }
        // Comparison is handed to the tag's equals, so ByteArrayTag values are compared by
        // contents.
        return this.value.equals(other.value);
    }
}
