/*
 * Resolves member and type names for reflection by hashing a lookup key built from owner, name and
 * parameter types, finding a masked name stored under that hash, and unmasking it with a second
 * hash of the key plus salt. remapDescriptor, remapMethodName and remapFieldName build the keys
 * and call lookupHashed. For members, a miss falls back to searchHierarchy, which tries the same
 * member part under each superclass and interface that getHierarchy collects and caches. All state
 * is static and shared: one MessageDigest, the digest-to-name table, classMappings, and caches for
 * results and hierarchies. fillDefaults fills the map it is given with entries that parseEntries
 * reads from strings decodeString produces, while failures and misses hand the caller's input back
 * unchanged.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps member and type names through digests of their lookup keys; if digest is null every public
 * method returns its input unchanged.
 */
public class NameResolver {
    private static int counter;
    /**
     * Appended to a key only when building the XOR mask in decodeWithDigest, so the mask differs
     * from the lookup digest of the same key.
     */
    private static String salt;
    /**
     * Used both to hash lookup keys and to build masks; stored digests and masks only match if
     * they were made from bytes in this same encoding.
     */
    private static String charsetName;
    /**
     * Besides switching remapping on, its output length decides how many chars decodeWithDigest
     * can mask before the mask starts repeating.
     */
    private static MessageDigest digest;
    /**
     * Keys are BigInteger values of signed lookup digests, as built in lookupHashed. Values are
     * names still masked with the key-plus-salt digest, and they are unmasked only after a hit.
     */
    private static ConcurrentHashMap digestToName;
    /**
     * Maps a Class to the name it takes inside method keys when it appears as a parameter type;
     * only classInternalName reads it, so owners are not affected.
     */
    private static ConcurrentHashMap classMappings;
    private static final boolean debugEnabled = false;
    /**
     * Joins owner, member name and parameter types in every lookup key; keys only hit if the
     * stored digests were built with this same separator.
     */
    private static String separator;
    /**
     * Keyed by the full lookup string. It holds unmasked names for hits and the empty-string
     * marker for misses, so repeated lookups of either kind skip hashing.
     */
    private static ConcurrentHashMap resultCache;
    /**
     * Maps a binary class name to the supertype list built by collectSupertypes; the list is
     * shared by every later lookup for that name.
     */
    private static ConcurrentHashMap hierarchyCache;

    /**
     * Parses every decoded constant into slotMap; if two entries share a digest key, the later
     * call's name replaces the earlier one.
     */
    private static void fillDefaults(ConcurrentHashMap slotMap) {
        // decodeString's id picks the slot as id ^ 0x5e50, e.g. 24152 ^ 24144 = 8 and 24128 ^
        // 24144 = 16, so these calls read slots 0 to 31.
        parseEntries(slotMap, decodeString(24152, 25283));
        parseEntries(slotMap, decodeString(24151, 27756));
        parseEntries(slotMap, decodeString(24149, 4486));
        parseEntries(slotMap, decodeString(24147, 20178));
        parseEntries(slotMap, decodeString(24158, 15333));
        parseEntries(slotMap, decodeString(24155, 1179));
        parseEntries(slotMap, decodeString(24130, -25015));
        parseEntries(slotMap, decodeString(24153, -25986));
        parseEntries(slotMap, decodeString(24144, -22913));
        parseEntries(slotMap, decodeString(24128, 8675));
        parseEntries(slotMap, decodeString(24129, -13581));
        parseEntries(slotMap, decodeString(24132, -21868));
        parseEntries(slotMap, decodeString(24145, 15699));
        parseEntries(slotMap, decodeString(24157, -4092));
        parseEntries(slotMap, decodeString(24146, 14126));
        parseEntries(slotMap, decodeString(24150, 10592));
        parseEntries(slotMap, decodeString(24131, -7850));
        parseEntries(slotMap, decodeString(24154, -12242));
        parseEntries(slotMap, decodeString(24148, 31065));
        parseEntries(slotMap, decodeString(24159, 15665));
        parseEntries(slotMap, decodeString(24156, -22458));
    }

    private static void populateSlotOne(ConcurrentHashMap map) {
    }

    private static void populateSlotTwo(ConcurrentHashMap map) {
    }

    private static void populateSlotThree(ConcurrentHashMap map) {
    }

    private static void populateSlotFour(ConcurrentHashMap map) {
    }

