/*
 * Translates class descriptors, method names and field names into stored replacement names. Each
 * lookup builds a delimiter-joined key, hashes it, and finds the hash in hashToName, which
 * populateMap fills from strings unpacked by decryptString and parsed by loadEntries. A hit is
 * decoded by xorDecode with a salted digest of the same key. lookupMapping caches hits and misses
 * in mappingCache. Method and field lookups that miss retry the key under each supertype from
 * getHierarchy, which is cached per class name. The public methods return their input unchanged
 * when digest is null, when nothing matches, or when any Throwable is caught.
 */
package com.welvinia.tokenenchant.logging.impl.console;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

// Maps obfuscated class, method and field names to their readable forms through hashed
// lookup tables, walking superclasses and interfaces where needed, and decodes its encoded strings.
public class NameMapper {
    
    private static int state;
    /**
     * Appended to the lookup key before hashing in xorDecode, so the XOR stream differs from the
     * digest used as the table key.
     */
    private static String  salt;
    /**
     * Encoding used to turn keys into bytes in both lookupMapping and xorDecode; both must use the
     * same one or hashes and streams no longer line up with the table.
     */
    private static String charsetName;
    
    /**
     * One digest instance shared by every lookup and decode, reset before each use; while it is
     * null all mapping is switched off and inputs come back as given.
     */
    private static MessageDigest digest;
    /**
     * Keyed by BigInteger hashes; loadEntries parses them from base-36 text while lookupMapping
     * builds them from digest bytes as signed two's-complement values, so stored text must encode
     * that same signed number to match.
     */
    private static ConcurrentHashMap hashToName;
    /**
     * Optional per-Class replacement used by mapClassName when building method keys from parameter
     * types.
     */
    private static ConcurrentHashMap classNames;
    
    private static final boolean debug = false;
    private static String delimiter;
    /**
     * Key string to decoded name, or the literal "" to mark a key already known to have no entry,
     * so a miss is hashed only once.
     */
    private static ConcurrentHashMap mappingCache;
    /**
     * Class name to the ordered supertype list built by collectSupertypes.
     */
    private static ConcurrentHashMap hierarchyCache;

    
    /**
     * Each decryptString call yields one packed record string that loadEntries adds to the map;
     * decryptString caches per index, so calling this again reuses the decoded text and later
     * records overwrite equal hashes.
     */
    private static void populateMap(ConcurrentHashMap map) {
    	loadEntries(map, decryptString(29078, 22406));
    	loadEntries(map, decryptString(29075, -16436));
    	loadEntries(map, decryptString(29066, -11170));
    	loadEntries(map, decryptString(29085, -8270));
    	loadEntries(map, decryptString(29080, -12366));
    	loadEntries(map, decryptString(29077, -20490));
    	loadEntries(map, decryptString(29087, 6621));
    	loadEntries(map, decryptString(29074, -32513));
    	loadEntries(map, decryptString(29079, -25999));
    	loadEntries(map, decryptString(29071, 31231));
    	loadEntries(map, decryptString(29073, -4091));
    	loadEntries(map, decryptString(29083, 16451));
    	loadEntries(map, decryptString(29072, 26400));
    	loadEntries(map, decryptString(29067, 24716));
    	loadEntries(map, decryptString(29086, -7308));
    	loadEntries(map, decryptString(29064, -3300));
    	loadEntries(map, decryptString(29084, 29808));
    	loadEntries(map, decryptString(29070, -28962));
    	loadEntries(map, decryptString(29065, 22419));
    	loadEntries(map, decryptString(29076, -31853));
    	loadEntries(map, decryptString(29082, -9831));
    	loadEntries(map, decryptString(29081, -23370));
    }
    
    private static void populateSecondBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateThirdBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateFourthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateFifthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateSixthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateSeventhBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateEighthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateNinthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateTenthBatch(ConcurrentHashMap map) {
    	
    }
    
