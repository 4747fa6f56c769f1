/*
 * Two checks, each taking the acting player first and the affected player second.
 */
package com.welvinia.tokenenchant.team;

import org.bukkit.entity.Player;

/**
 * The rules of a team plugin: whether one player may heal or harm another.
 */
public interface TeamRule {

    boolean canHeal(Player player, Player target);

    boolean canHarm(Player player, Player target);
}