    private static void populateSlotFive(ConcurrentHashMap map) {
    }

    private static void populateSlotSix(ConcurrentHashMap map) {
    }

    private static void populateSlotSeven(ConcurrentHashMap map) {
    }

    private static void populateSlotEight(ConcurrentHashMap map) {
    }

    private static void populateSlotNine(ConcurrentHashMap map) {
    }

    private static void populateSlotTen(ConcurrentHashMap map) {
    }

    // Entries are length-prefixed pairs: a name followed by its base-36 digest key.
    private static void parseEntries(ConcurrentHashMap targetMap, String encoded) {
        // The do-while reads at least one entry, so encoded must be non-empty or charAt(0) throws.
        int pos = 0;
        // length bounds the loop. A length prefix pointing past the end makes substring throw
        // StringIndexOutOfBoundsException, and this method does not catch it.
        int length = encoded.length();

        int next;
        int fieldLength;
        String number;
        do {
            // start skips the one-char length prefix and points at the name's first char.
            int start = pos + 1;
            // The length prefix is the char's code itself, so one field can hold up to 65535
            // chars.
            fieldLength = encoded.charAt(pos);
            String name = encoded.substring(start, start + fieldLength);
            // next now sits on the digest field's own length prefix, directly after the name.
            next = start + name.length();
            // The digest field uses the same one-char prefix; the post-increment reads it and
            // moves next onto the field's first char.
            fieldLength = encoded.charAt(next++);
            number = encoded.substring(next, next + fieldLength);
            // After this, next points at the next entry's name prefix, or at length when this was
            // the last entry.
            next += number.length();

            // BigInteger accepts a leading '-' in base 36, so the negative values that signed
            // digest bytes produce can be stored.
            targetMap.put(new BigInteger(number, 36), name);
            // Example: an entry made of prefix char 3, "abc", prefix char 2, "1z" stores key
            // 1*36+35 = 71 for "abc" and moves pos forward by 1+3+1+2 = 7.
            pos = next;
        } while(next < length);

    }

    /**
     * Remaps a type descriptor or class name, keeping array depth, the L...; wrapper and dotted or
     * slashed form; any failure returns the input as given.
     */
    public static String remapDescriptor(String descriptor) {
        if(digest == null) {
            return descriptor;
        } else {
            try {
                // Counts array dimensions, e.g. "[[Lx/Y;" gives depth 2 and name "Lx/Y;".
                int depth = descriptor.lastIndexOf("[") + 1;
                // A non-array descriptor has no '[', so lastIndexOf gives -1, depth is 0 and name
                // is the whole input.
                String name = descriptor.substring(depth);
                // Primitive arrays such as "[I" leave a one-char name and have nothing to remap.
                if(depth > 0 && name.length() == 1) {
                    return descriptor;
                } else {
                    // A remainder that is empty, as from a lone "[", makes charAt throw just
                    // below; the catch then returns the input unchanged.
                    boolean isObject = false;
                    // 76 and 59 are 'L' and ';', the object descriptor wrapper.
                    if(name.charAt(0) == 76 && name.charAt(name.length() - 1) == 59) {
                        isObject = true;
                        // Strips only the wrapper, so "Lx/Y;" becomes "x/Y"; a bare class name
                        // such as "x.Y" skips this and keeps isObject false.
                        name = name.substring(1, name.length() - 1);
                    }

                    boolean dotted = false;
                    // 46 is '.'; dotted names are hashed in slash form and the result is turned
                    // back, so "a.B" comes back dotted.
                    if(name.indexOf(46) > -1) {
                        dotted = true;
                    }

                    if(dotted) {
                        // Slashed input is left as is, so "a.B" and "a/B" hash to the same key.
                        name = name.replace('.', '/');
                    }

                    // The type key is the internal name followed by one separator, with no member
                    // part.
                    name = lookupHashed(name + separator);
                    // A miss keeps the whole descriptor, array brackets and wrapper included,
                    // exactly as passed in.
                    if(name == null) {
                        return descriptor;
                    } else {
                        if(dotted) {
                            // Dots are restored only when the input was dotted; slashed input gets
                            // a slashed result.
                            name = name.replace('/', '.');
                        }

                        // Rebuilds the descriptor around the mapped name, e.g. "[Lx/Y;" with a
                        // mapped name "p/Q" gives "[Lp/Q;".
                        StringBuilder builder = new StringBuilder();

                        for(int i = 0; i < depth; ++i) {
                            builder.append('[');
                        }

                        if(isObject) {
                            builder.append('L');
                        }

                        builder.append(name);
                        if(isObject) {
                            builder.append(';');
                        }

                        return builder.toString();
                    }
                }
            } catch (Throwable e) {
                // Throwable covers runtime exceptions and errors alike, so any failure during
                // parsing or lookup falls back to the input.
                return descriptor;
            }
        }
    }

