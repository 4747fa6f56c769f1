/*
 * Answers a region plugin's build and access questions through reflected API methods held in
 * static fields. canBuild and checkBuild both go through canAccess to isMemberAt, which looks up
 * the region at a location, checks its owners, then its members. Every reflective call is wrapped
 * in a try block that prints the stack trace only when CoreSettings.debug is set.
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

import com.welvinia.tokenenchant.core.CoreSettings;

class ReflectiveRegionHookA extends ProtectionHook {
    private static boolean initialized;

    // Methods of the hooked plugin's API, called by reflection
    private static Method regionLookup;
    /**
     * regionLookup is invoked statically with a Location and yields a region object or null.
     * getOwnersOf and getMembersOf are invoked on that object and cast to UUID lists. getRegionsOf
     * takes a player UUID, and getRegionsAt is invoked on its result with a world and true.
     */
    private static Method getMembersOf;
    private static Method getOwnersOf;
    private static Method getRegionsOf;
    private static Method getRegionsAt;

    // Encoded string constants, unpacked once at class load
    private static final String[] STRINGS;

    static {
        // Filling first keeps every slot a String even where unpack writes fewer entries than the
        // array holds.
        STRINGS = new String[2];
        java.util.Arrays.fill(STRINGS, "");
        unpack("", 16, 125, STRINGS, 0);
        initialized = false;
    }

    ReflectiveRegionHookA() {
        super();
    }

    @Override
    String getPluginName() {
        return STRINGS[1];
    }

    @Override
    boolean register(final Set<ProtectionHook> hooks) {
        boolean hooked = false;
        // The result is true whenever the plugin is enabled, whether this call added the hook or
        // it was already present. The name checked is STRINGS[0], while getPluginName reports
        // STRINGS[1].
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[0])) {
            hooked = hooks.contains(this);

            if (!hooked) {
                hooks.add(this);
                hooked = true;
            }
        }

        return hooked;
    }

    @Override
    boolean canBuild(
            final Player player, final Location location, final int id, final byte data) {
        // The block id and data are ignored, so build rights equal access rights.
        return canAccess(player, location);
    }

    @Override
    boolean checkBuild(
            final Player player, final Location location, final int id, final byte data) {
        return canAccess(player, location);
    }

    @Override
    boolean canAccess(final Player player, final Location location) {
        return isMemberAt(player, location);
    }

    private boolean isMemberAt(final Player player, final Location location) {
        final UUID playerId = player.getUniqueId();
        boolean isMember = false;

        try {
            // getOwnersAt returns null when no region is found, so the size call throws and the
            // catch leaves the result false.
            final List<UUID> l = getOwnersAt(location);
            // Without owners the location counts as not accessible
            if (l.size() > 0) {
                if (l.contains(playerId)) {
                    isMember = true;
                } else {
                    final List<UUID> m = getMembersAt(location);
                    isMember = m.contains(playerId);
                }
            }
        } catch (final Throwable t) {
            if (CoreSettings.debug) {
                t.printStackTrace();
            }
        }

        return isMember;
    }

    @Override
    List<Chunk> getChunks(final Location location, final boolean includeAdjacent) {
        final List<Chunk> chunks = new ArrayList<>();
        // Only the location's own chunk is returned, and includeAdjacent is not consulted.
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(final Location location) {
        List<UUID> owners = null;

        try {
            // Invoked with a null receiver, so the reflected method must be static. No region
            // leaves owners null, while a failure gives an empty list.
            final Object p = regionLookup.invoke(null, location);
            if (p != null) {
                owners = (List<UUID>) getOwnersOf.invoke(p);
            }
        } catch (final Throwable t) {
            owners = new ArrayList<>();
            if (CoreSettings.debug) {
                t.printStackTrace();
            }
        }
        return owners;
    }

    @Override
    List<UUID> getOwnersByName(final String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembersAt(final Location location) {
        List<UUID> members = null;
        try {
            final Object p = regionLookup.invoke(null, location);
            if (p != null) {
                members = (List<UUID>) getMembersOf.invoke(p);
            }
        } catch (final Throwable t) {
            members = new ArrayList<>();
            if (CoreSettings.debug) {
                t.printStackTrace();
            }
        }
        return members;
    }

    @Override
    List<UUID> getRegionsOf(final Player player) {
        final List<UUID> memberIds = new ArrayList<>();

        try {
            // Despite the name, this collects the members of every region the player has in their
            // current world. A member of several regions appears once per region, and an exception
            // part way keeps the UUIDs already added.
            final Object p = getRegionsOf.invoke(null, player.getUniqueId());
            if (p != null) {
                final List<?> l = (List<?>) getRegionsAt.invoke(p, player.getWorld(), true);
                if (l != null) {
                    for (final Object r : l) {
                        final List<UUID> members = (List<UUID>) getMembersOf.invoke(r);
                        memberIds.addAll(members);
                    }
                }
            }
        } catch (final Throwable t) {
            if (CoreSettings.debug) {
                t.printStackTrace();
            }
        }

        return memberIds;
    }

    @Override
    List<UUID> getMembersByName(final String name) {
        return new ArrayList<>();
    }

    // Splits length-prefixed, XOR-encoded strings out of packed into out, starting at next
    private static int unpack(
            final String packed, final int firstLength, final int seed, final String[] out, int next) {
        // The first segment is firstLength chars with no prefix, and each later one is preceded by
        // a single char holding its length. Starting pos at -1 lets the increment at the loop top
        // skip that prefix. The return value is the next free index in out.
        int length = firstLength;
        int pos = -1;
        while (packed.length() > 0) {
            pos++;
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            int idx = 0;
            do {
                // With seed 125 the first char is XORed with 125 ^ 36 = 89, and because XOR undoes
                // itself, the same step also encodes.
                chars[idx] = (char) (chars[idx] ^ (seed ^ keyAt(idx)));
                idx++;
            } while (idx < chars.length);
            out[next++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return next;
            }
            length = packed.charAt(pos);
        }
        return next;
    }

    private static int keyAt(final int index) {
        // The key repeats every 7 chars, and cases 0 and 6 both give 36.
        switch (index % 7) {
            case 0:
                return 36;
            case 1:
                return 111;
            case 2:
                return 13;
            case 3:
                return 122;
            case 4:
                return 55;
            case 5:
                return 79;
            default:
                return 36;
        }
    }
}
