/*
 * Keeps a static registry of protection hooks and answers build checks against all of them.
 * loadHooks rebuilds the registry by creating every subclass that reflection returns and letting
 * each one decide, through register, whether to add itself. canBuildAt then needs every kept hook
 * to agree. The other abstract members are what each hook supplies for its own plugin.
 */
package com.welvinia.tokenenchant.core.internal.protection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.tokenenchant.core.util.BaseModule;

/**
 * A hook into a protection plugin, as protection.ProtectionHook (whose package-private
 * members a class of this package cannot override).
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
        // Cleared first so a reload drops hooks whose plugin is no longer enabled.
        hooks.clear();
        for (final Class<? extends ProtectionHook> type : BaseModule.<Class<? extends ProtectionHook>>findSubclasses(
            ProtectionHook.class, ProtectionHook.class))
            try {
                // Needs a no-argument constructor; a reflective failure is printed and that
                // subclass is skipped, so the others still load.
                type.getDeclaredConstructor().newInstance().register(hooks);
            } catch (final ReflectiveOperationException e) {
                e.printStackTrace();
            }
        // Counts the set, not the results of register, so only hooks actually added make this
        // true.
        return !hooks.isEmpty();
    }

    /** Whether every hook kept lets the player build (place or break) there; true with none. */
    public static boolean canBuildAt(final Player player, final Location location) {
        // No block type or data is given, so hooks judge by player and place only.
        return hooks.stream().allMatch(hook -> hook.canBuild(player, location, 0, (byte) 0));
    }

    abstract String getPluginName();

    abstract boolean register(Set<ProtectionHook> hooks);

    abstract boolean canAccess(Player player, Location location);

    abstract boolean checkBuild(Player player, Location location, int id, byte data);

    abstract boolean canBuild(Player player, Location location, int id, byte data);

    abstract List<Chunk> getAffectedChunks(Location location, boolean flag);

    abstract List<UUID> getMembersAt(Location location);

    abstract List<UUID> getOwnersByName(String name);

    abstract List<UUID> getOwnersAt(Location location);

    abstract List<UUID> getRegionsOf(Player player);

    abstract List<UUID> getMembersOf(String name);
}
