/*
 * Keeps token balances in the server's Vault economy, which is looked up from the services manager
 * during construction. Each change reads the current balance and fires a change event with the old
 * and the proposed value. If no listener cancels the event, the difference between the event's
 * final values is moved with depositPlayer or withdrawPlayer. With no economy registered, reads
 * return 0 and changes do nothing, and player listings are always empty.
 */
package com.welvinia.tokenenchant.addon.filecache;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultTokenHandler extends TokenHandler {
    /**
     * Null when no provider is registered. It is assigned in setup, which the base constructor
     * calls, so it must keep no initializer.
     */
    Economy economy;

    public VaultTokenHandler(Plugin plugin, Object custom) {
        super(plugin, custom);
    }

    @Override
    protected boolean setup(Plugin plugin) {
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);
        economy = rsp == null ? null : rsp.getProvider();
        return economy != null;
    }

    @Override
    public TokenHandlerType getHandlerType() {
        return TokenHandlerType.MONEY;
    }

    @Override
    protected String getID() {
        // Replaces the shared identifier with this class's own, built in the static block.
        return addOnId;
    }

    @Override
    public double getBalance(OfflinePlayer p) {
        return this.economy == null ? 0.0D : this.economy.getBalance(p);
    }

    @Override
    public double setBalance(OfflinePlayer p, double v) {
        // A negative target is clamped to 0.
        if (v < 0.0D) {
            v = 0.0D;
        }
        if (economy != null) {
            double oldp = economy.getBalance(p);
            double newVal = v;
            TETokenChangeEvent fireChangeEvent = fireChangeEvent(p, oldp, newVal);
            if (!fireChangeEvent.isCancelled()) {
                // Uses the event's values, so a listener that edits the new value changes the
                // amount moved. For example, an old balance of 40 and a target of 25 give -15,
                // which is withdrawn as 15.
                double difference = fireChangeEvent.getNewTokenValue() - fireChangeEvent.getOldTokenValue();
                // the economy takes no negative deposit: a lower balance is a withdrawal
                if (difference < 0) {
                    economy.withdrawPlayer(p, -difference);
                } else {
                    economy.depositPlayer(p, difference);
                }
            }
        }
        // Returns the clamped target even when the event is cancelled or no economy exists.
        return (v);
    }

    @Override
    public double deposit(OfflinePlayer p, double v) {

        if (this.economy == null) {
            return 0.0;
        }
        double oldp = economy.getBalance(p);
        // The multiplied amount is what the event proposes: a deposit of 10 with a multiplier of 2
        // on a balance of 30 proposes 50.
        double transaction = applyMultiplier(p, v);

        // Add the transaction amount to old value
        double newVal = oldp + transaction;
        TETokenChangeEvent fireChangeEvent = fireChangeEvent(p, oldp, newVal);
        if (!fireChangeEvent.isCancelled()) {
            v = fireChangeEvent.getNewTokenValue() - fireChangeEvent.getOldTokenValue();
            // Deposits the event's difference, which differs from transaction if a listener edited
            // the new value.
            economy.depositPlayer(p, v);
        }
        // Returns the multiplied amount whether or not the event was cancelled.
        return transaction;
    }

    @Override
    public double withdraw(OfflinePlayer p, double v) {
        // A negative amount is taken by its size, so withdraw(-5) takes 5.
        if (v < 0.0D) {
            v = v * -1.0D;
        }
        if (this.economy == null) {
            return 0.0D;
        }
        double oldp = economy.getBalance(p);
        // No multiplier is applied and no clamp at zero is applied here.
        double newVal = oldp - v;
        TETokenChangeEvent fireChangeEvent = fireChangeEvent(p, oldp, newVal);

        if (!fireChangeEvent.isCancelled()) {
            double amount = fireChangeEvent.getOldTokenValue() - fireChangeEvent.getNewTokenValue();
            economy.withdrawPlayer(p, amount);
        }
        // Returns the requested size, even when the event was cancelled.
        return v;

    }

    @Override
    public void reload() {
    }

    @Override
    public OfflinePlayer[] getAllPlayers() {
        return getPlayers(0);
    }

    @Override
    public OfflinePlayer[] getPlayers(int limit) {
        // Empty for every limit, so getAllPlayers is empty too.
        return new OfflinePlayer[0];
    }

    private static final String addOnId;

    static {
        // Decodes the ID returned by getID()
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 7) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 58;
                    break;
                case 4:
                    key = 102;
                    break;
                case 5:
                    key = 125;
                    break;
                default:
                    key = 40;
                    break;
            }
            // Built like the other add-on identifiers: each character is XOR-ed with 9 and the key
            // for its position modulo 7.
            chars[index] = (char) (chars[index] ^ (9 ^ key));
            index++;
        } while (index < chars.length);

        addOnId = new String(chars).intern();
    }
}
