/*
 * Holds a byte array as an NBT tag of type BYTE_ARRAY, with equality by contents and a text form.
 * The array is stored and returned as given, not copied. Later changes by the caller therefore
 * show through getValue, toString, equals and hashCode.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.util.Arrays;

public final class ByteArrayTag extends NbtTag<byte[]> {

    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getValue() {
        return data;
    }

    @Override
    public TagType getType() {
        return TagType.BYTE_ARRAY;
    }

    /**
     * Set once in the static block below; toString puts it between elements.
     */
    private static final String separator;

    static {
        // decode the stored separator text
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 114;
                    break;
                case 4:
                    key = 72;
                    break;
                case 5:
                    key = 95;
                    break;
                default:
                    key = 112;
                    break;
            }
            // Each char is XORed with 14 combined with a key that cycles through seven values by
            // position.
            chars[i] = (char) (chars[i] ^ (14 ^ key));
            i++;
        }
        separator = new String(chars).intern();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('<');
        // Example: bytes {1, -2} give '<', 1, separator, 254, '>'; an empty array gives "<>".
        for (int i = 0, cs = getValue().length; i < cs; i++) {
            if (i != 0) {
                builder.append(separator);
            }
            // Masking with 0xFF prints each byte as unsigned, so a byte of -1 appears as 255.
            builder.append(getValue()[i] & 0xFF);
        }
        builder.append('>');
        return builder.toString();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Arrays.hashCode works on contents, so equal arrays hash alike; a null array gives 0,
        // making the result 43*3 = 129.
        hash = 43 * hash + Arrays.hashCode(this.data);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so an exact class match accepts every ByteArrayTag and rejects all
        // other types.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ByteArrayTag other = (ByteArrayTag) obj;
        // Arrays.equals compares element by element and treats two null arrays as equal.
        if (Arrays.equals(this.data, other.data)) {
            return true;
        }
        return false;
    }
}
