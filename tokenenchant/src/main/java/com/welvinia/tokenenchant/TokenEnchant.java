package com.welvinia.tokenenchant;

import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantInfo;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.command.RootCommand;
import com.welvinia.tokenenchant.command2.CommandListener;
import com.welvinia.tokenenchant.command2.AliasConfig;
import com.welvinia.tokenenchant.command2.TokenEnchantCommand;
import com.welvinia.tokenenchant.format.RomanNumerals;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.core.internal.sound.SoundResolver;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.registry.EnchantRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Main plugin class for TokenEnchant.
 *
 * <p>
 * TokenEnchant is a Minecraft (Spigot/Paper/Bukkit) plugin that provides a
 * token-backed custom enchantment system.
 * </p>
 *
 * <p>
 * This class extends {@link TokenEnchantAPI} which exposes the public
 * plugin API, while {@code TokenEnchant} implements runtime wiring, command
 * registration, listeners and helper/utility methods.
 * </p>
 *
 * @see TokenEnchantAPI
 */
public class TokenEnchant extends TokenEnchantAPI {

    /** Singleton instance for static accessors. */
    private static TokenEnchant instance;

    /** Plugin configuration wrapper. */
    PluginConfig 	conf;

    /** Alias configuration shared by the alias commands and listener. */
    private AliasConfig       aliases;

    /**
     * Call when the plugin is enabled. Initializes configuration, commands,
     * listeners and command-related resources.
     */
    @Override
    public void onEnable() {
        super.onEnable();

        // Static accessors read instance. Until this line runs, getInstance returns null and
        // every static helper that goes through it throws NullPointerException.
        instance = this;

        // Bukkit writes the bundled config.yml only when none exists on disk. This must run before
        // getConfig, so the first start reads those defaults.
        saveDefaultConfig();

        // Setup configuration
        conf        = new PluginConfig(this, this.getConfig());

        final PluginManager pm	= getServer().getPluginManager();

        RootCommand.initializeAll(this);

        // One AliasConfig is loaded once and then shared by the command executor and the
        // listener, so a reload of aliases is seen by both.
        this.aliases      = new AliasConfig(this);
        aliases.reload();

        TokenEnchantCommand		c 	= new TokenEnchantCommand(this,
        aliases);
        // getCommand returns null for a command not declared for this plugin. requireNonNull makes
        // enable fail at once instead of leaving the command unbound.
        Objects.requireNonNull(getCommand("tokenenchant_alias")).setExecutor(c);
        // The same executor instance serves all three alias commands.
        Objects.requireNonNull(getCommand("tokenenchant_aliasreload")).setExecutor(c);
        Objects.requireNonNull(getCommand("tokenenchant_rawmessage")).setExecutor(c);
        // The listener is registered with this plugin as owner, so Bukkit drops it when the plugin
        // is disabled.
        pm.registerEvents(new CommandListener(this,
                                              aliases
        ), this);



        final PluginDescriptionFile pdf = getDescription();

        LOGGER.info(pdf.getName() + ": Alias is Enabled");

        PluginConfig.loadAliases();

        LOGGER.info(pdf.getName() + " version " + pdf.getVersion() + " is Enabled");
    }

    /**
     * Called when the plugin is disabled. Responsible for a clean shutdown.
     */
    public void onDisable() {

        // Add-ons are stopped while conf is still running; conf is shut down only afterwards.
        AddOn.disableAddOns();

        // conf is assigned only in onEnable, so this call needs enable to have got past that
        // assignment.
        conf.shutdown();

        final PluginDescriptionFile pdf = getDescription();

        LOGGER.info(pdf.getName() + " version " + pdf.getVersion() + " is Disabled");
    }

    /**
     * Return the plugin configuration wrapper.
     *
     * @return the {@link PluginConfig} instance used by the plugin
     */
    public PluginConfig getConf() {
        return conf;
    }

    /**
     * Determine an enchantment level for the given player and enchant name.
     *
     * <p>
     * Returns 0 when no name is given or the held item does not have the
     * named enchantment; otherwise the player's level is returned.
     * </p>
     *
     */
    private int getEnchantLevel(Player player, String name) {
        final ItemStack stack = PlayerItems.getHeldItem(player);

        // A null name returns 0 before the item is examined. A name the held item lacks also
        // returns 0.
        if (name == null) {
            return 0;
        }
        if (!conf.hasEnchantOn(stack, name)) {
            return 0;
        }
        return conf.getPlayerLevel(player, name);
    }

