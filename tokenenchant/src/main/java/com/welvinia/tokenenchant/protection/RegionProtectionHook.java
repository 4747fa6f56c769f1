/*
 * Checks build and access permissions by calling into another plugin through reflection, using
 * class and method names read from a static table that is filled once when the class loads.
 * Registration joins the shared hook set only when the plugin named in that table is enabled. A
 * build check finds a flag enum constant by name and passes it, along with the player, location,
 * type and data, to a static check method. An access check fails when a lookup at the location
 * returns anything. Owner, member and region queries are stubs, and any reflection failure is
 * caught and printed only in debug mode.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

class RegionProtectionHook extends RegionHook {
    /**
     * Each slot holds one reflective name, looked up by its fixed index. The static initializer
     * fills the slots, and they start as empty strings rather than null.
     */
    private static final String[] reflectNames = new String[11];

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(reflectNames[10])) {
            return false;
        }
        // Returns true even if the hook was already present, so a repeated call still reports
        // success without adding a second entry.
        if (!hooks.contains(this)) {
            hooks.add(this);
        }
        return true;
    }

    @Override
    String getPluginName() {
        return reflectNames[9];
    }

    @Override
    boolean canBuild(Player player, Location location, int typeId, byte data) {
        return this.checkBuild(player, location, typeId, data);
    }

    @Override
    boolean checkBuild(Player player, Location location, int typeId, byte data) {
        try {
            // Classes and methods are looked up again on every call, with nothing cached. If a
            // class or method is missing, the catch below runs and the build is denied.
            Class helperClass = Class.forName(reflectNames[6]);
            Class flagClass = Class.forName(reflectNames[8]);
            Method flagNameMethod = flagClass.getMethod(reflectNames[7]);
            Method checkMethod = helperClass.getMethod(reflectNames[5], new Class[]{Player.class, Location.class, Integer.TYPE, Byte.TYPE, flagClass});
            Class.forName(reflectNames[4]).getMethod(reflectNames[0], new Class[]{String.class});
            Object flag = null;
            Object[] constants = flagClass.getEnumConstants();
            int count = constants.length;
            int index = 0;

            // Scans the enum constants in order and compares each name case-insensitively. The
            // first match becomes the flag. If nothing matches, the loop ends with flag still null
            // and the check is called with null.
            while(true) {
                if(index < count) {
                    Object constant = constants[index];

                    if(!((String)flagNameMethod.invoke(constant, new Object[0])).equalsIgnoreCase(reflectNames[1])) {
                        ++index;
                        continue;
                    }

                    flag = constant;
                }

                // The null receiver calls the method statically. typeId and data are boxed to
                // match its int and byte parameters.
                return ((Boolean)checkMethod.invoke(null, new Object[]{player, location, Integer.valueOf(typeId), Byte.valueOf(data), flag})).booleanValue();
            }
        } catch (Exception | Error e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    boolean canAccess(Player player, Location location) {
        try {
            Class cacheClass = Class.forName(reflectNames[2]);
            Method lookupMethod = cacheClass.getMethod(reflectNames[3], new Class[]{Location.class});
            // Access is allowed only when the lookup finds nothing at the location.
            return lookupMethod.invoke(null, new Object[]{location}) == null;
        } catch (Exception | Error e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
            // On failure access is allowed, which is the opposite of checkBuild's default.
            return true;
        }
    }

    @Override
    List<Chunk> getChunks(Location location, boolean expand) {
        ArrayList chunks = new ArrayList();
        // The result is always a single-element list holding the location's own chunk.
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(Location location) {
        return new ArrayList();
    }

    @Override
    List<UUID> getMembersByName(String name) {
        // Lookups by name return null, while lookups by location return empty lists, so callers
        // must handle both.
        return null;
    }

    @Override
    List<UUID> getMembersAt(Location location) {
        return new ArrayList();
    }

    @Override
    List<UUID> getRegionsOf(Player player) {
        return new ArrayList();
    }

    @Override
    List<UUID> getOwnersByName(String name) {
        return null;
    }

    // Decodes the reflection names chunk by chunk; each chunk's length is stored just before it.
    static {
        java.util.Arrays.fill(reflectNames, "");
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk length is fixed at 8. Each later length is the character just before its
        // chunk.
        char chunkLength = 8;
        int pos = -1;

        outer:
        while(encodedLength > 0) {
            int key = 12;
            // pos starts at -1, so ++pos skips the length character. The first chunk is
            // substring(0, 8), and the next starts at 9.
            String chunk = encoded.substring(++pos, pos + chunkLength);
            int mode = -1;

            while(true) {
                char[] chars = chunk.toCharArray();
                int i = 0;

                do {
                    int salt;
                    // The salt cycles through seven values by position. For example, with key 12,
                    // position 0 XORs with 12^13 = 1 and position 8 with 12^95 = 83.
                    switch(i % 7) {
                        case 0:
                            salt = 13;
                            break;
                        case 1:
                            salt = 95;
                            break;
                        case 2:
                            salt = 48;
                            break;
                        case 3:
                            salt = 85;
                            break;
                        case 4:
                            salt = 10;
                            break;
                        case 5:
                            salt = 38;
                            break;
                        default:
                            salt = 115;
                    }

                    chars[i] = (char)(chars[i] ^ (key ^ salt));
                    i++;
                } while(i < chars.length);

                String decoded = new String(chars).intern();

                switch(mode) {
                    case 0:
                        reflectNames[count++] = decoded;
                        // count grows once per chunk across both segments, so more than 11 chunks
                        // would overflow the array.
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }

                        break outer;
                    default:
                        reflectNames[count++] = decoded;
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }

                        // When the first segment is used up, decoding switches to a second
                        // segment. It uses a first chunk length of 5, key 79 and mode 0, and
                        // finishing that segment ends the initializer.
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = 5;
                        pos = -1;
                        break;
                }

                key = 79;
                chunk = encoded.substring(++pos, pos + chunkLength);
                mode = 0;
            }
        }
    }
}
