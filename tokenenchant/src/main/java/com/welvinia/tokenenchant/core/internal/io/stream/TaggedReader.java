/*
 * Reads named tags from a byte stream. One byte picks the tag type, and that type then reads the
 * tag's name and payload from this same reader. readShortString reads a two-byte length followed
 * by that many bytes as text.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TaggedReader extends DataInputStream {
    public TaggedReader(InputStream stream) {
        super(stream);
    }
    
    public <T extends NbtTag> NbtEntry<T> readTagged() throws IOException {
        String state = StreamState.getState();
        // The byte is masked to 0–255, so a raw byte of -1 gives index 255. Any index at or past
        // the number of TagType constants fails with an IOException naming that index.
        int index = readByte() & 0xFF;
        if( index >= TagType.values().length ) {
            throw new IOException(errorPrefix + index);
        } else {
            TagType type = TagType.values()[index];
            // The name is read before the payload, so both are taken from the stream in that
            // order.
            String name = type.readName(this);
            NbtTag tag = type.readPayload(this);
            NbtEntry entry = new NbtEntry<>(name, tag);
            if (state != null) NbtTag.setTagCache(new NbtTag[1]);
            return entry;
        }
    }
    
    public String readShortString() throws IOException {
        // The length is read as an unsigned 16-bit value (0–65535), so the bytes 0x00 0x05 give a
        // five-byte string. readFully throws if the stream ends before that many bytes arrive.
        byte[] data = new byte[readShort() & 0xFFFF];
        readFully(data);
        return new String(data, NbtTag.charset);
    }
    
    private static final String errorPrefix;
    // decodes the XOR-encoded error prefix
    static {
        final char[] $chars = "".toCharArray();
        int $len = $chars.length, $seed = 94;
        for (int $i = 0; ($i < $len); $i++) {
            int $key;
            switch ($i % 7) {
                case 0: $key = 42; break;
                case 1: $key = 11; break;
                case 2: $key = 102; break;
                case 3: $key = 87; break;
                case 4: $key = 58; break;
                case 5: $key = 60; break;
                default: $key = 116; break;
            }
            $chars[$i] = (char) ($chars[$i] ^ ($seed ^ $key));
        }
        errorPrefix = new String($chars).intern();
    }

}
