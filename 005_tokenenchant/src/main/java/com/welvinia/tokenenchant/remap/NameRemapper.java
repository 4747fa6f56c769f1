/*
 * Maps class descriptors, method names and field names to other names by hashing a lookup key
 * built from the owner's internal name, the separator, the member name and any parameter types.
 * The key is looked up as a BigInteger digest in digestNames, and a found value is unmasked by XOR
 * with a second digest taken over the key plus salt. remapDescriptor, remapMethod and remapField
 * each build their key and call resolveHash, which caches every outcome, misses included, in
 * resultCache. For members whose own key misses, the names from hierarchyOf are tried in turn. The
 * table is filled by parseEntries from strings that decodeString produces, and every public method
 * gives back its input unchanged when digest is null or when any Throwable is thrown.
 */
package com.welvinia.tokenenchant.remap;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and shared by every caller; the maps and the single MessageDigest must be
 * set before the remap methods can find anything.
 */
public class NameRemapper {

	private static int counter;
	/**
	 * salt is appended to the lookup key before the unmasking digest in xorWithDigest; charset is
	 * the encoding used to turn keys into bytes for both digests.
	 */
	private static String salt, charset;
	/**
	 * A null digest turns every public method into a pass-through; each use resets it before
	 * updating, so a lookup never carries over bytes from an earlier one.
	 */
	private static MessageDigest digest;
	/**
	 * Keys are digests read as signed big-endian integers; values are names still XOR-masked,
	 * which xorWithDigest unmasks per lookup key.
	 */
	private static ConcurrentHashMap<BigInteger, String> digestNames;
	/**
	 * Per-class replacements for a parameter type's name inside method keys, consulted by
	 * classPath before the class's own internal name.
	 */
	private static ConcurrentHashMap<Class<?>, String> classOverrides;

	/**
	 * Feeds each string from decodeString to parseEntries, so all entries land in the same map; an
	 * entry whose key was already present replaces the earlier name, since put overwrites.
	 */
	private static void fillMappings(ConcurrentHashMap<BigInteger, String> result) {
		// Each first argument in these calls lies between 26656 and 26687 (0x6820 to 0x683F), so
		// decodeString's index comes out between 0 and 31.
		parseEntries(result, decodeString(26657, -5431));
		parseEntries(result, decodeString(26687, 13664));
		parseEntries(result, decodeString(26678, 13366));
		parseEntries(result, decodeString(26686, -26245));
		parseEntries(result, decodeString(26677, 10905));
		parseEntries(result, decodeString(26679, 9709));
		parseEntries(result, decodeString(26660, 14713));
		parseEntries(result, decodeString(26683, 28447));
		parseEntries(result, decodeString(26673, -8326));
		parseEntries(result, decodeString(26658, 24177));
		parseEntries(result, decodeString(26675, -15434));
		parseEntries(result, decodeString(26674, 2947));
		parseEntries(result, decodeString(26672, 32369));
		parseEntries(result, decodeString(26684, -29878));
		parseEntries(result, decodeString(26676, -32212));
		parseEntries(result, decodeString(26685, -15427));
		parseEntries(result, decodeString(26656, -22919));
		parseEntries(result, decodeString(26659, 6480));
		parseEntries(result, decodeString(26681, -24114));
		parseEntries(result, decodeString(26680, 3441));
		parseEntries(result, decodeString(26682, -2118));
	}

