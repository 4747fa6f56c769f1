/*
 * Answers region, ownership and membership questions for a protection hook by calling another
 * plugin's API through reflected classes, a constructor and methods, all named by entries of the
 * lookupNames table built in the static initializer. Every query first calls initReflection, which
 * resolves those handles once into static fields shared by all instances. Most queries then turn a
 * Bukkit Location into a reflected position object, ask the singleton returned by
 * getInstanceMethod for the region there, and read chunks, members or IDs from it. Failures inside
 * a query are caught, and the caller gets false or a list holding whatever was gathered before the
 * failure.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.logging.impl.console.NameMapper;

/**
 * Protection hook that talks to its plugin's API through reflection only.
 */
class ReflectiveWorldLookup extends ProtectionHook {
    /**
     * Names of classes, methods and messages, read by fixed slot index; the static initializer
     * fills all 35 slots once, before any instance exists.
     */
    private static final String[] lookupNames;
    private static Constructor positionConstructor;
    private static Class playerRegistryClass;
    private static Method getByKeyMethod;
    private static Class stateEnumClass;
    private static Method getRegionMethod;
    private static Method getOnlineIdsMethod;
    private static Method getMemberSetMethod;
    private static Method getHolderMethod;
    private static Method getInstanceMethod;
    private static Method getPlayerInfoMethod;
    private static Class regionHandleClass;
    private static Method getServerMethod;
    private static Method getOwnerMethod;
    private static Method getDeclaredFieldMethod;
    private static Method getChunkZMethod;
    private static Class positionClass;
    private static Method getBukkitPlayerMethod;
    private static Class playerManagerClass;
    /**
     * Set at the end of initReflection even when resolution threw partway, so a failed resolution
     * is not retried and later calls run with whichever handles were set; a null handle then
     * raises an exception that the query catches.
     */
    private static boolean initialized;
    private static Class worldRegionClass;
    private static Method getChunkXMethod;
    private static Method getChunkEntriesMethod;
    private static Method getPlayerByNameMethod;
    private static Method getPlayerMethod;
    private static Method getManagerMethod;
    private static Method getWorldMethod;
    private static Method regionMethod;
    private static Class entityClass;
    private static Class helperClass;
    private static Method getRegistryMethod;
    private static Class fieldLookupClass;

