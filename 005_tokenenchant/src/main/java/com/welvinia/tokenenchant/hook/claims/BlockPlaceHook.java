/*
 * Answers whether a player may place or build at a location by reflectively calling a permission
 * method on an object held in a public field, reading a null result as permission. Class, field,
 * method and plugin names come from a table that the static initializer fills before any method
 * runs. Any failure during a check allows the action. Owner and member queries yield empty lists.
 */
package com.welvinia.tokenenchant.hook.claims;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.a.LogHolder;

class BlockPlaceHook extends ProtectionHook {

    private static final String[] lookupNames;

    @Override String getHookName() {
        return lookupNames[3];
    }

    /**
     * True whenever that plugin is enabled: contains short-circuits for a hook already present,
     * otherwise add inserts it. A disabled plugin leaves the set untouched.
     */
    @Override boolean activate(final Set<ProtectionHook> has) {
        return Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[2])
                ? has.contains(this) || has.add(this)
                : false;
    }

    /**
     * No owner or member data is available, so this and the next four queries each return a new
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

    @Override boolean canPlace(final Player player, final Location loc, final int blockId, final byte blockData) {
        return tryPlace(player, loc, blockId, blockData);
    }

    @Override boolean tryPlace(final Player player, final Location loc, final int blockId, final byte blockData) {
        try {

            Class blockEventsClass = Class.forName(lookupNames[0]);
            Field blockEventsField = blockEventsClass.getField(lookupNames[1]);
            // DIRT is passed below as a fixed material, so the answer never depends on blockId or
            // blockData.
            Method blockEventsPermsMethod = blockEventsClass.getMethod(lookupNames[6], Player.class, Location.class, Material.class);
            // For a static field the argument to get is ignored.
            Object blockEventsObject = blockEventsField.get(blockEventsClass);
            try {
                Object result = blockEventsPermsMethod.invoke(blockEventsObject, player, loc, Material.DIRT);
                return result == null;
            } catch (Exception e) {
                throw e;
            }

        } catch (Exception | Error e) {
            // Missing classes or members, access failures and exceptions raised inside the invoked
            // method all land here, and the action is allowed.
            if (LogHolder.DEBUGGING_ENABLED) e.printStackTrace();
            return true;
        }
    }

    @Override boolean canBuild(final Player player, final Location loc) {
        try {

            // Same steps as tryPlace, but using table entries five, four and seven.
            Class blockEventsClass = Class.forName(lookupNames[5]);
            Field blockEventsField = blockEventsClass.getField(lookupNames[4]);
            Method blockEventsPermsMethod = blockEventsClass.getMethod(lookupNames[7], Player.class, Location.class, Material.class);
            Object blockEventsObject = blockEventsField.get(blockEventsClass);
            try {
                Object result = blockEventsPermsMethod.invoke(blockEventsObject, player, loc, Material.DIRT);
                return result == null;
            } catch (Exception e) {
                throw e;
            }

        } catch (Exception | Error e) {
            if (LogHolder.DEBUGGING_ENABLED) e.printStackTrace();
            return true;
        }
    }


    @Override List<Chunk> getChunks(final Location centerLocation, final boolean isSpawner) {
        List<Chunk> list = new ArrayList<>();
        list.add(centerLocation.getChunk());
        return list;
    }

    // Decodes the packed lookup names: each segment is prefixed by its length and XOR-masked.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String[] packedParts = { "", "" };
        int[] firstLengths = { 47, 10 };
        int[] keys = { 96, 127 };
        int[] mask = { 122, 109, 84, 99, 6, 14, 86 };
        for (int part = 0; part < packedParts.length; part++) {
            String packed = packedParts[part];
            int segmentLength = firstLengths[part];
            // pos starts at -1 so the first increment lands on 0; later increments skip the length
            // char. With the first length 47, chars 0-46 form a segment, pos becomes 47, the char
            // there gives the next length, and the next segment starts at 48.
            int pos = -1;
            while (true) {
                pos++;
                char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
                for (int c = 0; c < chars.length; c++) {
                    // The mask index restarts for each segment and cycles every seven chars.
                    chars[c] = (char) (chars[c] ^ (keys[part] ^ mask[c % 7]));
                }
                decoded[count++] = new String(chars).intern();
                pos += segmentLength;
                if (pos >= packed.length()) {
                    break;
                }
                segmentLength = packed.charAt(pos);
            }
        }
        lookupNames = decoded;
    }
}
