/*
 * Adapts a land-claim protection plugin to the ProtectionHook contract without compiling against
 * it, resolving that plugin's classes and methods by reflection from names held in the STRINGS
 * table. isAvailable registers the hook only when that plugin is enabled and its version starts
 * with an expected prefix. Each query method first calls loadReflection, which fills the static
 * Method and Constructor fields once, then chains those reflective calls from a Location, Player
 * or claim name to the plugin's claim objects. Failures are caught inside each query, so
 * permission checks return true and list queries return whatever was collected before the error.
 */
package com.welvinia.tokenenchant.hook;

import java.lang.reflect.Constructor;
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
import org.bukkit.plugin.PluginDescriptionFile;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.core.util.ReflectionUtil;

/**
 * All reflective state is static and shared by every instance, so lookups done through one
 * instance serve all others.
 */
class ClaimProtectionHook extends ProtectionHook {

    /**
     * Guards loadReflection; it is set even when a lookup throws, so a failed lookup is not
     * repeated and the fields it would have filled stay null.
     */
    private static boolean initialized = false;
    private static Class claimClass;
    private static Method checkMethod;
    private static Class wrapperClass;
    private static Method getWorldMethod;
    private static Method getChunkXMethod;
    private static Method getChunkZMethod;
    private static Constructor wrapperConstructor;
    private static Class serviceClass;
    private static Method getInstanceMethod;
    private static Method getAtMethod;
    private static Method getMembersMethod;
    private static Method getDefaultMethod;
    private static Method getOwnerMethod;
    private static Method getByNameMethod;
    private static Class playerWrapperClass;
    private static Method getPlayerMethod;
    private static Class zoneClass;
    private static Method getZoneMethod;
    private static Class managerClass;
    private static Method getManagerMethod;
    private static Method getPlayerZoneMethod;
    private static Method getUuidsMethod;
    private static Method getOwnerPlayerMethod;
    private static Method getUuidStringMethod;
    private static Method isMemberMethod;
    /**
     * Optional constants read from a class that may be absent; when that read fails both stay null
     * and the check-method overload taking a String is used instead.
     */
    private static Object checkObject;
    private static Object checkObjectAlt;