	// Decodes an entry of the encoded string table once and caches the interned result.
	private static String decodeString(int a, int b) {
        // XOR with 0x6830 followed by the 16-bit mask gives the table slot; for example 26657 is
        // 0x6821, and 0x6821 ^ 0x6830 = 0x11, which is slot 17.
        int c = (a ^ 0x6830) & 65535;
        // A non-null slot means the string was decoded before, so each table entry is decoded once
        // and later calls return the cached String.
        if (decodedStrings[c] == null) {
            char[] arr = encodedStrings[c].toCharArray();
            int offset;
            // The low byte of the first encoded character picks an offset from the fixed table
            // below; that first character is itself also decoded by the loop further down and
            // stays in the output.
            switch (arr[0] & 255) {
            case 0: {
                offset = 225;
                break;
            }
            case 1: {
                offset = 4;
                break;
            }
            case 2: {
                offset = 13;
                break;
            }
            case 3: {
                offset = 30;
                break;
            }
            case 4: {
                offset = 237;
                break;
            }
            case 5: {
                offset = 202;
                break;
            }
            case 6: {
                offset = 76;
                break;
            }
            case 7: {
                offset = 162;
                break;
            }
            case 8: {
                offset = 139;
                break;
            }
            case 9: {
                offset = 75;
                break;
            }
            case 10: {
                offset = 212;
                break;
            }
            case 11: {
                offset = 143;
                break;
            }
            case 12: {
                offset = 127;
                break;
            }
            case 13: {
                offset = 96;
                break;
            }
            case 14: {
                offset = 59;
                break;
            }
            case 15: {
                offset = 103;
                break;
            }
            case 16: {
                offset = 188;
                break;
            }
            case 17: {
                offset = 60;
                break;
            }
            case 18: {
                offset = 120;
                break;
            }
            case 19: {
                offset = 206;
                break;
            }
            case 20: {
                offset = 251;
                break;
            }
            case 21: {
                offset = 153;
                break;
            }
            case 22: {
                offset = 149;
                break;
            }
            case 23: {
                offset = 31;
                break;
            }
            case 24: {
                offset = 33;
                break;
            }
            case 25: {
                offset = 20;
                break;
            }
            case 26: {
                offset = 70;
                break;
            }
            case 27: {
                offset = 115;
                break;
            }
            case 28: {
                offset = 151;
                break;
            }
            case 29: {
                offset = 87;
                break;
            }
            case 30: {
                offset = 16;
                break;
            }
            case 31: {
                offset = 64;
                break;
            }
            case 32: {
                offset = 222;
                break;
            }
            case 33: {
                offset = 169;
                break;
            }
            case 34: {
                offset = 79;
                break;
            }
            case 35: {
                offset = 154;
                break;
            }
            case 36: {
                offset = 28;
                break;
            }
            case 37: {
                offset = 99;
                break;
            }
            case 38: {
                offset = 18;
                break;
            }
            case 39: {
                offset = 81;
                break;
            }
            case 40: {
                offset = 93;
                break;
            }
            case 41: {
                offset = 77;
                break;
            }
            case 42: {
                offset = 253;
                break;
            }
            case 43: {
                offset = 2;
                break;
            }
            case 44: {
                offset = 242;
                break;
            }
            case 45: {
                offset = 209;
                break;
            }
            case 46: {
                offset = 186;
                break;
            }
            case 47: {
                offset = 9;
                break;
            }
            case 48: {
                offset = 90;
                break;
            }
            case 49: {
                offset = 235;
                break;
            }
            case 50: {
                offset = 211;
                break;
            }
            case 51: {
                offset = 224;
                break;
            }
            case 52: {
                offset = 46;
                break;
            }
            case 53: {
                offset = 171;
                break;
            }
            case 54: {
                offset = 1;
                break;
            }
            case 55: {
                offset = 94;
                break;
            }
            case 56: {
                offset = 34;
                break;
            }
            case 57: {
                offset = 42;
                break;
            }
            case 58: {
                offset = 125;
                break;
            }
            case 59: {
                offset = 74;
                break;
            }
            case 60: {
                offset = 19;
                break;
            }
            case 61: {
                offset = 233;
                break;
            }
            case 62: {
                offset = 189;
                break;
            }
            case 63: {
                offset = 39;
                break;
            }
            case 64: {
                offset = 132;
                break;
            }
            case 65: {
                offset = 10;
                break;
            }
            case 66: {
                offset = 177;
                break;
            }
            case 67: {
                offset = 220;
                break;
            }
            case 68: {
                offset = 167;
                break;
            }
            case 69: {
                offset = 117;
                break;
            }
            case 70: {
                offset = 82;
                break;
            }
            case 71: {
                offset = 48;
                break;
            }
            case 72: {
                offset = 109;
                break;
            }
            case 73: {
                offset = 161;
                break;
            }
            case 74: {
                offset = 150;
                break;
            }
            case 75: {
                offset = 86;
                break;
            }
            case 76: {
                offset = 129;
                break;
            }
            case 77: {
                offset = 67;
                break;
            }
            case 78: {
                offset = 201;
                break;
            }
            case 79: {
                offset = 35;
                break;
            }
            case 80: {
                offset = 50;
                break;
            }
            case 81: {
                offset = 159;
                break;
            }
            case 82: {
                offset = 208;
                break;
            }
            case 83: {
                offset = 116;
                break;
            }
            case 84: {
                offset = 53;
                break;
            }
            case 85: {
                offset = 241;
                break;
            }
            case 86: {
                offset = 29;
                break;
            }
            case 87: {
                offset = 6;
                break;
            }
            case 88: {
                offset = 204;
                break;
            }
            case 89: {
                offset = 118;
                break;
            }
            case 90: {
                offset = 199;
                break;
            }
            case 91: {
                offset = 198;
                break;
            }
            case 92: {
                offset = 110;
                break;
            }
            case 93: {
                offset = 174;
                break;
            }
            case 94: {
                offset = 85;
                break;
            }
            case 95: {
                offset = 140;
                break;
            }
            case 96: {
                offset = 80;
                break;
            }
            case 97: {
                offset = 190;
                break;
            }
            case 98: {
                offset = 65;
                break;
            }
            case 99: {
                offset = 104;
                break;
            }
            case 100: {
                offset = 66;
                break;
            }
            case 101: {
                offset = 234;
                break;
            }
            case 102: {
                offset = 51;
                break;
            }
            case 103: {
                offset = 78;
                break;
            }
            case 104: {
                offset = 193;
                break;
            }
            case 105: {
                offset = 136;
                break;
            }
            case 106: {
                offset = 14;
                break;
            }
            case 107: {
                offset = 44;
                break;
            }
            case 108: {
                offset = 184;
                break;
            }
            case 109: {
                offset = 134;
                break;
            }
            case 110: {
                offset = 142;
                break;
            }
            case 111: {
                offset = 216;
                break;
            }
            case 112: {
                offset = 183;
                break;
            }
            case 113: {
                offset = 148;
                break;
            }
            case 114: {
                offset = 49;
                break;
            }
            case 115: {
                offset = 213;
                break;
            }
            case 116: {
                offset = 0;
                break;
            }
            case 117: {
                offset = 130;
                break;
            }
            case 118: {
                offset = 112;
                break;
            }
            case 119: {
                offset = 229;
                break;
            }
            case 120: {
                offset = 72;
                break;
            }
            case 121: {
                offset = 252;
                break;
            }
            case 122: {
                offset = 52;
                break;
            }
            case 123: {
                offset = 22;
                break;
            }
            case 124: {
                offset = 185;
                break;
            }
            case 125: {
                offset = 245;
                break;
            }
            case 126: {
                offset = 226;
                break;
            }
            case 127: {
                offset = 138;
                break;
            }
            case 128: {
                offset = 88;
                break;
            }
            case 129: {
                offset = 205;
                break;
            }
            case 130: {
                offset = 247;
                break;
            }
            case 131: {
                offset = 119;
                break;
            }
            case 132: {
                offset = 122;
                break;
            }
            case 133: {
                offset = 227;
                break;
            }
            case 134: {
                offset = 73;
                break;
            }
            case 135: {
                offset = 56;
                break;
            }
            case 136: {
                offset = 214;
                break;
            }
            case 137: {
                offset = 238;
                break;
            }
            case 138: {
                offset = 69;
                break;
            }
            case 139: {
                offset = 179;
                break;
            }
            case 140: {
                offset = 145;
                break;
            }
            case 141: {
                offset = 100;
                break;
            }
            case 142: {
                offset = 102;
                break;
            }
            case 143: {
                offset = 158;
                break;
            }
            case 144: {
                offset = 40;
                break;
            }
            case 145: {
                offset = 111;
                break;
            }
            case 146: {
                offset = 101;
                break;
            }
            case 147: {
                offset = 43;
                break;
            }
            case 148: {
                offset = 228;
                break;
            }
            case 149: {
                offset = 194;
                break;
            }
            case 150: {
                offset = 231;
                break;
            }
            case 151: {
                offset = 187;
                break;
            }
            case 152: {
                offset = 128;
                break;
            }
            case 153: {
                offset = 63;
                break;
            }
            case 154: {
                offset = 255;
                break;
            }
            case 155: {
                offset = 45;
                break;
            }
            case 156: {
                offset = 244;
                break;
            }
            case 157: {
                offset = 54;
                break;
            }
            case 158: {
                offset = 27;
                break;
            }
            case 159: {
                offset = 147;
                break;
            }
            case 160: {
                offset = 55;
                break;
            }
            case 161: {
                offset = 141;
                break;
            }
            case 162: {
                offset = 106;
                break;
            }
            case 163: {
                offset = 83;
                break;
            }
            case 164: {
                offset = 15;
                break;
            }
            case 165: {
                offset = 176;
                break;
            }
            case 166: {
                offset = 126;
                break;
            }
            case 167: {
                offset = 250;
                break;
            }
            case 168: {
                offset = 170;
                break;
            }
            case 169: {
                offset = 180;
                break;
            }
            case 170: {
                offset = 155;
                break;
            }
            case 171: {
                offset = 12;
                break;
            }
            case 172: {
                offset = 221;
                break;
            }
            case 173: {
                offset = 133;
                break;
            }
            case 174: {
                offset = 168;
                break;
            }
            case 175: {
                offset = 248;
                break;
            }
            case 176: {
                offset = 166;
                break;
            }
            case 177: {
                offset = 254;
                break;
            }
            case 178: {
                offset = 239;
                break;
            }
            case 179: {
                offset = 137;
                break;
            }
            case 180: {
                offset = 7;
                break;
            }
            case 181: {
                offset = 172;
                break;
            }
            case 182: {
                offset = 200;
                break;
            }
            case 183: {
                offset = 152;
                break;
            }
            case 184: {
                offset = 195;
                break;
            }
            case 185: {
                offset = 164;
                break;
            }
            case 186: {
                offset = 192;
                break;
            }
            case 187: {
                offset = 121;
                break;
            }
            case 188: {
                offset = 223;
                break;
            }
            case 189: {
                offset = 191;
                break;
            }
            case 190: {
                offset = 41;
                break;
            }
            case 191: {
                offset = 157;
                break;
            }
            case 192: {
                offset = 246;
                break;
            }
            case 193: {
                offset = 181;
                break;
            }
            case 194: {
                offset = 92;
                break;
            }
            case 195: {
                offset = 243;
                break;
            }
            case 196: {
                offset = 218;
                break;
            }
            case 197: {
                offset = 37;
                break;
            }
            case 198: {
                offset = 210;
                break;
            }
            case 199: {
                offset = 230;
                break;
            }
            case 200: {
                offset = 217;
                break;
            }
            case 201: {
                offset = 8;
                break;
            }
            case 202: {
                offset = 91;
                break;
            }
            case 203: {
                offset = 23;
                break;
            }
            case 204: {
                offset = 182;
                break;
            }
            case 205: {
                offset = 240;
                break;
            }
            case 206: {
                offset = 36;
                break;
            }
            case 207: {
                offset = 219;
                break;
            }
            case 208: {
                offset = 61;
                break;
            }
            case 209: {
                offset = 95;
                break;
            }
            case 210: {
                offset = 175;
                break;
            }
            case 211: {
                offset = 146;
                break;
            }
            case 212: {
                offset = 58;
                break;
            }
            case 213: {
                offset = 11;
                break;
            }
            case 214: {
                offset = 57;
                break;
            }
            case 215: {
                offset = 108;
                break;
            }
            case 216: {
                offset = 178;
                break;
            }
            case 217: {
                offset = 144;
                break;
            }
            case 218: {
                offset = 38;
                break;
            }
            case 219: {
                offset = 203;
                break;
            }
            case 220: {
                offset = 84;
                break;
            }
            case 221: {
                offset = 123;
                break;
            }
            case 222: {
                offset = 131;
                break;
            }
            case 223: {
                offset = 156;
                break;
            }
            case 224: {
                offset = 98;
                break;
            }
            case 225: {
                offset = 17;
                break;
            }
            case 226: {
                offset = 124;
                break;
            }
            case 227: {
                offset = 114;
                break;
            }
            case 228: {
                offset = 24;
                break;
            }
            case 229: {
                offset = 207;
                break;
            }
            case 230: {
                offset = 232;
                break;
            }
            case 231: {
                offset = 107;
                break;
            }
            case 232: {
                offset = 165;
                break;
            }
            case 233: {
                offset = 163;
                break;
            }
            case 234: {
                offset = 105;
                break;
            }
            case 235: {
                offset = 89;
                break;
            }
            case 236: {
                offset = 249;
                break;
            }
            case 237: {
                offset = 3;
                break;
            }
            case 238: {
                offset = 113;
                break;
            }
            case 239: {
                offset = 215;
                break;
            }
            case 240: {
                offset = 71;
                break;
            }
            case 241: {
                offset = 25;
                break;
            }
            case 242: {
                offset = 236;
                break;
            }
            case 243: {
                offset = 21;
                break;
            }
            case 244: {
                offset = 62;
                break;
            }
            case 245: {
                offset = 26;
                break;
            }
            case 246: {
                offset = 47;
                break;
            }
            case 247: {
                offset = 135;
                break;
            }
            case 248: {
                offset = 160;
                break;
            }
            case 249: {
                offset = 196;
                break;
            }
            case 250: {
                offset = 32;
                break;
            }
            case 251: {
                offset = 173;
                break;
            }
            case 252: {
                offset = 197;
                break;
            }
            case 253: {
                offset = 68;
                break;
            }
            case 254: {
                offset = 97;
                break;
            }
            // Only byte value 255 can reach this branch, because 0 through 254 each have their own
            // case.
            default: {
                offset = 5;
            }
            }
            // keyA is the low byte of b minus the offset, wrapped into 0 to 255; Java's % keeps
            // the sign, so for instance 10 - 30 gives -20, and the correction below turns it into
            // 236.
            int keyA = ((b & 255) - offset) % 256;
            if (keyA < 0) {
                keyA += 256;
            }
            // keyB comes from bits 8 to 15 of b; masking with 65535 first means a negative b such
            // as -1 becomes 0xFFFF, whose high byte 255 is then reduced by the offset in the same
            // way.
            int keyB = (((b & 65535) >>> 8) - offset) % 256;
            if (keyB < 0) {
                keyB += 256;
            }
            // Even positions are XORed with keyA and odd ones with keyB. After each character its
            // key is rotated right by 3 bits within a byte and XORed with the character just
            // decoded, so every key depends on all earlier output, and decoding works only from
            // left to right in this exact order.
            for (int i = 0; i < arr.length; i++) {
                int k = i % 2;
                if (k == 0) {
                    arr[i] = (char)(arr[i] ^ keyA);
                    keyA = ((keyA >>> 3 | keyA << 5) ^ arr[i]) & 255;
                } else {
                    arr[i] = (char)(arr[i] ^ keyB);
                    keyB = ((keyB >>> 3 | keyB << 5) ^ arr[i]) & 255;
                }
            }
            // Interning makes repeated lookups of the same slot return the same String instance.
            decodedStrings[c] = new String(arr).intern();
        }
		return decodedStrings[c];
	}

