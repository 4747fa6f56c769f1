package com.welvinia.tokenenchant.hook.claims;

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

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

class RegionHook extends ProtectionHook {

    private static boolean initialized = false;

    private static Object pluginInstance;

    private static Method toVector;
    private static Method adaptWorld;
    private static Method toBlockVector;

    private static Method getRegionContainer;
    private static Object regionContainer;
    private static Method getRegionManager;

    private static Method createQuery;
    private static Method getApplicableRegions;
    private static Method getRegionSet;
    private static Method getPriority;
    private static Method getId;

    private static Class flagClass;
    private static Method testState;

    private static Object flagBuild;
    private static Object flagInteract;
    private static Object flagUse;
    private static Object flagPlace;
    private static Object flagBreak;
    private static Object flagContainer;
    private static Plugin hookedPlugin;

    private static final String[] STRINGS;

    // Decodes the string table used for the reflective lookups below.
    static {
        String[] decoded = new String[42];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '*';
        int offset = -1;
        outer: while (true) {
            int key = 76;
            offset++;
            String chunk = encoded.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int unusedPass = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int position = 0;
                int limit = charCount;
                char[] buffer = chars;
                int seed = key;
                int ready;
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        int savedLimit = limit;
                        char[] savedBuffer = buffer;
                        int savedSeed = seed;
                        limit = savedLimit;
                        if (savedLimit <= position) {
                            String value = new String(buffer).intern();
                            int finalLimit = limit;
                            switch (currentPass) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        break;
                                    }
                                    STRINGS = decoded;
                                    initialized = false;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < encodedLength) {
                                        chunkLength = encoded.charAt(offset);
                                        continue outer;
                                    }
                                    encoded = "";
                                    encodedLength = "".length();
                                    chunkLength = '\u000f';
                                    offset = -1;
                                    break;
                            }
                            key = 1;
                            offset++;
                            chunk = encoded.substring(offset, offset + chunkLength);
                            pass = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    int mask = seed;
                    char[] target = buffer;
                    int index = position;
                    while (true) {
                        char[] out = target;
                        int outIndex = index;
                        int outMask = mask;
                        char current = target[index];
                        int salt;
                        switch (position % 7) {
                            case 0:
                                salt = 28;
                                break;
                            case 1:
                                salt = 99;
                                break;
                            case 2:
                                salt = 63;
                                break;
                            case 3:
                                salt = 14;
                                break;
                            case 4:
                                salt = 82;
                                break;
                            case 5:
                                salt = 69;
                                break;
                            default:
                                salt = 90;
                                break;
                        }
                        out[outIndex] = (char) (current ^ (outMask ^ salt));
                        position++;
                        if (seed != 0) {
                            ready = 1;
                            break;
                        }
                        mask = seed;
                        target = buffer;
                        index = seed;
                    }
                }
            }
        }
    }

    static void initReflection() {
        if (initialized) {
            return;
        }

        try {
            Class worldGuardClass = Class.forName(STRINGS[34]);
            toVector = worldGuardClass.getMethod(STRINGS[13], Location.class);

            Class stateFlagClass = Class.forName(STRINGS[3]);
            adaptWorld = worldGuardClass.getMethod(STRINGS[39], World.class);
            toBlockVector = worldGuardClass.getMethod(STRINGS[21], Location.class);

            Class bukkitClass = Class.forName(STRINGS[12]);
            Method bukkit = bukkitClass.getMethod(STRINGS[5]);
            Method getPlugin = bukkitClass.getMethod(STRINGS[29]);
            Object bukkitInstance = bukkit.invoke(null);
            pluginInstance = getPlugin.invoke(bukkitInstance);

            getRegionContainer = Class.forName(STRINGS[9]).getMethod(STRINGS[16]);
            Class regionContainerClass = Class.forName(STRINGS[10]);
            regionContainer = getRegionContainer.invoke(pluginInstance);

            Class worldClass = Class.forName(STRINGS[6]);
            getRegionManager = regionContainerClass.getMethod(STRINGS[11], worldClass);

            createQuery = regionContainerClass.getMethod(STRINGS[28]);

            Class regionManagerClass = Class.forName(STRINGS[37]);
            getApplicableRegions = regionManagerClass.getMethod(STRINGS[1], stateFlagClass);
            getRegionSet = regionManagerClass.getMethod(STRINGS[15], stateFlagClass);

            Class protectedRegionClass = Class.forName(STRINGS[32]);
            getPriority = protectedRegionClass.getMethod(STRINGS[41]);
            getId = protectedRegionClass.getMethod(STRINGS[35]);

            flagClass = Class.forName(STRINGS[36]);

            Class stateFlagStateClass = Class.forName(STRINGS[24]);
            Class queryClass = Class.forName(STRINGS[4]);
            Class localPlayerClass = Class.forName(STRINGS[2]);
            Class blockVectorClass = Class.forName(STRINGS[33]);
            testState = queryClass.getMethod(STRINGS[27], blockVectorClass, localPlayerClass, stateFlagStateClass);

            Method getFlagRegistry = bukkitClass.getMethod(STRINGS[40]);
            Object registry = getFlagRegistry.invoke(bukkitInstance);
            Class keyedRegistryClass = Class.forName(STRINGS[38]);
            Method getRegistry = keyedRegistryClass.getMethod(STRINGS[30]);
            List flags = (List) getRegistry.invoke(registry);

            Class namespacedKeyClass = Class.forName(STRINGS[0]);
            Method getKey = namespacedKeyClass.getMethod(STRINGS[23]);

            for (Object flag : flags) {
                String key = (String) getKey.invoke(flag);
                if (key.equals(STRINGS[18])) {
                    flagBuild = flag;
                } else if (key.equals(STRINGS[31])) {
                    flagInteract = flag;
                } else if (key.equals(STRINGS[25])) {
                    flagUse = flag;
                } else if (key.equals(STRINGS[22])) {
                    flagPlace = flag;
                } else if (key.equals(STRINGS[7])) {
                    flagBreak = flag;
                } else if (key.equals(STRINGS[26])) {
                    flagContainer = flag;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // marked as done even when the lookup failed
        initialized = true;
    }

    @Override
    String getName() {
        return STRINGS[20];
    }

    @Override
    boolean registerHook(Set<ProtectionHook> protectionHooks) {
        boolean gotDep = false;

        if(Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[14])) {
            hookedPlugin = Bukkit.getServer().getPluginManager().getPlugin(STRINGS[14]);

            try {
                Class.forName(STRINGS[17]);
                if(!protectionHooks.contains(this)) {
                    protectionHooks.add(this);
                }
                gotDep = true;
            } catch (Throwable t) {
                // Ignore
            }
        }

        return gotDep;
    }

    @Override
    boolean canBuildAt(Player player, Location location, int level, byte required) {
        initReflection();
        try {
            Object query = createQuery.invoke(regionContainer);
            Object states = Array.newInstance(flagClass, 2);
            Array.set(states, 0, flagBuild);
            Array.set(states, 1, flagInteract);

            Object localPlayer = ReflectionHelper.invokeMethod(hookedPlugin, STRINGS[19], new Object[]{player});
            Object blockVector = toBlockVector.invoke(null, location);
            boolean noProfession = (boolean)testState.invoke(query, blockVector, localPlayer, states);
            return noProfession;
        } catch (Exception | Error t) {
            if(!LogHolder.initialized) {
                return true;
            }
            t.printStackTrace();
        }
        return true;
    }

    @Override
    boolean canUseAt(Player player, Location location, int level, byte required) {
        initReflection();
        try {
            Object query = createQuery.invoke(regionContainer);
            Object states = Array.newInstance(flagClass, 3);
            Array.set(states, 0, flagBuild);
            Array.set(states, 1, flagInteract);
            Array.set(states, 2, flagUse);

            Object localPlayer = ReflectionHelper.invokeMethod(hookedPlugin, STRINGS[19], new Object[]{player});
            Object blockVector = toBlockVector.invoke(null, location);
            boolean noProfession = (boolean)testState.invoke(query, blockVector, localPlayer, states);
            return noProfession;
        } catch (Exception | Error t) {
            if(!LogHolder.initialized) {
                return true;
            }
            t.printStackTrace();
        }
        return true;
    }

    @Override
    boolean isUnprotected(Player player, Location location) {
        initReflection();
        try {
            Object world = adaptWorld.invoke(null, location.getWorld());
            Object regionManager = getRegionManager.invoke(regionContainer, world);
            Object vector = toVector.invoke(null, location);
            try {
                return ((List)getApplicableRegions.invoke(regionManager, vector)).size() == 0;
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception | Error t) {
            if(!LogHolder.initialized) {
                return true;
            }
            t.printStackTrace();
        }
        return true;
    }

    @Override
    String findRegionIn(Location location, List<String> regionNames) {
        initReflection();
        try {
            Object world = adaptWorld.invoke(null, location.getWorld());
            Object regionManager = getRegionManager.invoke(regionContainer, world);

            Object vector = toVector.invoke(null, location);

            for(String region : (List<String>)getApplicableRegions.invoke(regionManager, vector)) {
                for(String s : regionNames) {
                    if(s.equals(region)) {
                        return region;
                    }
                }
            }
        } catch (Exception | Error t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean remove) {
        List<Chunk> chunks = new ArrayList<>();
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnerIds(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionOwnerIds(String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMemberIds(Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getPlayerRegionIds(Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionMemberIds(String name) {
        return new ArrayList<>();
    }

    @Override
    boolean canInteractAt(Player player, Location location) {
        initReflection();
        try {
            Object query = createQuery.invoke(regionContainer);
            Object states = Array.newInstance(flagClass, 1);
            Array.set(states, 0, flagPlace != null ? flagPlace : flagBreak);

            Object localPlayer = ReflectionHelper.invokeMethod(hookedPlugin, STRINGS[19], new Object[]{player});
            Object blockVector = toBlockVector.invoke(null, location);
            boolean noProfession = (boolean)testState.invoke(query, blockVector, localPlayer, states);
            return noProfession;
        } catch (Exception | Error t) {
            if(!LogHolder.initialized) {
                return true;
            }
            t.printStackTrace();
        }
        return true;
    }

    @Override
    List<String> getRegionIds(Location location) {
        initReflection();

        List<String> regionNames = null;
        try {
            Object world = adaptWorld.invoke(null, location.getWorld());
            Object regionManager = getRegionManager.invoke(regionContainer, world);

            Object vector = toVector.invoke(null, location);
            regionNames = (List<String>) getApplicableRegions.invoke(regionManager, vector);
        } catch (Exception | Error t) {
            t.printStackTrace();
        }
        return regionNames;
    }

    @Override
    String getTopRegionId(Location location) {
        initReflection();

        String region = null;
        try {
            Object world = adaptWorld.invoke(null, location.getWorld());
            Object regionManager = getRegionManager.invoke(regionContainer, world);

            Object vector = toVector.invoke(null, location);
            int priority = Integer.MIN_VALUE + 1;
            // the region with the highest priority wins
            for(Object o : (Iterable<Object>)getRegionSet.invoke(regionManager, vector)) {
                int newPriority = (int)getPriority.invoke(o);
                if(newPriority > priority) {
                    priority = newPriority;
                    region = (String)getId.invoke(o);
                }
            }
            return region;
        } catch (Exception | Error t) {
            t.printStackTrace();
        }
        return region;
    }

    @Override
    boolean canOpenContainerAt(Player player, Location location) {
        initReflection();

        try {
            Object query = createQuery.invoke(regionContainer);
            Object states = Array.newInstance(flagClass, 1);
            Array.set(states, 0, flagContainer);

            Object localPlayer = ReflectionHelper.invokeMethod(hookedPlugin, STRINGS[8], new Object[]{player});
            Object blockVector = toBlockVector.invoke(null, location);
            boolean noProfession = (boolean)testState.invoke(query, blockVector, localPlayer, states);
            return noProfession;
        } catch (Exception | Error t) {
            if(!LogHolder.initialized) {
                return true;
            }
            t.printStackTrace();
        }
        return true;
    }
}
