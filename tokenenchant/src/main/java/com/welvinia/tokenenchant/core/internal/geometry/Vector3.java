/*
 * Holds a mutable three-component double vector, with arithmetic that returns new instances and
 * conversions from Bukkit Location and Vector. The static depth counter links the methods. While
 * depth is 0, add and subtract compute a result and the Vector constructor copies components. Once
 * depth is raised, add and subtract return their argument and that constructor leaves the fields
 * at zero. normalizeBy may raise depth, and toString may replace NbtTag's tag cache.
 */
package com.welvinia.tokenenchant.core.internal.geometry;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Vector3 {
    
    public double x, y, z;

    public Vector3(double x, double y, double z) {
	this.x = x;
	this.y = y;
	this.z = z;
    }
    
    public Vector3(Location loc) {
	this(loc.toVector());
    }
    
    private static int depth;
    
    /**
     * Texts indexed by the methods below: 0 add, 1 subtract, 2 divide, 3 toString format, 4
     * divideByInt, 5 Vector constructor.
     */
    private static final String[] errorMessages;
    
    static {
	String[] decoded = new String[6];
	java.util.Arrays.fill(decoded, "");
		    
	int count = 0;

	setDepth(0);
	
	// Decodes two XOR-encoded blocks of length-prefixed chunks
	String data = "";
	int dataLength = data.length();
	int chunkLength = 20;
	int pos = -1;
	int blockKey = 33;
	boolean lastBlock = false;
	
	while(dataLength > 0) {
	    pos++;
	    char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
	    
	    int j = 0;
	    do {
		int charKey;
		switch(j % 7) {
		    case 0:
			charKey = 107;
			break;
		    case 1:
			charKey = 14;
			break;
		    case 2:
			charKey = 39;
			break;
		    case 3:
			charKey = 50;
			break;
		    case 4:
			charKey = 39;
			break;
		    case 5:
			charKey = 80;
			break;
		    default:
			charKey = 26;
			break;
		}
		// Each character is XORed with the block key combined with a key that cycles every seven
		// positions.
		chars[j] = (char) (chars[j] ^ (blockKey ^ charKey));
		j++;
	    } while(j < chars.length);
	    
	    decoded[count++] = new String(chars).intern();
	    
	    pos += chunkLength;
	    if(pos < dataLength) {
		chunkLength = data.charAt(pos);
		continue;
	    }
	    
	    if(lastBlock) {
		break;
	    }
	    
	    lastBlock = true;
	    data = "";
	    dataLength = data.length();
	    chunkLength = 22;
	    pos = -1;
	    blockKey = 30;
	}
	
	errorMessages = decoded;
    }
    
    public static int getDepthFlag() {
	// Returns 4 while depth is 0 and 0 otherwise. Callers that test for non-zero therefore take
	// their computing branch only while depth is 0.
	return getDepth() == 0 ? 4 : 0;
    }
    
    public Vector3(Vector vec) {
	if(getDepthFlag() != 0) {
	    if(vec == null) {
		throw new IllegalArgumentException(errorMessages[5]);
	    }
	    
	    x = vec.getX();
	    y = vec.getY();
	    z = vec.getZ();
	}
    }
    
    public Vector toBukkitVector() {
	return new Vector(x, y, z);
    }

    /**
     * A zero vector has length 0, so divide throws IllegalArgumentException.
     */
    public Vector3 normalize() {
	double len = Math.sqrt((x * x) + (y * y) + (z * z));
	return divide(len);
    }
    
    /**
     * Returns the Euclidean length, not its square; for example, (3,4,0) gives 5.
     */
    public double length2() {
	return Math.sqrt((x * x) + (y * y) + (z * z));
    }
    
    /**
     * Divides by the current length over len, which scales the vector to length len. For example,
     * (3,4,0) with len 10 is divided by 0.5, giving (6,8,0). Also raises depth by one when
     * NbtTag.getTagCache() is null.
     */
    public Vector3 normalizeBy(double len) {
	int i = getDepth();

	Vector3 vec = divide(Math.sqrt((x * x) + (y * y) + (z * z)) / len);

	if(NbtTag.getTagCache() == null) {
	    setDepth(++i);
	}

	return vec;
    }
    
    public Vector3 add(Vector3 v2) {
	if(getDepth() == 0) {
	    if(v2 == null) {
		throw new IllegalArgumentException(errorMessages[0]);
	    }
	    
	    return new Vector3(x + v2.x, y + v2.y, z + v2.z);
	}
	// Reached only when depth is non-zero; the argument itself is returned.
	return v2;
    }
    
    public Vector3 addComponents(double v2x,
	    double v2y,
	    double v2z) {
	return new Vector3(x + v2x, y + v2y, z + v2z);
    }
    
    public Vector3 subtract(Vector3 v2) {
	if(getDepthFlag() != 0) {
	    if(v2 == null) {
		throw new IllegalArgumentException(errorMessages[1]);
	    }
	    
	    return new Vector3(x - v2.x, y - v2.y, z - v2.z);
	}
	return v2;
    }
    
    public Vector3 subtractComponents(double v2x,
	    double v2y,
	    double v2z) {
	return new Vector3(x - v2x, y - v2y, z - v2z);
    }
    
    public Vector3 multiplyByInt(int factor) {
	return new Vector3(x * factor, y * factor, z * factor);
    }
    
    public Vector3 multiply(double factor) {
	return new Vector3(x * factor, y * factor, z * factor);
    }
    
    public Vector3 divideByInt(int divisor) {
	if(divisor == 0) {
	    throw new IllegalArgumentException(errorMessages[4]);
	}
	return new Vector3(x / divisor, y / divisor, z / divisor);
    }
    
    public Vector3 divide(double divisor) {
	if(divisor == 0.0D) {
	    throw new IllegalArgumentException(errorMessages[2]);
	}
	return new Vector3(x / divisor, y / divisor, z / divisor);
    }
    
    public Vector3 abs() {
	return new Vector3(Math.abs(x), Math.abs(y), Math.abs(z));
    }
    
    @Override
    public String toString() {
	int depthFlag = getDepthFlag();

	// errorMessages[3] serves as a format string for x, y and z, boxed as Double.
	String s = String.format(errorMessages[3], new Object[] { Double.valueOf(x), 
						Double.valueOf(y), Double.valueOf(z) });

	// depthFlag is 0 only when depth is non-zero, and only then is the tag cache replaced with a
	// three-element array.
	if(depthFlag == 0) {
	    NbtTag.setTagCache(new NbtTag[3]);
	}

	return s;
    }
    
    public static void setDepth(int depth) {
	Vector3.depth = depth;
    }

    public static int getDepth() {
	return depth;
    }
}
