package com.welvinia.tokenenchant.geometry;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Vector3 {
    public double posX;
    public double posY;
    public double posZ;
    private static DebugLog[] guard;
    private static final String[] STRINGS;

    // decodes the texts used by this class
    static {
        final String[] decoded = new String[6];
        setGuard(new DebugLog[3]);
        final String[] data = { "", "" };
        final int[] keys = { 11, 114 };
        final int[] mask = { 17, 105, 83, 113, 122, 51, 73 };
        int count = 0;
        for (int pass = 0; pass < data.length; pass++) {
            final String part = data[pass];
            final int length = part.length();
            int chunk = 22;
            int index = 0;
            while (true) {
                final char[] chars =
                        part.substring(index, index + chunk).toCharArray();
                int pos = 0;
                do {
                    chars[pos] ^= keys[pass] ^ mask[pos % 7];
                    pos++;
                } while (pos < chars.length);
                decoded[count++] = new String(chars).intern();
                index += chunk;
                if (index >= length) {
                    break;
                }
                chunk = part.charAt(index);
                index++;
            }
        }
        STRINGS = decoded;
    }

    /**
     * Constructs a Vector3 with x, y and z positions
     * 
     * @param x axis position
     * @param y axis position
     * @param z axis position
     */
    public Vector3(final double x, final double y, final double z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /**
     * Constructs a Vector3 from a Location
     * 
     * @param loc
     */
    public Vector3(final Location loc) {
        this(loc.toVector());
    }

    /**
     * Constructs a Vector3 from a bukkit Vector
     * 
     * @param vec
     */
    public Vector3(final Vector vec) {
        final DebugLog[] current = getGuard();
        if (current == null) {
            return;
        }
        if (vec == null) {
            throw new IllegalArgumentException(STRINGS[1]);
        }
        this.posX = vec.getX();
        this.posY = vec.getY();
        this.posZ = vec.getZ();
    }

    /**
     * Converts the vector3 to a Bukkit Vector
     * 
     * @return Vector from the Vector3
     */
    public Vector toVector() {
        return new Vector(posX, posY, posZ);
    }

    /**
     * Normalizes the Vector3
     * 
     * @return Normalized Vector3
     */
    public Vector3 normalize() {
        final double distance =
                Math.sqrt(posX * posX + posY * posY + posZ * posZ);

        return divide(distance);
    }

    /**
     * Gets the length of the Vector3
     * 
     * @return Length of the Vector3
     */
    public double length2() {
        return Math.sqrt(posX * posX + posY * posY + posZ * posZ);
    }

    /**
     * Scales the Vector3 to the given length
     * 
     * @param length target length
     * @return New Vector3 with the given length
     */
    public Vector3 withLength(final double length) {
        final double distance =
                Math.sqrt(posX * posX + posY * posY + posZ * posZ);

        final double ratio = distance / length;

        final Vector3 v = divide(ratio);

        if (DebugLog.current() != null) {
            setGuard(new DebugLog[2]);
        }
        return v;
    }

    /**
     * Adds the position of two Vectors
     * 
     * @param other
     * @return New Vector3 with the combined position
     */
    public Vector3 add(final Vector3 other) {
        final DebugLog[] current = getGuard();
        if (current == null) {
            return other;
        }
        if (other == null) {
            throw new IllegalArgumentException(STRINGS[2]);
        }
        return new Vector3(posX + other.posX, posY + other.posY,
                posZ + other.posZ);
    }

    public Vector3 add(final double x, final double y, final double z) {
        return new Vector3(posX + x, posY + y, posZ + z);
    }

    public Vector3 subtract(final Vector3 other) {
        final DebugLog[] current = getGuard();
        if (current == null) {
            return other;
        }

        if (other == null) {
            throw new IllegalArgumentException(STRINGS[5]);
        }

        return new Vector3(posX - other.posX, posY - other.posY,
                posZ - other.posZ);
    }

    public Vector3 subtract(final double x, final double y, final double z) {
        return new Vector3(posX - x, posY - y, posZ - z);
    }

    /**
     * Multiplies the vector with a integer value
     * 
     * @param factor
     * @return new vector with multiplied length
     */
    public Vector3 multiply(final int factor) {
        return new Vector3(posX * factor, posY * factor, posZ * factor);
    }

    public Vector3 multiply(final double factor) {
        return new Vector3(posX * factor, posY * factor, posZ * factor);
    }

    public Vector3 divide(final int divisor) {
        if (divisor == 0) {
            throw new IllegalArgumentException(STRINGS[4]);
        }

        return new Vector3(posX / divisor, posY / divisor, posZ / divisor);
    }

    public Vector3 divide(final double other) {
        if (other == 0) {
            throw new IllegalArgumentException(STRINGS[0]);
        }

        return new Vector3(posX / other, posY / other, posZ / other);
    }

    public Vector3 abs() {
        return new Vector3(Math.abs(posX), Math.abs(posY), Math.abs(posZ));
    }

    @Override
    public String toString() {
        final DebugLog[] current = getGuard();

        String s = String.format(STRINGS[3], posX, posY, posZ);

        if (current == null) {
            DebugLog.log("");
        }

        return s;
    }

    public static void setGuard(final DebugLog[] value) {
        guard = value;
    }

    public static DebugLog[] getGuard() {
        return guard;
    }

}