    @Override
    boolean isAvailable(Set<ProtectionHook> dependHooks) {
        // Availability needs both an enabled plugin and a matching version prefix; any other case
        // returns false without touching dependHooks.
        boolean present = Bukkit.getServer().getPluginManager().isPluginEnabled(
                STRINGS[34]
        );
        if (present) {
            PluginDescriptionFile pdf = Bukkit.getServer()
                                              .getPluginManager()
                                              .getPlugin(STRINGS[5])
                                              .getDescription();
            if (pdf.getVersion().startsWith(STRINGS[8])) {
                // The contains test leaves an already registered hook in place and adds this one
                // only once.
                if (!(dependHooks.contains(this))) {
                    dependHooks.add(this);
                }
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static void loadReflection() {
        if (initialized) {
            return;
        }
        try {
            // c is reused: first for the constants holder, later for the class that supplies the
            // default manager.
            Class c = null;
            // This inner try isolates the optional constants, so their absence does not abort the
            // remaining lookups.
            try {
                c = Class.forName(STRINGS[31]);
                checkObject = ReflectionUtil.getFieldValue(c, STRINGS[16]);
                checkObjectAlt = ReflectionUtil.getFieldValue(c, STRINGS[14]);
            } catch (Throwable t) {
                checkObject = null;
                checkObjectAlt = null;
            }

            claimClass = Class.forName(STRINGS[15]);
            // The overload is chosen to match what canBuild and canBreak later pass as the third
            // argument: a String when no constants were found, otherwise an instance of the
            // constants class.
            if (checkObject == null) {
                checkMethod = claimClass.getMethod(
                        STRINGS[24],
                        Player.class,
                        Location.class,
                        String.class,
                        boolean.class
                );
            } else {
                checkMethod = claimClass.getMethod(
                        STRINGS[10],
                        Player.class,
                        Location.class,
                        c,
                        boolean.class
                );
            }

            serviceClass = Class.forName(STRINGS[2]);
            getPlayerMethod = serviceClass.getMethod(STRINGS[21]);

            wrapperClass = Class.forName(STRINGS[12]);
            getWorldMethod = wrapperClass.getMethod(STRINGS[23]);
            getChunkXMethod = wrapperClass.getMethod(STRINGS[25]);
            getChunkZMethod = wrapperClass.getMethod(STRINGS[32]);
            wrapperConstructor = wrapperClass.getConstructor(Location.class);

            managerClass = Class.forName(STRINGS[26]);
            getInstanceMethod = managerClass.getMethod(STRINGS[33]);
            getAtMethod = managerClass.getMethod(STRINGS[13], wrapperClass);

            // Looked up on the manager and taking a service object, which getChunksAt supplies
            // after resolving it with getAtMethod.
            getMembersMethod = managerClass.getMethod(STRINGS[3], serviceClass);

            c = Class.forName(STRINGS[9]);
            getDefaultMethod = c.getMethod(STRINGS[27]);
            getOwnerMethod = c.getMethod(STRINGS[6]);
            getByNameMethod = c.getMethod(STRINGS[30], String.class);

            zoneClass = Class.forName(STRINGS[17]);
            getZoneMethod = zoneClass.getMethod(STRINGS[22]);

            playerWrapperClass = Class.forName(STRINGS[11]);
            getManagerMethod = playerWrapperClass.getMethod(STRINGS[27]);
            getPlayerZoneMethod = playerWrapperClass.getMethod(STRINGS[0], Player.class);

            getUuidsMethod = serviceClass.getMethod(STRINGS[7]);
            getOwnerPlayerMethod = zoneClass.getMethod(STRINGS[18]);
            getUuidStringMethod = zoneClass.getMethod(STRINGS[19]);

            isMemberMethod = serviceClass.getMethod(STRINGS[36], wrapperClass);
        } catch (Exception e) {
            LogSetup.logger.warning(
                    STRINGS[20]
            );
            e.printStackTrace();
        }
        initialized = true;
    }

    @Override
    String getPluginName() {
        return STRINGS[4];
    }

    @Override
    boolean canBuild(Player player, Location l, int blockId, byte blockData) {
        loadReflection();

        try {
            // The check method is static, hence the null receiver; canBuild passes checkObjectAlt
            // or its String fallback, while canBreak passes checkObject or a different String
            // fallback.
            return (boolean) checkMethod.invoke(
                    null,
                    player,
                    l,
                    (checkObjectAlt == null ? STRINGS[29] : checkObjectAlt),
                    false
            );
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        // Reached only when the reflective call throws, in which case the action is allowed.
        return true;
    }

    @Override
    boolean canBreak(Player player, Location l, int blockId, byte blockData) {
        loadReflection();

        try {
            return (boolean) checkMethod.invoke(
                    null,
                    player,
                    l,
                    (checkObject == null ? STRINGS[1] : checkObject),
                    false
            );
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    boolean isOwner(Player player, Location location) {
        loadReflection();

        // Resolves the claim at the location and compares it by equals with the owner of the
        // default manager; a null claim raises NullPointerException, which is caught and yields
        // true.
        try {
            Object wrapper = wrapperConstructor.newInstance(location);
            Object service = getAtMethod.invoke(
                    getInstanceMethod.invoke(null),
                    wrapper
            );
            return (
                    service.equals(
                            getOwnerMethod.invoke(getDefaultMethod.invoke(null))
                    )
            );
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Builds a Bukkit chunk from a wrapper's world and its long chunk coordinates narrowed with
     * intValue, so 5L becomes chunk index 5; on any failure it prints a trace and returns null,
     * which callers add to their lists as is.
     */
    private static Chunk toChunk(Object wrapper) {
        try {
            World world = (World) getWorldMethod.invoke(wrapper);

            Integer chunkX = new Integer(
                    ((Long) getChunkXMethod.invoke(wrapper)).intValue()
            );
            if (chunkX == null) {
                throw new IllegalStateException(STRINGS[28]);
            }
            Integer chunkZ = new Integer(
                    ((Long) getChunkZMethod.invoke(wrapper)).intValue()
            );
            if (chunkZ == null) {
                throw new IllegalStateException(STRINGS[35]);
            }

            return world.getChunkAt(chunkX, chunkZ);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    List<Chunk> getChunksAt(Location l, boolean all) {
        loadReflection();
        // Returned even on failure, holding any chunks converted before the error.
        List<Chunk> chunks = new ArrayList<>();
        try {
            Object wrapper = wrapperConstructor.newInstance(l);
            Object service = getAtMethod.invoke(
                    getInstanceMethod.invoke(null),
                    wrapper
            );
            // getInstanceMethod is invoked a second time instead of reusing the first result; both
            // calls target the same static accessor.
            Object returnObject = getMembersMethod.invoke(
                    getInstanceMethod.invoke(null),
                    service
            );
            // The member result is cast to a raw Set, so a non-Set return raises
            // ClassCastException, which the catch below absorbs.
            for (Object obj : (Set) returnObject) {
                chunks.add(toChunk(obj));
            }
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(Location l) {
        loadReflection();
        List<UUID> owners = new ArrayList<>();

        try {
            Object wrapper = wrapperConstructor.newInstance(l);
            Object service = getAtMethod.invoke(
                    getInstanceMethod.invoke(null),
                    wrapper
            );
            // Follows the claim to its player wrapper and then to a Player, so at most one UUID is
            // returned; a null at any step leaves the list empty.
            Object zone = getPlayerMethod.invoke(service);
            Player p = (Player) getOwnerPlayerMethod.invoke(zone);
            owners.add(p.getUniqueId());
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }

        return owners;
    }

    @Override
    List<UUID> getOwnersByName(String name) {
        loadReflection();
        List<UUID> owners = new ArrayList<>();

        try {
            // Same chain as getOwnersAt, but the claim is found by name through the default
            // manager instead of by location.
            Object manager = getDefaultMethod.invoke(null);
            Object service = getByNameMethod.invoke(manager, name);
            Object zone = getPlayerMethod.invoke(service);
            Player p = (Player) getOwnerPlayerMethod.invoke(zone);
            owners.add(p.getUniqueId());
        } catch (Exception | Error e) {
            if (LogSetup.enabled) {
                e.printStackTrace();
            }
        }
        return owners;
    }

    @Override
    List<UUID> getMembersAt(Location l) {
        loadReflection();
        List<UUID> members = new ArrayList<>();
        try {
            Object wrapper = wrapperConstructor.newInstance(l);
            Object service = getAtMethod.invoke(
                    getInstanceMethod.invoke(null),
                    wrapper
            );
            // Each member entry exposes its UUID as text; UUID.fromString throws
            // IllegalArgumentException on malformed text, which stops the loop and keeps the UUIDs
            // parsed so far.
            Object allMembers = getUuidsMethod.invoke(service);
            for (Object u : (Set<Object>) allMembers) {
                UUID uuid = UUID.fromString(
                        (String) getUuidStringMethod.invoke(u)
                );
                members.add(uuid);
            }
        } catch (Exception | Error e) {
            // Unlike the other queries, this trace is printed whether or not LogSetup.enabled is
            // set.
            e.printStackTrace();
        }
        return members;
    }

    @Override
    List<UUID> getMembersOf(Player p) {
        loadReflection();
        List<UUID> members = new ArrayList<>();
        // Starts from the player rather than a location: a static lookup gives the player's zone,
        // whose service yields the members; only Exception is caught and silently, so an Error
        // from the reflective calls reaches the caller.
        try {
            Object zone = getPlayerZoneMethod.invoke(null, p);
            Object service = getZoneMethod.invoke(zone);
            Object allMembers = getUuidsMethod.invoke(service);
            for (Object u : (Set<Object>) allMembers) {
                UUID uuid = UUID.fromString(
                        (String) getUuidStringMethod.invoke(u)
                );
                members.add(uuid);
            }
        } catch (Exception ignored) {
        }
        return members;
    }

    @Override
    List<UUID> getMembersByName(String name) {
        loadReflection();
        List<UUID> members = new ArrayList<>();
        // Name-based variant of getMembersAt, with the same silent catch limited to Exception.
        try {
            Object manager = getDefaultMethod.invoke(null);
            Object service = getByNameMethod.invoke(manager, name);
            Object allMembers = getUuidsMethod.invoke(service);
            for (Object u : (Set<Object>) allMembers) {
                UUID uuid = UUID.fromString(
                        (String) getUuidStringMethod.invoke(u)
                );
                members.add(uuid);
            }
        } catch (Exception ignored) {
        }
        return members;
    }

    /**
     * Every plugin name, class name, method name and message above is an index into this table, so
     * the indices must stay in step with the decoded order.
     */
    private static final String[] STRINGS;
    static {
        // Decodes the string table from two encoded sources, each made of length-prefixed parts
        String[] decoded = new String[37];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        // Length of the first part; each later part's length is stored in the source as the
        // character just before that part.
        char partLength = 11;
        int position = -1;
        // Combined with a per-position mask for every character; each source has its own key.
        int key = 31;
        boolean secondSource = false;
        while (true) {
            // Incrementing first skips the length character that precedes each part after the
            // first.
            position++;
            char[] chars = source.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles with period seven over the index within a part; at index 8, 8 %
                // 7 = 1 selects 122, and with key 31 the XOR applied is 31 ^ 122 = 101.
                switch (index % 7) {
                    case 0:
                        mask = 71;
                        break;
                    case 1:
                        mask = 122;
                        break;
                    case 2:
                        mask = 6;
                        break;
                    case 3:
                        mask = 29;
                        break;
                    case 4:
                        mask = 7;
                        break;
                    case 5:
                        mask = 12;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Interning lets each decoded name share its instance with an equal string constant.
            decoded[count++] = new String(chars).intern();
            // position now points at the next part's length character; when that lies inside the
            // source it is read and the loop continues.
            if ((position += partLength) < sourceLength) {
                partLength = source.charAt(position);
                continue;
            }
            // The second exhausted source ends decoding; the first one instead switches to the
            // second.
            if (secondSource) {
                break;
            }
            // Reset for the second source with its own first-part length and key; position -1
            // makes its first part start at index 0.
            secondSource = true;
            source = "";
            sourceLength = source.length();
            partLength = 17;
            position = -1;
            key = 112;
        }
        STRINGS = decoded;
    }
}
