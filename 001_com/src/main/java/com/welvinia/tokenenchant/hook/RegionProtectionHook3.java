package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Array;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.reflect.ServerReflector;

/**
 * Region protection hook that reaches the protection plugin only through reflection.
 */
class RegionProtectionHook3 extends ProtectionHook {
    private static boolean initialized;
    private static Object platform;
    private static Method toBlockVector;
    private static Method toWorldAdapter;
    private static Method toVector;
    private static Method regionContainerMethod;
    private static Object regingContainer;
    private static Method regionManagerMethod;
    private static Method createQueryMethod;
    private static Method getRegionIdsMethod;
    private static Method getRegionsAtMethod;
    private static Method priorityMethod;
    private static Method idMethod;
    private static Class flagType;
    private static Method testStateMethod;
    private static Object buildFlag;
    private static Object interactFlag;
    private static Object chestFlag;
    private static Object useFlag;
    private static Object pickupFlag;
    private static Plugin regionPlugin;
    private static Object placeFlag;
    private static final String[] lookupStrings;

    /**
     * Looks up the protection plugin's classes, methods and flags once.
     */
    static void initReflection() {
        int[] flowFlags = getFlowFlags();
        if (initialized) {
            return;
        }
        try {
            Class<?> mainClass;
            Class<?> managerClass;
            Class<?> regionManagerClass;
            Class<?> blockVectorClass;
            Class<?> queryClass;
            Class<?> playerClass;
            Class<?> worldClass;
            Method instanceMethod;
            Method platformMethod;
            Class<?> regionUtilClass = Class.forName(lookupStrings[15]);
            toBlockVector = regionUtilClass.getMethod(lookupStrings[29], Location.class);
            blockVectorClass = Class.forName(lookupStrings[18]);
            toWorldAdapter = regionUtilClass.getMethod(lookupStrings[33], World.class);
            toVector = regionUtilClass.getMethod(lookupStrings[19], Location.class);
            mainClass = Class.forName(lookupStrings[14]);
            instanceMethod = mainClass.getMethod(lookupStrings[17], new Class<?>[0]);
            platformMethod = mainClass.getMethod(lookupStrings[20], new Class<?>[0]);
            Object instance = instanceMethod.invoke(null, new Object[0]);
            platform = platformMethod.invoke(instance, new Object[0]);
            managerClass = Class.forName(lookupStrings[16]);
            regionContainerMethod = managerClass.getMethod(lookupStrings[35], new Class<?>[0]);
            Class<?> regionContainerClass = Class.forName(lookupStrings[36]);
            regingContainer = regionContainerMethod.invoke(platform, new Object[0]);
            worldClass = Class.forName(lookupStrings[6]);
            regionManagerMethod = regionContainerClass.getMethod(lookupStrings[27], worldClass);
            createQueryMethod = regionContainerClass.getMethod(lookupStrings[30], new Class<?>[0]);
            regionManagerClass = Class.forName(lookupStrings[11]);
            getRegionIdsMethod = regionManagerClass.getMethod(lookupStrings[3], blockVectorClass);
            getRegionsAtMethod = regionManagerClass.getMethod(lookupStrings[26], blockVectorClass);
            Class<?> regionClass = Class.forName(lookupStrings[9]);
            priorityMethod = regionClass.getMethod(lookupStrings[24], new Class<?>[0]);
            idMethod = regionClass.getMethod(lookupStrings[31], new Class<?>[0]);
            flagType = Class.forName(lookupStrings[12]);
            Class<?> flagArrayClass = Class.forName(lookupStrings[5]);
            queryClass = Class.forName(lookupStrings[8]);
            playerClass = Class.forName(lookupStrings[21]);
            testStateMethod = queryClass.getMethod(lookupStrings[7], Class.forName(lookupStrings[39]), playerClass, flagArrayClass);
            Method flagRegistryMethod = mainClass.getMethod(lookupStrings[0], new Class<?>[0]);
            Object flagRegistry = flagRegistryMethod.invoke(instance, new Object[0]);
            Method getAllMethod = Class.forName(lookupStrings[40]).getMethod(lookupStrings[22], new Class<?>[0]);
            List flags = (List) getAllMethod.invoke(flagRegistry, new Object[0]);
            Method nameMethod = Class.forName(lookupStrings[32]).getMethod(lookupStrings[23], new Class<?>[0]);
            for (Object flag : flags) {
                String name = (String) nameMethod.invoke(flag, new Object[0]);
                if (flowFlags != null) {
                    initialized = (name.hashCode() & 1) != 0;
                    return;
                }
                switch (name.hashCode()) {
                    case 94094958: {
                        if (!name.equals(lookupStrings[2])) break;
                        buildFlag = flag;
                        break;
                    }
                    case -219688001: {
                        if (!name.equals(lookupStrings[25])) break;
                        interactFlag = flag;
                        break;
                    }
                    case -206941241: {
                        if (!name.equals(lookupStrings[1])) break;
                        chestFlag = flag;
                        break;
                    }
                    case 570398262: {
                        if (!name.equals(lookupStrings[13])) break;
                        useFlag = flag;
                        break;
                    }
                    case 116103: {
                        if (!name.equals(lookupStrings[38])) break;
                        placeFlag = flag;
                        break;
                    }
                    case -1885863784: {
                        if (!name.equals(lookupStrings[34])) break;
                        pickupFlag = flag;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        initialized = true;
    }

    @Override
    String getName() {
        return lookupStrings[4];
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        boolean registered = false;
        int[] flowFlags = getFlowFlags();
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[41]);
        if (flowFlags != null) return enabled;
        if (!enabled) return registered;
        PluginManager pluginManager = Bukkit.getServer().getPluginManager();
        regionPlugin = pluginManager.getPlugin(lookupStrings[41]);
        try {
            Class.forName(lookupStrings[10]);
            if (!hooks.contains(this)) {
                hooks.add(this);
            }
            registered = true;
        }
        catch (Throwable e) {
            // the plugin's API is not available, so the hook stays off
        }
        return registered;
    }

    @Override
    boolean canBuild(Player player, Location loc, int time, byte orientation) {
        boolean z = false;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regingContainer, new Object[0]);
            Object flags = Array.newInstance(flagType, 3);
            Array.set(flags, 0, buildFlag);
            Array.set(flags, 1, interactFlag);
            Object p = ServerReflector.invokeMethod(regionPlugin, lookupStrings[37], new Object[]{player});
            Object vec = toVector.invoke(null, new Object[]{loc});
            return (Boolean) testStateMethod.invoke(query, new Object[]{vec, p, flags});
        }
        catch (Exception | Error e) {
            z = LogSetup.enabled;
            if (flowFlags != null) return z;
            if (!z) return true;
            e.printStackTrace();
            z = true;
            return z;
        }
    }

    @Override
    boolean canInteract(Player player, Location loc, int time, byte orientation) {
        boolean z = false;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regingContainer, new Object[0]);
            Object flags = Array.newInstance(flagType, 3);
            Array.set(flags, 0, buildFlag);
            Array.set(flags, 1, interactFlag);
            Array.set(flags, 2, chestFlag);
            Object p = ServerReflector.invokeMethod(regionPlugin, lookupStrings[37], new Object[]{player});
            Object vec = toVector.invoke(null, new Object[]{loc});
            return (Boolean) testStateMethod.invoke(query, new Object[]{vec, p, flags});
        }
        catch (Exception | Error e) {
            z = LogSetup.enabled;
            if (flowFlags != null) return z;
            if (!z) return true;
            e.printStackTrace();
            z = true;
            return z;
        }
    }

    /**
     * Returns true when no region covers the location.
     */
    @Override
    boolean hasRegion(Player player, Location loc) {
        boolean z = false;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object worldAdapter = toWorldAdapter.invoke(null, new Object[]{loc.getWorld()});
            Object regionManager = regionManagerMethod.invoke(regingContainer, new Object[]{worldAdapter});
            Object vec = toBlockVector.invoke(null, new Object[]{loc});
            int regionCount = ((List) getRegionIdsMethod.invoke(regionManager, new Object[]{vec})).size();
            int n = flowFlags != null ? regionCount : ((regionCount == 0) ? 1 : 0);
            return (n & 1) != 0;
        }
        catch (Exception | Error e) {
            z = LogSetup.enabled;
            if (flowFlags != null) return z;
            if (!z) return true;
            e.printStackTrace();
            z = true;
            return z;
        }
    }

    @Override
    String findRegionId(Location loc, List<String> ids) {
        String string = null;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object worldAdapter = toWorldAdapter.invoke(null, new Object[]{loc.getWorld()});
            Object regionManager = regionManagerMethod.invoke(regingContainer, new Object[]{worldAdapter});
            Object vec = toBlockVector.invoke(null, new Object[]{loc});
            Iterator iterator = ((List) getRegionIdsMethod.invoke(regionManager, new Object[]{vec})).iterator();
            while (iterator.hasNext()) {
                String id = (String)iterator.next();
                if (flowFlags != null) return string;
                for (String s : ids) {
                    if (!s.equals(id)) continue;
                    return id;
                }
            }
        }
        catch (Exception | Error e) {
            e.printStackTrace();
        }
        return string;
    }

    @Override
    List<Chunk> getChunks(Location loc, boolean ignoreOwnership) {
        ArrayList<Chunk> ret = new ArrayList<Chunk>();
        ret.add(loc.getChunk());
        return ret;
    }

    @Override
    List<UUID> getTrustedUsers(Location loc) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getRegionOwners(String regionName) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getRegionMembers(Location loc) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getPlayerRegions(Player warrior) {
        return new ArrayList<UUID>();
    }

    @Override
    List<UUID> getRegionUsers(String regionName) {
        return new ArrayList<UUID>();
    }

    @Override
    boolean canPlace(Player player, Location loc) {
        boolean z = false;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regingContainer, new Object[0]);
            Object flags = Array.newInstance(flagType, 1);
            Object object = useFlag;
            if (flowFlags == null) {
                Array.set(flags, 0, object != null ? useFlag : placeFlag);
            } else {
                Array.set(flags, 0, object);
            }
            Object p = ServerReflector.invokeMethod(regionPlugin, lookupStrings[37], new Object[]{player});
            Object vec = toVector.invoke(null, new Object[]{loc});
            return (Boolean) testStateMethod.invoke(query, new Object[]{vec, p, flags});
        }
        catch (Exception | Error e) {
            z = LogSetup.enabled;
            if (flowFlags != null) return z;
            if (!z) return true;
            e.printStackTrace();
            z = true;
            return z;
        }
    }

    @Override
    List<String> getRegionIds(Location loc) {
        initReflection();
        List regions = null;
        try {
            Object worldAdapter = toWorldAdapter.invoke(null, new Object[]{loc.getWorld()});
            Object regionManager = regionManagerMethod.invoke(regingContainer, new Object[]{worldAdapter});
            Object vec = toBlockVector.invoke(null, new Object[]{loc});
            regions = (List) getRegionIdsMethod.invoke(regionManager, new Object[]{vec});
        }
        catch (Exception | Error e) {
            e.printStackTrace();
        }
        return regions;
    }

    @Override
    String getTopRegionId(Location loc) {
        int priority = -2147483647;
        String ret = null;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object worldAdapter = toWorldAdapter.invoke(null, new Object[]{loc.getWorld()});
            Object regionManager = regionManagerMethod.invoke(regingContainer, new Object[]{worldAdapter});
            Object vec = toBlockVector.invoke(null, new Object[]{loc});
            Object regionSet = getRegionsAtMethod.invoke(regionManager, new Object[]{vec});
            Iterator iterator = ((Iterable)regionSet).iterator();
            while (iterator.hasNext()) {
                Object region = iterator.next();
                int p = (Integer) priorityMethod.invoke(region, new Object[0]);
                if (flowFlags != null) return ret;
                if (p <= priority) continue;
                priority = p;
                ret = (String) idMethod.invoke(region, new Object[0]);
            }
        }
        catch (Exception | Error e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    boolean canPickUp(Player player, Location loc) {
        boolean z = false;
        int[] flowFlags = getFlowFlags();
        initReflection();
        try {
            Object query = createQueryMethod.invoke(regingContainer, new Object[0]);
            Object flags = Array.newInstance(flagType, 1);
            Array.set(flags, 0, pickupFlag);
            Object p = ServerReflector.invokeMethod(regionPlugin, lookupStrings[28], new Object[]{player});
            Object vec = toVector.invoke(null, new Object[]{loc});
            return (Boolean) testStateMethod.invoke(query, new Object[]{vec, p, flags});
        }
        catch (Exception | Error e) {
            z = LogSetup.enabled;
            if (flowFlags != null) return z;
            if (!z) return true;
            e.printStackTrace();
            z = true;
            return z;
        }
    }

    static {
        String[] strings = new String[42];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char partLength = '\u000f';
        int pos = -1;
        int key = 77;
        boolean lastPart = false;
        while (true) {
            ++pos;
            char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
            int i = 0;
            // each char is XORed with the key and a mask chosen by its position
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 35;
                        break;
                    case 3:
                        mask = 91;
                        break;
                    case 4:
                        mask = 64;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                ++i;
            } while (i < chars.length);
            strings[count++] = new String(chars).intern();
            if ((pos += partLength) < encodedLength) {
                partLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            partLength = ';';
            pos = -1;
            key = 45;
            lastPart = true;
        }
        lookupStrings = strings;
        initialized = false;
    }

}
