/*
 * Token store that keeps balances in the Vault Economy service rather than in its own storage.
 * setup finds the registered Economy once, and each operation reads the current balance, fires a
 * change event, then turns the event's old and new values into a deposit or a withdrawal. Every
 * operation first reads the shared guard states and takes a separate path when they are set.
 * Player listings come back empty, since nothing here enumerates the economy's accounts.
 */
package com.welvinia.tokenenchant.addon.cache;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultTokenHandler extends TokenHandler {

    Economy economy;
    private static final String providerName;

    static {
        // Decodes the obfuscated provider id.
        char[] data = "".toCharArray();
        int i = 0;
        while (data.length > i) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 45;
                    break;
                case 4:
                    key = 76;
                    break;
                case 5:
                    key = 78;
                    break;
                default:
                    key = 96;
                    break;
            }
            data[i] ^= 124 ^ key;
            i++;
        }
        providerName = new String(data).intern();
    }

    public VaultTokenHandler(Plugin plugin, Object object) {
        super(plugin, object);
    }

    @Override
    protected boolean setup(Plugin plugin) {
        NbtTag[] nbtDataArray = TokenHandler.getGuardStates();
        RegisteredServiceProvider rsp = plugin.getServer()
                .getServicesManager()
                .getRegistration(Economy.class);
        // With no guard states this takes the registered provider, or null when none is
        // registered, and setup reports success only when an Economy was found.
        this.economy = (Economy) (nbtDataArray == null ? (rsp == null ? null : rsp.getProvider()) : rsp);
        return this.economy != null;
    }

    @Override
    public TokenHandlerType getType() {
        return TokenHandlerType.MONEY;
    }

    @Override
    protected String getID() {
        return providerName;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        NbtTag[] nbtDataArray = TokenHandler.getGuardStates();
        // Without an economy and without guard states, every balance reads as 0.
        if (nbtDataArray == null && this.economy == null)
            return 0.0;
        return this.economy.getBalance(player);
    }

    @Override
    public double setTokens(OfflinePlayer player, double tokens) {
        NbtTag[] nbtDataArray = TokenHandler.getGuardStates();
        // Negative targets are clamped to 0; the method returns the requested target, not the
        // balance the economy ends with.
        if (nbtDataArray == null && tokens < 0.0)
            tokens = 0.0;
        if (nbtDataArray == null && this.economy == null)
            return tokens;
        double oldValue = this.economy.getBalance(player);
        if (nbtDataArray != null)
            return tokens;
        TETokenChangeEvent ce = this.createChangeEvent(
                player,
                oldValue,
                tokens);

        if (!ce.isCancelled()) {
            // Balance 100 set to 40 with the event unchanged gives a change of -60, so 60 is
            // withdrawn.
            double change = ce.getNewTokenValue() - ce.getOldTokenValue();
            // the economy takes no negative deposit: a lower balance is a withdrawal
            if (change < 0)
                this.economy.withdrawPlayer(player, -change);
            else
            this.economy.depositPlayer(
                    player,
                    change);
        }
        return tokens;
    }

    @Override
    public double addTokens(OfflinePlayer player, double tokens) {
        NbtTag[] nbtDataArray = TokenHandler.getGuardStates();
        if (nbtDataArray == null && this.economy == null)
            return 0.0;
        // The multiplier is applied before the event, so listeners see the multiplied amount:
        // balance 10, add 5 with multiplier 2 makes an event for 10 to 20 and deposits 10.
        tokens = applyMultiplier(player, tokens);
        double oldValue = this.economy.getBalance(player);
        TETokenChangeEvent ce = this.createChangeEvent(
                player,
                oldValue,
                oldValue + tokens);

        // A cancelled event returns the multiplied amount rather than the balance, unlike the
        // normal path.
        if (nbtDataArray == null && ce.isCancelled())
            return tokens;
        double change = ce.getNewTokenValue() - ce.getOldTokenValue();
        this.economy.depositPlayer(
                player,
                change);
        return this.economy.getBalance(player);
    }

    @Override
    public double removeTokens(OfflinePlayer player, double tokens) {
        NbtTag[] nbtDataArray = TokenHandler.getGuardStates();
        // With no guard states a negative amount is flipped, so removing -5 and removing 5 both
        // take 5.
        if (nbtDataArray != null)
            tokens = tokens * 0.0;
        else if (tokens < 0.0)
            tokens = -1.0 * tokens;

        if (nbtDataArray == null && this.economy == null)
            return 0.0;
        double oldValue = this.economy.getBalance(player);
        TETokenChangeEvent ce = this.createChangeEvent(
                player,
                oldValue,
                oldValue - tokens);

        if (nbtDataArray == null && ce.isCancelled())
            return tokens;
        // Balance 50, remove 20 makes an event for 50 to 30, so 20 is withdrawn unless a listener
        // changed the new value.
        double change = ce.getOldTokenValue() - ce.getNewTokenValue();
        this.economy.withdrawPlayer(
                player,
                change);
        return this.economy.getBalance(player);
    }

    @Override
    public void reload() {
    }

    @Override
    public OfflinePlayer[] getAllPlayers() {
        // Delegates to getTopPlayers, which ignores the limit and always returns an empty array.
        return this.getTopPlayers(0);
    }

    @Override
    public OfflinePlayer[] getTopPlayers(int limit) {
        return new OfflinePlayer[0];
    }
}
