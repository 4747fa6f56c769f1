package com.welvinia.tokenenchant.protection;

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

import com.welvinia.tokenenchant.core.CoreSettings;

class WorldGuardHook extends ProtectionHook {
    private static final String[] lookupStrings;

    private static Plugin protectionPlugin;
    private static boolean reflectionLoaded;

    private static Class<?> pluginClass;
    private static Method getRegionManager;
    private static Method getPluginInstance;
    private static Method getPlayerRegions;

    private static Class<?> containerClass;
    private static Method getContainer;

    private static Class<?> flagArrayClass;
    private static Class<?> flagClass;
    private static Method getRegionIdsMethod;

    private static Class<?> flagHandlerClass;
    private static Method testFlagMethod;

    private static Class<?> regionFlagClass;
    private static Method getFlagsMethod;

    private static Class<?> regionValueClass;
    private static Method getValueMethod;

    private static Class<?> regionSetClass;
    private static Class<?> regionClass;
    private static Method getRegionsAt;
    private static Method getRegionsByPriority;
    private static Method getPriorityMethod;
    private static Method getIdMethod;

    private static Class<?> worldQueryClass;
    private static Method getLocationQueryMethod;

    private static Class<?> playerClass;

    private static Object flagAllowValue;
    private static Object flagDenyValue;
    private static Object flagMemberValue;
    private static Object flagOwnerValue;
    private static Object flagDefaultValue;
    private static Object flagPassValue;

