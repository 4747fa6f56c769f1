package com.welvinia.tokenenchant.core.internal.protection;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * A hook into a protection plugin, as protection.ProtectionHook (whose package-private
 * members a class of this package cannot override).
 */
public abstract class ProtectionHook {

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