    @Override
    boolean isActive(Set<ProtectionHook> activeHooks) {
        // Activity depends only on whether the plugin named by slot 23 is enabled; when it is, the
        // hook registers itself in the caller's shared set, and the contains check keeps a second
        // call from adding it again.
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[23])) {
            return false;
        }
        if (!activeHooks.contains(this)) {
            activeHooks.add(this);
        }
        return true;
    }

    @Override
    String getProviderName() {
        return lookupNames[7];
    }

    @Override
    boolean isInRegion(Player player, Location location, int minRank, byte blockCode) {
        // Region membership is answered by the same reflective call as queryRegion, with the same
        // arguments.
        return this.queryRegion(player, location, minRank, blockCode);
    }

    @Override
    boolean queryRegion(Player player, Location location, int minRank, byte blockCode) {
        initReflection();
        try {
            // The default state argument is the raw string from slot 8, which matches the
            // String-typed overload that initReflection picks when the enum class is absent.
            Object enumVal = lookupNames[8];
            if (stateEnumClass != null) {
                Object[] constants = stateEnumClass.getEnumConstants();
                Class enumClass = stateEnumClass;
                // The method name is mapped through NameMapper for the enum class. Its result for
                // each constant is compared case-insensitively with slot 18, and the first match
                // replaces the string default. If nothing matches, the string is passed to the
                // enum-typed method, the invoke fails, and the catch returns false.
                Method ordinalMethod = enumClass.getMethod(NameMapper.mapMethodName(lookupNames[6], enumClass, new Class[0]), new Class[0]);

                for (Object constant : constants) {
                    String name = (String) ordinalMethod.invoke(constant);
                    if (name.equalsIgnoreCase(lookupNames[18])) {
                        enumVal = constant;
                        break;
                    }
                }
            }

            // Static call with player, location, chosen state and a false flag; minRank and
            // blockCode do not reach the reflected method.
            return (Boolean) regionMethod.invoke(null, player, location, enumVal, Boolean.valueOf(false));
        } catch (Exception | Error e) {
            e.printStackTrace();

            // On any reflection error, deny
            return false;
        }
    }

    @Override
    boolean isLocationOwnedBy(Player player, Location location) {
        initReflection();
        try {
            // Builds a position, resolves the region through the singleton, reads the owner from
            // the registry returned by a static accessor, and returns whether the two are equal.
            // Any reflective failure returns false, with the stack trace printed only when
            // LogSetup.enabled is set.
            Object positionInstance = positionConstructor.newInstance(location);
            Object region = getRegionMethod.invoke(getInstanceMethod.invoke(null), positionInstance);
            Object registry = getRegistryMethod.invoke(null);
            Object ownerUuid = getOwnerMethod.invoke(registry);
            return region.equals(ownerUuid);
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Reads the world and chunk coordinates from a reflected object; coordinates arrive as Long
     * and are narrowed to int, so a value beyond the int range wraps. Returns null on failure, and
     * callers add that null to their lists.
     */
    private static Chunk toChunk(Object region) throws IllegalStateException {
        try {
            World world = (World) getWorldMethod.invoke(region);
            Integer chunkX = Integer.valueOf((int) ((Long) getChunkXMethod.invoke(region)).longValue());
            if (chunkX == null) {
                throw new IllegalStateException(lookupNames[15]);
            }

            Integer chunkZ = Integer.valueOf((int) ((Long) getChunkZMethod.invoke(region)).longValue());
            if (chunkZ == null) {
                throw new IllegalStateException(lookupNames[11]);
            }

            // Chunk coordinates, not block coordinates: chunkX 3 and chunkZ -2 give the chunk
            // covering blocks 48 to 63 on x and -32 to -17 on z.
            return world.getChunkAt(chunkX.intValue(), chunkZ.intValue());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    List<Chunk> getChunksAt(Location location, boolean hasOverrides) {
        initReflection();
        List chunks = new ArrayList();
        try {
            Object region = getRegionMethod.invoke(getInstanceMethod.invoke(null), positionConstructor.newInstance(location));
            // The singleton is asked for the chunk entries of the region; each entry goes through
            // toChunk, so one bad entry contributes null rather than ending the loop, while an
            // exception outside toChunk returns the chunks gathered so far.
            Set entries = (Set) getChunkEntriesMethod.invoke(getInstanceMethod.invoke(null), region);
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Object entry = iterator.next();
                Chunk chunk = toChunk(entry);
                chunks.add(chunk);
            }
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return chunks;
    }

    @Override
    List<UUID> getUuidsAt(Location location) {
        initReflection();
        List uuids = new ArrayList();
        try {
            Object positionInstance = positionConstructor.newInstance(location);
            Object region = getRegionMethod.invoke(getInstanceMethod.invoke(null), positionInstance);
            // The region is asked for its IDs with the same position instance. Each element must
            // be a String in UUID form; a malformed one makes UUID.fromString throw, which ends
            // the loop and keeps the earlier IDs.
            Set onlineIds = (Set) getOnlineIdsMethod.invoke(region, positionInstance);
            Iterator iterator = onlineIds.iterator();
            while (iterator.hasNext()) {
                String idStr = (String) iterator.next();
                UUID id = UUID.fromString(idStr);
                uuids.add(id);
            }
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return uuids;
    }

    @Override
    List<UUID> getUuidsForName(String name) {
        initReflection();
        List uuids = new ArrayList();
        try {
            // Yields at most one UUID: name lookup, then holder, then Bukkit player; a null
            // anywhere along that chain throws and leaves the list empty.
            Object player = getPlayerByNameMethod.invoke(null, name);
            Object holder = getHolderMethod.invoke(player);
            Player bukkitPlayer = (Player) getBukkitPlayerMethod.invoke(holder);
            uuids.add(bukkitPlayer.getUniqueId());
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return uuids;
    }

    @Override
    List<UUID> getMemberUuidsAt(Location location) {
        initReflection();
        List uuids = new ArrayList();
        try {
            Object positionInstance = positionConstructor.newInstance(location);
            Object region = getRegionMethod.invoke(getInstanceMethod.invoke(null), positionInstance);
            // Each member is converted to a Bukkit Player; a null result fails at getUniqueId, and
            // the catch returns the members gathered before it.
            Set memberSet = (Set) getMemberSetMethod.invoke(region);
            Iterator iterator = memberSet.iterator();
            while (iterator.hasNext()) {
                Object member = iterator.next();
                Player bukkitPlayer = (Player) getBukkitPlayerMethod.invoke(member);
                uuids.add(bukkitPlayer.getUniqueId());
            }
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return uuids;
    }

    @Override
    List<UUID> getUuidsInRegionOf(Player player) {
        initReflection();
        List uuids = new ArrayList();
        try {
            // Path runs manager, then player info, then plot, then member set. Only Exception is
            // caught here, so an Error reaches the caller, and no trace is printed.
            Object manager = getManagerMethod.invoke(null);
            Object playerInfo = getPlayerInfoMethod.invoke(manager, player);
            Object plot = getPlayerMethod.invoke(playerInfo);
            Set memberSet = (Set) getMemberSetMethod.invoke(plot);
            Iterator iterator = memberSet.iterator();

            while (iterator.hasNext()) {
                Object member = iterator.next();
                Player bukkitPlayer = (Player) getBukkitPlayerMethod.invoke(member);
                uuids.add(bukkitPlayer.getUniqueId());
            }
        } catch (Exception e) {
            // ignore
        }

        return uuids;
    }

    @Override
    List<UUID> getUuidsInRegionOfName(String name) {
        initReflection();
        List uuids = new ArrayList();
        try {
            // The name lookup result is used directly as the object whose member set is read; the
            // rest matches getUuidsInRegionOf.
            Object plot = getPlayerByNameMethod.invoke(null, name);
            Set memberSet = (Set) getMemberSetMethod.invoke(plot);
            Iterator iterator = memberSet.iterator();

            while (iterator.hasNext()) {
                Object member = iterator.next();
                Player bukkitPlayer = (Player) getBukkitPlayerMethod.invoke(member);
                uuids.add(bukkitPlayer.getUniqueId());
            }
        } catch (Exception e) {
            // ignore
        }

        return uuids;
    }

    /**
     * Order matters: the enum class is probed first because its presence chooses the overload
     * resolved for regionMethod (slot 3 with the enum type, slot 30 with String), and the position
     * and region handle classes are loaded before the methods that take them as parameter types. A
     * failure at any step leaves the later fields null.
     */
    static void initReflection() {
        if (initialized) {
            return;
        }
        try {
            try {
                stateEnumClass = Class.forName(lookupNames[24]);
            } catch (ClassNotFoundException e) {
                stateEnumClass = null;
            }

            helperClass = Class.forName(lookupNames[20]);
            if (stateEnumClass != null) {
                regionMethod = helperClass.getMethod(lookupNames[3], new Class[] { Player.class, Location.class, stateEnumClass, boolean.class });
            } else {
                regionMethod = helperClass.getMethod(lookupNames[30], new Class[] { Player.class, Location.class, String.class, boolean.class });
            }

            regionHandleClass = Class.forName(lookupNames[27]);
            positionClass = Class.forName(lookupNames[19]);
            getWorldMethod = positionClass.getMethod(lookupNames[25], new Class[0]);
            getChunkXMethod = positionClass.getMethod(lookupNames[26], new Class[0]);
            getChunkZMethod = positionClass.getMethod(lookupNames[21], new Class[0]);
            positionConstructor = positionClass.getConstructor(new Class[] { Location.class });
            worldRegionClass = Class.forName(lookupNames[32]);
            getChunkEntriesMethod = worldRegionClass.getMethod(lookupNames[13], new Class[] { regionHandleClass });
            getInstanceMethod = worldRegionClass.getMethod(lookupNames[5], new Class[0]);
            getRegionMethod = worldRegionClass.getMethod(lookupNames[0], new Class[] { positionClass });
            Class serverHelper = Class.forName(lookupNames[12]);
            getServerMethod = serverHelper.getMethod(lookupNames[2], new Class[0]);
            playerRegistryClass = Class.forName(lookupNames[16]);
            // Slot 2 names several methods, told apart only by parameter list: no-argument on the
            // server helper and registry, one Object parameter for the player lookups.
            getRegistryMethod = playerRegistryClass.getMethod(lookupNames[2], new Class[0]);
            getPlayerByNameMethod = playerRegistryClass.getMethod(lookupNames[2], new Class[] { Object.class });
            getOwnerMethod = playerRegistryClass.getMethod(lookupNames[14], new Class[0]);
            entityClass = Class.forName(lookupNames[4]);
            getPlayerMethod = entityClass.getMethod(lookupNames[31], new Class[0]);
            playerManagerClass = Class.forName(lookupNames[1]);
            getByKeyMethod = playerManagerClass.getMethod(lookupNames[2], new Class[] { Object.class });
            getManagerMethod = playerManagerClass.getMethod(lookupNames[17], new Class[0]);
            getPlayerInfoMethod = playerManagerClass.getMethod(lookupNames[22], new Class[] { Player.class });
            getMemberSetMethod = regionHandleClass.getMethod(lookupNames[9], new Class[0]);
            getBukkitPlayerMethod = entityClass.getMethod(lookupNames[28], new Class[0]);
            fieldLookupClass = Class.forName(lookupNames[29]);
            getDeclaredFieldMethod = fieldLookupClass.getMethod(lookupNames[10], new Class[] { Class.class, String.class });
            getHolderMethod = regionHandleClass.getMethod(lookupNames[33], new Class[0]);
            getOnlineIdsMethod = regionHandleClass.getMethod(lookupNames[34], new Class[] { positionClass });
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialized = true;
    }

    static {
        // Decoded entries go into 35 slots in order; each is interned so equal names share one
        // String instance.
        String[] decoded = new String[35];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\f';
        int offset = -1;
        int seed = 102;
        boolean lastBlock = false;
        // Two blocks of length-prefixed segments, each char xored with the block seed and a rolling salt
        while (true) {
            // offset starts at -1, so the first segment begins at index 0 with the starting
            // length; on later passes offset points at a length char and the pre-increment steps
            // past it.
            String segment = data.substring(++offset, offset + segmentLength);
            char[] chars = segment.toCharArray();
            int i = 0;
            do {
                int salt;
                switch (i % 7) {
                    case 0:
                        salt = 57;
                        break;
                    case 1:
                        salt = 67;
                        break;
                    case 2:
                        salt = 79;
                        break;
                    case 3:
                        salt = 85;
                        break;
                    case 4:
                        salt = 112;
                        break;
                    case 5:
                        salt = 52;
                        break;
                    default:
                        salt = 115;
                        break;
                }
                // Key is the block seed xored with a salt picked by position modulo 7; for the
                // first block's position 0 that is 102 ^ 57 = 95, and position 7 uses the same key
                // again.
                chars[i] = (char) (chars[i] ^ (seed ^ salt));
                i++;
            } while (i < chars.length);
            decoded[count++] = new String(chars).intern();
            // After skipping the segment, any remaining data starts with the next segment's length
            // char.
            if ((offset += segmentLength) < dataLength) {
                segmentLength = data.charAt(offset);
                continue;
            }
            // The second block ends the loop; the first block instead resets data, offset and
            // length, and switches to seed 66 with a starting length of 8.
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\b';
            offset = -1;
            seed = 66;
            lastBlock = true;
        }
        lookupNames = decoded;
        // Cleared here so the first query after class loading performs reflection resolution.
        initialized = false;
    }
}
