/*
 * Supplies a name, version and download URL from a static string table that is built once when the
 * class loads, and exposes one shared instance. The static block unpacks a packed string into at
 * most three segments by XOR with a repeating mask. It then stores the table and creates the
 * instance. Each getter returns the table entry at a fixed position.
 */
package com.welvinia.tokenenchant.update.impl;

import com.welvinia.tokenenchant.update.VersionSource;

public class VersionSourceImpl implements VersionSource {
    private static VersionSource instance = null;
    private static int state = 0;

    // decodes the packed strings; every segment after the first is preceded by its length
    static {
        String[] decoded = new String[3];
        java.util.Arrays.fill(decoded, "");
        setState(27);

        final String szNames = "";

        int w = 0;
        // x starts at -1 so that the first x++ reads the first segment from index 0 with the
        // initial length of 27; after that, x lands on each length character and then steps past
        // it.
        int x = -1;
        String raw = szNames;
        int rawLen = szNames.length();
        char u = 27;
        String mask = "NS!rU!\u001c";
        while (rawLen > 0) {
            x++;
            char[] array = raw.substring(x, x + u).toCharArray();
            int r = 48;
            int y = 0;
            do {
                // Each character is XORed with 48 XOR the mask character at position y modulo 7,
                // the mask's length.
                array[y] = (char) (array[y] ^ (r ^ (mask.charAt(y % mask.length()))));
                y++;
            } while (y < array.length);
            decoded[w++] = new String(array).intern();
            x += u;
            if (x < rawLen) {
                u = raw.charAt(x);
            } else {
                break;
            }
        }
        strings = decoded;
        // The instance is created only after strings is assigned, so its getters read the finished
        // table.
        instance = new VersionSourceImpl();
    }

    private static final String[] strings;

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public String getVersion() {
        return strings[1];
    }

    @Override
    public String getDownloadUrl() {
        return strings[2];
    }

    public static VersionSource getInstance() {
        return instance;
    }

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }

    public static int checkState() {
        int state = getState();
        // Returns 67 only when state is 0; after the static block sets 27, this gives 0 unless
        // setState(0) is called.
        if (state == 0) return 67;
        return 0;
    }
}
