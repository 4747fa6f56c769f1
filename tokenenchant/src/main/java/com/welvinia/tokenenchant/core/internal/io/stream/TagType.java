/*
 * Writes and reads the byte-array tag kind, handling a tag's name and its payload in separate
 * calls.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

import java.io.IOException;

/**
 * The kinds of tag in a tag stream; a tag's id in the stream is its ordinal.
 */
public enum TagType {
    BYTE_ARRAY;

    /**
     * Writes a tag's name: its length, then its bytes.
     */
    public void write(String name, NbtOutputStream out) throws IOException {
        out.writeLimitedString(name);
    }

    /**
     * Writes a tag's payload: the number of bytes, then the bytes.
     */
    public void write(NbtTag tag, NbtOutputStream out) throws IOException {
        // Any tag whose value is not a byte array fails this cast.
        byte[] data = (byte[]) tag.getValue();
        out.writeInt(data.length);
        out.write(data);
    }

    public String readName(TaggedReader in) throws IOException {
        return in.readShortString();
    }

    public NbtTag readPayload(TaggedReader in) throws IOException {
        // Reads the length that write(tag) puts first; a negative length makes the allocation
        // throw before any bytes are read.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new ByteArrayTag(data);
    }
}
