/*
 * Base of the plugin's protection hooks and holder of the active set. loadHooks finds every
 * concrete subclass in the plugin's own code, builds each with its no-argument constructor, and
 * lets each add itself when its plugin is enabled. The static checks then ask every hook in the
 * set. Subclasses implement the owner, member and build queries, while the region queries by
 * default allow everything and find nothing.
 */
package com.welvinia.tokenenchant.protection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.util.BaseModule;

/**
 * A hook into a protection plugin (claims, regions, factions): it joins the set of hooks when
 * its plugin is there, and answers whether a player may build or reach a place, and who owns
 * and who shares the places.
 */
public abstract class ProtectionHook {

    /** The hooks that found their plugin, kept by loadHooks. */
    private static final Set<ProtectionHook> hooks = new HashSet<>();

    /**
     * Builds each hook of this package; those whose plugin is enabled join the hooks.
     *
     * @return whether any did
     */
    public static boolean loadHooks() {
        // The set is cleared first, so calling loadHooks again reloads the hooks from scratch
        // rather than keeping old ones.
        hooks.clear();
        // The scan covers all the code ProtectionHook was loaded from, not only this package, and
        // no folder of extra jars.
        for (final Class<? extends ProtectionHook> type : BaseModule.<Class<? extends ProtectionHook>>findSubclasses(
            ProtectionHook.class, ProtectionHook.class))
            try {
                // A subclass needs a no-argument constructor. A reflective failure is printed and
                // that hook is skipped while the others still load; exceptions thrown by register
                // itself are not caught.
                type.getDeclaredConstructor().newInstance().register(hooks);
            } catch (final ReflectiveOperationException e) {
                e.printStackTrace();
            }
        // False means no protection plugin was found, and canBuildAt then allows everything.
        return !hooks.isEmpty();
    }

    /** Whether every hook kept lets the player build (place or break) there; true with none. */
    public static boolean canBuildAt(final Player player, final Location location) {
        // Block id and data are passed as 0, so the hooks are asked about the place rather than
        // about a particular block.
        return hooks.stream().allMatch(hook -> hook.canBuild(player, location, 0, (byte) 0));
    }

    /** The name of the plugin hooked into. */
    abstract String getPluginName();

    /** Adds this hook to the hooks when its plugin is enabled; whether it is. */
    abstract boolean register(Set<ProtectionHook> hooks);

    /** Whether the player may build (place or break the block of that id and data) there. */
    abstract boolean canBuild(Player player, Location location, int id, byte data);

    /** The second build check of the plugin (the one canBuild does not make). */
    abstract boolean checkBuild(Player player, Location location, int id, byte data);

    /** Whether the player may reach (use) the place. */
    abstract boolean canAccess(Player player, Location location);

    /** The chunks of the protected area at the location. */
    abstract List<Chunk> getChunks(Location location, boolean flag);

    abstract List<UUID> getOwnersAt(Location location);

    abstract List<UUID> getOwnersByName(String name);

    abstract List<UUID> getMembersAt(Location location);

    abstract List<UUID> getMembersByName(String name);

    /** The ids the player belongs to (claims, regions, team mates). */
    abstract List<UUID> getRegionsOf(Player player);

    // The region queries of the region plugins; a plugin without regions has none and
    // restricts nothing.

    /** Whether the player may place and break there (the region's build flag). */
    boolean canPlace(Player player, Location location) {
        // These defaults let everything through and find no regions, so only hooks that override
        // them restrict anything.
        return true;
    }

    /** Whether the player may use items there (the region's use flag). */
    boolean canUseItem(Player player, Location location) {
        return true;
    }

    /** The ids of the regions at the location. */
    List<String> getRegionIds(Location location) {
        return new ArrayList<>();
    }

    /** The id of the region of the highest priority at the location. */
    String getRegionIdAt(Location location) {
        return null;
    }

    /** The first region at the location whose id is one of the ids given. */
    String findMatchingRegion(Location location, List<String> ids) {
        return null;
    }
}
