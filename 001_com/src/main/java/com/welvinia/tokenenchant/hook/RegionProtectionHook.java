/*
 * Decides through reflection into another protection plugin whether a player may act at a
 * location, and answers region queries with fixed defaults. A static block fills an eleven-slot
 * string table with split and xor, and every class, method and plugin name used later is read from
 * it by index. checkPermission and isUnclaimed resolve their targets on each call and return true
 * on any exception or error.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.LogSetup;

class RegionProtectionHook extends ProtectionHook {
    private final static String[] strings;
    
    static {
        // The second split call keeps writing at the index the first one returns.
        String[] lines = new String[11];
        int cnt = 0;
        // the constants are stored in two encoded blocks with different keys
        cnt = split("", 5, 27, lines, cnt);
        split("", 18, 35, lines, cnt);
        strings = lines;
    }

    // splits data into length-prefixed chunks and decodes each of them
    private static int split(String data, int to, int key, String[] lines, int cnt) {
        int dataLen = data.length();
        for( int p=-1; p < dataLen;) {
            // ++p runs before p+to is evaluated, so on the first pass the range is [0, to).
            String seg = data.substring( ++p, p+to );
            // decrypt chunk
            seg = xor( seg, key );
            lines[cnt++] = seg.intern();
            // the char after a chunk holds the length of the next one
            p += to;
            if( p < dataLen ) {
                to = data.charAt( p );
            } else {
                break;
            }
        }
        return cnt;
    }

    /**
     * Each char is XORed with key^mask, and mask cycles through seven values by position. With key
     * 27 at index 8, i%7=1 gives mask 48, and 27^48=43.
     */
    private static String xor(String s, int key) {
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 75;
                    break;
                case 4:
                    mask = 96;
                    break;
                case 5:
                    mask = 32;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
        
    @Override
    String getPluginName() {
        return strings[8];
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        // Whenever the plugin is enabled this returns true, because an existing entry counts as
        // registered.
        if(!Bukkit.getServer().getPluginManager().isPluginEnabled(strings[2])) return false;
        return hooks.contains(this) ? true : hooks.add(this);
    }

    @Override
    boolean canAccess(Player player, Location location, int modifier, byte maxY) {
        return checkPermission(player, location, modifier, maxY);
    }

    @Override
    boolean checkPermission(Player player, Location location, int modifier, byte maxY) {
        try {
            Class<?> targetClass = Class.forName(strings[5]);
            Class<?> enumClass = Class.forName(strings[1]);
            Method stringGetter = enumClass.getMethod(strings[7]);
            Method checkMethod = targetClass.getMethod(strings[9], Player.class, Location.class, int.class, byte.class, enumClass);
            
            // only resolved to make sure the class and method exist
            Class.forName(strings[4]).getMethod(strings[10], String.class);
            Object matched = null;
            // The first constant whose string matches ignoring case is used. If none matches, null
            // is passed as the last argument.
            for(Object enumConstant : enumClass.getEnumConstants()) {
                try {
                if(((String) stringGetter.invoke(enumConstant)).equalsIgnoreCase(strings[0])) {
                    matched = enumConstant;
                    break;
                }
                } catch (Exception e) {
                throw e;
                }
            }
            
            // The null receiver makes this a static call, and the Boolean result is unboxed.
            return (Boolean) checkMethod.invoke(null, player, location, modifier, maxY, matched);
        } catch (Exception | Error e) {
            if(LogSetup.enabled) e.printStackTrace();
            return true;
        }
    }

    @Override
    boolean isUnclaimed(Player player, Location location) {
        try {
            Method lookupMethod = Class.forName(strings[6]).getMethod(strings[3], Location.class);
            try {
                // A null result from the lookup means unclaimed.
                return lookupMethod.invoke(null, location) == null;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception | Error e) {
            if(LogSetup.enabled) e.printStackTrace();
            return true;
        }
    }

    @Override
    List<Chunk> getChunksAt(Location location, boolean chunksAreBig) {
        // This is only the location's own chunk, and chunksAreBig is ignored.
        List<Chunk> chunks = new ArrayList<>();
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getTrustedAt(Location location) {
        // These lookups return empty lists, but the name-based ones return null, so callers must
        // handle both.
        return new ArrayList<>();
    }

    @Override
    List<UUID> getTrustedIn(String ownerName) {
        return null;
    }

    @Override
    List<UUID> getOwnersAt(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnedBy(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnersOf(String playerName) {
        return null;
    }
}