    /**
     * Get token balance for an offline player.
     *
     * @param player player to query
     * @return current token balance
     */
    @Override
    public double getTokens(final OfflinePlayer player) {
        return TokenHandler.getInstance().getBalance(player);
    }

    /**
     * Get formatted token balance string for display.
     *
     * @param player player to query
     * @return formatted token balance
     */
    @Override
    public String getTokensInString(final OfflinePlayer player) {
        // Unlike format, this path does not catch formatting failures.
        return conf.formatValue(getTokens(player));
    }

    /**
     * Set a player's token balance.
     *
     * @param player player to set
     * @param tokens token amount to set
     * @return new token balance
     */
    @Override
    public double setTokens(final OfflinePlayer player, double tokens) {
        return TokenHandler.getInstance().setTokens(player, tokens);
    }

    /**
     * Add tokens to a player's balance.
     *
     * @param player player to update
     * @param tokens token amount to add
     * @return new token balance
     */
    @Override
    public double addTokens(final OfflinePlayer player, double tokens) {
        return TokenHandler.getInstance().addTokens(player, tokens);
    }

    /**
     * Remove tokens from a player's balance.
     *
     * @param player player to update
     * @param tokens token amount to remove
     * @return new token balance
     */
    @Override
    public double removeTokens(final OfflinePlayer player, double tokens) {
        return TokenHandler.getInstance().removeTokens(player, tokens);
    }

    /**
     * Check whether balance-top data is available.
     *
     * @return true if balance top data is available
     */
    @Override
    public boolean isBalanceTopAvailable() {
        return TokenHandler.getInstance().isAvailable();
    }

    /**
     * Calculate the balance top.
     *
     */
    @Override
    @SuppressWarnings("unused")
    public void calculateBalanceTop() {
        TokenHandler.getInstance().reload();
    }

    /**
     * Get complete list of players sorted by balance.
     *
     * @return array of {@link OfflinePlayer} objects
     */
    @Override
    public OfflinePlayer[] getBalanceTop() {
        return TokenHandler.getInstance().getAllPlayers();
    }

    /**
     * Get top N players by tokens.
     */
    @Override
    public OfflinePlayer[] getBalanceTop(final int topMax) {
        return TokenHandler.getInstance().getTopPlayers(topMax);
    }

    /**
     * Check whether a given enchantment is valid at a location.
     *
     * @param enchant custom enchant string
     * @param location the location context
     * @return true when valid
     */
    @Override
    public boolean isValid(String enchant, Location location) {
        return getConf().isValid(enchant, location);
    }

    /**
     * Get registered enchant name for a string name.
     */
    @Override
    public String getRealName(String name) {
        return getConf().getRealName(name);
    }

    /**
     * Get a {@link CEHandler} implementation by name.
     */
    @Override
    public CEHandler getEnchantment(String name) {
        return getConf().getHandler(name);
    }

    /**
     * Get maximum level for an enchantment by name.
     */
    @Override
    public int getMaxFor(String name) {
        return getConf().getMaxLevelFor(name);
    }

    /**
     * Get description for enchantment.
     */
    public String getDescriptionFor(final String name) {
        return getConf().getDescriptionFor(name);
    }

    /**
     * Get version associated with enchantment definition.
     */
    public String getVersionFor(final String name) {
        return getConf().getVersionFor(name);
    }

    /**
     * Get permission node for an enchantment.
     */
    @Override
    public String getPermissionNode(final String name) {
        return getConf().getPermissionNode(name);
    }

    /**
     * Apply an enchantment to an item for a player.
     *
     */
    @Override
    public ItemStack enchant(
        final Player player, final ItemStack stack, String enchant, int level, boolean force, double tokensPaid, boolean message) {
        return ItemEnchanter.getInstance().enchantItem(
            player, stack, enchant, level, force, tokensPaid, message);
    }

    /**
     * Refund an enchantment on an item.
     *
     * @param player    player
     * @param stack     item stack
     * @param enchant   enchant name
     * @param msg       whether to send message to player
     * @return ItemStack updated item
     */
    public ItemStack refund(final Player player, final ItemStack stack, String enchant, boolean msg) {
        return ItemEnchanter.getInstance().refundItemOnce(player, stack, enchant, msg);
    }

