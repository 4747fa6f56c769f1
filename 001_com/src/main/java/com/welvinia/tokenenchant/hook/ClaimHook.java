/*
 * Answers build, break, ownership and membership questions for a location or player by calling a
 * claim plugin through reflection rather than compiled-in types. Every query first calls
 * loadReflection, which resolves the plugin's classes, methods, one constructor and a static cache
 * map into static fields whose names come from the lookupStrings table built in the static
 * initializer. Most queries walk the same chain: a static manager accessor, then a registry, then
 * a claim store, then the claim found for a chunk key built from the location's chunk. Failures
 * inside a query are caught and turned into a default answer: true for canBuild, empty lists or
 * false elsewhere.
 */
package com.welvinia.tokenenchant.hook;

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

import com.welvinia.tokenenchant.core.LogSetup;

/**
 * A hook adapter whose state is entirely static, so every instance shares the reflected handles
 * and the one-time lookup.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class ClaimHook extends ProtectionHook {

    @Override
    String getName() {
        return hookName();
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        // The hook joins the set only while the plugin named by pluginName is enabled; when it is
        // enabled but already in the set it is not added again, yet true is still returned.
        boolean enabled = Bukkit.getServer().getPluginManager().
                isPluginEnabled(pluginName());
        if (enabled) {
            if (!(hooks.contains(this))) {
                hooks.add(this);
            }
        }
        return enabled;
    }

    @Override
    boolean canBreak(Player player, Location location, int type, byte data) {
        // Breaking uses the same rule as building, so the block type and data never change the
        // answer.
        return canBuild(player, location, type, data);
    }

    @Override
    boolean canBuild(Player player, Location location, int type, byte data) {
        loadReflection();
        try {
            // The manager comes from a static accessor, hence the null receiver; the registry and
            // store are then fetched from it in that order.
            Object manager = getInstanceMethod.invoke(null);
            Object store = getStoreMethod.invoke(getRegistryMethod.invoke(manager));
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = getClaimByChunkMethod.invoke(store, chunkKey);
            String ownerName = (String) getOwnerNameMethod.invoke(claim);
            // unclaimed chunks and the player's own claim are allowed
            return ownerName == null || player.getName().equals(ownerName);
        } catch (Exception | Error ex) {
            if (LogSetup.enabled) {
                ex.printStackTrace();
            }
            // Any exception or error allows the action, so a failed lookup or missing claim never
            // blocks the player; the stack trace is printed only when LogSetup.enabled is set.
            return true;
        }
    }

    @Override
    boolean isMember(Player player, Location location) {
        loadReflection();
        try {
            // Membership is decided by UUID against the list getMemberUuidsAt builds, so it is
            // false whenever that list is empty, including after a failure there; here the trace
            // prints regardless of logging settings.
            return getMemberUuidsAt(location).contains(player.getUniqueId());
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    List<Chunk> getClaimChunks(Location location, boolean all) {
        List<Chunk> chunks = new ArrayList<>();
        loadReflection();
        try {
            // The cached map read during loadReflection acts as a gate: if it is null nothing is
            // looked up and the empty list returns; otherwise the variable is reused for the live
            // manager.
            Object manager = cachedMap;
            if (manager != null) {
                manager = getInstanceMethod.invoke(null);
            } else {
                return chunks;
            }
            Object registry = getRegistryMethod.invoke(manager);
            Object store = getStoreMethod.invoke(registry);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = getClaimByChunkMethod.invoke(store, chunkKey);
            String ownerName = (String) getOwnerNameMethod.invoke(claim);
            if (ownerName == null) {
                return chunks;
            }
            // Every cached claim entry whose owner name equals the name at the location
            // contributes its chunk, so with three entries of which two share that owner the
            // result holds two chunks. The all flag does not affect this.
            Iterator iterator = ((Map) cachedMap).values().iterator();
            while (iterator.hasNext()) {
                Object entry = iterator.next();
                String entryOwnerName = (String) getOwnerNameMethod.invoke(entry);
                if (ownerName.equals(entryOwnerName)) {
                    // The entry's owner-side chunk key object is turned into a Bukkit Chunk by the
                    // key class's chunk accessor before it is added.
                    Object chunk = getChunkMethod.invoke(getOwnerChunkMethod.
                            invoke(entry));
                    chunks.add((Chunk) chunk);
                }
            }
            return chunks;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return chunks;
    }

    @Override
    List<UUID> getOwnerUuids(Location location) {

        List<UUID> owners = new ArrayList<>();
        loadReflection();
        try {
            Object manager = getInstanceMethod.invoke(null);
            Object registry = getRegistryMethod.invoke(manager);
            Object store = getStoreMethod.invoke(registry);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            Object claim = getClaimByChunkMethod.invoke(store, chunkKey);
            String ownerName = (String) getOwnerNameMethod.invoke(claim);
            // At most one UUID is returned, resolved from the owner name through Bukkit's offline
            // player lookup; an unowned chunk gives an empty list.
            if (ownerName != null) {
                owners.add(Bukkit.getOfflinePlayer(ownerName).getUniqueId());
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return owners;
    }

    @Override
    List<UUID> getOwnerUuidsByName(String name) {
        List<UUID> owners = new ArrayList<>();
        loadReflection();
        try {
            Object manager = getInstanceMethod.invoke(null);
            Object registry = getRegistryMethod.invoke(manager);
            getStoreMethod.invoke(registry);
            Object provider = getProviderMethod.invoke(null);
            // The provider finds a holder by name; its location is fed back into getOwnerUuids, so
            // this answers with the owner of the chunk where that holder sits.
            Object holder = getPlayerLookupMethod.invoke(provider, name);
            Location holderLocation = (Location) getLocationMethod.invoke(holder);
            owners = getOwnerUuids(holderLocation);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return owners;
    }

    @Override
    List<UUID> getMemberUuidsAt(Location location) {
        List<UUID> members = new ArrayList<>();
        loadReflection();
        try {
            Object manager = getInstanceMethod.invoke(null);
            Object registry = getRegistryMethod.invoke(manager);
            Object store = getStoreMethod.invoke(registry);
            Object chunkKey = chunkKeyConstructor.newInstance(location.getChunk());
            // A claim is sought only when a chunk key was built; with no claim the empty list
            // returns before any owner work.
            Object claim = (chunkKey != null)
                    ? getClaimByChunkMethod.invoke(store, chunkKey)
                    : null;
            if (claim == null) {
                return members;
            }
            Object owner = getOwnerNameMethod.invoke(claim);
            String ownerName = (String) owner;
            if (ownerName != null) {
                OfflinePlayer offlineOwner = Bukkit.getOfflinePlayer(ownerName);
                Object playerData = getPlayerDataMethod.invoke(registry);
                // Membership data is looked up under the claim owner, not the querying player, so
                // every location owned by the same name yields the same member list.
                Object membership = getMembershipMethod.invoke(playerData, offlineOwner);
                Object chunkData = getChunkDataMethod.invoke(membership);
                Object holder = getOwnersMethod.invoke(chunkData);
                if (holder != null) {
                    // When a holder exists its list from the plugin's list accessor is returned in
                    // place of the local empty list.
                    List<UUID> result = (List<UUID>) getListMethod.
                            invoke(holder);
                    return result;
                }
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return members;
    }

    @Override
    List<UUID> getMemberUuidsOf(Player player) {
        List<UUID> members = new ArrayList<>();
        loadReflection();
        try {
            Object manager = getInstanceMethod.invoke(null);
            Object registry = getRegistryMethod.invoke(manager);
            Object playerData = getPlayerDataMethod.invoke(registry);
            // Here the player's own claim data is read directly, with no location or chunk key
            // involved.
            Object playerClaims = getPlayerClaimsMethod.invoke(playerData, player);
            Object holder = getOwnersMethod.invoke(playerClaims);
            if (holder != null) {
                members = (List<UUID>) getListMethod.invoke(holder);
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return members;
    }

    @Override
    List<UUID> getMemberUuidsByName(String name) {

        List<UUID> members = new ArrayList<>();
        loadReflection();
        try {
            Object manager = getInstanceMethod.invoke(null);
            Object registry = getRegistryMethod.invoke(manager);
            getStoreMethod.invoke(registry);
            Object provider = getProviderMethod.invoke(null);
            Object holder = getPlayerLookupMethod.invoke(provider, name);
            // The list accessor runs only for a non-null holder, so an unknown name leaves the
            // empty list in place.
            Object list = holder != null ? getListMethod.invoke(holder) : null;
            if (holder != null) {
                members = (List<UUID>) list;
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return members;
    }

    // Reflected handles filled once by loadReflection; any that failed to resolve stay null, and
    // later invoke calls on them throw into the callers' catch blocks.
    private static Method getInstanceMethod, getRegistryMethod, getListMethod,
            getLocationMethod, getNodeMethod, getOwnersMethod,
            getChunkDataMethod, getStoreMethod, getPlayerDataMethod,
            getProviderMethod, getPlayerLookupMethod, getMembershipMethod,
            getPlayerClaimsMethod, getChunkMethod, getClaimByChunkMethod,
            getOwnerNameMethod, getOwnerChunkMethod;
    // Static map read from the claim class's public static cache field; getClaimChunks iterates
    // its values and treats null as having no claims.
    private static Object cachedMap;
    private static Constructor chunkKeyConstructor;
    private static Class managerClass, holderClass, entryClass, chunkDataClass,
            registryClass, playerDataClass, claimClass, chunkSetClass,
            chunkKeyClass, ownerClass;
    private static Field cacheField;
    // Set after the first lookup attempt whether or not it succeeded, so later calls skip
    // resolution and work with whatever was found.
    private static boolean reflectionReady;

    private static void loadReflection() {
        if (reflectionReady) {
            return;
        }
        try {
            // The manager class is resolved first; if it fails, the catch ends the attempt and no
            // later handle is filled.
            managerClass = Class.forName(managerClassName());
            getInstanceMethod = managerClass.getMethod(instanceMethodName());

            getRegistryMethod = managerClass.getMethod(registryMethodName());
            holderClass = Class.forName(holderClassName());
            getListMethod = holderClass.getMethod(listMethodName());
            getLocationMethod = holderClass.getMethod(locationMethodName());
            entryClass = Class.forName(entryClassName());
            getNodeMethod = entryClass.getMethod(nodeMethodName());
            getOwnersMethod = entryClass.getMethod(ownersMethodName());
            chunkDataClass = Class.forName(chunkDataClassName());
            getChunkDataMethod = chunkDataClass.getMethod(chunkDataMethodName());
            registryClass = Class.forName(registryClassName());
            getStoreMethod = registryClass.getMethod(storeMethodName());
            getPlayerDataMethod = registryClass.getMethod(playerDataMethodName());
            getProviderMethod = registryClass.getMethod(providerMethodName());
            Class<?> claimProviderClass = Class.forName(providerClassName());
            getPlayerLookupMethod = claimProviderClass.
                    getMethod(playerLookupMethodName(), String.class);
            playerDataClass = Class.forName(playerDataClassName());
            getMembershipMethod = playerDataClass.getMethod(membershipMethodName(),
                    OfflinePlayer.class);
            getPlayerClaimsMethod = playerDataClass.getMethod(playerClaimsMethodName(),
                    Player.class);
            claimClass = Class.forName(claimClassName());
            chunkSetClass = Class.forName(chunkSetClassName());
            // The chunk key class must be loaded before the claim-by-chunk method and the key
            // constructor, because both use it in their signatures.
            chunkKeyClass = Class.forName(chunkKeyClassName());
            getChunkMethod = chunkKeyClass.getMethod(chunkMethodName());

            cacheField = claimClass.getField(cacheFieldName());
            // Passing null reads the field as static.
            cachedMap = cacheField.get(null);

            getClaimByChunkMethod = claimClass.getMethod(claimByChunkMethodName(), chunkKeyClass);

            // The key constructor takes a Bukkit Chunk, which is why every query builds the key
            // from location.getChunk().
            chunkKeyConstructor = chunkKeyClass.getConstructor(Chunk.class);

            ownerClass = Class.forName(ownerClassName());
            getOwnerNameMethod = ownerClass.getMethod(ownerNameMethodName());

            getOwnerChunkMethod = ownerClass.getMethod(ownerChunkMethodName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after both success and a caught exception, making this a one-shot attempt.
        reflectionReady = true;
    }

    // Holds 31 decoded names; each accessor below returns one fixed slot, and the slot order
    // differs from the order of use.
    private static final String[] lookupStrings;

    // Decodes the class, member and plugin names used for the reflective lookups.
    static {
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int length = data.length();
        // Each segment's length is read from the character just after the previous segment. Trace:
        // index starts at -1 and becomes 0, the first segment covers 38 characters, index then
        // points at the next length character, and the next pass begins one past it.
        int segmentLength = 38;
        int index = -1;
        int key = 15;
        boolean secondBlock = false;
        while (true) {
            index++;
            String segment = data.substring(index, index + segmentLength);
            decoded[count++] = decode(segment, key);
            index += segmentLength;
            if (index < length) {
                segmentLength = data.charAt(index);
                continue;
            }
            if (secondBlock) {
                break;
            }
            // The second block uses a different first length and key but keeps filling decoded
            // from the current count, so both blocks together occupy the 31 slots.
            data = "";
            length = data.length();
            segmentLength = 17;
            index = -1;
            key = 16;
            secondBlock = true;
        }
        lookupStrings = decoded;
    }

    // Each character is XORed with the key combined with one of seven masks picked by position
    // modulo seven, so the mask pattern repeats every seven characters. The result is interned.
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int position = 0;
        do {
            int mask;
            switch (position % 7) {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 91;
                    break;
                case 4:
                    mask = 98;
                    break;
                case 5:
                    mask = 105;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (key ^ mask));
            position++;
        } while (position < chars.length);
        return new String(chars).intern();
    }

    // Each accessor names one reflected member by returning its fixed slot; changing the decode
    // order shifts which name lands where.
    private static String cacheFieldName() {
        return lookupStrings[20];
    }

    private static String ownersMethodName() {
        return lookupStrings[2];
    }

    private static String membershipMethodName() {
        return lookupStrings[4];
    }

    private static String chunkKeyClassName() {
        return lookupStrings[1];
    }

    private static String claimClassName() {
        return lookupStrings[28];
    }

    private static String locationMethodName() {
        return lookupStrings[3];
    }

    private static String chunkDataClassName() {
        return lookupStrings[5];
    }

    private static String claimByChunkMethodName() {
        return lookupStrings[6];
    }

    private static String chunkMethodName() {
        return lookupStrings[8];
    }

    private static String nodeMethodName() {
        return lookupStrings[7];
    }

    private static String playerDataClassName() {
        return lookupStrings[10];
    }

    private static String chunkDataMethodName() {
        return lookupStrings[9];
    }

    private static String holderClassName() {
        return lookupStrings[0];
    }

    private static String playerLookupMethodName() {
        return lookupStrings[17];
    }

    private static String registryClassName() {
        return lookupStrings[23];
    }

    private static String entryClassName() {
        return lookupStrings[12];
    }

    private static String storeMethodName() {
        return lookupStrings[14];
    }

    private static String chunkSetClassName() {
        return lookupStrings[11];
    }

    private static String managerClassName() {
        return lookupStrings[21];
    }

    private static String instanceMethodName() {
        return lookupStrings[15];
    }

    private static String registryMethodName() {
        return lookupStrings[22];
    }

    private static String listMethodName() {
        return lookupStrings[16];
    }

    private static String playerDataMethodName() {
        return lookupStrings[27];
    }

    // This is the plugin name register checks with the Bukkit plugin manager.
    private static String pluginName() {
        return lookupStrings[26];
    }

    private static String providerMethodName() {
        return lookupStrings[29];
    }

    // This string is what getName reports for the hook.
    private static String hookName() {
        return lookupStrings[30];
    }

    private static String providerClassName() {
        return lookupStrings[13];
    }

    private static String ownerClassName() {
        return lookupStrings[19];
    }

    private static String playerClaimsMethodName() {
        return lookupStrings[18];
    }

    private static String ownerNameMethodName() {
        return lookupStrings[24];
    }

    // Resolved last in loadReflection; getClaimChunks uses it to get each cached entry's chunk key
    // object.
    private static String ownerChunkMethodName() {
        return lookupStrings[25];
    }

}
