/*
 * Answers build, access, ownership and membership questions for a server region-protection plugin
 * without compiling against it. Every plugin class and method used here is looked up by reflection
 * from names in the STRINGS table. Each query method first calls initReflection, then chains
 * invoke calls on the cached static Method handles. register adds the hook to the shared set only
 * after a plugin-enabled check and a version-prefix check. Exceptions inside a query are caught
 * and turned into a fallback result: false, true, or a list that may be empty or partly filled.
 */
package com.welvinia.tokenenchant.protection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

import com.welvinia.tokenenchant.core.CoreSettings;

/**
 * Overrides the ProtectionHook queries and builds every returned id or chunk freshly from the
 * reflected objects on each call, caching nothing but the reflection handles.
 */
class RegionHook extends ProtectionHook {
    /**
     * Set false by the static block and true at the end of initReflection, whether or not every
     * lookup there succeeded.
     */
    private static boolean initialized;
    private static Class<?> apiClass;
    private static Class<?> flagClass;
    private static Method fromLocationMethod;
    private static Method getChunkMethod;
    private static Class<?> regionContainerClass;
    private static Method getContainerMethod;
    private static Method getRegionMethod;
    private static Method getRegionsMethod;
    private static Class<?> locationClass;
    private static Class<?> regionFlagClass;
    private static Class<?> queryClass;
    private static Method getQueryMethod;
    private static Class<?> localPlayerClass;
    private static Method getFlagValueMethod;
    private static Method getPlayerDataMethod;
    private static Method testFlagMethod;
    private static Class<?> pluginClass;
    private static Method getInstanceMethod;
    private static Method getOwnerMethod;
    private static Method getRegionByNameMethod;
    private static Method getMembersMethod;
    private static Method toBukkitPlayerMethod;
    private static Method wrapPlayerMethod;
    private static Method getUniqueIdMethod;
    private static Method enumValueOfMethod;
    /**
     * Entries are read only by fixed index, from 0 to 28, in register, getPluginName,
     * initReflection and the member queries, so changing the order of the table changes every one
     * of those lookups.
     */
    private static final String[] STRINGS;