    private static void populateEleventhBatch(ConcurrentHashMap map) {
    	
    }
    
    /**
     * Records are a length char, that many name chars, a length char, then that many base-36 hash
     * chars. For example, a char of value 3, "abc", a char of value 2, "zz" stores 35*36+35 = 1295
     * mapped to "abc". Because this is a do-while, an empty string throws at the first charAt, and
     * a truncated record throws from substring.
     */
    private static void loadEntries(ConcurrentHashMap map, String data) {
    	int length = data.length();

    	int pos = 0;
    	
    	do {
    		// next char in the string holds the name length
    		char nameLength = data.charAt(pos++);
        	
        	String name = data.substring(pos, pos + nameLength);
        	pos += name.length();
        	
    		// next char in the string holds the hash length
    		char hashLength = data.charAt(pos++);
    		
    		String hash = data.substring(pos, pos + hashLength);
    		pos += hash.length();
    		
    		// BigInteger accepts a leading minus sign here, which is how hashes whose first digest
    		// byte has its top bit set are stored.
    		BigInteger bigHash = new BigInteger(hash, 36);
    		map.put(bigHash, name);
    	} while (pos < length);
    }
    
	/**
	 * Accepts plain, dotted or descriptor forms. Tracing "[[Lp.Q;": lastIndexOf("[") is 1 so
	 * arrayLength is 2, type is "Lp.Q;", the L and ; are stripped to "p.Q", dots become slashes,
	 * and "p/Q" plus the delimiter is looked up. A result has its slashes turned back into dots
	 * and is rebuilt as "[[L...;". An empty name throws at charAt(0), is caught, and comes back
	 * unchanged.
	 */
	public static String mapTypeName(String rawname) {
		if (digest == null) {
			return rawname;
		}
		try {
			int arrayLength = rawname.lastIndexOf("[") + 1;
			String type = rawname.substring(arrayLength);
			
			// if we have arraylength > 0 but type.length is 1, it's a primitive type. no mapping found.
			if (arrayLength > 0) {
				// A one-char element after brackets, as in "[I", is a primitive array, so no
				// lookup is attempted.
				if (type.length() == 1) {
					return rawname;
				}
			}
			
			boolean objectType = false;
			
			// if we have L and ; it's an object.
			if (type.charAt(0) == 'L') {
				if (type.charAt(type.length() - 1) == ';'){
					objectType = true;
					type = type.substring(1, type.length() - 1);
				}
			}
			
			boolean dottedType = false;
			
			// true if at least one dot found.
			if (type.indexOf('.') > -1) {
				dottedType = true;
				type = type.replace('.', '/');
			}
					
			
			// A type key is the internal name followed by a single delimiter.
			String walterWhite = type + delimiter;
			String writtenOver = lookupMapping(walterWhite);
			if (writtenOver == null) {
				return rawname;
			}
			if (dottedType) {
				writtenOver = writtenOver.replace('/', '.');
			}
			
			StringBuilder newName = new StringBuilder();
			
			// Restores the same number of array brackets stripped earlier.
			for (int i = 0; i < arrayLength; i++) {
				newName.append('[');
			}
			
			if (objectType) {
				newName.append('L');
			}
			newName.append(writtenOver);
			if (objectType) {
				newName.append(';');
			}

			return newName.toString();
		} catch (Throwable t) {
		}
		return rawname;
	}
	
