// Stand-in for Vault's Economy: a server's money, which plug-ins read and change by player.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * The deposit and withdraw calls give a boolean here, where Vault's Economy gives an
 * EconomyResponse that callers check with transactionSuccess().
 */
public interface Economy {
    double getBalance(OfflinePlayer player);

    /** Adds to the balance; false if refused. */
    boolean depositPlayer(OfflinePlayer player, double amount);

    /** Takes from the balance; false if refused (it would go below zero). */
    boolean withdrawPlayer(OfflinePlayer player, double amount);
}
