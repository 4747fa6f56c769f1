/*
 * Supplies a fixed resource id, version address and download address for update checks, decoded
 * once from a packed string when the class is initialized. The static block fills entries first
 * and only then creates the shared instance, so getInstance hands out an object whose getters read
 * the finished array. Index 0 is the resource id, 1 the version address and 2 the download
 * address.
 */
package com.welvinia.tokenenchant.update.impl;

import com.welvinia.tokenenchant.update.UpdateSource;

public class DefaultUpdateSource implements UpdateSource {
    private static UpdateSource instance;
    private static boolean enabled;
    private static final String[] entries;

    // Decodes the packed entries; every chunk after the first is preceded by
    // its length and each character is masked with a rotating XOR key.
    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed
                .length();
        int chunkLength = 27;
        int offset = -1;
        DefaultUpdateSource.setEnabled(true);
        while (true) {
            // Starting from -1, this step lands on 0 for the first chunk and later skips the
            // length character just read.
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int ii = 0; ii < chars.length; ii++) {
                int key;
                switch(ii % 7) {
                    case 0:
                        key = 122;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 119;
                        break;
                    case 3:
                        key = 61;
                        break;
                    case 4:
                        key = 12;
                        break;
                    case 5:
                        key = 3;
                        break;
                    default:
                        key = 105;
                        break;
                }
                // Each character is XORed with 42 combined with the key for its position modulo 7
                // within the chunk, so the key cycle restarts with every chunk.
                chars[ii] ^= 42 ^ key;
            }
            // At most three chunks fit in decoded; interning makes equal decoded strings share one
            // instance.
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(offset);
        }
        entries = decoded;
        instance = new DefaultUpdateSource();
    }

    @Override
    public String getResourceId() {
        return entries[0];
    }

    @Override
    public String getDownloadUrl() {
        return entries[2];
    }

    @Override
    public String getVersionUrl() {
        return entries[1];
    }

    public static UpdateSource getInstance() {
        return instance;
    }

    public static void setEnabled(final boolean b) {
        enabled = b;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }
}