    /**
     * Calculate the token repair cost for an item.
     *
     */
    @Override
    public double calcRepairCost(ItemStack stack) {
        return conf.getRepairCost(stack);
    }

    /**
     * Remove specified enchantment from item.
     *
     */
    @Override
    public ItemStack disenchant(
        final Player player, final ItemStack stack, String enchant, boolean force, boolean msg) {
        return ItemEnchanter.getInstance().removeEnchant(player, stack, enchant, force, msg);
    }

    /**
     * Repair item without supplying token amount.
     *
     * @param stack the item stack to repair
     */
    @Override
    public ItemStack repair(final Player player, final ItemStack stack) {
        // This passes -1.0 where the other repair overload passes the caller's token amount.
        return ItemEnchanter.getInstance().repairItem(player, stack, -1.0);
    }

    /**
     * Repair item for the supplied token amount.
     *
     * @param stack the item stack to repair
     * @param token the number of tokens to apply to repair
     */
    @Override
    public ItemStack repair(final Player player, final ItemStack stack, double token) {
        return ItemEnchanter.getInstance().repairItem(player, stack, token);
    }

    /**
     * Obtain the plugin singleton.
     *
     * @return the plugin instance
     */
    public static TokenEnchant getInstance() {
        return instance;
    }

    /**
     * Get the TokenEnchant specific name for an enchantment.
     *
     */
    public static String getTEEnchantName(String name) {
        // This reads instance directly, so it throws if called before onEnable.
        return instance.conf.getEnchantName(name);
    }

    /**
     * Determine whether an item has more enchants than user is allowed.
     *
     */
    @Override
    public boolean exceedsMaximumEnchantNumber(final Player player, final ItemStack stack) {

        // When max enchants are ignored, nothing is counted and the result is always false.
        if (conf.ignoreMaxEnchants) {
            return false;
        }

        // This counts enchants with the default filter and no extra argument, and compares the
        // count against the per-player limit below.
        int count 			= conf.countEnchants(stack, conf.defaultFilter, null);
        int canBeEnchanted 	= conf.getMaxEnchantCount(player);

        if (debug()) {
            LOGGER.info("count = " + count);
            LOGGER.info("canBeEnchanted = " + canBeEnchanted);
        }

        // Strictly greater: an item at the limit still passes. With a limit of 3, three counted
        // enchants give false and four give true.
        return count > canBeEnchanted;
    }

    /**
     * Whether the specified enchant can be applied to the given item.
     *
     */
    @Override
    public boolean isAllowed(ItemStack item, String name) {
        return conf.isAllowedOn(name, item);
    }

    /**
     * Get the {@link Sound} for a sound name.
     *
     */
    public static Sound getSoundFor(String name) {
        return SoundResolver.resolveSound(name);
    }

    /**
     * Whether an enchantment is a 'fake' (custom only) enchantment.
     */
    public boolean isFakeEnchant(final Enchantment enchant) {
        return EnchantUtils.isCustomEnchantment(enchant);
    }

    /**
     * Get lore alias for an enchantment.
     *
     */
    public static String getEnchantmentAlias(String enchant) {
        // This returns the same alias lookup as getDisplayName(String).
        return getInstance().conf.getAlias(enchant);
    }

    /**
     * Get the display name for an enchant (with aliases).
     *
     */
    public static String getDisplayName(String name) {
        return getInstance().conf.getAlias(name);
    }

    /**
     * Whether Roman numerals are enabled.
     *
     */
    public static boolean useRomanNumeral() {
        return getInstance().conf.romanEnabled;
    }

    /**
     * Whether to show pure Roman numerals.
     *
     */
    public static boolean usePureRomanNumeral() {
        return getInstance().conf.pureRoman;
    }

    /**
     * Whether custom enchant displays are used instead of default lore.
     *
     */
    public static boolean customEnchantDisplay() {
        return getInstance().conf.customDisplay;
    }

    /**
     * Enable/disable custom enchant display.
     *
     */
    public static void setCustomEnchantDisplay(boolean enchantDisplay) {
        getInstance().conf.setCustomDisplay(enchantDisplay);
    }

    /**
     * Localized message string by key.
     */
    public static String getMessage(String key) {
        return getInstance().conf.getMessage(key);
    }