	/**
	 * Tracing method "a" on p.Q with one String parameter gives the key "p/Q", delimiter, "a",
	 * delimiter, "java/lang/String", delimiter. The return type is not part of the key. With null
	 * or empty paramTypes the key ends right after the delimiter that follows the method name.
	 * Parameter names come from mapClassName and are not themselves passed through the table.
	 */
	public static String mapMethodName(String method, Class owner, Class[] paramTypes) {
		if (digest == null || owner == null) {
			return method;
		}
		try {
			String classname = owner.getName().replace('.', '/');

			StringBuilder builder = new StringBuilder();
			
			builder.append(delimiter);
			builder.append(method);
			builder.append(delimiter);
			if (paramTypes != null && paramTypes.length > 0) {
				for (int i = 0; i < paramTypes.length; i++) {
					builder.append(mapClassName(paramTypes[i]));
					builder.append(delimiter);
				}
			}

			String marieWhite = builder.toString();
			String writtenOver = lookupMapping(classname + marieWhite);
			if (writtenOver != null) {
				return writtenOver;
			}
			// check superclass / interfaces
			writtenOver = lookupInHierarchy(owner, marieWhite);
			if (writtenOver == null) {
	            return method;
			}

			return writtenOver;
		} catch (Throwable t) {
		}
	    return method;
	}
	
	/**
	 * A field key is owner, delimiter, field name with no trailing delimiter, unlike method keys,
	 * which always end with one.
	 */
	public static String mapFieldName(Class owner, String field) {
		if (digest == null || owner == null) {
			return field;
		}
		try {
			String classname = owner.getName().replace('.', '/');

			StringBuilder builder = new StringBuilder();
			
			builder.append(delimiter);
			builder.append(field);
			
			String marieWhite = builder.toString();
			String writtenOver = lookupMapping(classname + marieWhite);
			if (writtenOver != null) {
				return writtenOver;
			}
			// check superclass / interfaces
			writtenOver = lookupInHierarchy(owner, marieWhite);
			if (writtenOver == null) {
				return field;
			}

			return writtenOver;
		} catch (Throwable t) {
		}
		return field;
	}
	
	/**
	 * Checks the cache first. On a cache miss it hashes the key bytes, turns the digest into a
	 * signed BigInteger, and looks that up. A hit is decoded with the same key and cached; a miss
	 * caches "" so the next call skips hashing.
	 */
	private static String lookupMapping(String walterWhite) {
		String writtenOver = (String)mappingCache.get(walterWhite);
		if (writtenOver == null) {
        	if (writtenOver == "") {
	        	return null;
        	}
			
			digest.reset();
			try {
				digest.update(walterWhite.getBytes(charsetName));
			} catch (UnsupportedEncodingException e) {
			}
			byte[] hash = digest.digest();
			BigInteger bigHash = new BigInteger(hash);

			writtenOver = (String)hashToName.get(bigHash);
			if (writtenOver != null) {
				writtenOver = xorDecode(walterWhite, writtenOver);
				mappingCache.put(walterWhite, writtenOver);
			} else {
				mappingCache.put(walterWhite, "");
			}
		}
		// Compared by reference against the "" literal, relying on string literals being interned
		// so the stored miss marker is that same object.
		if (writtenOver == "") {
			return null;
		}
		return writtenOver;
	}

	/**
	 * Builds a keystream from the digest of key plus salt and XORs each char with a digest byte.
	 * Both branches pick byte x mod length: with a 20-byte digest, char 19 uses byte 19 and char
	 * 20 wraps to byte 0. The (char) cast sign-extends bytes of 0x80 and above to 0xFFxx, so those
	 * XORs also flip the high byte of the char. Applying the same XOR twice restores the input.
	 */
	private static String xorDecode(String uraniumMethod, String xorEncoded) {
		digest.reset();
		
		byte[] hash = null;
		try {
			hash = (uraniumMethod + salt).getBytes(charsetName);
		} catch (UnsupportedEncodingException e1) {
		}
		digest.update(hash);

		byte[] dggst = digest.digest();
		
		char[] chars = xorEncoded.toCharArray();
		StringBuilder b = new StringBuilder(chars.length);
		for (int x = 0; x < chars.length; x++) {
			char c = chars[x];
			if (x < dggst.length - 1) {
				c ^= (char) dggst[x];
			} else {
				c ^= (char) dggst[x % dggst.length];
			}
			b.append(c);
		}
		
		return b.toString();
	}
	