	private static void fillSecondBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillThirdBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillFourthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillFifthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillSixthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillSeventhBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillEighthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillNinthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillTenthBatch(ConcurrentHashMap<BigInteger, String> result) { }
	private static void fillEleventhBatch(ConcurrentHashMap<BigInteger, String> result) { }

	// Entries are length-prefixed pairs: the name, then its base-36 hash key.
	private static void parseEntries(ConcurrentHashMap<BigInteger, String> result, String paramaters) {
		int length = paramaters.length();
		int position = 0;
		do {
			int n1 = paramaters.charAt(position++);
			String decoded = paramaters.substring(position, position + n1);
			position += decoded.length();
			int n2 = paramaters.charAt(position++);
			String encoded = paramaters.substring(position, position + n2);
			position += encoded.length();
			// Radix 36 accepts a leading '-', which lets the table hold the negative values that
			// new BigInteger(hash) gives for digests whose first byte has its top bit set.
			BigInteger key = new BigInteger(encoded, 36);
			result.put(key, decoded);
		} while (position < length);
	}

	/**
	 * Remaps a class descriptor, which may carry array brackets and an L...; wrapper, and may use
	 * either dots or slashes; the lookup key is the class's slash-form name followed by the
	 * separator.
	 */
	public static String remapDescriptor(String descriptor) {
		if (digest == null) return descriptor;
		try {
			// offset is the index just past the last '[', which equals the bracket count when the
			// brackets all lead; for example "[[Lcom.foo.Bar;" gives 2 and the part
			// "Lcom.foo.Bar;".
			int offset = descriptor.lastIndexOf("[") + 1;
			String part = descriptor.substring(offset);
			if (offset > 0 && part.length() == 1)
				return descriptor;
			boolean qual = false;
			// An empty part makes charAt(0) throw, which the catch below turns into returning the
			// descriptor unchanged.
			if (part.charAt(0) == 'L' && part.charAt(part.length() - 1) == ';') {
				qual = true;
				part = part.substring(1, part.length() - 1);
			}
			// Keys always use slashes, so dotted input is converted for the lookup and the result
			// is converted back, keeping the caller's style; "com.foo.Bar" is looked up as
			// "com/foo/Bar" plus the separator.
			boolean dots = part.indexOf('.') > -1;
			if (dots) part = part.replace('.', '/');
			String remapped = resolveHash(part + separator);
			if (remapped == null) return descriptor;
			if (dots) remapped = remapped.replace('/', '.');
			// Rebuilds the same shape around the new name: offset brackets, then L and ; only if
			// they were present, so "[[Lcom.foo.Bar;" mapped to "a/b" comes back as "[[La.b;".
			StringBuilder buffer = new StringBuilder();
			for (int i = 0; i < offset; i++)
				buffer.append('[');
			if (qual) buffer.append('L');
			buffer.append(remapped);
			if (qual) buffer.append(';');
			return buffer.toString();
		} catch (Throwable t) {
			return descriptor;
		}
	}

