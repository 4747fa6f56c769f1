/*
 * Abstract add-on base for a player token store, with a static factory that picks one concrete
 * store from two flags and keeps it as the shared instance. Each store's constructor runs its
 * setup hook, and its balance operations use applyMultiplier for deposits and createChangeEvent to
 * let listeners cancel or alter a change before it is applied. The static guardStates array is
 * shared by the factory and every store, and whether it is null decides which branch each of them
 * takes.
 */
package com.welvinia.tokenenchant.addon.cache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.TokenMultiplierHandler;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public abstract class TokenHandler extends AddOn {

    /**
     * Shared store set by create; each later call to create replaces it, and it stays null until
     * create runs.
     */
    private static TokenHandler instance;
    private static boolean initialized = false;
    TokenEnchant plugin;
    private static NbtTag[] guardStates;
    private static final String[] __staticDecryptionStep;

    static {
        String[] strings = new String[2];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // Leaves guardStates null at class load, so create and the stores start on their
        // null-guard branches unless setGuardStates is called.
        TokenHandler.setGuardStates(null);
        char chunkLength = 12;
        int offset = -1;
        // Decodes the obfuscated string table chunk by chunk.
        while (encodedLength > 0) {
            offset++;
            char[] data = encoded.substring(offset, offset + chunkLength).toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 61;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 10;
                        break;
                    case 5:
                        key = 115;
                        break;
                    default:
                        key = 99;
                        break;
                }
                data[i] ^= 37 ^ key;
                i++;
            } while (data.length > i);
            strings[count++] = new String(data).intern();
            if ((offset += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }
        __staticDecryptionStep = strings;
    }

    /**
     * With no guard states, useTokens=false gives a VaultTokenHandler, useTokens=true with
     * useSql=true gives a SqlTokenHandler, and useTokens=true with useSql=false gives a
     * FileTokenHandler; when guard states are set, the Vault assignment runs last and wins.
     */
    public static TokenHandler create(
            Plugin plugin, boolean useTokens, boolean useSql) {
        NbtTag[] fdata = getGuardStates();
        if (fdata != null || useTokens) {
            instance =
                    (fdata == null ? !useSql : !useTokens) ? new FileTokenHandler(
                            plugin, null) : new SqlTokenHandler(
                            plugin, null);
        }
        if (fdata != null || !useTokens) {
            instance = new VaultTokenHandler(plugin, null);
        }
        TokenEnchant.LOGGER
                .info(__staticDecryptionStep[1] + instance);
        initialized = true;
        return instance;
    }

    public static TokenHandler getInstance() {
        return instance;
    }

    /**
     * Because setup runs inside this constructor, it runs before the subclass constructor body and
     * field initializers, so a subclass field with an initializer would overwrite whatever setup
     * stored there.
     */
    protected TokenHandler(Plugin plugin, Object object) {
        super(plugin, object);
        this.plugin = (TokenEnchant) plugin;

        setup(plugin);
    }

    /**
     * What a deposit of d tokens to p comes to after the TokenMultiplierHandler add-on's
     * multiplier, which never lowers it.
     */
    protected double applyMultiplier(OfflinePlayer p, double d) {
        double result = d;

        AddOn addon = AddOn.getAddOnWithID(AddOn.getID(TokenMultiplierHandler.class));
        // The multiplier is an int clamped to at least 1, so d=5 with a multiplier of 3 gives 15,
        // and a multiplier of 0 still gives 5; any exception leaves d unchanged.
        if (addon != null) {
            try {
                TokenMultiplierHandler tmh = (TokenMultiplierHandler) addon;
                // Make sure the multiplier never lowers the value
                int multi = Math.max(1, tmh.getMultiplier(p));
                result *= multi;
            } catch (Throwable ignored) {
            }
        }

        return result;
    }

    public abstract TokenHandlerType getType();

    abstract boolean setup(Plugin plugin);

    @Override
    protected String getID() {
        return __staticDecryptionStep[0];
    }

    public abstract double getBalance(OfflinePlayer player);

    public abstract double setTokens(OfflinePlayer player, double tokens);

    public abstract double addTokens(OfflinePlayer player, double tokens);

    public abstract double removeTokens(OfflinePlayer player, double tokens);

    public boolean isAvailable() {
        return true;
    }

    public abstract void reload();

    public abstract OfflinePlayer[] getAllPlayers();

    public abstract OfflinePlayer[] getTopPlayers(int limit);

    public void onPlayerJoin(OfflinePlayer player) {
    }

    public void onPlayerQuit(OfflinePlayer player) {
    }

    public void onPlayerLoad(OfflinePlayer player) {
    }

    /**
     * Bukkit's callEvent dispatches synchronously, so the returned event already carries any
     * listener's cancellation or changed new value, which callers read before touching the
     * balance.
     */
    TETokenChangeEvent createChangeEvent(OfflinePlayer player,
            double oldValue, double newValue) {
        TETokenChangeEvent ce =
                new TETokenChangeEvent(player, oldValue, newValue,
                        getType());
        TokenEnchant.getInstance()
                .getServer()
                .getPluginManager()
                .callEvent(ce);

        return ce;
    }

    /**
     * Shared across all stores, not per instance: any non-null array switches every store method
     * that reads it to its guard branch.
     */
    public static void setGuardStates(NbtTag[] nbtDataArray) {
        TokenHandler.guardStates = nbtDataArray;
    }

    public static NbtTag[] getGuardStates() {
        return TokenHandler.guardStates;
    }
}
