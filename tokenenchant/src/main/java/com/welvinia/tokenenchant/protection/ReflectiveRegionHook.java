/*
 * Connects a region-protection plugin to the ProtectionHook checks through reflection. register
 * admits the hook only while the plugin named in the decoded table is enabled. The build, interact
 * and access checks then call Method objects kept in static fields, which every instance and the
 * static isBlockProtected share, so those fields must be set before any check can pass. A failed
 * reflective call yields false, except in canAccess, which keeps the result reached so far.
 * Member, owner and region queries return new empty lists, and getChunks returns only the center's
 * chunk.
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.CoreSettings;

class ReflectiveRegionHook extends ProtectionHook {
    
    private static final String[] strings;
    
    // Decodes the table of plugin names used by this hook
    static {
        // Each slot starts as the empty string, so a slot the loop never fills is not null.
        String[] decoded = new String[2];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char segmentLength = '\r';
        int position = -1;
        // Runs only while encoded text remains; each segment is preceded by a char giving its
        // length, and the first length comes from the initializer.
        while (encodedLength > 0) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 57;
                        break;
                    case 4:
                        mask = 106;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                // Each char is XORed with 107 combined with a mask that repeats every seven
                // positions.
                chars[index] = (char) (chars[index] ^ (107 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
    
    @Override
    String getPluginName() {
        // Entry 0 is the reported name, while register tests entry 1 for enablement.
        return strings[0];
    }
    
    private static boolean ready = false;
    /**
     * pluginGetter is invoked with no receiver, managerGetter on its result, and regionsQuery,
     * memberCheck and blockCheck on the manager that returns.
     */
    private static Method pluginGetter = null;
    private static Method managerGetter = null;
    private static Method regionsQuery = null;
    private static Method blockCheck = null;
    private static Method memberCheck = null;
    /**
     * flag is passed to regionsQuery, and handler is the receiver of buildMethod and
     * interactMethod.
     */
    private static Object flag = null;
    private static Object handler = null;
    private static Method buildMethod = null;
    private static Method interactMethod = null;
    
    @Override
    boolean register(Set<ProtectionHook> registered) {
        if (!Bukkit.getServer().getPluginManager().isPluginEnabled(this.strings[1]))
            return false;
        // Adds this hook only if it is absent, then returns true either way, so a repeat call does
        // not add it twice.
        boolean isEn = registered.contains(this);
        if (!isEn) {
            isEn = true;
            registered.add(this);
        }
        return isEn;
    }
    
    @Override
    boolean checkBuild(final Player player, final Location location, final int type, final byte data) {
        try {
            // Catching Throwable also covers a null Method field and a null result, whose unboxing
            // throws inside the try, so either case denies.
            return (Boolean) ReflectiveRegionHook.interactMethod.invoke(handler, player, location);
        }
        catch (final Throwable th) {
            if (CoreSettings.debug) {
                th.printStackTrace();
            }
            return false;
        }
    }
    
    @Override
    boolean canBuild(final Player player, final Location location, final int type, final byte data) {
        try {
            return (Boolean) ReflectiveRegionHook.buildMethod.invoke(handler, player, location);
        }
        catch (final Throwable th) {
            if (CoreSettings.debug) {
                th.printStackTrace();
            }
            return false;
        }
    }
    
    @Override
    boolean canAccess(final Player player, final Location location) {
        // without its region flag the check can't be made, and denies as the other checks do
        boolean result = ReflectiveRegionHook.flag != null;
        try {
            if (ReflectiveRegionHook.flag != null) {
                final String pName = player.getName();
                // The plugin and manager are fetched again on each call, not cached.
                final Object mgr = ReflectiveRegionHook.managerGetter.invoke(ReflectiveRegionHook.pluginGetter.invoke(null));
                // Every region found at the location with the flag must list the player as a
                // member: with two regions where only the first does, result becomes false.
                for (final Object region : (List) ReflectiveRegionHook.regionsQuery.invoke(mgr, location, ReflectiveRegionHook.flag)) {
                    // An exception keeps the value reached so far, so a failure before any region
                    // is checked returns true.
                    result = result && (Boolean) ReflectiveRegionHook.memberCheck.invoke(mgr, region, pName);
                }
            }
        }
        catch (Exception | Error err) {
            if (CoreSettings.debug) {
                err.printStackTrace();
            }
        }
        return result;
    }
    
    @Override
    List<Chunk> getChunks(final Location center, final boolean expensive) {
        final List<Chunk> chunks = new ArrayList<Chunk>();
        chunks.add(center.getChunk());
        return chunks;
    }
    
    @Override
    List<UUID> getMembersAt(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getMembersByName(final String name) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getOwnersAt(final Location location) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getRegionsOf(final Player player) {
        return new ArrayList<UUID>();
    }
    
    @Override
    List<UUID> getOwnersByName(final String name) {
        return new ArrayList<UUID>();
    }
    
    /**
     * Asks the manager whether the block is protected, and answers false on any failure.
     */
    public static boolean isBlockProtected(Block from) {
        try {
            return (Boolean) ReflectiveRegionHook.blockCheck.invoke(ReflectiveRegionHook.managerGetter.invoke(ReflectiveRegionHook.pluginGetter.invoke(null)), from);
        }
        catch (final Throwable th) {
            if (CoreSettings.debug) {
                th.printStackTrace();
            }
            return false;
        }
    }
}