	/**
	 * Method keys are owner internal name, separator, name, separator, then each parameter's
	 * classPath followed by the separator; for owner java.lang.String, name foo and parameters
	 * (int, Object) that is "java/lang/String" + s + "foo" + s + "int" + s + "java/lang/Object" +
	 * s.
	 */
	public static String remapMethod(String name, Class<?> owner, Class<?>[] parameterTypes) {
		if (digest == null || owner == null) return name;
		try {
			String ownerStr = owner.getName().replace('.', '/');
			StringBuilder buffer = new StringBuilder();
			buffer.append(separator);
			buffer.append(name);
			buffer.append(separator);

			// A null array and an empty array both add nothing after the name's separator, so they
			// produce the same key.
			int length = parameterTypes == null ? -1 : parameterTypes.length;
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					buffer.append(classPath(parameterTypes[i]));
					buffer.append(separator); 
				}
			}
			// methodId leaves out the owner so searchHierarchy can put each supertype's name in
			// front of the same suffix.
			String methodId = buffer.toString();
			String remapped = resolveHash(ownerStr + methodId);
			if (remapped != null) return remapped;
			// Only when the declaring class's own key misses are supertypes tried, which lets a
			// member inherited from a supertype resolve through the supertype's entry.
			remapped = searchHierarchy(owner, methodId);
			if (remapped != null) return remapped;
			return name;
		} catch (Throwable t) {
			return name;
		}
	}

	/**
	 * Field keys are owner internal name, separator, name, with no trailing separator, so a field
	 * never shares a key with a method of the same name, whose key always ends with the separator.
	 */
	public static String remapField(Class<?> owner, String name) {
		if (digest == null || owner == null) return name;
		try {
			String ownerStr = owner.getName().replace('.', '/');
			StringBuilder buffer = new StringBuilder();
			buffer.append(separator);
			buffer.append(name);
			String fieldId = buffer.toString();
			String remapped = resolveHash(ownerStr + fieldId);
			if (remapped != null) return remapped;
			remapped = searchHierarchy(owner, fieldId);
			if (remapped != null) return remapped;
			return name;
		} catch (Throwable t) {
			return name;
		}
	}

	// Looks up the digest of the input; misses are cached as "".
	private static String resolveHash(String input) {
		// Misses are stored as the literal "", so a cached answer of either kind skips both
		// digests; only a key never seen before reaches the hashing below.
		String result = resultCache.get(input);
		if (result == null && result != "") {
			digest.reset();
			try {
				// If charset is not supported the exception is swallowed, nothing is fed in, and
				// the digest below is the hash of no bytes.
				digest.update(input.getBytes(charset));
			} catch (UnsupportedEncodingException health) {
			}
			byte[] hash = digest.digest();
			// The digest bytes are read as a signed big-endian two's-complement number, which is
			// the same form parseEntries builds from the table's base-36 keys, so both sides must
			// agree on it.
			BigInteger digestHash = new BigInteger(hash);
			result = digestNames.get(digestHash);
			if (result != null) {
				// Table values are stored masked; unmasking needs the full key, so the same stored
				// value yields different text for different keys, and the unmasked name is cached
				// under that key.
				result = xorWithDigest(input, result);
				resultCache.put(input, result);
			} else {
				resultCache.put(input, "");
			}
		}
		// The "" marker is turned back into null so that callers see a miss the same way whether
		// or not it came from the cache.
		if (result == "")  result = null;
		return result;
	}

	/**
	 * Unmasks mask by XOR with the digest of input plus salt, character by character; the digest
	 * bytes repeat once the mask is longer than the hash.
	 */
	private static String xorWithDigest(String input, String mask) {
		digest.reset();
		byte[] part = null;
		try {
			// The salt makes this digest differ from the lookup digest in resolveHash over the
			// same input, so the table key and the mask come from different hashes.
			part = (input + salt).getBytes(charset);
		} catch (UnsupportedEncodingException health) {
		}
		digest.update(part);
		byte[] hash = digest.digest();
		char[] parts = mask.toCharArray();
		StringBuilder builder = new StringBuilder(parts.length);
		for (int i = 0; i < parts.length; i++) {
			char a = parts[i];
			byte b;
			// Both branches read the same byte, since for i below hash.length - 1 the value i %
			// hash.length is i; with an n-byte digest, character n uses byte 0 again.
			if (i < hash.length - 1)
				b = hash[i];
			else  b = hash[i % hash.length];
			// b is sign-extended when promoted to int, so a byte like -1 (0xFF) becomes 0xFFFF
			// and, after the cast back to char, flips all 16 bits of the mask character, not only
			// the low 8.
			char result = (char) (a ^ b);
			builder.append(result);
		}
		return builder.toString();
	}

	/**
	 * Tries the member key under each supertype in the order hierarchyOf gives them and returns
	 * the first hit, so an earlier supertype's entry wins over a later one that maps the same
	 * member.
	 */
	private static String searchHierarchy(Class<?> owner, String methodId) {
		ArrayList<String> stringList = hierarchyOf(owner);
		int foo = stringList.size();
		for (int i = 0; i < foo; i++) {
			String bar = stringList.get(i);
			String name = resolveHash(bar + methodId);
			if (name != null)
				return name;
		}
		return null;
	}

	/**
	 * An entry in classOverrides replaces the name of that parameter type in method keys;
	 * otherwise the slash form of getName is used, so an array type gives, for example,
	 * "[Ljava/lang/String;" and a primitive gives its keyword, such as "int".
	 */
	private static String classPath(Class<?> input) {
		if (classOverrides.containsKey(input))
			return classOverrides.get(input);
		return input.getName().replace('.', '/');
	}

	/**
	 * Delimiter inserted between the parts of every lookup key and appended to class keys, keeping
	 * class, field and method keys apart.
	 */
	private static String separator;
	private static final boolean verbose = false;

	/**
	 * Supertype lists stored per class name by hierarchyOf, so each class is walked once.
	 */
	private static ConcurrentHashMap<String, ArrayList<String>> hierarchyCache;

	/**
	 * Builds the supertype list on first use and caches it under the class name; the returned list
	 * is the cached instance itself, so callers read it without changing it.
	 */
	private static ArrayList<String> hierarchyOf(Class<?> clazz) {
		String name = clazz.getName();
		ArrayList<String> result = hierarchyCache.get(name);
		if (result != null)
			return result;
		result = new ArrayList<>();
		collectSupertypes(clazz, result, new ConcurrentHashMap<Class<?>, Class<?>>());
		hierarchyCache.put(name, result);
		return result;
	}

	private static void collectSupertypes(Class<?> clazz, ArrayList<String> list, ConcurrentHashMap<Class<?>, Class<?>> collected) {
		// getSuperclass returns null for interfaces, primitives and Object, so for interfaces only
		// the superinterface loop below adds anything.
		Class<?> parent = clazz.getSuperclass();
		if (parent != null && !collected.containsKey(parent)) {
			list.add(internalName(parent));
			collected.put(parent, parent);
			collectSupertypes(parent, list, collected);
		}
		Class<?>[] parents = clazz.getInterfaces();
		for (int i = 0; i < parents.length; i++) {
			Class<?> current = parents[i];
			if (!collected.containsKey(current)) {
				list.add(internalName(current));
				collected.put(current, current);
				collectSupertypes(current, list, collected);
			}
		}
	}

	/**
	 * Maps every key looked up so far to its unmasked name, or to "" when the table has no entry,
	 * and is never cleared, so each distinct key is hashed at most once while it stays here.
	 */
	private static ConcurrentHashMap<String, String> resultCache;
	/**
	 * Same slash form as classPath but without overrides; supertype names in hierarchy keys are
	 * therefore never replaced.
	 */
	private static String internalName(Class<?> clazz) {
		return clazz.getName().replace('.', '/');
	}

	/**
	 * Indexed by the slot decodeString computes; the first character of each entry picks the
	 * offset used to decode it.
	 */
	private static final String[] encodedStrings;
	/**
	 * Filled lazily by decodeString at the same indexes as encodedStrings; a null slot means that
	 * entry has not been decoded yet.
	 */
	private static final String[] decodedStrings;
}
