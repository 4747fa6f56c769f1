/*
 * Connects a land-protection plugin to the ProtectionHook interface by calling its region lookups
 * through static Method handles. registerHook adds this hook to the shared set only when the
 * plugin named by lookupNames[1] is enabled. Every permission check, flagged or not, comes down to
 * whether the player's UUID is in the owner list of the region at the location, and failing that,
 * in its member list. Reflection failures are caught, printed only when LogSetup.enabled, and
 * turned into false or an empty list.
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

class ReflectiveProtectionHook extends ProtectionHook {
   
    /**
     * Holds the decoded names: index 0 is returned as the hook name and index 1 is the plugin name
     * checked at registration.
     */
    private static final String[] lookupNames;
    
    // Decodes the lookup names from the packed data
    static {
        final String[] names = new String[2];
        int index = 0;
        final String data = "";
        final int dataLength = data.length();
        // The first segment's length is set here (16 chars). Each later segment is preceded in
        // data by one char giving its length, so offset starts at -1 and is stepped past that char
        // before each substring. Example: the first segment covers data[0..15], offset then
        // becomes 16, data[16] gives the next length, and the next segment starts at 17.
        char segmentLength = '\u0010';
        final int key = 25;
        int offset = -1;
        while (true) {
            offset++;
            final char[] chars = data.substring(offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int mask;
                // Each char is XORed with key ^ mask, where mask cycles through seven values by
                // position, so position 7 reuses the mask of position 0.
                switch (position % 7) {
                    case 0:
                        mask = 110;
                        break;
                    case 1:
                        mask = 86;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 127;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            names[index++] = new String(chars).intern();
            offset += segmentLength;
            // Decoding stops once offset reaches the end of data; names has two slots, so data
            // holds exactly two segments.
            if (offset < dataLength) {
                segmentLength = data.charAt(offset);
            } else {
                break;
            }
        }
        lookupNames = names;
    }
    
    // Reflective instance references
    private static Method regionLookupMethod;
    private static Method memberListMethod;
    private static Method residentsMethod;
    private static Method playerLookupMethod;
    private static Method playerRegionMethod;
    
    private static boolean resolved = false;
    
    @Override
    String getHookName() {
        return lookupNames[0x0];
    }
    
    @Override
    boolean registerHook(final Set<ProtectionHook> set) {
        final boolean b = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[0x1]);
        if (!b) {
            return false;
        }
        // The hook joins the shared set only if the plugin is enabled, and true is returned
        // whether or not it was already there.
        if (!set.contains(this)) {
            set.add(this);
        }
        return true;
    }
    
    @Override
    boolean isAllowedFlagged(final Player player, final Location location, final int n, final byte b) {
        return this.isAllowed(player, location);
    }
    
    @Override
    boolean isAllowedFlaggedAt(final Player player, final Location location, final int n, final byte b) {
        return this.isAllowed(player, location);
    }
    
    @Override
    boolean isAllowed(final Player player, final Location location) {
        return this.isMemberAt(player, location);
    }
    
    /**
     * Owners are checked before members, and a location whose owner list is empty denies everyone,
     * even if it has members. When getOwnerIds returns null, size() throws and the catch returns
     * false.
     */
    private boolean isMemberAt(final Player player, final Location location) {
        try {
            final UUID uniqueId = player.getUniqueId();
            final List<UUID> ownerIds = this.getOwnerIds(location);
            if (ownerIds.size() > 0) {
                if (ownerIds.contains(uniqueId)) {
                    return true;
                }
                return this.getMemberIds(location).contains(uniqueId);
            }
            return false;
        }
        catch (Throwable t) {
            if (LogSetup.enabled) {
                t.printStackTrace();
            }
            return false;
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
        List<UUID> list = null;
        try {
            // The region lookup is a static call (null receiver), and its resident list becomes
            // the owner ids. The result stays null when no region is found, while any thrown error
            // yields an empty list.
            final Object invoke = regionLookupMethod.invoke(null, location);
            if (invoke != null) {
                list = (List<UUID>)residentsMethod.invoke(invoke);
            }
        }
        catch (Throwable t) {
            list = new ArrayList<UUID>();
            if (LogSetup.enabled) {
                t.printStackTrace();
            }
        }
        return list;
    }
    
    @Override
    List<UUID> getMemberIdsByName(final String s) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getMemberIds(final Location location) {
        List<UUID> list = null;
        try {
            // Uses the same region lookup as getOwnerIds but reads the member list: null when no
            // region is found, empty on error.
            final Object invoke = regionLookupMethod.invoke(null, location);
            if (invoke != null) {
                list = (List<UUID>)memberListMethod.invoke(invoke);
            }
        }
        catch (Throwable t) {
            list = new ArrayList<UUID>();
            if (LogSetup.enabled) {
                t.printStackTrace();
            }
        }
        return list;
    }
    
    @Override
    List<UUID> getPlayerRegionIds(final Player player) {
        final List<UUID> list = new ArrayList<UUID>();
        try {
            // Collects the member lists of every region the player has in their current world into
            // one list. Duplicates across regions are kept, and ids added before an exception are
            // still returned.
            final Object invoke = playerLookupMethod.invoke(null, player.getUniqueId());
            if (invoke != null) {
                final List<Object> list2 = (List<Object>)playerRegionMethod.invoke(invoke, player.getWorld(), true);
                if (list2 != null) {
                    for (final Object next : list2) {
                        list.addAll((List<UUID>)memberListMethod.invoke(next));
                    }
                }
            }
        }
        catch (Throwable t) {
            if (LogSetup.enabled) {
                t.printStackTrace();
            }
        }
        return list;
    }
    
    @Override
    List<UUID> getRegionIds(final String s) {
        return new ArrayList<UUID>();
    }
    
}
