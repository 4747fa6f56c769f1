// Stand-in for the economy plug-in behind Vault: balances kept in memory by player id, starting at zero.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

/**
 * Deposits and withdrawals answer with a boolean in this stub, where Vault's Economy returns an
 * EconomyResponse.
 */
public class MemoryEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized boolean depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return false;
        }
        balances.put(player.getUniqueId(), getBalance(player) + amount);
        return true;
    }

    @Override
    public synchronized boolean withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || getBalance(player) < amount) {
            return false;
        }
        balances.put(player.getUniqueId(), getBalance(player) - amount);
        return true;
    }
}
