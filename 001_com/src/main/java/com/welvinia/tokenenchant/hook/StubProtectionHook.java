/*
 * Connects another protection plugin to the ProtectionHook interface, resolving its classes and
 * methods by name through Class.forName on every check, with nothing cached. isAllowed lets a
 * location pass only when a static lookup finds nothing there. The flagged checks fetch an object
 * for the location and ask it whether the player is allowed. Any Exception or Error in either
 * check lets the action through, and every id or region query returns a new empty list.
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

class StubProtectionHook extends ProtectionHook {
   
    /**
     * Eight decoded names: index 0 is the plugin name checked at registration, index 2 is the hook
     * name, and indexes 1 and 3 to 7 are class and method names used by the permission checks.
     */
    private static final String[] lookupNames;
    
    // Decodes the lookup names from two packed data blocks, each with its own key
    static {
        final String[] names = new String[8];
        int index = 0;
        String data = "";
        int dataLength = data.length();
        // The first block starts with a 10-char segment decoded with key 15. When it runs out, the
        // second block is loaded with a 48-char first segment and key 79, and the loop ends only
        // after that block also runs out.
        char segmentLength = '\n';
        int key = 15;
        boolean secondBlock = false;
        int offset = -1;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int mask;
                // Each char is XORed with key ^ mask, where mask cycles through seven values by
                // position.
                switch (position % 7) {
                    case 0:
                        mask = 65;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 84;
                        break;
                    case 5:
                        mask = 50;
                        break;
                    default:
                        mask = 27;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            names[index++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < dataLength) {
                segmentLength = data.charAt(offset);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // offset goes back to -1 so the next iteration reads the new block from index 0.
            data = "";
            dataLength = data.length();
            segmentLength = '0';
            offset = -1;
            key = 79;
            secondBlock = true;
        }
        lookupNames = names;
    }
    
    @Override
    String getHookName() {
        return lookupNames[0x2];
    }
    
    @Override
    boolean registerHook(final Set<ProtectionHook> set) {
        final boolean b = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[0x0]);
        if (!b) {
            return false;
        }
        if (!set.contains(this)) {
            set.add(this);
        }
        return true;
    }
    
    @Override
    boolean isAllowedFlagged(final Player player, final Location location, final int n, final byte b) {
        return this.isAllowedFlaggedAt(player, location, n, b);
    }
    
    @Override
    boolean isAllowedFlaggedAt(final Player player, final Location location, final int n, final byte b) {
        try {
            // The static method named by [6]/[7] maps the location to an object, and that object
            // is the receiver of the [3]/[1] method, which takes the player and returns the
            // boolean answer.
            final Method method = Class.forName(lookupNames[0x6]).getMethod(lookupNames[0x7], Location.class);
            return (boolean)Class.forName(lookupNames[0x3]).getMethod(lookupNames[0x1], Player.class).invoke(method.invoke(null, location), player);
        }
        catch (Exception | Error exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            return true;
        }
    }
    
    @Override
    boolean isAllowed(final Player player, final Location location) {
        try {
            // The location is allowed only when the static lookup returns null; the player
            // argument plays no part.
            return Class.forName(lookupNames[0x4]).getMethod(lookupNames[0x5], Location.class).invoke(null, location) == null;
        }
        catch (Exception | Error exception) {
            if (LogSetup.enabled) {
                exception.printStackTrace();
            }
            return true;
        }
    }
    
    @Override
    List<Chunk> getChunks(final Location location, final boolean b) {
        // Only the chunk containing the location is returned; the boolean argument is not used.
        final List<Chunk> list = new ArrayList<Chunk>();
        list.add(location.getChunk());
        return list;
    }
    
    @Override
    List<UUID> getOwnerIds(final Location location) {
        // No region data is exposed, so this and the other id queries below return a new empty
        // list.
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getMemberIdsByName(final String s) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getMemberIds(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getPlayerRegionIds(final Player player) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getRegionIds(final String s) {
        return new ArrayList<UUID>();
    }
    
}
