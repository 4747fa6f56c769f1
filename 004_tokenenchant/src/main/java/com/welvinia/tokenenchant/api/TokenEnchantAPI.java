/*
 * Abstract plugin base that publishes one static instance and two static integration flags, and
 * leaves token balances, the balance ranking, enchant lookup, enchanting, repair and permission
 * checks to a concrete subclass. onEnable stores the running object and then sets each flag by
 * asking the server's plugin manager whether a plugin registered under the matching entry of
 * pluginNames is loaded. The static initializer fills pluginNames when the class loads, before
 * onEnable can run. Until onEnable has run, getInstance returns null and both flags read false.
 */
package com.welvinia.tokenenchant.api;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

public abstract class TokenEnchantAPI extends JavaPlugin
{

    /**
     * These flags are written only by the check methods called from onEnable, so they reflect the
     * plugin list at enable time and are not refreshed later.
     */
    private static boolean worldGuardEnabled = false;
    private static boolean griefPreventionEnabled = false;

    private static TokenEnchantAPI instance = null;

    /**
     * Raised by TEBlockExplodeEvent's constructor while that class's counting field is nonzero;
     * nothing here resets it.
     */
    public static int eventCount = 0;

    /**
     *
     * @return true if WorldGuard is enabled
     */
    public static boolean usingWorldGuard() {
        return worldGuardEnabled;
    }

    /**
     * Checks if WorldGuard is enabled
     */
    private void checkWorldGuard() {
        // getPlugin returns null for a name that is not loaded, so the flag is true only when
        // index 1 names a loaded plugin.
        worldGuardEnabled = Bukkit.getServer().getPluginManager().getPlugin( pluginNames[ 1 ] ) != null;
    }

    public static boolean usingGriefPrevention() {
        return griefPreventionEnabled;
    }

    private void checkGriefPrevention() {
        // Reads index 0, the other of the two decoded entries.
        griefPreventionEnabled = Bukkit.getServer().getPluginManager().getPlugin( pluginNames[ 0 ] ) != null;
    }

    public static TokenEnchantAPI getInstance() {
        return instance;
    }

    public void onEnable() {
        // A subclass that overrides onEnable must call this method, or getInstance keeps returning
        // null and both flags stay false.
        instance = this;
        checkWorldGuard();
        checkGriefPrevention();

    }

    public abstract double getTokens( OfflinePlayer player );

    public abstract String getTokensInString( OfflinePlayer player );

    public abstract double setTokens( OfflinePlayer player, double tokens );

    public abstract double addTokens( OfflinePlayer player, double tokens );

    public abstract double removeTokens( OfflinePlayer player, double tokens );

    public abstract void calculateBalanceTop();

    public abstract OfflinePlayer[] getBalanceTop();

    public abstract OfflinePlayer[] getBalanceTop( int i );

    public abstract boolean isValid( String enchant, Location pos );

    public abstract String getRealName( String enchant );

    public abstract PotionEffectType getPotion( String enchant );

    public abstract Enchantment getEnchant( String enchant );

    public abstract int getMaxFor( String enchant );

    public abstract String getPermissionNode( String enchant );

    public abstract ItemStack enchant( Player player, ItemStack is, String enchant, int level, boolean safe, double cost, boolean force );

    public abstract ItemStack deenchant( Player player, ItemStack is, String enchant, boolean force, boolean keepLore );

    public abstract ItemStack repair( Player player, ItemStack is );

    public abstract double calcRepairCost( ItemStack is );

    public abstract boolean exceedsMaximumEnchantNumber( Player player, ItemStack is );

    public abstract boolean isAllowed( String node, String worldName );

    /**
     * Filled once by the static block below; checkWorldGuard reads index 1 and
     * checkGriefPrevention reads index 0.
     */
    private static final String[] pluginNames;

    // XOR-decodes the plugin names; every chunk after the first is preceded by its length
    static {
        // Two slots, and each decoded chunk takes the next one through count, so the encoded data
        // can hold at most two chunks.
        String[] names = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk's length is fixed here because only later chunks carry a length
        // character in front of them.
        int chunkLength = 15;
        int index = -1;
        while (true) {
            // Steps past the length character read on the previous pass; on the first pass it
            // moves index from -1 to 0, where there is no prefix.
            index++;
            char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                // The key repeats every seven characters and restarts with each chunk, because pos
                // is reset to 0.
                switch (pos % 7) {
                    case 0:
                        key = 21;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 84;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 2;
                        break;
                    case 5:
                        key = 44;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            names[count++] = new String(chars).intern();
            // index now points at the next chunk's length character; the loop ends once no
            // characters remain.
            index += chunkLength;
            if (index < encodedLength) {
                chunkLength = encoded.charAt(index);
                continue;
            }
            break;
        }
        pluginNames = names;
    }

}