    /**
     * Remaps a method name using declaringClass, then its supertypes; the key is owner + sep +
     * name + sep + each parameter's internal name + sep.
     */
    public static String remapMethodName(String methodName, Class declaringClass, Class[] parameterTypes) {
        if(digest != null && declaringClass != null) {
            try {
                // getName gives the binary name, e.g. "a.B$C" for a nested class. The replace
                // below turns it into "a/B$C", the slashed form the keys use.
                String entry = declaringClass.getName();
                entry = entry.replace('.', '/');
                // sb holds only the part after the owner, so the same string can be appended to
                // each supertype's name in searchHierarchy.
                StringBuilder sb = new StringBuilder();
                sb.append(separator);
                sb.append(methodName);
                sb.append(separator);
                // A null or empty parameterTypes array gives owner + sep + name + sep, so
                // no-argument methods still end in a separator.
                if(parameterTypes != null && parameterTypes.length > 0) {
                    for(int i = 0; i < parameterTypes.length; ++i) {
                        // Parameter names go through classMappings first, so a mapped parameter
                        // type changes the key.
                        sb.append(classInternalName(parameterTypes[i]));
                        sb.append(separator);
                    }
                }

                String mappedNamePart = sb.toString();
                // Example key for method m(int, String[]) on a.B: "a/B" + sep + "m" + sep + "int"
                // + sep + "[Ljava/lang/String;" + sep.
                String result = lookupHashed(entry + mappedNamePart);
                if(result != null) {
                    return result;
                } else {
                    // The owner part is swapped for each supertype while the name and parameter
                    // part stays, so inherited members resolve through their declaring type.
                    result = searchHierarchy(declaringClass, mappedNamePart);
                    // With no hit on the class or any supertype, the caller's own name is
                    // returned.
                    if(result == null) {
                        return methodName;
                    } else {
                        return result;
                    }
                }
            } catch (Throwable e) {
                // A null element in parameterTypes makes classInternalName throw
                // NullPointerException from the map lookup, which lands here and returns
                // methodName.
                return methodName;
            }
        } else {
            return methodName;
        }
    }

    /**
     * The field key is owner + sep + fieldName with no trailing separator, which keeps it distinct
     * from a no-argument method key of the same name.
     */
    public static String remapFieldName(Class declaringClass, String fieldName) {
        if(digest != null && declaringClass != null) {
            try {
                // Built the same way as method owners, so a field and a method on one class share
                // the owner prefix.
                String owner = declaringClass.getName();
                owner = owner.replace('.', '/');
                StringBuilder sb = new StringBuilder();
                sb.append(separator);
                sb.append(fieldName);
                String fieldPart = sb.toString();
                // Example: field f on a.B gives the key "a/B" + sep + "f".
                String result = lookupHashed(owner + fieldPart);
                if(result != null) {
                    return result;
                } else {
                    // Fields declared on a supertype resolve through that supertype's owner
                    // prefix, in getHierarchy order.
                    result = searchHierarchy(declaringClass, fieldPart);
                    if(result == null) {
                        return fieldName;
                    } else {
                        return result;
                    }
                }
            } catch (Throwable e) {
                // Any exception, including a missing cache map or digest failure, gives back the
                // name as passed in.
                return fieldName;
            }
        } else {
            return fieldName;
        }
    }

