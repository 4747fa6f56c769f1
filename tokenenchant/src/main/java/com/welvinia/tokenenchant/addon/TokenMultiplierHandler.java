/*
 * Supplies a per-player integer multiplier, which TokenHandler.applyMultiplier reads when this
 * add-on is registered. This base version gives every player DEFAULT_MULTIPLIER. The static block
 * builds the identifier by transforming a stored string character by character. It also creates a
 * static strings array with four null slots when none is set.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.api.AddOn;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Token Multiplier Handler
 *
 */
public class TokenMultiplierHandler extends AddOn  {
    /**
     * An instance field, so a subclass can change it per handler; values below 1 are raised to 1
     * in TokenHandler.applyMultiplier, not here.
     */
    protected int DEFAULT_MULTIPLIER = 1;
    public TokenMultiplierHandler(Plugin plugin, Object custom) {
        super(plugin, custom);
    }
    @Override
    protected String getID() {
        return addOnId;
    }
    /**
     * Gets the multiplier for player.
     *
     * @param player OfflinePlayer
     * @return int of the multiplier. Note: Values below 1 will be set to 1
     *         value.
     */
    public int getMultiplier(OfflinePlayer player) {
        // Ignores the player; a subclass overrides this to give different players different
        // multipliers.
        return DEFAULT_MULTIPLIER;
    }
    private static final String addOnId;
     private static String[] strings;
    public static void setStrings(String[] strings) {
         // Stores the given array reference as is.
         TokenMultiplierHandler.strings = strings;
     }
    public static String[] getStrings() {
        return strings;
    }
    static {
        if (getStrings() == null) {
            setStrings(new String[4]);
        }

        // Decodes the ID returned by getID()
        char[] chars = "".toCharArray();
        int index = 0;
        // The length is checked before each pass, including the first.
        while (index < chars.length) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 90;
                    break;
                case 4:
                    key = 29;
                    break;
                case 5:
                    key = 127;
                    break;
                default:
                    key = 73;
                    break;
            }
            // Each character is XOR-ed with 55 and the key for its position modulo 7.
            chars[index] = (char) (chars[index] ^ (55 ^ key));
            index++;
        }

        // Interned, so equal identifiers share one String instance.
        addOnId = new String(chars).intern();
    }
}