	/**
	 * Walks the list in the order collectSupertypes produced it and returns null only if no
	 * supertype key matches.
	 */
	private static String lookupInHierarchy(Class owner, String name) {
		ArrayList hierarchy = getHierarchy(owner);
		int size = hierarchy.size();
		for (int x = 0; x < size; x++) {
			String walterWhite = (String)hierarchy.get(x);
			String writtenOver = lookupMapping(walterWhite + name);
			if (writtenOver != null) {
				return writtenOver;
			}
		}
		
		return null;
	}
	
	/**
	 * Class.getName gives "int" for primitives and "[Ljava.lang.String;" for arrays, so those
	 * forms, with slashes, go into method keys unless classNames overrides them.
	 */
	private static String mapClassName(Class cls) {
		if (classNames.containsKey(cls)) {
			return (String)classNames.get(cls);
		}
		return cls.getName().replace('.', '/');
	}
	
	/**
	 * Cached by name string, so classes sharing a name share one list. Two threads racing here
	 * each build a list, and the later put is kept.
	 */
	private static ArrayList getHierarchy(Class owner) {
		String name = owner.getName();
		ArrayList list = (ArrayList)hierarchyCache.get(name);
		if (list != null) {
			return list;
		}
		list = new ArrayList();
		collectSupertypes(owner, list, new ConcurrentHashMap());
		hierarchyCache.put(name, list);
		return list;
	}
	
	/**
	 * Depth-first and superclass before interfaces. For C extends B implements I, with B extending
	 * Object, the list is B, Object, B's interfaces, then I. The ignore map keeps an interface
	 * reached by two paths from appearing twice, and the starting class is never added. An
	 * interface's getSuperclass is null, so only its superinterfaces are followed.
	 */
	private static void collectSupertypes(Class owner, ArrayList list, ConcurrentHashMap ignore) {
	    Class superclass = owner.getSuperclass();
		if (superclass != null && !ignore.containsKey(superclass)) {
			list.add(internalName(superclass));
			ignore.put(superclass, superclass);
			collectSupertypes(superclass, list, ignore);
		}
		Class[] interfaces = owner.getInterfaces();
		for (int x = 0; x < interfaces.length; x++) {
			Class ifc = interfaces[x];
			if (!ignore.containsKey(ifc)) {
				list.add(internalName(ifc));
				ignore.put(ifc, ifc);
				collectSupertypes(ifc, list, ignore);
			}
		}
	}
	
	private static String internalName(Class owner) {
		return owner.getName().replace('.', '/');
	}
	
