/*
 * Answers build and access checks for a region plugin by loading its classes and methods by name
 * on every call, with every name taken from the decoded constants. checkBuild finds the region at
 * a location and asks it whether the player may build, while canAccess only asks whether any
 * region is there. On failure checkBuild denies and canAccess allows. Owner, member and region
 * queries return new empty lists.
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

class ReflectiveRegionHookB extends ProtectionHook {
    // Encoded string constants, unpacked once at class load
    private static final String[] STRINGS;

    static {
        STRINGS = new String[8];
        java.util.Arrays.fill(STRINGS, "");
        // The second call starts at the index the first returned, so both packed strings together
        // must fit the 8 slots or class loading fails.
        final int next = unpack("", 8, 112, STRINGS, 0);
        unpack("", 10, 11, STRINGS, next);
    }

    ReflectiveRegionHookB() {
        super();
    }

    @Override
    String getPluginName() {
        return STRINGS[5];
    }

    @Override
    boolean register(final Set<ProtectionHook> hooks) {
        boolean hooked = false;
        // True when the plugin is enabled, whether the hook was added now or was already present.
        if (Bukkit.getServer().getPluginManager().isPluginEnabled(STRINGS[6])) {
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
        // id and data are passed along, but checkBuild does not use them.
        return checkBuild(player, location, id, data);
    }

    @Override
    boolean checkBuild(
            final Player player, final Location location, final int id, final byte data) {
        try {
            // Classes and methods are resolved anew on each call and are not cached.
            final Class<?> vc = Class.forName(STRINGS[7]);
            final Method methodGetRegion = vc.getMethod(STRINGS[3], Location.class);
            final Class<?> rc = Class.forName(STRINGS[4]);
            final Method methodCanBuild = rc.getMethod(STRINGS[0], Player.class);
            // The region is looked up statically and the build method is called on it. A null
            // region makes invoke throw NullPointerException, which ends in false.
            return (boolean) methodCanBuild.invoke(methodGetRegion.invoke(null, location), player);
        } catch (final Exception | Error e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    boolean canAccess(final Player player, final Location location) {
        try {
            final Class<?> vc = Class.forName(STRINGS[2]);
            final Method methodGetRegion = vc.getMethod(STRINGS[1], Location.class);
            // Access is granted only where the lookup finds no region, so any region blocks every
            // player here.
            return methodGetRegion.invoke(null, location) == null;
        } catch (final Exception | Error e) {
            if (CoreSettings.debug) {
                e.printStackTrace();
            }
            // On failure access is allowed, the opposite of checkBuild's false.
            return true;
        }
    }

    @Override
    List<Chunk> getChunks(final Location location, final boolean includeAdjacent) {
        final List<Chunk> chunks = new ArrayList<>();
        // Only the location's own chunk is returned, and includeAdjacent is ignored.
        chunks.add(location.getChunk());
        return chunks;
    }

    @Override
    List<UUID> getOwnersAt(final Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getOwnersByName(final String name) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembersAt(final Location location) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getRegionsOf(final Player player) {
        return new ArrayList<>();
    }

    @Override
    List<UUID> getMembersByName(final String name) {
        return new ArrayList<>();
    }

    // Splits length-prefixed, XOR-encoded strings out of packed into out, starting at next
    private static int unpack(
            final String packed, final int firstLength, final int seed, final String[] out, int next) {
        // The first segment has no prefix, and each later one carries a one-char length. The
        // returned next free index is what the static block chains into its second call.
        int length = firstLength;
        int pos = -1;
        while (packed.length() > 0) {
            pos++;
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            int idx = 0;
            do {
                // With seed 112 the first char is XORed with 112 ^ 46 = 94.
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
        // Seven key values repeat every 7 chars.
        switch (index % 7) {
            case 0:
                return 46;
            case 1:
                return 54;
            case 2:
                return 73;
            case 3:
                return 15;
            case 4:
                return 92;
            case 5:
                return 97;
            default:
                return 80;
        }
    }
}