    // Decodes the string table used for the class and method lookups below.
    static {
        // Twenty-nine slots are pre-filled so that no slot is null, even if fewer entries are
        // decoded.
        String[] decoded = new String[29];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Holds the length of the next entry as a char value. The first length is fixed here, and
        // later ones are read from the data itself.
        char chunkLength = ',';
        // Starts at -1 because each pass increments position before reading, which steps over the
        // length character that precedes every later entry.
        int position = -1;
        int key = 38;
        boolean lastBlock = false;
        // Two blocks are processed. The first uses key 38; once its data runs out, a second uses
        // key 69, and lastBlock then stops the loop.
        while (dataLength > 0) {
            position++;
            char[] chars = data.substring(position, position + chunkLength)
                    .toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask repeats every seven positions by index, so the chars at index 1 and
                // index 8 both use 12, each combined with the current block key.
                switch (index % 7) {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 4;
                        break;
                    case 4:
                        mask = 77;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning makes equal decoded names share one String instance.
            decoded[count++] = new String(chars).intern();

            // Jumps past the entry just decoded. If data remains, the char found there is the next
            // entry's length, and the next pass's increment skips over it.
            if ((position += chunkLength) < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock)
                break;

            // Switches to the second block, giving it its own data, first length and key, and sets
            // the flag that ends the loop after this block.
            data = "";
            dataLength = data.length();
            chunkLength = '\f';
            position = -1;
            key = 69;
            lastBlock = true;
        }
        STRINGS = decoded;
        initialized = false;
    }

    @Override
    boolean register(Set<ProtectionHook> hooks) {
        if (!Bukkit.getServer().getPluginManager()
                .isPluginEnabled(STRINGS[ 8 ]))
            return false;

        PluginManager pluginManager = Bukkit.getServer().getPluginManager();
        PluginDescriptionFile description = pluginManager
                .getPlugin(STRINGS[ 5 ]).getDescription();

        if (!description.getVersion().startsWith(STRINGS[ 23 ]))
            return false;

        if (!hooks.contains(this))
            hooks.add(this);

        return true;
    }

    @Override
    String getPluginName() {
        return STRINGS[ 5 ];
    }

    @Override
    boolean canBuild(Player player, Location location, int id, byte data) {
        return checkBuild(player, location, id, data);
    }

    /**
     * Resolves the region at location, wraps the player, reads that player's flag value for the
     * region and asks the region to test it against the current query. The result comes straight
     * from testFlagMethod. Any exception, including a NullPointerException from an unresolved
     * handle, yields false, so failures deny building.
     */
    @Override
    boolean checkBuild(Player player, Location location, int id,
            byte data) {
        initReflection();

        try {
            Object regions = getContainerMethod.invoke(null);
            Object vector = fromLocationMethod.invoke(null, location);

            Object region = getRegionMethod.invoke(regions, vector);

            Object query = getQueryMethod.invoke(null);
            Object local = wrapPlayerMethod.invoke(null, player);
            Object value = getFlagValueMethod.invoke(local, region);

            return (boolean) testFlagMethod.invoke(region, query, value);

        } catch (Exception e) {
            if (CoreSettings.debug)
                e.printStackTrace();
        }

        return false;
    }

    /**
     * Reports access only when the owner object from the plugin instance equals the region at
     * location. Any Exception or Error, including one from a null owner, falls through to true, so
     * lookup failures permit access instead of denying it.
     */
    @Override
    boolean canAccess(Player player, Location location) {
        initReflection();

        try {
            Object regions = getContainerMethod.invoke(null);
            Object vector = fromLocationMethod.invoke(null, location);

            Object region = getRegionMethod.invoke(regions, vector);

            Object plugin = getInstanceMethod.invoke(null);
            Object owner = getOwnerMethod.invoke(plugin);

            return owner.equals(region);

        } catch (Exception | Error e) {
            if (CoreSettings.debug)
                e.printStackTrace();
        }

        return true;
    }

    /**
     * Wraps the player, reads their player data and converts each returned entry to a Bukkit
     * Player through toBukkitPlayerMethod. A null or non-Player result throws inside the loop and
     * ends it through the catch, with no debug output.
     */
    @Override
    List<UUID> getRegionsOf(Player player) {
        initReflection();

        List<UUID> playerIds = new ArrayList<>();

        try {
            Object local = wrapPlayerMethod.invoke(null, player);
            Object player2 = getPlayerDataMethod.invoke(local);
            Object regions = getMembersMethod.invoke(player2);

            for (Object region : (List<?>) regions)
                playerIds.add(((Player) toBukkitPlayerMethod.invoke(region))
                        .getUniqueId());

        } catch (Exception e) {
            // failures are ignored; the ids collected so far are returned
        }

        return playerIds;
    }

    /**
     * Finds the region by name, then keeps each member whose flag value for that region equals the
     * enum constant named by STRINGS[18]. An unknown name returns an empty list before the enum
     * lookup runs.
     */
    @Override
    List<UUID> getMembersByName(String id) {
        initReflection();

        List<UUID> playerIds = new ArrayList<>();

        try {
            Object plugin = getInstanceMethod.invoke(null);
            Object region = getRegionByNameMethod.invoke(plugin, id);
            if (region == null)
                return playerIds;

            Object members = getMembersMethod.invoke(region);

            Enum<?> status = (Enum<?>) enumValueOfMethod.invoke(regionFlagClass,
                    STRINGS[ 18 ]);

            for (int i = 0; i < ((List<?>) members).size(); i++) {
                Object local = ((List<?>) members).get(i);
                Enum<?> value = (Enum<?>) getFlagValueMethod.invoke(local,
                        region);

                // If a member has no flag value, calling equals on null throws and ends the loop,
                // keeping only the ids gathered before it.
                if (value.equals(status))
                    playerIds.add((UUID) getUniqueIdMethod.invoke(local));
            }
        } catch (Exception e) {
            if (CoreSettings.debug)
                e.printStackTrace();
        }

        return playerIds;
    }

    /**
     * Returns the UUID of every member of the region at location, with no status filter. Stack
     * traces are printed regardless of CoreSettings.debug.
     */
    @Override
    List<UUID> getOwnersAt(Location location) {
        initReflection();

        List<UUID> playerIds = new ArrayList<>();

        try {
            Object regions = getContainerMethod.invoke(null);
            Object vector = fromLocationMethod.invoke(null, location);

            Object region = getRegionMethod.invoke(regions, vector);
            if (region == null)
                return playerIds;

            Object members = getMembersMethod.invoke(region);

            for (Object id : (List<?>) members)
                playerIds.add((UUID) getUniqueIdMethod.invoke(id));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return playerIds;
    }

    /**
     * Follows the same flow as getOwnersAt, but finds the region by name through the plugin
     * instance. A null region gives an empty list.
     */
    @Override
    List<UUID> getOwnersByName(String id) {
        initReflection();

        List<UUID> playerIds = new ArrayList<>();

        try {
            Object plugin = getInstanceMethod.invoke(null);
            Object region = getRegionByNameMethod.invoke(plugin, id);
            if (region == null)
                return playerIds;

            Object members = getMembersMethod.invoke(region);
            for (Object member : (List<?>) members)
                playerIds.add((UUID) getUniqueIdMethod.invoke(member));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return playerIds;
    }

    /**
     * Follows the same flow as getOwnersAt, but keeps only members whose flag value for the region
     * equals the constant named by STRINGS[28].
     */
    @Override
    List<UUID> getMembersAt(Location location) {
        initReflection();

        List<UUID> playerIds = new ArrayList<>();

        try {
            Object regions = getContainerMethod.invoke(null);
            Object vector = fromLocationMethod.invoke(null, location);

            Object region = getRegionMethod.invoke(regions, vector);
            if (region == null)
                return playerIds;

            Object members = getMembersMethod.invoke(region);

            Enum<?> status = (Enum<?>) enumValueOfMethod.invoke(regionFlagClass,
                    STRINGS[ 28 ]);

            for (int i = 0; i < ((List<?>) members).size(); i++) {
                Object local = ((List<?>) members).get(i);
                Enum<?> value = (Enum<?>) getFlagValueMethod.invoke(local,
                        region);

                if (value.equals(status))
                    playerIds.add((UUID) getUniqueIdMethod.invoke(local));
            }
        } catch (Exception e) {
            if (CoreSettings.debug)
                e.printStackTrace();
        }

        return playerIds;
    }

    @Override
    List<Chunk> getChunks(Location location, boolean wilderness) {
        initReflection();

        List<Chunk> chunks = new ArrayList<>();

        try {
            Object regions = getContainerMethod.invoke(null);
            Object vector = fromLocationMethod.invoke(null, location);

            Object region = getRegionMethod.invoke(regions, vector);
            if (region == null)
                return chunks;

            // The result replaces regions and is cast to Set below. A non-Set result throws
            // ClassCastException, which is caught as an Exception and leaves chunks as filled so
            // far.
            regions = getRegionsMethod.invoke(getContainerMethod.invoke(null),
                    region);

            for (Object regions2 : (Set<?>) regions)
                chunks.add((Chunk) getChunkMethod.invoke(regions2));

        } catch (Exception | Error e) {
            e.printStackTrace();
        }

        return chunks;
    }

    /**
     * Resolves classes before the methods whose parameter types need them. For example,
     * getRegionMethod needs apiClass, and testFlagMethod needs queryClass and regionFlagClass. A
     * throwing lookup stops the sequence, leaving that handle and every later one null.
     */
    static void initReflection() {
        if (initialized)
            return;

        try {
            // Loaded first because getRegionsMethod, testFlagMethod and getMembersMethod use this
            // class as their parameter type or declaring class.
            regionContainerClass = Class.forName(STRINGS[ 16 ]);

            apiClass = Class.forName(STRINGS[ 20 ]);

            fromLocationMethod = apiClass.getMethod(STRINGS[ 14 ],
                    Location.class);

            getChunkMethod = apiClass.getMethod(STRINGS[ 4 ]);

            locationClass = Class.forName(STRINGS[ 17 ]);
            getContainerMethod = locationClass.getMethod(STRINGS[ 21 ]);
            getRegionMethod = locationClass.getMethod(STRINGS[ 25 ],
                    apiClass);
            getRegionsMethod = locationClass.getMethod(STRINGS[ 3 ],
                    regionContainerClass);
            regionFlagClass = Class.forName(STRINGS[ 10 ]);

            flagClass = Class.forName(STRINGS[ 13 ]);

            queryClass = Class.forName(STRINGS[ 15 ]);
            getQueryMethod = queryClass.getMethod(STRINGS[ 27 ]);

            localPlayerClass = Class.forName(STRINGS[ 22 ]);
            getFlagValueMethod = localPlayerClass.getMethod(STRINGS[ 7 ],
                    flagClass);
            getPlayerDataMethod = localPlayerClass
                    .getMethod(STRINGS[ 12 ]);
            testFlagMethod = regionContainerClass.getMethod(STRINGS[ 19 ],
                    queryClass, regionFlagClass);

            pluginClass = Class.forName(STRINGS[ 0 ]);
            getInstanceMethod = pluginClass.getMethod(STRINGS[ 2 ]);
            getOwnerMethod = pluginClass.getMethod(STRINGS[ 1 ]);
            getRegionByNameMethod = pluginClass.getMethod(STRINGS[ 9 ],
                    String.class);

            getMembersMethod = regionContainerClass
                    .getMethod(STRINGS[ 26 ]);

            toBukkitPlayerMethod = localPlayerClass
                    .getMethod(STRINGS[ 6 ]);

            wrapPlayerMethod = localPlayerClass
                    .getMethod(STRINGS[ 2 ], Object.class);

            getUniqueIdMethod = localPlayerClass
                    .getMethod(STRINGS[ 11 ]);

            enumValueOfMethod = regionFlagClass
                    .getMethod(STRINGS[ 24 ], Class.class, String.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set even after a failed lookup, so resolution is attempted only once per class load.
        // Null handles then make later invoke calls throw NullPointerException, which each query
        // turns into its fallback result.
        initialized = true;
    }
}