	/**
	 * Parallel arrays indexed by decryptString; a decoded slot stays null until its first request.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;
			
	/**
	 * The index is key XOR 0x719b kept to 16 bits, so a key of 0x719b reads slot 0. The low byte
	 * of the first encoded char selects base from the table; 255 is the only low-byte value
	 * without a case and falls to the default.
	 */
	private static String decryptString(int key, int rotation) {
		int index = (key ^ 0x719b) & 0xFFFF;
		
		if (decodedStrings[index] == null) {
			char[] encrypted = encodedStrings[index].toCharArray();
			
			int base;
			switch (encrypted[0] & 0xFF) {
			case 0:
				base = 228;
				break;
			case 1:
				base = 58;
				break;
			case 2:
				base = 23;
				break;
			case 3:
				base = 0;
				break;
			case 4:
				base = 52;
				break;
			case 5:
				base = 34;
				break;
			case 6:
				base = 37;
				break;
			case 7:
				base = 209;
				break;
			case 8:
				base = 85;
				break;
			case 9:
				base = 77;
				break;
			case 10:
				base = 210;
				break;
			case 11:
				base = 63;
				break;
			case 12:
				base = 113;
				break;
			case 13:
				base = 134;
				break;
			case 14:
				base = 193;
				break;
			case 15:
				base = 237;
				break;
			case 16:
				base = 169;
				break;
			case 17:
				base = 22;
				break;
			case 18:
				base = 141;
				break;
			case 19:
				base = 195;
				break;
			case 20:
				base = 251;
				break;
			case 21:
				base = 232;
				break;
			case 22:
				base = 50;
				break;
			case 23:
				base = 26;
				break;
			case 24:
				base = 60;
				break;
			case 25:
				base = 122;
				break;
			case 26:
				base = 116;
				break;
			case 27:
				base = 121;
				break;
			case 28:
				base = 46;
				break;
			case 29:
				base = 191;
				break;
			case 30:
				base = 3;
				break;
			case 31:
				base = 66;
				break;
			case 32:
				base = 120;
				break;
			case 33:
				base = 103;
				break;
			case 34:
				base = 157;
				break;
			case 35:
				base = 106;
				break;
			case 36:
				base = 35;
				break;
			case 37:
				base = 126;
				break;
			case 38:
				base = 101;
				break;
			case 39:
				base = 194;
				break;
			case 40:
				base = 172;
				break;
			case 41:
				base = 48;
				break;
			case 42:
				base = 219;
				break;
			case 43:
				base = 93;
				break;
			case 44:
				base = 10;
				break;
			case 45:
				base = 104;
				break;
			case 46:
				base = 229;
				break;
			case 47:
				base = 179;
				break;
			case 48:
				base = 252;
				break;
			case 49:
				base = 89;
				break;
			case 50:
				base = 171;
				break;
			case 51:
				base = 84;
				break;
			case 52:
				base = 223;
				break;
			case 53:
				base = 162;
				break;
			case 54:
				base = 124;
				break;
			case 55:
				base = 99;
				break;
			case 56:
				base = 30;
				break;
			case 57:
				base = 53;
				break;
			case 58:
				base = 98;
				break;
			case 59:
				base = 173;
				break;
			case 60:
				base = 254;
				break;
			case 61:
				base = 51;
				break;
			case 62:
				base = 178;
				break;
			case 63:
				base = 192;
				break;
			case 64:
				base = 241;
				break;
			case 65:
				base = 2;
				break;
			case 66:
				base = 177;
				break;
			case 67:
				base = 143;
				break;
			case 68:
				base = 136;
				break;
			case 69:
				base = 119;
				break;
			case 70:
				base = 166;
				break;
			case 71:
				base = 78;
				break;
			case 72:
				base = 189;
				break;
			case 73:
				base = 73;
				break;
			case 74:
				base = 135;
				break;
			case 75:
				base = 204;
				break;
			case 76:
				base = 29;
				break;
			case 77:
				base = 203;
				break;
			case 78:
				base = 69;
				break;
			case 79:
				base = 62;
				break;
			case 80:
				base = 186;
				break;
			case 81:
				base = 165;
				break;
			case 82:
				base = 155;
				break;
			case 83:
				base = 61;
				break;
			case 84:
				base = 208;
				break;
			case 85:
				base = 207;
				break;
			case 86:
				base = 233;
				break;
			case 87:
				base = 74;
				break;
			case 88:
				base = 181;
				break;
			case 89:
				base = 11;
				break;
			case 90:
				base = 154;
				break;
			case 91:
				base = 19;
				break;
			case 92:
				base = 152;
				break;
			case 93:
				base = 133;
				break;
			case 94:
				base = 180;
				break;
			case 95:
				base = 236;
				break;
			case 96:
				base = 231;
				break;
			case 97:
				base = 185;
				break;
			case 98:
				base = 142;
				break;
			case 99:
				base = 225;
				break;
			case 100:
				base = 81;
				break;
			case 101:
				base = 174;
				break;
			case 102:
				base = 214;
				break;
			case 103:
				base = 230;
				break;
			case 104:
				base = 139;
				break;
			case 105:
				base = 55;
				break;
			case 106:
				base = 137;
				break;
			case 107:
				base = 86;
				break;
			case 108:
				base = 227;
				break;
			case 109:
				base = 239;
				break;
			case 110:
				base = 255;
				break;
			case 111:
				base = 95;
				break;
			case 112:
				base = 145;
				break;
			case 113:
				base = 92;
				break;
			case 114:
				base = 64;
				break;
			case 115:
				base = 247;
				break;
			case 116:
				base = 17;
				break;
			case 117:
				base = 183;
				break;
			case 118:
				base = 72;
				break;
			case 119:
				base = 147;
				break;
			case 120:
				base = 57;
				break;
			case 121:
				base = 128;
				break;
			case 122:
				base = 138;
				break;
			case 123:
				base = 146;
				break;
			case 124:
				base = 156;
				break;
			case 125:
				base = 218;
				break;
			case 126:
				base = 112;
				break;
			case 127:
				base = 129;
				break;
			case 128:
				base = 71;
				break;
			case 129:
				base = 150;
				break;
			case 130:
				base = 131;
				break;
			case 131:
				base = 238;
				break;
			case 132:
				base = 33;
				break;
			case 133:
				base = 94;
				break;
			case 134:
				base = 153;
				break;
			case 135:
				base = 117;
				break;
			case 136:
				base = 102;
				break;
			case 137:
				base = 8;
				break;
			case 138:
				base = 149;
				break;
			case 139:
				base = 234;
				break;
			case 140:
				base = 1;
				break;
			case 141:
				base = 164;
				break;
			case 142:
				base = 70;
				break;
			case 143:
				base = 175;
				break;
			case 144:
				base = 213;
				break;
			case 145:
				base = 160;
				break;
			case 146:
				base = 246;
				break;
			case 147:
				base = 216;
				break;
			case 148:
				base = 107;
				break;
			case 149:
				base = 109;
				break;
			case 150:
				base = 202;
				break;
			case 151:
				base = 24;
				break;
			case 152:
				base = 56;
				break;
			case 153:
				base = 224;
				break;
			case 154:
				base = 249;
				break;
			case 155:
				base = 76;
				break;
			case 156:
				base = 21;
				break;
			case 157:
				base = 253;
				break;
			case 158:
				base = 159;
				break;
			case 159:
				base = 244;
				break;
			case 160:
				base = 184;
				break;
			case 161:
				base = 151;
				break;
			case 162:
				base = 240;
				break;
			case 163:
				base = 12;
				break;
			case 164:
				base = 182;
				break;
			case 165:
				base = 250;
				break;
			case 166:
				base = 7;
				break;
			case 167:
				base = 100;
				break;
			case 168:
				base = 91;
				break;
			case 169:
				base = 206;
				break;
			case 170:
				base = 158;
				break;
			case 171:
				base = 83;
				break;
			case 172:
				base = 59;
				break;
			case 173:
				base = 20;
				break;
			case 174:
				base = 220;
				break;
			case 175:
				base = 87;
				break;
			case 176:
				base = 28;
				break;
			case 177:
				base = 79;
				break;
			case 178:
				base = 196;
				break;
			case 179:
				base = 18;
				break;
			case 180:
				base = 110;
				break;
			case 181:
				base = 36;
				break;
			case 182:
				base = 245;
				break;
			case 183:
				base = 54;
				break;
			case 184:
				base = 9;
				break;
			case 185:
				base = 243;
				break;
			case 186:
				base = 226;
				break;
			case 187:
				base = 41;
				break;
			case 188:
				base = 212;
				break;
			case 189:
				base = 82;
				break;
			case 190:
				base = 14;
				break;
			case 191:
				base = 80;
				break;
			case 192:
				base = 176;
				break;
			case 193:
				base = 163;
				break;
			case 194:
				base = 45;
				break;
			case 195:
				base = 114;
				break;
			case 196:
				base = 15;
				break;
			case 197:
				base = 27;
				break;
			case 198:
				base = 132;
				break;
			case 199:
				base = 217;
				break;
			case 200:
				base = 144;
				break;
			case 201:
				base = 44;
				break;
			case 202:
				base = 201;
				break;
			case 203:
				base = 211;
				break;
			case 204:
				base = 198;
				break;
			case 205:
				base = 242;
				break;
			case 206:
				base = 88;
				break;
			case 207:
				base = 148;
				break;
			case 208:
				base = 4;
				break;
			case 209:
				base = 190;
				break;
			case 210:
				base = 65;
				break;
			case 211:
				base = 96;
				break;
			case 212:
				base = 235;
				break;
			case 213:
				base = 222;
				break;
			case 214:
				base = 31;
				break;
			case 215:
				base = 111;
				break;
			case 216:
				base = 42;
				break;
			case 217:
				base = 188;
				break;
			case 218:
				base = 118;
				break;
			case 219:
				base = 90;
				break;
			case 220:
				base = 5;
				break;
			case 221:
				base = 115;
				break;
			case 222:
				base = 16;
				break;
			case 223:
				base = 140;
				break;
			case 224:
				base = 38;
				break;
			case 225:
				base = 205;
				break;
			case 226:
				base = 127;
				break;
			case 227:
				base = 215;
				break;
			case 228:
				base = 167;
				break;
			case 229:
				base = 68;
				break;
			case 230:
				base = 168;
				break;
			case 231:
				base = 200;
				break;
			case 232:
				base = 221;
				break;
			case 233:
				base = 130;
				break;
			case 234:
				base = 123;
				break;
			case 235:
				base = 97;
				break;
			case 236:
				base = 39;
				break;
			case 237:
				base = 108;
				break;
			case 238:
				base = 125;
				break;
			case 239:
				base = 170;
				break;
			case 240:
				base = 32;
				break;
			case 241:
				base = 75;
				break;
			case 242:
				base = 248;
				break;
			case 243:
				base = 187;
				break;
			case 244:
				base = 105;
				break;
			case 245:
				base = 40;
				break;
			case 246:
				base = 197;
				break;
			case 247:
				base = 67;
				break;
			case 248:
				base = 43;
				break;
			case 249:
				base = 25;
				break;
			case 250:
				base = 49;
				break;
			case 251:
				base = 47;
				break;
			case 252:
				base = 161;
				break;
			case 253:
				base = 6;
				break;
			case 254:
				base = 199;
				break;
			default:
				base = 13;
			}
			
			// Each lane key is a rotation byte minus base, wrapped into 0..255. For example,
			// rotation 0x1234 with base 0x10 gives k1 0x24 and k2 0x02, and a low byte of 5 with
			// base 13 gives -8, wrapped to 248. Masking with 0xFF and 0xFFFF first makes a
			// negative rotation use its low 16 two's-complement bits.
			int k1 = ((rotation & 0xFF) - base);
			if (k1 < 0) {
				k1 = 256 + k1;
			}
			int k2 = (((rotation & 0xFFFF) >>> 8) - base);
			if (k2 < 0) {
				k2 = 256 + k2;
			}
			
			int x = 0;
			do {		
				// Even positions use k1 and odd ones k2. After each XOR, the lane key is rotated
				// right by 3 within eight bits and XORed with the char just decoded, so every key
				// depends on the earlier output in its lane. For example, k1 0xA5 rotates to 0xB4,
				// and after decoding 'A' (0x41) it becomes 0xF5. The first char is decoded too,
				// even though it also chose base.
				if (x % 2 == 0) {
					encrypted[x] ^= k1;
					k1 = (((k1 >>> 3) | (k1 << 5)) ^ encrypted[x]) & 0xFF;
				} else {
					encrypted[x] ^= k2;
					k2 = (((k2 >>> 3) | (k2 << 5)) ^ encrypted[x]) & 0xFF;
				}
				x++;
			} while (x < encrypted.length);
			
			// Interned so repeated requests, and equal strings from other indexes, return the same
			// object.
			decodedStrings[index] = new String(encrypted).intern();
		}
		return decodedStrings[index];
	}
}
