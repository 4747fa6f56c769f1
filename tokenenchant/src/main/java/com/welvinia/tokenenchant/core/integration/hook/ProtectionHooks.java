/*
 * Joins the two protection-hook registries behind one hook: the constructor has each registry load
 * its hooks, and the build check asks both in turn.
 */
package com.welvinia.tokenenchant.core.integration.hook;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * The protection hooks (regions, claims, factions) whose plugin is enabled, as one: built when
 * the instance is looked for, available when one of them found its plugin. A player may build
 * or break where each of them lets him; they rule on places only, so between players and on
 * the other uses of a place everything is allowed.
 */
class ProtectionHooks extends ProtectionHook {

    private final boolean available;

    ProtectionHooks() {
        // Stored before the second call so both registries always load; writing both calls in one
        // || would skip the second whenever the first found hooks.
        boolean found = com.welvinia.tokenenchant.protection.ProtectionHook.loadHooks();
        available = com.welvinia.tokenenchant.core.internal.protection.ProtectionHook.loadHooks() || found;
    }

    private static boolean canBuild(Player player, Location location) {
        // Both registries must agree, and the second is asked only if the first allows it; the
        // internal registry allows everything when it kept no hooks.
        return com.welvinia.tokenenchant.protection.ProtectionHook.canBuildAt(player, location)
                && com.welvinia.tokenenchant.core.internal.protection.ProtectionHook.canBuildAt(player, location);
    }

    @Override
    boolean isAvailable() {
        // ProtectionHook.initInstance keeps this hook only if this is true, unless hooks are
        // disabled.
        return available;
    }

    @Override
    public boolean canBreak(Player player, Location location) {
        // Breaking and placing use the same check with no block type, so both are judged by player
        // and place alone.
        return canBuild(player, location);
    }

    @Override
    public boolean canPlace(Player player, Location location) {
        return canBuild(player, location);
    }

    @Override
    public boolean canAttack(Player player, Player target) {
        return true;
    }

    @Override
    public boolean canAccess(Player player, Player target) {
        return true;
    }

    @Override
    public boolean canMove(Player player, Player target) {
        return true;
    }

    @Override
    public boolean canTakeItem(Player player, Player target) {
        return true;
    }

    @Override
    public boolean canUse(Player player, Location location) {
        return true;
    }

    @Override
    public boolean canEnter(Player player, Location location) {
        return true;
    }

    @Override
    public boolean canInteract(Player player, Location location) {
        return true;
    }

    @Override
    public boolean canHeal(Player player, Player target) {
        return true;
    }

    @Override
    public boolean canHarm(Player player, Player target) {
        return true;
    }

    // true lets the damage through (PvpFilter)
    @Override
    public boolean allowsDamage(EntityDamageByEntityEvent event) {
        return true;
    }
}
