/*
 * Answers region-protection questions for the enchant hooks by reaching a region plugin's API only
 * through reflection, resolved from class and method names held in a static string table. register
 * adds the hook when a plugin looked up by name is enabled and a probe class loads. The permission
 * and region methods first call initReflection, which resolves classes, methods and flag objects
 * once into static fields shared by all instances. Permission checks build a flag array, wrap the
 * player through the plugin object, convert the location and run a flag query. Region lookups
 * convert the world and location and read the applicable region list, and any failure in these
 * reflective calls is caught and replaced by a fixed fallback value.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

class ReflectiveProtectionProvider extends ProtectionHook {

    /**
     * Guards initReflection so that its lookup runs at most once per class load, whether it
     * succeeded or not.
     */
    private static boolean initialized = false;

    /**
     * Holds the object returned by the platform accessor on the instance; calling
     * getContainerMethod on it yields regionManager.
     */
    private static Object regionContainer;

    private static Method getRegionMethod;
    private static Method getRegionManagerMethod;
    private static Method getBlockVectorMethod;
    private static Method getContainerMethod;

    /**
     * Target for createQueryMethod and getWorldRegionsMethod in every query; null if
     * initialization failed before it was set.
     */
    private static Object regionManager;
    private static Method getWorldRegionsMethod;
    private static Method createQueryMethod;
    private static Method getApplicableRegionsMethod;
    private static Method getRegionEntriesMethod;
    private static Method getPriorityMethod;
    private static Method getIdMethod;

    /**
     * Raw Class used as the component type of the flag arrays passed to checkFlagMethod.
     */
    private static Class flagClass;
    private static Method checkFlagMethod;
    /**
     * These flag fields are filled by name from the plugin's flag registry; any flag whose name is
     * not found stays null.
     */
    private static Object memberFlag;
    private static Object ownerFlag;
    private static Object interactFlag;
    private static Object placeFlag;
    private static Object breakFlag;
    private static Object useFlag;

    /**
     * Set by register and used as the receiver when a player is wrapped for a flag query.
     */
    private static Plugin regionPlugin;
    /**
     * Holds 42 entries built by the static block; every name used for reflection and plugin lookup
     * is read from here by index.
     */
    private static final String[] STRINGS;

    // decodes the class's string table, read in two parts
    static {
        String[] decoded = new String[42];
        // Filled first so that slots the decoding never reaches read back as a String rather than
        // null.
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = 7;
        // Starts at -1 because it is pre-incremented, so the first chunk begins at offset 0.
        int position = -1;
        int key = 65;
        boolean secondPart = false;
        while (dataLength > 0) {
            position++;
            // After the first chunk, position has skipped the length character, e.g. a first chunk
            // covers 0..6, the char at 7 gives the next length, and the next chunk starts at 8.
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 4;
                        break;
                    case 2:
                        mask = 98;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    case 4:
                        mask = 37;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                // Each char is XORed with the part's key combined with one of seven masks chosen
                // by the char's index modulo 7, so the mask pattern repeats every seven chars.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // If data remains, the char at the new position is the length of the next chunk;
            // otherwise the loop switches to the second part or stops.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part restarts with its own first-chunk length, starting position and key.
            data = "";
            dataLength = data.length();
            chunkLength = 23;
            position = -1;
            key = 54;
            secondPart = true;
        }
        STRINGS = decoded;
    }

    static void initReflection() {
        if (initialized) { return; }
        try {
            // Each lookup depends on classes resolved just before it; if any one fails, the
            // remaining fields stay null and later queries fall into their catch blocks.
            Class<?> bukkitAdapterClass = Class.forName(STRINGS[41]);
            getRegionMethod = bukkitAdapterClass.getMethod(STRINGS[12], Location.class);
            Class<?> vectorClass = Class.forName(STRINGS[29]);
            getRegionManagerMethod = bukkitAdapterClass.getMethod(STRINGS[39], World.class);
            getBlockVectorMethod = bukkitAdapterClass.getMethod(STRINGS[36], Location.class);

            Class<?> worldGuardClass = Class.forName(STRINGS[18]);
            Method getInstanceMethod = worldGuardClass.getMethod(STRINGS[24]);
            Method getPlatformMethod = worldGuardClass.getMethod(STRINGS[38]);
            Object worldGuard = getInstanceMethod.invoke(null);
            regionContainer = getPlatformMethod.invoke(worldGuard);

            Class<?> regionContainerClass = Class.forName(STRINGS[13]);
            getContainerMethod = regionContainerClass.getMethod(STRINGS[19]);

            Class<?> regionManagerClass = Class.forName(STRINGS[16]);
            regionManager = getContainerMethod.invoke(regionContainer);
            getWorldRegionsMethod = regionManagerClass.getMethod(STRINGS[2], Class.forName(STRINGS[14]));
            createQueryMethod = regionManagerClass.getMethod(STRINGS[35]);

            Class<?> worldRegionsClass = Class.forName(STRINGS[17]);
            getApplicableRegionsMethod = worldRegionsClass.getMethod(STRINGS[40], vectorClass);
            getRegionEntriesMethod = worldRegionsClass.getMethod(STRINGS[3], vectorClass);

            Class<?> regionClass = Class.forName(STRINGS[1]);
            getPriorityMethod = regionClass.getMethod(STRINGS[15]);
            getIdMethod = regionClass.getMethod(STRINGS[34]);

            flagClass = Class.forName(STRINGS[25]);
            Class<?> flagArrayClass = Class.forName(STRINGS[9]);
            Class<?> regionQueryClass = Class.forName(STRINGS[21]);
            Class<?> ownedEntityClass = Class.forName(STRINGS[4]);
            Class<?> blockVectorClass = Class.forName(STRINGS[5]);
            checkFlagMethod = regionQueryClass.getMethod(STRINGS[31], blockVectorClass, ownedEntityClass, flagArrayClass);

            Object flagRegistry = worldGuardClass.getMethod(STRINGS[33]).invoke(worldGuard);
            List<?> flags = (List<?>) Class.forName(STRINGS[8]).getMethod(STRINGS[20]).invoke(flagRegistry);
            Method getNameMethod = Class.forName(STRINGS[23]).getMethod(STRINGS[0]);
            // The switch checks each name's hash and then confirms with equals, since different
            // names can share a hash; names matching no case are skipped.
            for (Object flag : flags) {
                String name = (String) getNameMethod.invoke(flag);
                switch (name.hashCode()) {
                    case -206941241:
                        if (!name.equals(STRINGS[6]))
                            break;
                        interactFlag = flag;
                        break;
                    case 570398262:
                        if (!name.equals(STRINGS[28]))
                            break;
                        placeFlag = flag;
                        break;
                    case 116103:
                        if (!name.equals(STRINGS[37]))
                            break;
                        breakFlag = flag;
                        break;
                    case 94094958:
                        if (!name.equals(STRINGS[11]))
                            break;
                        memberFlag = flag;
                        break;
                    case -1885863784:
                        if (!name.equals(STRINGS[30]))
                            break;
                        useFlag = flag;
                        break;
                    case -219688001:
                        if (!name.equals(STRINGS[22]))
                            break;
                        ownerFlag = flag;
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // set even after a failure, so the lookup is attempted only once
        initialized = true;
    }

    @Override
    String getPluginName() {
        return STRINGS[32];
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        boolean result = false;
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[26])) {
            regionPlugin = Bukkit.getServer().getPluginManager().getPlugin(STRINGS[26]);
            try {
                Class.forName(STRINGS[10]);
                if (!hooks.contains(this)) {
                    hooks.add(this);
                }
                result = true;
            } catch (Throwable e) {
                // required class missing: the hook is not registered
            }
        }
        return result;
    }

    @Override
    boolean checkBuild(Player player, Location location, int id, byte data) {
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regionManager);
            Object flags = Array.newInstance(flagClass, 2);
            Array.set(flags, 0, memberFlag);
            Array.set(flags, 1, ownerFlag);

            // Wraps the player through the plugin method named at slot 7, while the other flag
            // queries use slot 27.
            Object bAP = ReflectionHelper.invokeMethod(regionPlugin, STRINGS[7], new Object[]{player});
            Object loc = getBlockVectorMethod.invoke(null, location);
            return (boolean) checkFlagMethod.invoke(query, loc, bAP, flags);
        } catch (Error | Exception err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return true;
    }

    @Override
    boolean canBuild(Player player, Location location, int id, byte data) {
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regionManager);
            Object flags = Array.newInstance(flagClass, 3);
            Array.set(flags, 0, memberFlag);
            Array.set(flags, 1, ownerFlag);
            Array.set(flags, 2, interactFlag);

            Object bAP = ReflectionHelper.invokeMethod(regionPlugin, STRINGS[27], new Object[]{player});
            Object loc = getBlockVectorMethod.invoke(null, location);
            return (boolean) checkFlagMethod.invoke(query, loc, bAP, flags);
        } catch (Error | Exception err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return false;
    }

    @Override
    boolean canAccess(Player player, Location location) {
        initReflection();
        try {
            Object world = getRegionManagerMethod.invoke(null, location.getWorld());
            Object weRegions = getWorldRegionsMethod.invoke(regionManager, world);
            Object vector = getRegionMethod.invoke(null, location);
            int count = ((List)getApplicableRegionsMethod.invoke(weRegions, vector)).size();
            return count == 0;
        } catch (Error | Exception err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return true;
    }

    @Override
    List<Chunk> getChunks(Location loc, boolean acrossWorlds) {
        List<Chunk> chunks = new ArrayList<>();
        chunks.add(loc.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnersByName(String regionId) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembersAt(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionsOf(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembersByName(String regionId) {
        return new ArrayList<>();
    }

    @Override
    boolean canPlace(Player player, Location location) {
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regionManager);
            Object flag = Array.newInstance(flagClass, 1);
            Array.set(flag, 0, placeFlag != null ? placeFlag : breakFlag);

            Object bAP = ReflectionHelper.invokeMethod(regionPlugin, STRINGS[27], new Object[]{player});
            Object loc = getBlockVectorMethod.invoke(null, location);
            return (boolean) checkFlagMethod.invoke(query, loc, bAP, flag);
        } catch (Error | Exception err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return true;
    }

    @Override
    List<String> getRegionIds(Location location) {
        initReflection();
        List<String> ids = null;
        try {
            Object world = getRegionManagerMethod.invoke(null, location.getWorld());
            Object weRegions = getWorldRegionsMethod.invoke(regionManager, world);
            Object vector = getRegionMethod.invoke(null, location);
            ids = (List)getApplicableRegionsMethod.invoke(weRegions, vector);
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    String getRegionIdAt(Location location) {
        initReflection();
        String result = null;
        try {
            Object world = getRegionManagerMethod.invoke(null, location.getWorld());
            Object weRegions = getWorldRegionsMethod.invoke(regionManager, world);
            Object vector = getRegionMethod.invoke(null, location);

            // Only a strictly greater priority replaces the current pick, so on ties the region
            // seen first wins; e.g. priorities 0, 5, 5 give the first 5's id. No entries or a
            // failure gives null.
            int pri = -2147483647;
            for (Object region : (Iterable) getRegionEntriesMethod.invoke(weRegions, vector)) {
                int curPri = (int)getPriorityMethod.invoke(region);
                if (curPri > pri) {
                    pri = curPri;
                    result = (String)getIdMethod.invoke(region);
                }
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    String findMatchingRegion(Location location, List<String> allowed) {
        initReflection();
        String result = null;
        try {
            Object world = getRegionManagerMethod.invoke(null, location.getWorld());
            Object weRegions = getWorldRegionsMethod.invoke(regionManager, world);
            Object vector = getRegionMethod.invoke(null, location);
            List<String> ids = (List)getApplicableRegionsMethod.invoke(weRegions, vector);
            for (String id : ids) {
                for (String haveId : allowed) {
                    if (haveId.equals(id)) {
                        return id;
                    }
                }
            }
        } catch (Error | Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    boolean canUseItem(Player player, Location location) {
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regionManager);
            Object flag = Array.newInstance(flagClass, 1);
            Array.set(flag, 0, useFlag);

            Object bAP = ReflectionHelper.invokeMethod(regionPlugin, STRINGS[27], new Object[]{player});
            Object loc = getBlockVectorMethod.invoke(null, location);
            return (boolean) checkFlagMethod.invoke(query, loc, bAP, flag);

        } catch (Error | Exception err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return true;
    }

}