    // Misses are cached as "" so the digest is computed only once per key.
    private static String lookupHashed(String key) {
        // A cached value is either an unmasked name from an earlier hit or the empty marker from
        // an earlier miss.
        String result = (String) resultCache.get(key);
        if(result == null && result != "") {
            // The shared digest is reset, updated and read in one sequence; nothing else may use
            // it between these steps.
            digest.reset();

            try {
                // If charsetName is not supported, the exception is swallowed and the update is
                // skipped, so the digest is taken over no key bytes.
                digest.update(key.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
            }

            // digest() also resets the MessageDigest, but the reset above still guards against
            // input left over from an earlier call.
            byte[] hash = digest.digest();
            // BigInteger(byte[]) reads the hash as signed two's complement, so stored keys must
            // use the same signed form.
            BigInteger hashValue = new BigInteger(hash);
            // A hit yields the name still masked; it is unmasked next with the same key that found
            // it.
            result = (String) digestToName.get(hashValue);
            if(result != null) {
                // Only the unmasked form is cached, so later hits skip both hashing and unmasking.
                result = decodeWithDigest(key, result);
                resultCache.put(key, result);
            } else {
                // The stored "" is the interned literal, which the identity check below turns into
                // null; later misses skip hashing.
                resultCache.put(key, "");
            }
        }

        // The identity test matches the marker stored above, turning it back into null so callers
        // see hits and misses only.
        if(result == "") {
            result = null;
        }

        return result;
    }

    /**
     * XORs each char of encoded with the digest of key + salt, so a name only unmasks under the
     * exact key it was found by.
     */
    private static String decodeWithDigest(String key, String encoded) {
        // Shares the digest with lookupHashed, so the reset clears anything that call left behind
        // before the mask is built.
        digest.reset();
        byte[] keyBytes = null;

        try {
            // Adding salt makes the mask a different hash from the lookup key, even though both
            // start from the same key string.
            keyBytes = (key + salt).getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
        }

        digest.update(keyBytes);
        // The mask length equals the digest's output length, which sets the period at which it
        // repeats.
        byte[] mask = digest.digest();
        char[] chars = encoded.toCharArray();
        StringBuilder builder = new StringBuilder(chars.length);

        // The output has exactly as many chars as the masked input; each position is handled on
        // its own, in any order.
        for(int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            byte maskByte;
            // Both branches give mask[i] while i is below mask.length; past that the mask repeats,
            // e.g. with a 16-byte digest, char 18 uses byte 2.
            if(i < mask.length - 1) {
                maskByte = mask[i];
            } else {
                maskByte = mask[i % mask.length];
            }

            // The byte is sign-extended before widening: a mask byte of -1 becomes 0xFFFF, so 'a'
            // (0x61) turns into 0xFF9E and the high byte flips as well.
            ch = (char)(ch ^ (char)maskByte);
            // Applying the same mask again restores the input, since XOR with the same value
            // undoes itself.
            builder.append(ch);
        }

        return builder.toString();
    }

    /**
     * Tries memberPart under each supertype in getHierarchy order and returns the first hit.
     */
    private static String searchHierarchy(Class type, String memberPart) {
        // Order is depth-first: for C extends B implements I, with B extending Object, the list is
        // "B", "java/lang/Object", "I".
        ArrayList hierarchy = getHierarchy(type);
        int size = hierarchy.size();

        // Each step hashes a new key unless resultCache already holds it, so deep hierarchies cost
        // one digest per supertype on the first miss.
        for(int i = 0; i < size; ++i) {
            String owner = (String)hierarchy.get(i);
            String result = lookupHashed(owner + memberPart);
            if(result != null) {
                return result;
            }
        }

        // null means no supertype had the member, and the caller then returns the original name.
        return null;
    }

    /**
     * classMappings overrides the plain name; otherwise dots become slashes, e.g. String[] gives
     * "[Ljava/lang/String;" and int stays "int".
     */
    private static String classInternalName(Class type) {
        // containsKey throws NullPointerException on a null type; callers catch it and fall back
        // to the unmapped name.
        if(classMappings.containsKey(type)) {
            return (String)classMappings.get(type);
        } else {
            // For primitives getName gives the keyword, e.g. "int", which contains no dots, so it
            // passes through unchanged.
            String name = type.getName();
            name = name.replace('.', '/');
            return name;
        }
    }

    /**
     * Cached by class name, not by Class, so same-named classes from different loaders share one
     * list; two threads may both build it and the last put wins.
     */
    private static ArrayList getHierarchy(Class type) {
        // Keyed by binary name, the same string collectSupertypes is never asked to translate for
        // the starting type itself.
        String name = type.getName();
        ArrayList hierarchy = (ArrayList)hierarchyCache.get(name);
        if(hierarchy != null) {
            return hierarchy;
        } else {
            hierarchy = new ArrayList();
            // A new visited map per build means each class's list is complete on its own, not
            // trimmed by earlier builds.
            collectSupertypes(type, hierarchy, new ConcurrentHashMap());
            // Putting after the build keeps any reader from seeing a half-filled list.
            hierarchyCache.put(name, hierarchy);
            // The cached list itself is returned; callers must not change it.
            return hierarchy;
        }
    }

    private static void collectSupertypes(Class type, ArrayList names, ConcurrentHashMap visited) {
        // getSuperclass returns null for Object, interfaces, primitives and void, which ends the
        // recursion along that branch.
        Class superclass = type.getSuperclass();
        Class iface;
        // visited keeps interfaces reached along several paths from being listed or walked twice.
        if(superclass != null && !visited.containsKey(superclass)) {
            // Each supertype is listed before its own supertypes, giving the preorder that
            // searchHierarchy relies on for which match wins.
            names.add(internalName(superclass));
            visited.put(superclass, superclass);
            collectSupertypes(superclass, names, visited);
        }

        // getInterfaces returns only the interfaces declared directly on this type; inherited ones
        // come through the recursive calls.
        Class[] interfaces = type.getInterfaces();

        for(int i = 0; i < interfaces.length; ++i) {
            iface = interfaces[i];
            if(!visited.containsKey(iface)) {
                names.add(internalName(iface));
                visited.put(iface, iface);
                // For an interface, getSuperclass is null, so this recursion walks only its
                // superinterfaces.
                collectSupertypes(iface, names, visited);
            }
        }

    }

    /**
     * Same conversion as classInternalName but without classMappings, so owner prefixes in
     * hierarchy keys are not remapped.
     */
    private static String internalName(Class type) {
        return type.getName().replace('.', '/');
    }

    /**
     * Indexed by the slot decodeString computes; the array size of 21 matches decodedStrings.
     */
    private static final String[] encodedStrings = java.util.Collections.nCopies(21, "").toArray(new String[0]);
    /**
     * null marks a slot not yet decoded; once filled, a slot is returned directly without decoding
     * again.
     */
    private static final String[] decodedStrings = new String[21];

    // Decodes and caches a constant string; the first char selects the key offset.
    private static String decodeString(int id, int seed) {
        // The id's bits are scrambled with this mask to give the array slot.
        int mask = 0x5e50;
        int key;
        // Example: id 24152 ^ 0x5e50 (24144) = 8.
        int slot = (id ^ mask) & '\uffff';
        // Decoding happens only on the first request for a slot, and later calls return the cached
        // string.
        if(decodedStrings[slot] == null) {
            // The stored string must be non-empty, since its first char picks the key offset
            // below.
            char[] chars = encodedStrings[slot].toCharArray();
            // The offset comes from the still-encoded first char, which the loop below then
            // decodes along with the rest. Only its low 8 bits count, with cases 0 through 254 and
            // the default taking 255.
            switch(chars[0] & 255) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 152;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 151;
                    break;
                case 4:
                    key = 72;
                    break;
                case 5:
                    key = 225;
                    break;
                case 6:
                    key = 194;
                    break;
                case 7:
                    key = 198;
                    break;
                case 8:
                    key = 174;
                    break;
                case 9:
                    key = 45;
                    break;
                case 10:
                    key = 88;
                    break;
                case 11:
                    key = 80;
                    break;
                case 12:
                    key = 215;
                    break;
                case 13:
                    key = 144;
                    break;
                case 14:
                    key = 71;
                    break;
                case 15:
                    key = 133;
                    break;
                case 16:
                    key = 61;
                    break;
                case 17:
                    key = 54;
                    break;
                case 18:
                    key = 252;
                    break;
                case 19:
                    key = 35;
                    break;
                case 20:
                    key = 74;
                    break;
                case 21:
                    key = 241;
                    break;
                case 22:
                    key = 216;
                    break;
                case 23:
                    key = 228;
                    break;
                case 24:
                    key = 77;
                    break;
                case 25:
                    key = 135;
                    break;
                case 26:
                    key = 27;
                    break;
                case 27:
                    key = 209;
                    break;
                case 28:
                    key = 156;
                    break;
                case 29:
                    key = 217;
                    break;
                case 30:
                    key = 12;
                    break;
                case 31:
                    key = 172;
                    break;
                case 32:
                    key = 33;
                    break;
                case 33:
                    key = 208;
                    break;
                case 34:
                    key = 42;
                    break;
                case 35:
                    key = 121;
                    break;
                case 36:
                    key = 130;
                    break;
                case 37:
                    key = 120;
                    break;
                case 38:
                    key = 197;
                    break;
                case 39:
                    key = 222;
                    break;
                case 40:
                    key = 235;
                    break;
                case 41:
                    key = 109;
                    break;
                case 42:
                    key = 142;
                    break;
                case 43:
                    key = 124;
                    break;
                case 44:
                    key = 103;
                    break;
                case 45:
                    key = 239;
                    break;
                case 46:
                    key = 236;
                    break;
                case 47:
                    key = 24;
                    break;
                case 48:
                    key = 73;
                    break;
                case 49:
                    key = 41;
                    break;
                case 50:
                    key = 38;
                    break;
                case 51:
                    key = 255;
                    break;
                case 52:
                    key = 249;
                    break;
                case 53:
                    key = 75;
                    break;
                case 54:
                    key = 43;
                    break;
                case 55:
                    key = 14;
                    break;
                case 56:
                    key = 201;
                    break;
                case 57:
                    key = 132;
                    break;
                case 58:
                    key = 134;
                    break;
                case 59:
                    key = 218;
                    break;
                case 60:
                    key = 138;
                    break;
                case 61:
                    key = 231;
                    break;
                case 62:
                    key = 204;
                    break;
                case 63:
                    key = 253;
                    break;
                case 64:
                    key = 161;
                    break;
                case 65:
                    key = 250;
                    break;
                case 66:
                    key = 87;
                    break;
                case 67:
                    key = 191;
                    break;
                case 68:
                    key = 82;
                    break;
                case 69:
                    key = 146;
                    break;
                case 70:
                    key = 210;
                    break;
                case 71:
                    key = 243;
                    break;
                case 72:
                    key = 143;
                    break;
                case 73:
                    key = 167;
                    break;
                case 74:
                    key = 57;
                    break;
                case 75:
                    key = 183;
                    break;
                case 76:
                    key = 40;
                    break;
                case 77:
                    key = 128;
                    break;
                case 78:
                    key = 223;
                    break;
                case 79:
                    key = 192;
                    break;
                case 80:
                    key = 90;
                    break;
                case 81:
                    key = 19;
                    break;
                case 82:
                    key = 3;
                    break;
                case 83:
                    key = 70;
                    break;
                case 84:
                    key = 79;
                    break;
                case 85:
                    key = 0;
                    break;
                case 86:
                    key = 5;
                    break;
                case 87:
                    key = 155;
                    break;
                case 88:
                    key = 34;
                    break;
                case 89:
                    key = 113;
                    break;
                case 90:
                    key = 168;
                    break;
                case 91:
                    key = 163;
                    break;
                case 92:
                    key = 64;
                    break;
                case 93:
                    key = 63;
                    break;
                case 94:
                    key = 164;
                    break;
                case 95:
                    key = 129;
                    break;
                case 96:
                    key = 234;
                    break;
                case 97:
                    key = 102;
                    break;
                case 98:
                    key = 136;
                    break;
                case 99:
                    key = 17;
                    break;
                case 100:
                    key = 16;
                    break;
                case 101:
                    key = 22;
                    break;
                case 102:
                    key = 123;
                    break;
                case 103:
                    key = 44;
                    break;
                case 104:
                    key = 211;
                    break;
                case 105:
                    key = 159;
                    break;
                case 106:
                    key = 20;
                    break;
                case 107:
                    key = 245;
                    break;
                case 108:
                    key = 238;
                    break;
                case 109:
                    key = 237;
                    break;
                case 110:
                    key = 157;
                    break;
                case 111:
                    key = 25;
                    break;
                case 112:
                    key = 78;
                    break;
                case 113:
                    key = 104;
                    break;
                case 114:
                    key = 176;
                    break;
                case 115:
                    key = 181;
                    break;
                case 116:
                    key = 110;
                    break;
                case 117:
                    key = 30;
                    break;
                case 118:
                    key = 182;
                    break;
                case 119:
                    key = 126;
                    break;
                case 120:
                    key = 51;
                    break;
                case 121:
                    key = 131;
                    break;
                case 122:
                    key = 56;
                    break;
                case 123:
                    key = 203;
                    break;
                case 124:
                    key = 154;
                    break;
                case 125:
                    key = 141;
                    break;
                case 126:
                    key = 227;
                    break;
                case 127:
                    key = 230;
                    break;
                case 128:
                    key = 106;
                    break;
                case 129:
                    key = 118;
                    break;
                case 130:
                    key = 165;
                    break;
                case 131:
                    key = 91;
                    break;
                case 132:
                    key = 46;
                    break;
                case 133:
                    key = 207;
                    break;
                case 134:
                    key = 220;
                    break;
                case 135:
                    key = 212;
                    break;
                case 136:
                    key = 18;
                    break;
                case 137:
                    key = 254;
                    break;
                case 138:
                    key = 1;
                    break;
                case 139:
                    key = 221;
                    break;
                case 140:
                    key = 188;
                    break;
                case 141:
                    key = 108;
                    break;
                case 142:
                    key = 48;
                    break;
                case 143:
                    key = 39;
                    break;
                case 144:
                    key = 137;
                    break;
                case 145:
                    key = 213;
                    break;
                case 146:
                    key = 122;
                    break;
                case 147:
                    key = 100;
                    break;
                case 148:
                    key = 2;
                    break;
                case 149:
                    key = 180;
                    break;
                case 150:
                    key = 53;
                    break;
                case 151:
                    key = 224;
                    break;
                case 152:
                    key = 199;
                    break;
                case 153:
                    key = 23;
                    break;
                case 154:
                    key = 58;
                    break;
                case 155:
                    key = 147;
                    break;
                case 156:
                    key = 148;
                    break;
                case 157:
                    key = 66;
                    break;
                case 158:
                    key = 97;
                    break;
                case 159:
                    key = 93;
                    break;
                case 160:
                    key = 84;
                    break;
                case 161:
                    key = 52;
                    break;
                case 162:
                    key = 229;
                    break;
                case 163:
                    key = 6;
                    break;
                case 164:
                    key = 4;
                    break;
                case 165:
                    key = 10;
                    break;
                case 166:
                    key = 248;
                    break;
                case 167:
                    key = 246;
                    break;
                case 168:
                    key = 89;
                    break;
                case 169:
                    key = 190;
                    break;
                case 170:
                    key = 196;
                    break;
                case 171:
                    key = 116;
                    break;
                case 172:
                    key = 175;
                    break;
                case 173:
                    key = 28;
                    break;
                case 174:
                    key = 85;
                    break;
                case 175:
                    key = 49;
                    break;
                case 176:
                    key = 233;
                    break;
                case 177:
                    key = 179;
                    break;
                case 178:
                    key = 232;
                    break;
                case 179:
                    key = 65;
                    break;
                case 180:
                    key = 8;
                    break;
                case 181:
                    key = 69;
                    break;
                case 182:
                    key = 60;
                    break;
                case 183:
                    key = 251;
                    break;
                case 184:
                    key = 92;
                    break;
                case 185:
                    key = 150;
                    break;
                case 186:
                    key = 162;
                    break;
                case 187:
                    key = 205;
                    break;
                case 188:
                    key = 226;
                    break;
                case 189:
                    key = 169;
                    break;
                case 190:
                    key = 62;
                    break;
                case 191:
                    key = 112;
                    break;
                case 192:
                    key = 94;
                    break;
                case 193:
                    key = 13;
                    break;
                case 194:
                    key = 32;
                    break;
                case 195:
                    key = 47;
                    break;
                case 196:
                    key = 111;
                    break;
                case 197:
                    key = 26;
                    break;
                case 198:
                    key = 11;
                    break;
                case 199:
                    key = 206;
                    break;
                case 200:
                    key = 200;
                    break;
                case 201:
                    key = 139;
                    break;
                case 202:
                    key = 55;
                    break;
                case 203:
                    key = 21;
                    break;
                case 204:
                    key = 242;
                    break;
                case 205:
                    key = 9;
                    break;
                case 206:
                    key = 214;
                    break;
                case 207:
                    key = 127;
                    break;
                case 208:
                    key = 67;
                    break;
                case 209:
                    key = 107;
                    break;
                case 210:
                    key = 240;
                    break;
                case 211:
                    key = 96;
                    break;
                case 212:
                    key = 81;
                    break;
                case 213:
                    key = 145;
                    break;
                case 214:
                    key = 95;
                    break;
                case 215:
                    key = 166;
                    break;
                case 216:
                    key = 177;
                    break;
                case 217:
                    key = 185;
                    break;
                case 218:
                    key = 178;
                    break;
                case 219:
                    key = 83;
                    break;
                case 220:
                    key = 247;
                    break;
                case 221:
                    key = 50;
                    break;
                case 222:
                    key = 189;
                    break;
                case 223:
                    key = 99;
                    break;
                case 224:
                    key = 202;
                    break;
                case 225:
                    key = 244;
                    break;
                case 226:
                    key = 117;
                    break;
                case 227:
                    key = 15;
                    break;
                case 228:
                    key = 37;
                    break;
                case 229:
                    key = 186;
                    break;
                case 230:
                    key = 187;
                    break;
                case 231:
                    key = 158;
                    break;
                case 232:
                    key = 76;
                    break;
                case 233:
                    key = 170;
                    break;
                case 234:
                    key = 173;
                    break;
                case 235:
                    key = 98;
                    break;
                case 236:
                    key = 171;
                    break;
                case 237:
                    key = 59;
                    break;
                case 238:
                    key = 193;
                    break;
                case 239:
                    key = 68;
                    break;
                case 240:
                    key = 101;
                    break;
                case 241:
                    key = 140;
                    break;
                case 242:
                    key = 125;
                    break;
                case 243:
                    key = 219;
                    break;
                case 244:
                    key = 149;
                    break;
                case 245:
                    key = 31;
                    break;
                case 246:
                    key = 195;
                    break;
                case 247:
                    key = 7;
                    break;
                case 248:
                    key = 153;
                    break;
                case 249:
                    key = 184;
                    break;
                case 250:
                    key = 36;
                    break;
                case 251:
                    key = 119;
                    break;
                case 252:
                    key = 86;
                    break;
                case 253:
                    key = 114;
                    break;
                case 254:
                    key = 160;
                    break;
                // Since chars[0] & 255 lies between 0 and 255, only 255 can reach this branch.
                default:
                    key = 29;
                    break;
            }

            // offset lies between 0 and 255, so each subtraction below stays above -256 and a
            // single +256 brings it back into range.
            int offset = key;
            // Example: seed 0x1234 with offset 0x50 gives 0x34 - 0x50 = -28, wrapped to 228.
            int evenKey = (seed & 255) - offset;
            // Wrapping keeps evenKey in 0 to 255, so the XOR below changes only the low byte of a
            // char.
            if(evenKey < 0) {
                evenKey += 256;
            }

            // The high byte of the seed's low 16 bits keys odd positions, e.g. 0x1234 gives 0x12 -
            // 0x50 = -62, wrapped to 194; negative seeds work because of the & 0xffff.
            int oddKey = (seed & '\uffff') >>> 8;
            oddKey -= offset;
            if(oddKey < 0) {
                oddKey += 256;
            }

            // Position 0, the char that chose the offset, is decoded too, with the even key.
            for(int index = 0; index < chars.length; ++index) {
                // Even and odd positions each have their own key stream.
                if(index % 2 == 0) {
                    // Example: an even key of 228 (0xE4) and an encoded char 0xA5 give 0x41.
                    chars[index] = (char)(chars[index] ^ evenKey);
                    // The 8-bit key rotates right by 3 and then XORs in the char just decoded, so
                    // each char depends on the earlier ones at the same parity and decoding must
                    // go left to right.
                    evenKey = (evenKey >>> 3 | evenKey << 5) ^ chars[index];
                    // Example: key 0xE4 rotated right by 3 in 8 bits is 0x9C, and XOR with the
                    // decoded 0x41 gives 0xDD. The mask drops the bits the left shift pushed above
                    // bit 7.
                    evenKey &= 255;
                } else {
                    // Odd positions decode with their own key, independent of the even stream, but
                    // with the same rotate-and-XOR update.
                    chars[index] = (char)(chars[index] ^ oddKey);
                    oddKey = (oddKey >>> 3 | oddKey << 5) ^ chars[index];
                    oddKey &= 255;
                }
            }

            // Interning lets equal constants share one instance. A race here only makes two
            // threads decode the same slot to the same value.
            decodedStrings[slot] = (new String(chars)).intern();
        }

        // Every call for a slot returns the same interned instance once it has been decoded.
        return decodedStrings[slot];
    }
}
