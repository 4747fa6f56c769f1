/*
 * Answers whether a player may place or build at a location by wrapping the location in another
 * plugin's location object and passing it to a static method found by reflection, reading a null
 * result as permission. The constructor and method are resolved on the first check and cached in
 * static fields, with names taken from a table the static initializer fills. Any failure during a
 * check denies the action. Owner and member queries yield empty lists.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class ReflectiveLocationHook extends ProtectionHook {

    private static boolean initialized = false;
    private static Class locationClass;
    private static Constructor locationConstructor;
    private static Class apiClass;
    private static Method checkMethod;
    private static final String[] lookupNames;

    @Override String getHookName() {
        return lookupNames[2];
    }

    /**
     * initialized is set even when a lookup fails, so a failure is not retried; the unset handles
     * then make later checks fall into their catch and return false.
     */
    private static void initReflection() {
        if (initialized) return;

        try {

            locationClass = Class.forName(lookupNames[4]);
            locationConstructor = locationClass.getConstructor(Location.class);

            apiClass = Class.forName(lookupNames[3]);
            // The method is found by its single parameter of the wrapper class's type, which is
            // why that class is loaded first.
            checkMethod = apiClass.getMethod(lookupNames[0], locationClass);

        } catch (Exception e) {
            if (LogHolder.DEBUGGING_ENABLED) e.printStackTrace();
        }
        initialized = true;
    }

    /**
     * True whenever that plugin is enabled, whether the hook was already in the set or add inserts
     * it now.
     */
    @Override boolean activate(final Set<ProtectionHook> has) {
        return Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[1])
                ? has.contains(this) || has.add(this)
                : false;
    }

    /**
     * This hook offers no owner or member data; this and the next four queries each return a new
     * empty list.
     */
    @Override List<UUID> getPlayerIds(final Location loc) {
        return new ArrayList<>();
    }

    @Override List<UUID> getPlayerIdsByName(final String name) {
        return new ArrayList<>();
    }

    @Override List<UUID> getOwnerIds(final Location loc) {
        return new ArrayList<>();
    }

    @Override List<UUID> getMemberIds(final Player player) {
        return new ArrayList<>();
    }

    @Override List<UUID> getMemberIdsByName(final String name) {
        return new ArrayList<>();
    }

    /**
     * Player, block id and data play no part; only the location decides.
     */
    @Override boolean canPlace(final Player player, final Location loc, final int blockId, final byte blockData) {
        return tryPlace(player, loc, blockId, blockData);
    }

    @Override boolean tryPlace(final Player player, final Location loc, final int blockId, final byte blockData) {
        initReflection();
        try {
            Object locObj = locationConstructor.newInstance(loc);
            // Invoked with a null receiver, so the method must be static; a null result allows the
            // action and any other value denies it.
            Object regionsOb = checkMethod.invoke(null, locObj);
            return regionsOb == null;
        } catch (Exception | Error e) {
            if (LogHolder.DEBUGGING_ENABLED) e.printStackTrace();
            return false;
        }
    }

    @Override boolean canBuild(final Player player, final Location loc) {
        initReflection();
        try {
            Object locObj = locationConstructor.newInstance(loc);
            Object regionsOb = checkMethod.invoke(null, locObj);
            return regionsOb == null;
        } catch (Exception | Error e) {
            if (LogHolder.DEBUGGING_ENABLED) e.printStackTrace();
            return false;
        }
    }


    /**
     * Only the chunk holding the location is returned; isSpawner is not consulted.
     */
    @Override List<Chunk> getChunks(final Location centerLocation, final boolean isSpawner) {
        List<Chunk> list = new ArrayList<>();
        list.add(centerLocation.getChunk());
        return list;
    }

    // Decodes the packed lookup names: each segment is prefixed by its length and XOR-masked.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String[] packedParts = { "", "" };
        int[] firstLengths = { 14, 31 };
        int[] keys = { 57, 31 };
        int[] mask = { 98, 22, 32, 65, 6, 12, 43 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int segmentLength = firstLengths[part];
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
                for (int c = 0; c < chars.length; c++) {
                    chars[c] = (char) (chars[c] ^ (keys[part] ^ mask[c % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos >= packed.length()) {
                    break;
                }
                // The char after each segment holds the next segment's length; the next loop pass
                // moves pos past it.
                segmentLength = packed.charAt(pos);
            }
        }
        lookupNames = decoded;
    }
}