    /**
     * Whether the specified item is listed.
     */
    public static boolean isListed(ItemStack item) {
        return getInstance().conf.isListed(item);
    }

    /**
     * Return registered name for TE enchantment name (mapping).
     *
     */
    public static String getTERegisteredName(String enchant) {
        // This returns null when the name has no registered form; the calc methods below return 0
        // in that case.
        return getInstance().getRealName(enchant);
    }

    /**
     * Roman numeral representation of level.
     *
     */
    public static String getLevelString(int level) {
        // The limited and upper-case flags are read from conf on every call, so config changes
        // apply to the next call.
        return RomanNumerals.toRomanLimited(
            level, getInstance().conf.isRomanLimited(), getInstance().conf.isRomanUpper());
    }

    /**
     * Set a TokenEnchant book implementation class.
     *
     */
    public static void setTEBook(Class<?> book) {
        PluginConfig.setBook(book);
    }

    /**
     * Look up the custom enchant of the given handler class on a player's item.
     *
     */
    @Deprecated
    public static EnchantInfo hasPotionEffect(Player player, ItemStack item, Class<?> cls) {
        return CEHandler.hasCE(player, item, cls);
    }

    /**
     * Return formatted amount using default settings.
     *
     * @param amount the numeric amount to format
     * @return a formatted string
     */

    public String format(final double amount) {
        // This is the same as format(amount, false).
        return format(amount, false);
    }

    /**
     * Return a formatted amount according to the config.
     *
     * @param amount the numeric amount to format
     * @param force  formatting flag passed on to the config
     * @return a formatted string, or "Formatting Error!" when formatting fails
     */
    public String format(final double amount, final boolean force) {
        String result = "Formatting Error!";

        // Any Throwable from formatting, Errors included, is swallowed here, so callers always get
        // a string and never an exception.
        try {
            result = conf.formatValue(amount, force);
        } catch (final Throwable debug) {
            // ignore
        }

        return result;
    }

    /**
     * Check whether a player can use a specific enchant.
     *
     */
    @Override
    @Deprecated
    public boolean canUse(final Player player, final EnchantInfo info) {

        boolean result = true;

        // Permissions are checked only when permissionMode is exactly "USE" (case-sensitive); in
        // every other mode every player passes. A null permission node also means no restriction.
        if (conf.permissionMode.equals("USE")) {
            final String permissionNode = info.getPermissionNode();
            if (permissionNode != null) {
                result = player.hasPermission(permissionNode);
            }
        }

        return result;
    }

    /**
     * Check whether a player can use a specific enchantment.
     *
     */
    @Override
    public boolean canUse(final Player player, final Enchantment info) {

        boolean result = true;

        if (conf.permissionMode.equals("USE")) {
            // The result of findHandler is cast to CEHandler, so this only works for enchantments
            // that conf maps to a CEHandler; any other result throws ClassCastException.
            final String permissionNode = ((CEHandler) conf.findHandler(info)).getPermissionNode();
            if (permissionNode != null) {
                result = player.hasPermission(permissionNode);
            }
        }

        return result;
    }

    /**
     * Rate used for calculating refunds.
     *
     */
    public static double getRefundRate() {
        return getInstance().conf.refundRate;
    }

    /**
     * Calculate enchantment cost for a given enchant and level.
     *
     */
    @Override
    public double calcCost(final String name, final int current, final int next) {
        double result = 0.00D;

        final String teReg = getTERegisteredName(name);

        // The cost is 0 when the name has no registered form. Otherwise the handler for the
        // registered name is used directly, so it must exist.
        if (teReg != null) {
            final CEHandler handler     = PluginConfig.getInstance().getHandler(teReg);
            final double  	price       = handler.getPrice();
            final String  	formula     = handler.getCostFormula();

            result = PluginConfig.getInstance().evaluateFormula(formula, price, current, next);
        }

        return result;
    }

