/*
 * Data stream that writes NBT entries as a tag type byte, then the name, then the payload, with
 * the last two handed to TagType. writeLimitedString encodes a string in the NbtTag charset and
 * writes a two-byte length before the bytes. A static lastName field and an error message are set
 * up when the class loads.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class NbtOutputStream extends DataOutputStream {

    private static final String tooLongMessage;
    private static String lastName;

    public NbtOutputStream(OutputStream stream) {
        super(stream);
    }

    public void writeLimitedString(String string) throws IOException {
        // Length is counted in encoded bytes, not chars, so 40000 characters that take two bytes
        // each (80000 bytes) are rejected.
        byte[] bytes = string.getBytes(NbtTag.charset);
        // writeShort keeps only 16 bits, so the byte count must fit in 65535; a longer string
        // throws before anything is written.
        if (bytes.length > 65535) {
            throw new IOException(tooLongMessage);
        }
        this.writeShort(bytes.length);
        this.write(bytes);
    }

    public <T extends NbtTag> void writeEntry(Map.Entry<String, T> entry) throws IOException {

        String name = entry.getKey();
        NbtTag tag = entry.getValue();
        TagType type = tag.getType();

        // On the wire the type is its ordinal in TagType, so reordering TagType's constants
        // changes the output.
        writeByte(type.ordinal());

        // The name is written before the payload, and both go through the same TagType instance
        // chosen from the tag.
        type.write(name, this);
        type.write(tag, this);
    }

    public static void setLastName(String lastName) {
        NbtOutputStream.lastName = lastName;
    }

    public static String getLastName() {
        return lastName;
    }

    static {
        // lastName is still null during class loading, so this branch does not run and lastName
        // stays null.
        if (getLastName() != null) {
            setLastName("");
        }
        // decode the stored error message text
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 60;
                    break;
                case 4:
                    key = 2;
                    break;
                case 5:
                    key = 106;
                    break;
                default:
                    key = 107;
                    break;
            }
            // Each char is XORed with 99 combined with a key that cycles through seven values by
            // position.
            chars[i] = (char) (chars[i] ^ (99 ^ key));
            i++;
        }
        tooLongMessage = new String(chars).intern();
    }
}
