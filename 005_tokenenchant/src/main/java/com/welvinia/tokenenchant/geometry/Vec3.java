/*
 * Holds a mutable three-component double vector, with arithmetic that returns new Vec3 results and
 * conversions to and from Bukkit Location and Vector. A static CacheHolder array shared by all
 * instances changes behaviour while it is non-null: the Vector constructor leaves the components
 * at zero, and the Vec3 overloads of add and subtract return their argument. scaleToLength
 * installs a one-element array when CacheHolder.isEnabled() is false. While an array is installed,
 * toString passes CacheHolder.isFlagged() to setEnabled. Exception and format texts come from
 * MESSAGES, filled once when the class loads.
 */
package com.welvinia.tokenenchant.geometry;

import com.welvinia.tokenenchant.remap.CacheHolder;
import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Vec3 {

    /**
     * The arithmetic methods never write these fields. Each returns a new instance or its
     * argument, so callers can share a Vec3 unless they assign to the fields themselves.
     */
    public double x, y, z;

    private static CacheHolder[] cache;

    private static final String[] MESSAGES;

    static {
        // The class starts with no cache installed, so the plain arithmetic paths apply until
        // setCache or scaleToLength installs one.
        setCache(null);
        String[] decoded = new String[6];
        // The count from the first block is the start index of the second, so both blocks fill
        // consecutive slots of the six-entry array.
        int count = decodeBlock(decoded, 0, "", 20, 93);
        decodeBlock(decoded, count, "", 22, 28);
        MESSAGES = decoded;
    }

    // A block is a run of chunks, each after the first prefixed by its length character.
    private static int decodeBlock(String[] out, int count, String block, int firstLength, int key) {
        int length = block.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            out[count++] = decode(block.substring(pos, pos + chunkLength), key);
            pos += chunkLength;
            // Stops once the position reaches or passes the end of the block, and returns the next
            // free index.
            if (pos >= length) {
                return count;
            }
            // The numeric code of this character is the length of the next chunk, and the position
            // then moves past the character.
            chunkLength = block.charAt(pos);
            pos++;
        }
    }

    /**
     * XORs each character with key ^ mask, where the mask cycles through seven fixed values by
     * position. XOR undoes itself, so applying the same key twice restores the input. The do-while
     * reads index 0 before checking the length, so the chunk must not be empty. The result is
     * interned.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 125;
                    break;
                case 4:
                    mask = 2;
                    break;
                case 5:
                    mask = 17;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }

    public Vec3(final double x, final double y, final double z) {
        super();
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(final Location loc) {
        // A null Location throws NullPointerException at toVector before the Vector constructor's
        // own null check is reached.
        this(loc.toVector());
    }

    public Vec3(final Vector vec) {
        super();
        // Left at zero while a cache is installed.
        if (getCache() != null)
            return;
        if (vec == null)
            throw new IllegalArgumentException(MESSAGES[2]);

        x = vec.getX();
        y = vec.getY();
        z = vec.getZ();
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    public Vec3 normalize() {
        // Divides by the Euclidean length, e.g. (3,4,0) has length 5 and becomes (0.6,0.8,0). A
        // zero vector makes divide(double) throw.
        return divide(length2());
    }

    /**
     * Returns the Euclidean length itself, not its square: (3,4,0) gives 5.
     */
    public double length2() {
        return Math.sqrt((x * x) + (y * y) + (z * z));
    }

    public Vec3 scaleToLength(final double length) {
        final double l = length2();
        // Dividing by current/target scales to the target: (3,4,0) has length 5, and for a target
        // of 10 this is divide(0.5), giving (6,8,0).
        final Vec3 result = divide(l / length);
        if (!CacheHolder.isEnabled())
            setCache(new CacheHolder[1]);
        return result;
    }

    public Vec3 add(final Vec3 b) {
        // While a cache is installed the argument is returned unchanged.
        if (getCache() != null)
            return b;
        if (b == null)
            throw new IllegalArgumentException(MESSAGES[5]);

        return new Vec3(x + b.x, y + b.y, z + b.z);
    }

    public Vec3 add(final double nx, final double ny, final double nz) {
        // This overload has no cache check, so it always adds the components.
        return new Vec3(x + nx, y + ny, z + nz);
    }

    public Vec3 subtract(final Vec3 b) {
        // While a cache is installed the argument is returned unchanged.
        if (getCache() != null)
            return b;
        if (b == null)
            throw new IllegalArgumentException(MESSAGES[0]);
        return new Vec3(x - b.x, y - b.y, z - b.z);
    }

    public Vec3 subtract(final double nx, final double ny, final double nz) {
        return new Vec3(x - nx, y - ny, z - nz);
    }

    public Vec3 multiply(final int l) {
        return new Vec3(x * l, y * l, z * l);
    }

    public Vec3 multiply(final double l) {
        return new Vec3(x * l, y * l, z * l);
    }

    /**
     * Rejects zero before dividing. The division itself is floating-point, because the components
     * are doubles.
     */
    public Vec3 divide(final int l) {
        if (l == 0)
            throw new IllegalArgumentException(
                    MESSAGES[4]);
        return new Vec3(x / l, y / l, z / l);
    }

    public Vec3 divide(final double l) {
        // The comparison catches both 0.0 and -0.0. NaN is not equal to zero, so it passes through
        // and yields NaN components.
        if (l == 0)
            throw new IllegalArgumentException(
                    MESSAGES[1]);
        return new Vec3(x / l, y / l, z / l);
    }

    public Vec3 abs() {
        return new Vec3(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    @Override
    public String toString() {
        // The format string from MESSAGES takes x, y and z in that order.
        final String s = String.format(MESSAGES[3], x, y, z);
        if (getCache() == null)
            return s;
        CacheHolder.setEnabled(CacheHolder.isFlagged());
        return s;
    }

    public static void setCache(CacheHolder[] cache) {
        Vec3.cache = cache;
    }

    public static CacheHolder[] getCache() {
        return cache;
    }
}