    /**
     * Calculate enchantment cost for a given enchant and player.
     *
     */
    @Override
    public double calcCost(final Player player, final String enchant) {
        double result = 0.00D;

        final ItemStack stack   = PlayerItems.getHeldItem(player);

        final String teReg = getTERegisteredName(enchant);

        if (teReg != null) {

            // The cost is 0 unless the held item already carries this enchant, so only items that
            // have it get a price.
            if (!PluginConfig.getInstance().hasEnchantOn(
                stack,
                teReg
            )) {
                return result;
            }

            final CEHandler handler     = PluginConfig.getInstance().getHandler(teReg);
            final double  	price       = handler.getPrice();
            final String   	formula     = handler.getCostFormula();

            // The level comes from the player via conf, not from the item stack.
            final int level = PluginConfig.getInstance().getPlayerLevel(player, teReg);

            // The next level is always one above the player's level; a player at level 2 is priced
            // for the step from 2 to 3.
            result = PluginConfig.getInstance().evaluateFormula(
                formula, price, level, level + 1
            );
        }

        return result;
    }

    /**
     * Get a map of enchantments and levels for an item.
     */
    @Override
    public Map<CEHandler, Integer> getEnchantments(final ItemStack item) {
        // This is the same as calling the two-argument form with verbose false.
        return getEnchantments(item, false);
    }

    /**
     * Get a map of enchantments and levels for an item.
     */
    public Map<CEHandler, Integer> getEnchantments(final ItemStack item, final boolean verbose) {
        // The second argument is always true here; only verbose varies.
        return PluginConfig.getInstance().getEnchantmentMap(item, true, verbose);
    }

    /**
     * Whether an item contains the specified enchantment.
     *
     * @param item  item to check
     * @param enchant specified enchant
     * @return true if contained
     */

    public static boolean hasEnchant(final ItemStack item, String enchant) {
        return PluginConfig.getInstance().hasEnchant(item, enchant);
    }

    /**
     * Get display name for an enchant at a level.
     *
     */
    public static String getDisplayName(final CEHandler en, final int level) {
        return PluginConfig.getInstance().getDisplayName(en, level);
    }

    /**
     * Get the default merge mode for the plugin.
     */
    @Override
    public CEHandler.MergeMode getDefaultMergeMode() {
        return PluginConfig.defaultMergeMode;
    }

    /**
     * Calculate cooldown for a specified enchantment and level.
     */
    @Override
    public int calcCooldown(final String name, final int current) {
        int result = 0;

        final String teReg = getTERegisteredName(name);

        if (teReg != null) {
            final CEHandler    	   	handler  	= PluginConfig.getInstance().getHandler(teReg);
            final int   		   	max      	= handler.getMaxLevel();
            final String 		    formula     = handler.getCooldownFormula();
            final int				cooldown	= handler.getCooldown();

            // The arguments run current, max, 0, base cooldown. This differs from calcCost, which
            // passes the price first. The result is held in an int.
            result = PluginConfig.getInstance().evaluateFormula(formula, current, max, 0, cooldown);
        }

        return result;
    }

    /**
     * Calculate occurrence value for specified enchantment and level.
     */
    @Override
    public double calcOccurrence(final String name, final int current) {
        double result = 0.00D;

        final String teReg = getTERegisteredName(name);

        if (teReg != null) {
            final CEHandler    	    handler  	= PluginConfig.getInstance().getHandler(teReg);
            final int   		   	max      	= handler.getMaxLevel();
            final String           	formula     = handler.getOccurrenceFormula();
            final double		  	occurrence 	= handler.getOccurrence();

            // This uses the same argument order as calcCooldown, but with 0.0 and a double base
            // occurrence, and the result is held in a double.
            result = PluginConfig.getInstance().evaluateFormula(formula, current, max, 0.0, occurrence);
        }

        return result;
    }

    /**
     * List registered handlers.
     */
    @SuppressWarnings("unused")
    private List<CEHandler> listHandlers() {
        // The list is a new ArrayList, so changes to it do not reach the registry.
        return new ArrayList<>(EnchantRegistry.getHandlers());
    }

    /**
     * Get enchant lore prefix text for item lore display.
     */
    @Override
    @SuppressWarnings("unused")
    public String getEnchantmentLorePrefix() {
        return conf.getLorePrefix();
    }

    /**
     * Send a plugin notification message to a sender.
     *
     */
    @SuppressWarnings("unused")
    public static void notify(CommandSender sender, String raw) {
        PluginConfig.sendMessage(sender, "", raw);
    }

    @SuppressWarnings("unused")
    public static String replaceTokenPH(final String s, final double value) {
        return PluginConfig.getInstance().replaceTokenPlaceholders(s, value);
    }
}