    // Decodes the length-prefixed segments of two encoded blocks into the lookup strings
    static {
        String[] decoded = new String[34];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\u000f';
        int position = -1;
        int key = 103;
        boolean secondBlock = false;
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 109;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            segmentLength = '\n';
            position = -1;
            key = 49;
            secondBlock = true;
        }
        lookupStrings = decoded;
        reflectionLoaded = false;
    }

    static void loadReflection() {
        if (reflectionLoaded) return;
        try {
            playerClass = Class.forName(lookupStrings[29]);

            pluginClass = Class.forName(lookupStrings[18]);
            getRegionManager = pluginClass.getMethod(lookupStrings[16], World.class);
            getPluginInstance = pluginClass.getMethod(lookupStrings[28]);
            getPlayerRegions = pluginClass.getMethod(lookupStrings[32], Player.class);

            containerClass = Class.forName(lookupStrings[1]);
            getContainer = containerClass.getMethod(lookupStrings[22]);

            flagArrayClass = Class.forName(lookupStrings[24]);
            flagClass = Class.forName(lookupStrings[8]);

            flagHandlerClass = Class.forName(lookupStrings[13]);
            testFlagMethod = flagHandlerClass.getMethod(lookupStrings[25], Location.class, Player.class, flagClass);

            regionFlagClass = Class.forName(lookupStrings[15]);
            getFlagsMethod = regionFlagClass.getMethod(lookupStrings[31]);
            regionValueClass = Class.forName(lookupStrings[20]);
            getValueMethod = regionValueClass.getMethod(lookupStrings[30]);

            regionSetClass = Class.forName(lookupStrings[27]);

            regionClass = Class.forName(lookupStrings[5]);
            getRegionsAt = regionClass.getMethod(lookupStrings[11], playerClass);
            getRegionsByPriority = regionClass.getMethod(lookupStrings[9], playerClass);

            Class<?> protectedRegionClass = Class.forName(lookupStrings[4]);
            getPriorityMethod = protectedRegionClass.getMethod(lookupStrings[2]);
            getIdMethod = protectedRegionClass.getMethod(lookupStrings[10]);
            worldQueryClass = Class.forName(lookupStrings[21]);
            getLocationQueryMethod = worldQueryClass.getMethod(lookupStrings[23], Location.class);

            getRegionIdsMethod = flagArrayClass.getMethod(lookupStrings[3]);

            Object regionSet = regionSetClass.cast(getFlagsMethod.invoke(null));
            for (int i = 0; i < Array.getLength(regionSet); i++) {
                Object regionValue = Array.get(regionSet, i);
                String flagName = (String) getValueMethod.invoke(regionValue);
                if (flagName.equals(lookupStrings[33])) {
                    flagAllowValue = regionValue;
                } else if (flagName.equals(lookupStrings[14])) {
                    flagDenyValue = regionValue;
                } else if (flagName.equals(lookupStrings[12])) {
                    flagMemberValue = regionValue;
                } else if (flagName.equals(lookupStrings[6])) {
                    flagOwnerValue = regionValue;
                } else if (flagName.equals(lookupStrings[7])) {
                    flagDefaultValue = regionValue;
                } else if (flagName.equals(lookupStrings[0])) {
                    flagPassValue = regionValue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Marked as loaded even if a lookup failed, so it is not retried
        reflectionLoaded = true;
    }

    @Override
    String getPluginName() {
        return lookupStrings[19];
    }

    @Override
    boolean register(Set<ProtectionHook> set) {
        boolean hooked = false;
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(lookupStrings[17])) {
            protectionPlugin = Bukkit.getServer().getPluginManager().getPlugin(lookupStrings[17]);
            try {
                Class.forName(lookupStrings[26]);
            } catch (Throwable ex) {
                // This hook is only used when that class is missing
                if (!set.contains(this)) {
                    set.add(this);
                }
                hooked = true;
            }
        }
        return hooked;
    }

    @Override
    boolean canBuild(Player player, Location location, int id, byte data) {
        loadReflection();
        try {
            Object worldGuardPluginInstance = getPluginInstance.invoke(protectionPlugin);
            Object flagHandler = getContainer.invoke(worldGuardPluginInstance);
            Object flags = Array.newInstance(flagArrayClass, 2);
            Array.set(flags, 0, flagAllowValue);
            Array.set(flags, 1, flagDenyValue);
            return (boolean) testFlagMethod.invoke(flagHandler, location, player, flags);

        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    boolean checkBuild(Player player, Location location, int id, byte data) {
        loadReflection();
        try {
            Object worldGuardPluginInstance = getPluginInstance.invoke(protectionPlugin);
            Object flagHandler = getContainer.invoke(worldGuardPluginInstance);
            Object flags = Array.newInstance(flagArrayClass, 3);
            Array.set(flags, 0, flagAllowValue);
            Array.set(flags, 1, flagDenyValue);
            Array.set(flags, 2, flagMemberValue);
            return (boolean) testFlagMethod.invoke(flagHandler, location, player, flags);

        } catch (Exception | Error ex) {
            if (CoreSettings.debug) {
                ex.printStackTrace();
                return true;
            }
            return true;
        }
    }

    @Override
    boolean canAccess(Player player, Location location) {
        loadReflection();
        try {
            Object worldQuery = getLocationQueryMethod.invoke(null, location);
            Object regionManager = getRegionManager.invoke(protectionPlugin, location.getWorld());
            return ((List) getRegionsAt.invoke(regionManager, worldQuery)).size() == 0;
        } catch (Exception | Error ex) {
            if (CoreSettings.debug) {
                ex.printStackTrace();
                return true;
            }
            return true;
        }
    }

    @Override
    String findMatchingRegion(Location location, List<String> list) {
        loadReflection();
        try {
            Object worldQuery = getLocationQueryMethod.invoke(null, location);
            Object regionManager = getRegionManager.invoke(protectionPlugin, location.getWorld());
            Iterator<String> iterator = ((List) getRegionsAt.invoke(regionManager, worldQuery)).iterator();
            while (iterator.hasNext()) {
                String region = iterator.next();
                for (String prefix : list) {
                    if (prefix.equals(region)) {
                        return region;
                    }
                }
            }
            return null;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    List<Chunk> getChunks(Location location, boolean b) {
        List<Chunk> chunks = new ArrayList<>();
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnersByName(String name) {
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
    List<UUID> getMembersByName(String id) {
        return new ArrayList<>();
    }

    @Override
    boolean canPlace(Player player, Location location) {
        loadReflection();
        try {
            Object worldGuardPluginInstance = getPluginInstance.invoke(protectionPlugin);
            Object flagHandler = getContainer.invoke(worldGuardPluginInstance);
            Object flags = Array.newInstance(flagArrayClass, 1);
            Array.set(flags, 0, flagOwnerValue != null ? flagOwnerValue : flagDefaultValue);
            return (boolean) testFlagMethod.invoke(flagHandler, location, player, flags);

        } catch (Exception | Error ex) {
            if (CoreSettings.debug) {
                ex.printStackTrace();
                return true;
            }
            return true;
        }
    }

    @Override
    List<String> getRegionIds(Location location) {
        loadReflection();
        try {
            Object worldQuery = getLocationQueryMethod.invoke(null, location);
            Object regionManager = getRegionManager.invoke(protectionPlugin, location.getWorld());
            return (List) getRegionsAt.invoke(regionManager, worldQuery);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    String getRegionIdAt(Location location) {
        loadReflection();
        String id = null;
        try {
            Object worldQuery = getLocationQueryMethod.invoke(null, location);
            Object regionManager = getRegionManager.invoke(protectionPlugin, location.getWorld());
            int priority = Integer.MIN_VALUE + 1;
            for (Object region : (Iterable) getRegionsByPriority.invoke(regionManager, worldQuery)) {
                int thisPriority = (int) getPriorityMethod.invoke(region);
                if (thisPriority > priority) {
                    priority = thisPriority;
                    id = (String) getIdMethod.invoke(region);
                }
            }
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        return id;
    }

    @Override
    boolean canUseItem(Player player, Location location) {
        loadReflection();
        try {
            Object worldGuardPluginInstance = getPluginInstance.invoke(protectionPlugin);
            Object flagHandler = getContainer.invoke(worldGuardPluginInstance);
            Object flags = Array.newInstance(flagArrayClass, 1);
            Array.set(flags, 0, flagPassValue);
            return (boolean) testFlagMethod.invoke(flagHandler, location, player, flags);

        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return true;
        }
    }
}
