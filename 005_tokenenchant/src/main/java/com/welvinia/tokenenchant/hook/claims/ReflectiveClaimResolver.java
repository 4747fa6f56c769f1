/*
 * Answers protection queries (trust, owners, members, claimed chunks, permission to act) for a
 * chunk-claim plugin by reaching its classes only through reflection. Lookup names come from a
 * static string table built when the class loads, and initReflection turns them into Class,
 * Method, Field and Constructor handles kept in static fields that every query shares. Each query
 * calls initReflection first, then walks from the plugin instance to its data object, then to a
 * store, then to a claim, group or region. Exceptions and Errors are printed and swallowed, so
 * callers get an empty list or a fixed boolean instead of a throw.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class ReflectiveClaimResolver extends ProtectionHook {

    /**
     * Lookup names indexed by position, where each index is fixed by the order in which parts are
     * decoded, so reordering the encoded parts changes which name every reflective lookup gets.
     */
    private static final String[] strings;

    /**
     * Set true by initReflection after its first attempt, whether or not resolution succeeded, so
     * a failed lookup is not retried on later calls.
     */
    private static boolean ready = false;

    private static Class pluginClass = null;
    private static Method pluginInstanceMethod = null;
    private static Method pluginDataMethod = null;
    private static Class regionClass = null;
    private static Method regionMembersMethod = null;
    private static Method regionLocationMethod = null;
    private static Class groupClass = null;
    private static Method groupSecondaryMethod = null;
    private static Method groupRegionMethod = null;
    private static Class playerDataClass = null;
    private static Method playerDataGroupMethod = null;
    private static Class dataClass = null;
    private static Method claimStoreMethod = null;
    private static Method playerStoreMethod = null;
    private static Method regionLookupMethod = null;
    private static Class playerStoreClass = null;
    private static Method offlinePlayerDataMethod = null;
    private static Method regionManagerMethod = null;
    private static Method onlinePlayerGroupMethod = null;
    private static Class claimStoreClass = null;
    private static Class auxiliaryClass = null;
    private static Class chunkKeyClass = null;
    private static Method chunkKeyToChunkMethod = null;
    private static Field claimMapField = null;
    /**
     * Static map read once from claimMapField; getClaimChunks treats its values as claims and
     * scans them all.
     */
    private static Object claimMap = null;
    private static Method claimAtMethod = null;
    private static Constructor chunkKeyConstructor = null;
    private static Class claimClass = null;
    private static Method claimOwnerMethod = null;
    private static Method claimChunkKeyMethod = null;

    static {
        // Decodes the lookup names used for reflection, read from two blocks of length-prefixed parts.
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int partLength = 11;
        int position = -1;
        int key = 19;
        boolean secondBlock = false;
        while (true) {
            // Position is pre-incremented to step past the length character in front of each part,
            // so each part is read from the character after that marker.
            String part = data.substring(++position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 22;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                // Each character is XORed with key ^ mask, where the mask cycles every seven
                // characters; for example, in the first block index 8 gives 8 % 7 = 1, mask 81,
                // and an XOR value of 19 ^ 81 = 66.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Parts are stored in decode order, and that order must stay within the 31 slots of
            // the array.
            decoded[count++] = new String(chars).intern();
            position += partLength;
            // While data remains, the character at the new position holds the length of the next
            // part.
            if (position < dataLength) {
                partLength = data.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // After the first block is used up, the loop starts over on the second block with its
            // own first part length and key; using up that block ends the loop.
            data = "";
            dataLength = "".length();
            partLength = 23;
            position = -1;
            key = 10;
            secondBlock = true;
        }
        strings = decoded;
        // Keeps ready false after loading, so the first query is the one that resolves the
        // reflective handles.
        ready = false;
    }

    // Resolves the claim plugin's classes and members once.
    private static void initReflection() {
        if (!ready) {
            try {
                pluginClass = (Class.forName(strings[27]));
                pluginInstanceMethod = (pluginClass.getMethod(strings[0]));
                pluginDataMethod = (pluginClass.getMethod(strings[25]));
                regionClass = (Class.forName(strings[11]));
                regionMembersMethod = (regionClass.getMethod(strings[1]));
                regionLocationMethod = (regionClass.getMethod(strings[19]));
                groupClass = (Class.forName(strings[28]));
                groupSecondaryMethod = (groupClass.getMethod(strings[10]));
                groupRegionMethod = (groupClass.getMethod(strings[13]));
                playerDataClass = (Class.forName(strings[9]));
                playerDataGroupMethod = (playerDataClass.getMethod(strings[12]));
                dataClass = (Class.forName(strings[4]));
                claimStoreMethod = (dataClass.getMethod(strings[30]));
                playerStoreMethod = (dataClass.getMethod(strings[6]));
                regionManagerMethod = (dataClass.getMethod(strings[22]));
                // The region lookup takes a String name and is called on the manager returned by
                // regionManagerMethod, which is invoked without a receiver as a static method.
                regionLookupMethod = (Class.forName(strings[23]).getMethod(strings[7], String.class));
                playerStoreClass = (Class.forName(strings[26]));
                offlinePlayerDataMethod = (playerStoreClass.getMethod(strings[29], OfflinePlayer.class));
                onlinePlayerGroupMethod = (playerStoreClass.getMethod(strings[21], Player.class));
                claimStoreClass = Class.forName(strings[8]);
                auxiliaryClass = Class.forName(strings[18]);
                chunkKeyClass = Class.forName(strings[5]);
                chunkKeyToChunkMethod = chunkKeyClass.getMethod(strings[16]);
                claimMapField = claimStoreClass.getField(strings[14]);
                // Reading with a null receiver takes a static field, and the map reference is
                // captured once here for later scans.
                claimMap = claimMapField.get(null);
                claimAtMethod = (claimStoreClass.getMethod(strings[17], chunkKeyClass));
                chunkKeyConstructor = (chunkKeyClass.getConstructor(Chunk.class));
                claimClass = (Class.forName(strings[3]));
                claimOwnerMethod = (claimClass.getMethod(strings[15]));
                claimChunkKeyMethod = (claimClass.getMethod(strings[24]));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ready = true;
        }
    }

    @Override
    String getProviderName() {
        // Provider name taken from the decoded table.
        return strings[20];
    }

    @Override
    boolean activate(Set<ProtectionHook> hooks) {
        // Registers only when the plugin named by strings[2] is enabled; the contains check means
        // add runs only when this hook is absent, and the result is true both when it was already
        // present and when it was just added.
        return Bukkit.getServer().getPluginManager().isPluginEnabled(strings[2]) && (hooks.contains(this) || hooks.add(this));
    }

    @Override
    boolean isTrustedAt(Player player, Location location) {
        initReflection();

        try {
            // Trust means the player's UUID is in the member list of the claim owner's group
            // region; getMembersAt catches its own failures and returns an empty list, so a
            // failure there counts as not trusted.
            List members = this.getMembersAt(location);
            return members.contains(player.getUniqueId());
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    List<UUID> getOwnersOfRegion(String name) {
        List owners = new ArrayList();
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            claimStoreMethod.invoke(data);
            // The region is found by name through the static manager, and owners come from the
            // claim on the chunk at the region's location, not from the region itself.
            Object region = regionLookupMethod.invoke(regionManagerMethod.invoke(null), name);

            owners = this.getOwnersAt((Location) regionLocationMethod.invoke(region));
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return owners;
    }

    @Override
    List<Chunk> getClaimChunks(Location location, boolean option) {
        ArrayList chunks = new ArrayList();

        initReflection();

        try {
            // With no claim map captured at init, there is nothing to scan, so the result is
            // empty.
            if (claimMap == null) {
                return chunks;
            }
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            Object claimStore = claimStoreMethod.invoke(data);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = claimAtMethod.invoke(claimStore, chunkKey);
            String owner = (String) claimOwnerMethod.invoke(claim);
            if (owner == null) {
                return chunks;
            }
            // Every claim in the global map is checked, and chunks of claims whose owner string
            // equals the owner at this location are collected; for example, if this chunk belongs
            // to "A" and two of three mapped claims belong to "A", both of their chunks are
            // returned, in the map's iteration order.
            Iterator iterator = ((Map) claimMap).values().iterator();

            while (iterator.hasNext()) {
                Object otherClaim = iterator.next();
                String otherOwner = (String) claimOwnerMethod.invoke(otherClaim);
                if (owner.equals(otherOwner)) {
                    chunks.add((Chunk) chunkKeyToChunkMethod.invoke(claimChunkKeyMethod.invoke(otherClaim)));
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return chunks;
    }


    @Override
    List<UUID> getMembersAt(Location location) {
        List members = new ArrayList();
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            Object claimStore = claimStoreMethod.invoke(data);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = claimAtMethod.invoke(claimStore, chunkKey);
            if (claim == null) {
                return members;
            } else {
                String owner = (String) claimOwnerMethod.invoke(claim);
                if (owner == null) {
                    return members;
                } else {
                    // The claim stores its owner as a name, so the owner is resolved to an
                    // OfflinePlayer and then to the plugin's player data, group and region; the
                    // list returned holds the region's members, not members of the claim itself.
                    OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(owner);
                    Object playerData = offlinePlayerDataMethod.invoke(playerStoreMethod.invoke(data), offlinePlayer);
                    Object group = playerDataGroupMethod.invoke(playerData);
                    Object region = groupRegionMethod.invoke(group);
                    // The reflective result is cast without a check to a List, which callers treat
                    // as UUIDs.
                    return region == null ? members : (List) regionMembersMethod.invoke(region);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            return members;
        }
    }

    @Override
    List<UUID> getOwnersAt(Location location) {
        List owners = new ArrayList();
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            Object claimStore = claimStoreMethod.invoke(data);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = claimAtMethod.invoke(claimStore, chunkKey);
            // Unlike getMembersAt, there is no null check on the claim, so an unclaimed chunk
            // makes this invoke throw, and the catch returns the empty list.
            Object owner = claimOwnerMethod.invoke(claim);
            if (owner == null) {
                return owners;
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer((String) owner);
                // The result holds at most one UUID, the claim owner's.
                owners.add(offlinePlayer.getUniqueId());
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return owners;
    }

    @Override
    List<UUID> getPlayerRegionIds(Player player) {
        List members = new ArrayList();
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            Object playerStore = playerStoreMethod.invoke(data);
            // Online players are resolved from the Player object, not through an owner name as in
            // getMembersAt.
            Object group = onlinePlayerGroupMethod.invoke(playerStore, player);
            Object region = groupRegionMethod.invoke(group);
            members = region == null ? members : (List) regionMembersMethod.invoke(region);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return members;
    }

    @Override
    List<UUID> getRegionMembers(String name) {
        List members = new ArrayList();
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            claimStoreMethod.invoke(data);
            Object region = regionLookupMethod.invoke(regionManagerMethod.invoke(null), name);
            // A name with no region yields an empty list.
            members = region == null ? members : (List) regionMembersMethod.invoke(region);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return members;
    }

    @Override
    boolean checkPlayerAllowed(Player player, Location location, int i, byte b) {
        // Same answer as isPlayerAllowed; the int and byte arguments are passed along unchanged.
        return isPlayerAllowed(player, location, i, b);
    }

    @Override
    boolean isPlayerAllowed(Player player, Location location, int i, byte b) {
        initReflection();

        try {
            Object data = pluginDataMethod.invoke(pluginInstanceMethod.invoke(null));
            Object claimStore = claimStoreMethod.invoke(data);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = claimAtMethod.invoke(claimStore, chunkKey);
            String owner = (String) claimOwnerMethod.invoke(claim);
            // An unowned claim allows everyone; otherwise only a player whose name matches the
            // stored owner name exactly, case included, is allowed.
            return owner == null || player.getName().equals(owner);
        } catch (Exception | Error e) {
            // Both branches return true, so any failure permits the action; the stack trace is
            // printed only once LogHolder.initialized is set.
            if (LogHolder.initialized) {
                e.printStackTrace();
                return true;
            } else {
                return true;
            }
        }
    }
}
