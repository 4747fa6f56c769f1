/*
 * Reads the plugin's settings into fields in applyConfig and hands them out through small getters,
 * many of which are other names for one value or lookup. A static instance lets static helpers
 * reach the current config. loadAliases runs after construction: it loads enchant ids and handlers
 * into EnchantRegistry, builds the lore add-on before the add-ons are enabled, registers the
 * listeners and starts token storage; shutdown stops these again. Most enchant questions go
 * through getHandler, which finds a handler by name, alias or enchantment name. Costs, cooldowns
 * and occurrences come from configurable formulas, which the private Formula parser evaluates.
 */
package com.welvinia.tokenenchant;

import com.welvinia.tokenenchant.addon.EnchantAddOn;
import com.welvinia.tokenenchant.addon.EnchantLoreHandler;
import com.welvinia.tokenenchant.addon.TokenMultiplierHandler;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.config.MessageConfig;
import com.welvinia.tokenenchant.core.integration.hook.ProtectionHook;
import com.welvinia.tokenenchant.core.internal.io.ItemUtil;
import com.welvinia.tokenenchant.event.listener.EventRegistrar;
import com.welvinia.tokenenchant.listener.AnvilClickListener;
import com.welvinia.tokenenchant.listener.AnvilTokenListener;
import com.welvinia.tokenenchant.listener.ArmorDispenseListener;
import com.welvinia.tokenenchant.listener.BlockExplodeListener;
import com.welvinia.tokenenchant.listener.GrindstoneListener;
import com.welvinia.tokenenchant.listener.InventoryClickListener;
import com.welvinia.tokenenchant.listener.MerchantListener;
import com.welvinia.tokenenchant.listener.SignMoveListener;
import com.welvinia.tokenenchant.listener.SignShopListener;
import com.welvinia.tokenenchant.listener.TokenChequeListener;
import com.welvinia.tokenenchant.listener.TokenItemListener;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.registry.EnchantIdStore;
import com.welvinia.tokenenchant.registry.EnchantRegistry;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.util.text.message.MessageSender;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's configuration: its settings, messages and formats, the enchant lookups through the
 * registry, the enchant state of items, token items and cheques, and the start and stop of the
 * parts that the plugin runs (token storage, enchant handlers, add-ons, listeners).
 */
public class PluginConfig extends MessageConfig {

    /** The instance, for the static accessors. */
    private static PluginConfig instance;

    /** The names of the players seen, for tab completion. */
    private static final Set<String> playerNames = new HashSet<>();

    /** How the messages are shown; each is the mode argument of a MessageSender.send. */
    public static MessageType messageStyle = MessageType.DEFAULT;
    public static MessageType messageOptions = MessageType.DEFAULT;
    public static MessageType prefix = MessageType.DEFAULT;
    public static MessageType messageType = MessageType.DEFAULT;
    public static MessageType messageFormat = MessageType.DEFAULT;
    public static MessageType messagePrefix = MessageType.DEFAULT;
    /**
     * Of these fields, only messageMode is read in this class, by sendMessage. applyConfig sets
     * none of them, so they keep DEFAULT unless other code assigns them.
     */
    public static MessageType messageMode = MessageType.DEFAULT;
    public static MessageType PREFIX = MessageType.DEFAULT;

    /** How the levels of one enchantment on two combined items merge. */
    public static CEHandler.MergeMode defaultMergeMode;

    /** Whether the drops of blocks broken by TEBlockExplodeEvent are handled, and go to the player. */
    public static boolean enabled;
    public static boolean pickupDrops;

    // Settings read by the API (TokenEnchant)
    boolean ignoreMaxEnchants;
    /**
     * Read from max-enchants.count-vanilla. canEnchant passes it to countEnchants as
     * includeVanilla, so vanilla enchantments count toward the limit only when it is true.
     */
    boolean defaultFilter;
    /**
     * getPermission compares it with "USE", case kept. Any other value, including the default
     * ENCHANT, makes enchanting need the enchantment's permission node.
     */
    String permissionMode;
    boolean romanEnabled;
    boolean pureRoman;
    boolean customDisplay;
    double refundRate;

    /**
     * Uppercased when read, then compared in loadAliases with VAULT and MYSQL to pick the two
     * flags given to TokenHandler.create.
     */
    private String storage;
    private boolean nmsEnchantments;
    private String currencyName;
    private boolean numberFormatEnabled;
    private String numberPattern;
    private int maxEnchants;
    private boolean capAtMaxLevel;
    private boolean ignoreMaxLevel;
    private boolean hideEnchants;
    private boolean allowRemoval;
    private List<String> enchantableItems;
    private List<String> disabledWorlds;
    /**
     * The fallback for calculateCost when no formula is given. With the default "price", every
     * level costs the enchantment's price, so going from level 2 to 5 costs three times the price.
     */
    private String costFormula;
    /**
     * Fallbacks for the cooldown and occurrence overloads of evaluateFormula. The default "base"
     * returns the base argument unchanged at every level.
     */
    private String cooldownFormula;
    private String occurrenceFormula;
    private double repairCostPerPoint;
    private double minRepairBalance;
    private String qualityFormat;
    private int qualityLimit;
    private String lorePrefix;
    private String loreFormat;
    private boolean hideVanillaEnchants;
    private boolean clearEffectsOnJoin;
    private boolean ignoreSelfProjectiles;
    private List<String> infoLines;
    private ItemStack tokenItem;
    /**
     * A double: getTokenValue() returns it as is, while getPrice truncates it, so 2.9 gives a
     * price of 2.
     */
    private double tokenValue;
    private Material chequeMaterial;
    private String chequeName;
    private List<String> chequeLore;
    private String enchantSign;
    private String shopSign;
    private String sellSign;
    private String upgradeSign;
    private String repairSign;
    private int itemCost;
    private int levelsPerToken;
    private String tokensPlaceholder;
    private String namePlaceholder;
    private String balancePlaceholder;
    private String levelPlaceholder;
    private String costPlaceholder;
    private String reloadMessage;

    /** The lore add-on, which writes the enchant lines of items. */
    private EnchantLoreHandler loreHandler;

    /** The listeners registered at start. */
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * Creates the config from the plugin's configuration.
     *
     * @param plugin
     *          the plugin
     * @param configuration
     *          the plugin's configuration
     */
    public PluginConfig(final JavaPlugin plugin, final FileConfiguration configuration) {
        super(plugin, configuration);

        // Set only after super(...) returns, so code that the MessageConfig constructor reaches
        // through getInstance still sees the previous config, or null. Each new config replaces
        // the one that the static methods use.
        instance = this;
    }

    /**
     * Reads the settings.
     *
     * @param conf
     *          the plugin's configuration
     */
    @Override
    protected void applyConfig(final FileConfiguration conf) {
        // Uppercased so that the exact comparisons with "VAULT" and "MYSQL" in loadAliases work
        // whatever case the setting is written in.
        storage = conf.getString("token-storage", "FILE").toUpperCase();
        nmsEnchantments = conf.getBoolean("nms-enchantments", false);
        currencyName = conf.getString("currency-name", "Tokens");
        numberFormatEnabled = conf.getBoolean("number-format.enabled", true);
        numberPattern = conf.getString("number-format.pattern", "#,##0.##");
        permissionMode = conf.getString("permission-mode", "ENCHANT");
        refundRate = conf.getDouble("refund-rate", 0.5);
        romanEnabled = conf.getBoolean("roman-numerals.enabled", false);
        pureRoman = conf.getBoolean("roman-numerals.pure", false);
        customDisplay = conf.getBoolean("custom-display", true);
        ignoreMaxEnchants = conf.getBoolean("max-enchants.ignore", true);
        maxEnchants = conf.getInt("max-enchants.limit", 10);
        defaultFilter = conf.getBoolean("max-enchants.count-vanilla", false);
        capAtMaxLevel = conf.getBoolean("enchanting.cap-at-max-level", true);
        ignoreMaxLevel = conf.getBoolean("enchanting.ignore-max-level", false);
        hideEnchants = conf.getBoolean("enchanting.hide-enchants", false);
        allowRemoval = conf.getBoolean("enchanting.allow-removal", true);
        enchantableItems = readStringList(conf, "enchantable-items");
        disabledWorlds = readStringList(conf, "disabled-worlds");
        costFormula = conf.getString("formulas.cost", "price");
        cooldownFormula = conf.getString("formulas.cooldown", "base");
        occurrenceFormula = conf.getString("formulas.occurrence", "base");
        repairCostPerPoint = conf.getDouble("repair.cost-per-durability", 0.1);
        minRepairBalance = conf.getDouble("repair.min-balance", 1);
        qualityFormat = conf.getString("quality.format", "0");
        qualityLimit = conf.getInt("quality.limit", 10);
        // The name is uppercased before valueOf, so "max" selects MAX. A name that is no MergeMode
        // throws IllegalArgumentException, and the settings after this line are then not read. The
        // mode is static, so every config shares it.
        defaultMergeMode = CEHandler.MergeMode.valueOf(conf.getString("anvil.merge-mode", "VANILLA").toUpperCase());
        lorePrefix = getColoredString(conf, "lore.prefix", "&7");
        loreFormat = getColoredString(conf, "lore.format", "&7");
        hideVanillaEnchants = conf.getBoolean("lore.hide-vanilla-enchants", false);
        clearEffectsOnJoin = conf.getBoolean("clear-effects-on-join", true);
        ignoreSelfProjectiles = conf.getBoolean("ignore-self-projectiles", true);
        infoLines = readColoredList(conf, "info-lines");
        tokensPlaceholder = conf.getString("placeholders.tokens", "{tokens}");
        namePlaceholder = conf.getString("placeholders.player", "{player}");
        balancePlaceholder = conf.getString("placeholders.balance", "{balance}");
        levelPlaceholder = conf.getString("placeholders.level", "{level}");
        costPlaceholder = conf.getString("placeholders.cost", "{cost}");
        // The template that getTokenItem clones and isTokenItem compares with. isSimilar also
        // compares name and lore, so token items made before these settings change and are
        // reloaded no longer count as token items.
        tokenItem = new ItemStack(Material.matchMaterial(conf.getString("token-item.material", "EMERALD")));
        final ItemMeta meta = tokenItem.getItemMeta();
        meta.setDisplayName(getColoredString(conf, "token-item.name", "&aToken"));
        meta.setLore(readColoredList(conf, "token-item.lore"));
        tokenItem.setItemMeta(meta);
        tokenValue = conf.getDouble("token-item.value", 1);
        chequeMaterial = Material.matchMaterial(conf.getString("cheque.material", "PAPER"));
        chequeName = getColoredString(conf, "cheque.name", "&6Token Cheque");
        chequeLore = readColoredList(conf, "cheque.lore");
        enchantSign = getColoredString(conf, "signs.enchant", "[Enchant]");
        shopSign = getColoredString(conf, "signs.shop", "[TokenShop]");
        sellSign = getColoredString(conf, "signs.sell", "[SellItems]");
        upgradeSign = getColoredString(conf, "signs.upgrade", "[Upgrade]");
        repairSign = getColoredString(conf, "signs.repair", "[Repair]");
        itemCost = conf.getInt("signs.item-cost", 10);
        levelsPerToken = conf.getInt("levels-per-token", 5);
        // Static, like pickupDrops, so code that holds no config can read them; the last
        // applyConfig to run sets them.
        enabled = conf.getBoolean("explode-drops.enabled", true);
        pickupDrops = conf.getBoolean("explode-drops.pickup", false);
        reloadMessage = getColoredString(conf, "reload-message", "");

        // Event priorities are optional. Each value is uppercased and must name an EventPriority,
        // else valueOf throws IllegalArgumentException. Listeners are registered only in
        // loadAliases, so a priority changed by a reload does not reach the listeners already
        // registered.
        final ConfigurationSection priorities = conf.getConfigurationSection("event-priorities");
        if (priorities != null)
            for (final String key : priorities.getKeys(false))
                putPriority(key, EventPriority.valueOf(priorities.getString(key).toUpperCase()));
    }

    /**
     * The instance.
     *
     * @return the config
     */
    public static PluginConfig getInstance() {
        // Null until the first config is built; current() returns the same field.
        return instance;
    }

    /**
     * The instance.
     *
     * @return the config
     */
    public static PluginConfig current() {
        return instance;
    }

    /**
     * The plugin's last start step: enchant ids and handlers, add-ons, listeners, protection hooks
     * and token storage.
     */
    public static void loadAliases() {
        // Needs a built config whose plugin is a TokenEnchant, or the cast throws
        // ClassCastException. Each call adds a new set of listeners to the list and registers
        // every listener in it, so run it once per start, with shutdown in between.
        final PluginConfig conf = getInstance();
        final TokenEnchant plugin = (TokenEnchant) conf.plugin;

        // A failure to read the id store is only printed, and start-up goes on to load the
        // handlers.
        try {
            EnchantIdStore.load(plugin.getDataFolder());
        } catch (final IOException | InvalidConfigurationException e) {
            e.printStackTrace();
        }

        // The three handler loaders run in the same order as in reload.
        EnchantRegistry.loadHandlers(plugin);
        EnchantRegistry.loadConfigHandlers(plugin);
        EnchantRegistry.loadPotionHandlers(plugin);

        // Kept in a field before the add-ons load, because updateLore calls it; until loadAliases
        // has run, the field is null.
        conf.loreHandler = new EnchantLoreHandler(plugin, conf);
        AddOn.loadAddOns(plugin, conf, new EnchantAddOn(plugin, conf), new TokenMultiplierHandler(plugin, conf),
            conf.loreHandler);
        AddOn.enableAddOns();

        // One anvil listener: both would take the anvil's result into the inventory, twice on one click
        // (PrepareAnvilEvent exists from 1.9 on); ArmorDispenseListener registers the handlers it inherits
        // from ArmorEnchantListener, which registered too would apply and remove each effect twice.
        conf.listeners.add(VersionChecker.isServerVersionAtLeast(1, 9) ? new AnvilTokenListener(plugin, conf)
            : new AnvilClickListener(plugin, conf));
        conf.listeners.add(new ArmorDispenseListener(plugin, conf));
        conf.listeners.add(new GrindstoneListener(plugin, conf));
        conf.listeners.add(new InventoryClickListener(plugin, conf));
        conf.listeners.add(new SignMoveListener(plugin, conf));
        conf.listeners.add(new SignShopListener(plugin, conf));
        conf.listeners.add(new TokenChequeListener(plugin, conf));
        conf.listeners.add(new TokenItemListener(plugin, conf));
        conf.listeners.add(new BlockExplodeListener(plugin, conf));
        conf.listeners.add(new MerchantListener(plugin, conf));
        // Registered in list order with the config's priorities; shutdown unregisters exactly this
        // list.
        for (final Listener listener : conf.listeners)
            EventRegistrar.registerListener(listener, plugin, conf.getPriorities());

        // The returned instance is not kept; only the call is made here, during start-up.
        ProtectionHook.getInstance();

        // storage is already uppercase, so "vault" gives (false, false), "mysql" gives (true,
        // true), and any other value, such as the default FILE, gives (true, false).
        TokenHandler.create(plugin, !conf.storage.equals("VAULT"), conf.storage.equals("MYSQL"));
        TokenHandler.getInstance().onEnable();
    }

    /**
     * Stops what loadAliases started: token storage (saved), listeners, enchant handlers and ids.
     */
    public void shutdown() {
        if (TokenHandler.getInstance() != null)
            TokenHandler.getInstance().onDisable();

        for (final Listener listener : listeners)
            EventRegistrar.unregisterListener(listener);
        // Cleared so that a later loadAliases on this config does not register these listeners
        // again alongside the new ones.
        listeners.clear();

        EnchantRegistry.unloadAll();
        EnchantIdStore.save();
    }

    /**
     * Reloads the configuration, then the enchant handlers, which read their settings from the
     * configuration that the reload replaces.
     */
    @Override
    public void reload() {
        // Only the configuration and the enchant handlers are renewed. Listeners, add-ons, the id
        // store and token storage stay as loadAliases left them, so a changed token-storage or
        // event priority takes effect only at the next start.
        super.reload();
        EnchantRegistry.unloadAll();
        EnchantRegistry.loadHandlers((TokenEnchant) plugin);
        EnchantRegistry.loadConfigHandlers((TokenEnchant) plugin);
        EnchantRegistry.loadPotionHandlers((TokenEnchant) plugin);
    }

    /**
     * Reloads the configuration and tells the sender.
     *
     * @param sender
     *          the sender
     */
    public void reload(final CommandSender sender) {
        reload();
        sendNonEmpty(sender, reloadMessage);
    }

    /**
     * Takes the book class set through the API; nothing reads it.
     *
     * @param book
     *          the class
     */
    public static void setBook(final Class<?> book) {
    }

    /**
     * Sends a message; nothing for an empty one.
     *
     * @param sender
     *          who receives it
     * @param tag
     *          the name of the message
     * @param message
     *          the text
     */
    public static void sendMessage(final CommandSender sender, final String tag, final String message) {
        // The tag is not passed on; the static messageMode decides how the text is shown.
        MessageSender.send(sender, message, messageMode);
    }

    /**
     * Sends a message; nothing for an empty one.
     *
     * @param sender
     *          who receives it
     * @param tag
     *          the name of the message
     * @param message
     *          the text
     */
    public static void send(final CommandSender sender, final String tag, final String message) {
        sendMessage(sender, tag, message);
    }

    /**
     * The names of the online players and of the players seen.
     *
     * @return the names
     */
    public static Collection<String> getPlayerNames() {
        // The TreeSet sorts case-sensitively and drops duplicates, so an online player who is also
        // cached appears once, and "Bob" comes before "alice".
        final Set<String> names = new TreeSet<>(playerNames);
        for (final Player player : Bukkit.getOnlinePlayers())
            names.add(player.getName());
        return names;
    }

    /**
     * The tab completions for a player argument.
     *
     * @return the player names
     */
    public static Collection<String> getTabOptions() {
        return getPlayerNames();
    }

    /**
     * Remembers a player's name.
     *
     * @param name
     *          the name
     */
    public static void cachePlayerName(final String name) {
        // The set only grows: names stay after their players leave, so tab completion keeps
        // offering them for as long as the class is loaded.
        playerNames.add(name);
    }

    // Messages

    /**
     * Gets a message.
     *
     * @param key
     *          the message key
     * @param def
     *          the text when none is set
     * @return the message
     */
    public String getMessage(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    /**
     * This and the other message getters down to getString(String) are other names for
     * MessageConfig's getTranslatedString (with a default) or getMessage (without one).
     */
    public String getMessageOrDefault(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getMessageTemplate(final String key) {
        return getMessage(key);
    }

    public String getMessageText(final String key) {
        return getMessage(key);
    }

    public String getMessageText(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getRawMessage(final String key) {
        return getMessage(key);
    }

    public String getFormattedMessage(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getCommandMessage(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getUsage(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getString(final String key, final String def) {
        return getTranslatedString(key, def);
    }

    public String getString(final String key) {
        return getMessage(key);
    }

    // Formatting

    /**
     * Formats a token amount.
     *
     * @param value
     *          the amount
     * @return the text
     */
    public String formatValue(final double value) {
        return formatValue(value, false);
    }

    /**
     * Formats a token amount with the configured number format, or always with force.
     *
     * @param value
     *          the amount
     * @param force
     *          format even when the number format is off
     * @return the text
     */
    public String formatValue(final double value, final boolean force) {
        // A new DecimalFormat on each call picks up a pattern changed by a reload. With the
        // default "#,##0.##", 1234.5 gives "1,234.5" and 0.125 gives "0.12" (half-even rounding),
        // with separators that follow the default locale. With formatting off, String.valueOf
        // turns 1000 into "1000.0".
        return force || numberFormatEnabled ? new DecimalFormat(numberPattern).format(value) : String.valueOf(value);
    }

    /**
     * Puts the formatted token amount in place of the tokens placeholder.
     *
     * @param message
     *          the message
     * @param value
     *          the amount
     * @return the message
     */
    public String replaceTokenPlaceholders(final String message, final double value) {
        // Replaces every occurrence of the tokens placeholder. The five methods below do exactly
        // this, while formatAmount(double) only formats.
        return message.replace(tokensPlaceholder, formatValue(value));
    }

    public String format(final String message, final double value) {
        return replaceTokenPlaceholders(message, value);
    }

    public String formatMessage(final String message, final double value) {
        return replaceTokenPlaceholders(message, value);
    }

    public String formatTokens(final String message, final double value) {
        return replaceTokenPlaceholders(message, value);
    }

    public String formatAmount(final String message, final double value) {
        return replaceTokenPlaceholders(message, value);
    }

    public String replaceAmount(final String message, final double value) {
        return replaceTokenPlaceholders(message, value);
    }

    public String formatAmount(final double value) {
        return formatValue(value);
    }

    public String getCurrencyName() {
        return currencyName;
    }

    // Enchant lookup

    /**
     * The handler registered under the name, or whose name, alias or enchantment name it is.
     *
     * @param name
     *          the name
     * @return the handler, or null
     */
    public CEHandler getHandler(final String name) {
        // Null in, null out. The registry's own lookup by name is tried first. The handlers are
        // then scanned for a case-ignoring match on name, alias or enchantment name, and the first
        // in registry order wins, so a handler whose alias equals another's name can shadow it.
        // Aliases are compared as stored, colour codes included, unlike in getHandlerByLore.
        if (name == null)
            return null;

        final EnchantHandler handler = EnchantRegistry.getHandler(name);
        if (handler != null)
            return handler;

        for (final EnchantHandler h : EnchantRegistry.getHandlers())
            if (name.equalsIgnoreCase(h.getName()) || name.equalsIgnoreCase(h.getAlias())
                || (h.getEnchantment() != null && name.equalsIgnoreCase(h.getEnchantment().getName())))
                return h;

        return null;
    }

    /**
     * The handler of the enchantment.
     *
     * @param enchantment
     *          the enchantment
     * @return the handler, or null
     */
    public CEHandler getHandler(final Enchantment enchantment) {
        // Matches each handler's enchantment by equals, in registry order. Handlers without one
        // never match, and a null enchantment throws NullPointerException from the equals call.
        for (final EnchantHandler h : EnchantRegistry.getHandlers())
            if (enchantment.equals(h.getEnchantment()))
                return h;

        return null;
    }

    public Object findHandler(final Enchantment enchantment) {
        return getHandler(enchantment);
    }

    /**
     * The name the enchantment is registered under.
     *
     * @param name
     *          a name, alias or enchantment name
     * @return the registered name, or null
     */
    public String getRealName(final String name) {
        final CEHandler handler = getHandler(name);
        // Turns any spelling that getHandler accepts into the registered name, for example an
        // alias or a name in another case; null when nothing matches.
        return handler != null ? handler.getName() : null;
    }

    public String getEnchantName(final String name) {
        return getRealName(name);
    }

    public String getRegisteredName(final String name) {
        return getRealName(name);
    }

    public String resolveEnchantName(final String name) {
        return getRealName(name);
    }

    public String findKey(final String line) {
        // Colour codes are stripped first, so a coloured sign or lore line such as a green "Speed"
        // resolves like the plain word.
        return getRealName(ChatColor.stripColor(line));
    }

    /**
     * The alias of the enchantment, else the name given.
     *
     * @param name
     *          the name
     * @return the alias
     */
    public String getAlias(final String name) {
        final CEHandler handler = getHandler(name);
        // For an unknown name, or a handler without an alias, the argument comes back as given,
        // not as the registered name.
        return handler != null && handler.getAlias() != null ? handler.getAlias() : name;
    }

    public String getDisplayName(final String name) {
        return getAlias(name);
    }

    /**
     * The alias and the level text.
     *
     * @param handler
     *          the handler
     * @param level
     *          the level
     * @return the display name
     */
    public String getDisplayName(final CEHandler handler, final int level) {
        // For example, a handler aliased "Haste" at level 3 gives "Haste " followed by
        // getLevelString(3).
        return getAlias(handler.getName()) + " " + TokenEnchant.getLevelString(level);
    }

    public int getMaxLevelFor(final String name) {
        final CEHandler handler = getHandler(name);
        // This and the per-name getters below give 0 or null for an unknown name, so a caller
        // cannot tell that apart from a handler whose value is 0 or null.
        return handler != null ? handler.getMaxLevel() : 0;
    }

    public String getDescriptionFor(final String name) {
        final CEHandler handler = getHandler(name);
        return handler != null ? handler.getDescription() : null;
    }

    public String getVersionFor(final String name) {
        final CEHandler handler = getHandler(name);
        return handler != null ? handler.getVersion() : null;
    }

    public String getPermissionNode(final String name) {
        final CEHandler handler = getHandler(name);
        return handler != null ? handler.getPermissionNode() : null;
    }

    /**
     * The permission needed to enchant; none in the USE permission mode, where it is needed to use
     * the enchantment.
     *
     * @param name
     *          the enchantment
     * @return the permission, or null
     */
    public String getPermission(final String name) {
        // The comparison is case-sensitive: a permission-mode of "use" leaves the permission node
        // required.
        return permissionMode.equals("USE") ? null : getPermissionNode(name);
    }

    public double getPriceFor(final String name) {
        final CEHandler handler = getHandler(name);
        return handler != null ? handler.getPrice() : 0;
    }

    public String getCostFormulaFor(final String name) {
        final CEHandler handler = getHandler(name);
        return handler != null ? handler.getCostFormula() : null;
    }

    /**
     * Whether the enchantment exists and works at the location (its world is not disabled).
     *
     * @param name
     *          the enchantment
     * @param location
     *          the location
     * @return true when valid
     */
    public boolean isValid(final String name, final Location location) {
        // Needs a location with a world. Disabled worlds are matched by exact name, case kept.
        return getHandler(name) != null && !disabledWorlds.contains(location.getWorld().getName());
    }

    public Set<String> getEnchantNames() {
        // A sorted copy, so changing it does not touch the registry.
        return new TreeSet<>(EnchantRegistry.getHandlerNames());
    }

    public Set<String> getEnchantmentKeys() {
        return getEnchantNames();
    }

    public List<String> getInfoLines() {
        return infoLines;
    }

    /**
     * The handler whose lore line the text is (alias or name, then the level).
     *
     * @param text
     *          the lore line without colours and prefix
     * @return the handler, or null
     */
    public CEHandler getHandlerByLore(final String text) {
        // The alias is colour-translated and then stripped, so it compares like plain lore text. A
        // line matches when it is the name exactly, or the name followed by a space and more:
        // "haste iv" matches Haste, but "hasten" does not. The first match in registry order wins,
        // so with aliases "Fire" and "Fire Aspect", the line "Fire Aspect II" goes to whichever
        // comes first.
        for (final EnchantHandler h : EnchantRegistry.getHandlers()) {
            final String name = h.getAlias() != null
                ? ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', h.getAlias())) : h.getName();
            if (text.equalsIgnoreCase(name) || text.toLowerCase().startsWith(name.toLowerCase() + " "))
                return h;
        }

        return null;
    }

    // Item enchant state

    /**
     * The enchantments of the item that have a handler.
     *
     * @param item
     *          the item
     * @param includeVanilla
     *          also the vanilla enchantments
     * @param verbose
     *          log them
     * @return handler to level
     */
    public Map<CEHandler, Integer> getEnchantmentMap(final ItemStack item, final boolean includeVanilla,
        final boolean verbose) {
        // Insertion-ordered, so callers see the enchantments in the order that EnchantUtils lists
        // them.
        final Map<CEHandler, Integer> result = new LinkedHashMap<>();
        if (item == null)
            return result;

        for (final Map.Entry<Enchantment, Integer> entry : EnchantUtils.getEnchantmentMap(item).entrySet()) {
            final CEHandler handler = getHandler(entry.getKey());
            // Enchantments without a handler are dropped; handlers marked vanilla come through
            // only with includeVanilla.
            if (handler != null && (includeVanilla || !handler.isVanilla()))
                result.put(handler, entry.getValue());
        }

        if (verbose)
            for (final Map.Entry<CEHandler, Integer> entry : result.entrySet())
                TokenEnchant.LOGGER.info(entry.getKey().getName() + " = " + entry.getValue());

        return result;
    }

    public Map<CEHandler, Integer> getEnchantMap(final ItemStack item, final boolean includeVanilla) {
        return getEnchantmentMap(item, includeVanilla, false);
    }

    public Map<CEHandler, Integer> getEnchantments(final ItemStack item) {
        return getEnchantmentMap(item, true, false);
    }

    public Map<CEHandler, Integer> getEnchantments(final ItemStack item, final boolean includeVanilla) {
        return getEnchantmentMap(item, includeVanilla, false);
    }

    /**
     * The enchantments of the item that have a handler.
     *
     * @param item
     *          the item
     * @param includeVanilla
     *          also the vanilla enchantments
     * @param verbose
     *          log them
     * @param onlyApplicable
     *          only those allowed on the item
     * @param tagged
     *          the item carries the plugin's tag: all its enchantments count, vanilla ones too
     * @return handler to level
     */
    public Map<CEHandler, Integer> getEnchantments(final ItemStack item, final boolean includeVanilla,
        final boolean verbose, final boolean onlyApplicable, final boolean tagged) {
        // tagged widens includeVanilla: a tagged item yields its vanilla enchantments even when
        // includeVanilla is false.
        final Map<CEHandler, Integer> result = getEnchantmentMap(item, includeVanilla || tagged, verbose);
        if (onlyApplicable)
            result.keySet().removeIf(handler -> !handler.allowed(item));
        return result;
    }

    public boolean hasItemTag(final ItemStack item, final String tag) {
        return ItemUtil.hasTag(item, tag);
    }

    /**
     * Whether the item has the named enchantment.
     *
     * @param item
     *          the item
     * @param name
     *          the enchantment
     * @return true when it has
     */
    public boolean hasEnchantOn(final ItemStack item, final String name) {
        final CEHandler handler = getHandler(name);
        // False for a null item, an unknown name or a handler without an Enchantment, all checked
        // before EnchantUtils is asked.
        return item != null && handler != null && handler.getEnchantment() != null
            && EnchantUtils.hasEnchantment(item, handler.getEnchantment());
    }

    public boolean hasEnchant(final ItemStack item, final String name) {
        return hasEnchantOn(item, name);
    }

    /**
     * The level of the named enchantment on the player's held item.
     *
     * @param player
     *          the player
     * @param name
     *          the enchantment
     * @return the level, 0 without it
     */
    public int getPlayerLevel(final Player player, final String name) {
        final ItemStack item = PlayerItems.getHeldItem(player);
        // getHandler runs a second time here for the level. It is reached only after hasEnchantOn
        // has found the handler, so it is not null there.
        return hasEnchantOn(item, name) ? EnchantUtils.getLevel(item, getHandler(name).getEnchantment()) : 0;
    }

    /**
     * Counts the enchantments of the item, except the one named.
     *
     * @param item
     *          the item
     * @param includeVanilla
     *          also the vanilla enchantments
     * @param except
     *          the enchantment not counted, or null
     * @return the count
     */
    public int countEnchants(final ItemStack item, final boolean includeVanilla, final String except) {
        int count = 0;
        // except is compared with the registered name, case kept, so callers pass getRealName's
        // result; null counts every enchantment. An item with Speed and Haste, and except "Speed",
        // counts 1.
        for (final CEHandler handler : getEnchantmentMap(item, includeVanilla, false).keySet())
            if (!handler.getName().equals(except))
                count++;
        return count;
    }

    public int getMaxEnchantCount(final Player player) {
        // The player is not consulted: every player gets max-enchants.limit.
        return maxEnchants;
    }

    public int getMaximumEnchantNumber(final Player player) {
        return getMaxEnchantCount(player);
    }

    public boolean isAllowedOn(final String name, final ItemStack item) {
        final CEHandler handler = getHandler(name);
        return handler != null && handler.allowed(item);
    }

    public boolean isApplicable(final ItemStack item, final String name) {
        return isAllowedOn(name, item);
    }

    /**
     * Whether the item's material is one of the enchantable items (all when none are listed).
     *
     * @param item
     *          the item
     * @return true when listed
     */
    public boolean isListed(final ItemStack item) {
        // Compared with Material.name(), case kept, so the list must hold names such as
        // DIAMOND_PICKAXE.
        return enchantableItems.isEmpty() || enchantableItems.contains(item.getType().name());
    }

    /**
     * Whether the item carries enchantments of the plugin's own.
     *
     * @param item
     *          the item
     * @return true when it does
     */
    public boolean hasCustomEnchants(final ItemStack item) {
        return !getEnchantmentMap(item, false, false).isEmpty();
    }

    // Costs

    /**
     * The cost of the levels above from up to to: the formula summed over each level, with the
     * variables price, level, from and to. A blank formula is the configured cost formula.
     *
     * @param formula
     *          the formula
     * @param price
     *          the enchantment's price
     * @param from
     *          the level before
     * @param to
     *          the level after
     * @return the cost
     */
    public double calculateCost(final String formula, final double price, final int from, final int to) {
        // A formula that is null, empty or only spaces falls back to costFormula.
        final String f = formula == null || formula.trim().isEmpty() ? costFormula : formula;
        final Map<String, Double> variables = new HashMap<>();
        variables.put("price", price);
        variables.put("from", (double) from);
        variables.put("to", (double) to);

        double cost = 0;
        // Sums the formula over each level from from+1 up to to. With "price*level", price 10,
        // from 1 and to 3, levels 2 and 3 give 20 + 30 = 50. When to is not above from, the loop
        // never runs and the cost is 0.
        for (int level = from + 1; level <= to; level++) {
            variables.put("level", (double) level);
            // A new Formula for each level, since a Formula keeps its read position and evaluates
            // only once. A formula that cannot be read throws IllegalArgumentException at the
            // first level.
            cost += new Formula(f, variables).evaluate();
        }
        return cost;
    }

    public double evaluateFormula(final String formula, final double price, final int from, final int to) {
        return calculateCost(formula, price, from, to);
    }

    /**
     * The cooldown: the formula (blank: the configured one) with the variables level, max, min and
     * base.
     */
    public int evaluateFormula(final String formula, final int level, final int max, final int min, final int base) {
        // The argument types choose the overload: int min and base pick this cooldown version,
        // doubles pick the occurrence one below. The cast cuts toward zero, so 2.9 becomes 2 and
        // -0.5 becomes 0.
        return (int) evaluate(formula, cooldownFormula, level, max, min, base);
    }

    /**
     * The occurrence: the formula (blank: the configured one) with the variables level, max, min
     * and base.
     */
    public double evaluateFormula(final String formula, final int level, final int max, final double min,
        final double base) {
        return evaluate(formula, occurrenceFormula, level, max, min, base);
    }

    private double evaluate(final String formula, final String def, final int level, final int max, final double min,
        final double base) {
        // Only level, max, min and base are defined, so a formula that uses price, from or to
        // throws an unknown-variable error here.
        final Map<String, Double> variables = new HashMap<>();
        variables.put("level", (double) level);
        variables.put("max", (double) max);
        variables.put("min", min);
        variables.put("base", base);
        return new Formula(formula == null || formula.trim().isEmpty() ? def : formula, variables).evaluate();
    }

    /**
     * The tokens to repair the item fully: its damage times the cost per durability point; -1 for
     * an item without durability.
     *
     * @param item
     *          the item
     * @return the cost
     */
    public double getRepairCost(final ItemStack item) {
        if (item.getType().getMaxDurability() <= 0)
            return -1;
        // getDurability is the damage taken, so an undamaged item costs 0, and 250 damage at the
        // default 0.1 a point costs 25.
        return item.getDurability() * repairCostPerPoint;
    }

    public double getMinRepairBalance() {
        return minRepairBalance;
    }

    // Enchant rules

    public ItemStack copyItem(final ItemStack item) {
        return item.clone();
    }

    /**
     * Whether the player may enchant the item with the enchantment here: its world is not disabled
     * and the item stays within the enchant limit. An unknown enchantment passes, for its own message.
     *
     * @param player
     *          the player
     * @param item
     *          the item
     * @param name
     *          the registered name
     * @return true when allowed
     */
    public boolean canEnchant(final Player player, final ItemStack item, final String name) {
        // Only a null name passes unchecked; a name that no handler knows fails isValid. The
        // enchantment being added is left out of the count, so raising its level is never blocked.
        // With limit 10, it is allowed when the item has nine others and refused when it has ten.
        // ignoreMaxEnchants, true by default, skips the count.
        return name == null || (isValid(name, player.getLocation())
            && (ignoreMaxEnchants || countEnchants(item, defaultFilter, name) < getMaxEnchantCount(player)));
    }

    /**
     * Whether either enchantment lists the other as a conflict.
     *
     * @param first
     *          an enchantment
     * @param second
     *          another enchantment
     * @return true when they conflict
     */
    public boolean isConflicting(final String first, final String second) {
        // A name never conflicts with itself, case ignored. Each handler is asked about the
        // other's name as given, so a conflict listed on either side is enough.
        if (first.equalsIgnoreCase(second))
            return false;
        final CEHandler a = getHandler(first);
        final CEHandler b = getHandler(second);
        return (a != null && a.hasConflictWith(second)) || (b != null && b.hasConflictWith(first));
    }

    public boolean capAtMaxLevel() {
        return capAtMaxLevel;
    }

    public boolean ignoreMaxLevelCheck() {
        return ignoreMaxLevel;
    }

    public boolean hideEnchants() {
        return hideEnchants;
    }

    public boolean isRemovalAllowed() {
        return allowRemoval;
    }

    public String getQualityFormat() {
        return qualityFormat;
    }

    public int getQualityLimit() {
        return qualityLimit;
    }

    public boolean useNmsEnchantments() {
        return nmsEnchantments;
    }

    // Lore and items

    /**
     * Writes the enchant lines of the item's lore (the lore add-on), when custom display is on or
     * with force.
     *
     * @param item
     *          the item
     * @param withLevel
     *          kept for the callers: the lines always carry the level
     * @param force
     *          write them even when custom display is off
     * @return the item itself when nothing changed, else the changed copy
     */
    public ItemStack updateLore(final ItemStack item, final boolean withLevel, final boolean force) {
        // Null items, air, and any item while custom display is off and force is unset all come
        // back unchanged; withLevel is not used.
        if (item == null || item.getType() == Material.AIR || !(customDisplay || force))
            return item;

        // The lore handler works on a clone. Returning the original when nothing changed lets
        // callers check result == item to see whether the lore was rewritten. Needs loadAliases to
        // have set loreHandler.
        final ItemStack updated = loreHandler.processLores(item.clone(), false);
        return updated.equals(item) ? item : updated;
    }

    public ItemStack updateItem(final ItemStack item, final boolean withLevel, final boolean force) {
        return updateLore(item, withLevel, force);
    }

    public ItemStack updateItem(final ItemStack item) {
        return updateLore(item, true, false);
    }

    public ItemStack rebuildItem(final ItemStack item, final boolean withLevel, final boolean force) {
        return updateLore(item, withLevel, force);
    }

    public ItemStack refreshItemLore(final ItemStack item) {
        return updateLore(item, true, false);
    }

    /**
     * Sets the levels on the item.
     *
     * @param item
     *          the item
     * @param enchants
     *          handler to level
     * @return the item
     */
    public ItemStack applyEnchants(final ItemStack item, final Map<CEHandler, Integer> enchants) {
        // Sets each level on the given item in place; the returned item is the same object.
        for (final Map.Entry<CEHandler, Integer> entry : enchants.entrySet())
            EnchantUtils.setLevel(item, entry.getKey().getEnchantment(), entry.getValue());
        return item;
    }

    /**
     * Merges the enchantments of a second item into those of the first, by the merge mode; only
     * those allowed on the item (any on a book), at most at their maximum level.
     *
     * @param item
     *          the resulting item
     * @param first
     *          the first item's enchantments
     * @param second
     *          the second item's enchantments
     * @return the merged enchantments
     */
    public Map<CEHandler, Integer> mergeEnchants(final ItemStack item, final Map<CEHandler, Integer> first,
        final Map<CEHandler, Integer> second) {
        // Starts from the first item's levels, which stay as they are, unchecked and uncapped;
        // only the second item's entries are filtered and merged.
        final Map<CEHandler, Integer> merged = new LinkedHashMap<>(first);
        final boolean book = item.getType() == Material.ENCHANTED_BOOK;

        for (final Map.Entry<CEHandler, Integer> entry : second.entrySet()) {
            final CEHandler handler = entry.getKey();
            if (!book && !handler.allowed(item))
                continue;

            final int a = merged.getOrDefault(handler, 0);
            final int b = entry.getValue();
            // ADD sums, MAX keeps the higher level, and any other mode acts like an anvil: equal
            // levels go up by one, else the higher stays. Levels 2 and 2 give 3 in the default
            // mode, 4 with ADD and 2 with MAX; levels 2 and 4 give 4 in the default mode.
            final int level = switch (defaultMergeMode) {
                case ADD -> a + b;
                case MAX -> Math.max(a, b);
                default -> a == b ? a + 1 : Math.max(a, b);
            };
            // Every mode is capped at the handler's maximum, so ADD of 3 and 3 on a handler with
            // maximum 4 gives 4.
            merged.put(handler, Math.min(level, handler.getMaxLevel()));
        }

        return merged;
    }

    public String getLorePrefix() {
        return lorePrefix;
    }

    public boolean hasLorePrefix(final String line) {
        return line.startsWith(lorePrefix);
    }

    /** Whether the levels of lore lines are Roman numerals. */
    public boolean useRomanNumerals() {
        return romanEnabled;
    }

    public String getLoreFormat() {
        return loreFormat;
    }

    public boolean isHideVanillaEnchants() {
        return hideVanillaEnchants;
    }

    /** Whether levels are Roman numerals (up to 10). */
    public boolean isRomanLimited() {
        return romanEnabled;
    }

    /** Whether levels above 10 are Roman numerals too. */
    public boolean isRomanUpper() {
        return pureRoman;
    }

    public void setCustomDisplay(final boolean display) {
        customDisplay = display;
    }

    public boolean isClearEffectsOnJoin() {
        return clearEffectsOnJoin;
    }

    // Tokens and items

    /**
     * The token item: one of the configured material, name and lore.
     *
     * @return a new token item
     */
    public ItemStack getTokenItem() {
        // A clone on each call, so callers may change the amount or meta without altering the
        // template that isTokenItem compares with.
        return tokenItem.clone();
    }

    public boolean isTokenItem(final ItemStack item) {
        // isSimilar ignores the amount, so a stack of any size matches, but its material, name and
        // lore must equal the template's.
        return item != null && item.isSimilar(tokenItem);
    }

    /** The tokens one token item is worth. */
    public double getTokenValue() {
        return tokenValue;
    }

    /** The tokens one token item costs. */
    public int getPrice() {
        // The cast truncates, so a token value of 2.9 gives 2.
        return (int) tokenValue;
    }

    public boolean isSellable(final ItemStack item) {
        return isTokenItem(item);
    }

    public int getLevelsPerToken() {
        return levelsPerToken;
    }

    /**
     * A cheque: an item of the cheque material, named, whose lore carries the value and the writer.
     *
     * @param writer
     *          the player who wrote it, or null for the console
     * @param value
     *          the tokens
     * @return the cheque
     */
    public ItemStack createTokenItem(final OfflinePlayer writer, final double value) {
        // A null writer is written as the console sender's name.
        final String name = writer != null ? writer.getName() : Bukkit.getConsoleSender().getName();
        // Written in plain form without trailing zeros, so that getTokenValue(ItemStack) can read
        // it back with BigDecimal: 5.0 gives "5", 0.10 gives "0.1" and 1.5E7 gives "15000000".
        final String amount = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        final List<String> lore = new ArrayList<>();
        for (final String line : chequeLore)
            lore.add(line.replace(tokensPlaceholder, amount).replace(namePlaceholder, name));

        final ItemStack cheque = new ItemStack(chequeMaterial);
        final ItemMeta meta = cheque.getItemMeta();
        meta.setDisplayName(chequeName);
        meta.setLore(lore);
        cheque.setItemMeta(meta);
        return cheque;
    }

    public boolean isCheque(final ItemStack item) {
        // Matched by material and exact display name only; getTokenValue(ItemStack) reads the lore
        // later.
        return item.getType() == chequeMaterial && item.hasItemMeta()
            && chequeName.equals(item.getItemMeta().getDisplayName());
    }

    /**
     * The value written on a cheque: read from the lore line of the value.
     *
     * @param item
     *          the cheque
     * @return the tokens, 0 when none is found
     */
    public double getTokenValue(final ItemStack item) {
        // Reads with the current lore templates, so a cheque written under other templates gives
        // 0.
        if (!item.getItemMeta().hasLore())
            return 0;

        for (final String template : chequeLore) {
            final int at = template.indexOf(tokensPlaceholder);
            if (at < 0)
                continue;
            final String before = template.substring(0, at);
            // With the template "Value: {tokens}" and the line "Value: 250", before is "Value: ",
            // after is empty, and the middle "250" reads as 250.0. The length check requires at
            // least one character between before and after.
            final String after = template.substring(at + tokensPlaceholder.length());

            for (final String line : item.getItemMeta().getLore())
                if (line.length() > before.length() + after.length() && line.startsWith(before) && line.endsWith(after))
                    try {
                        // The first line whose middle parses wins, so the order of the templates
                        // decides between two lines that both match.
                        return new BigDecimal(line.substring(before.length(), line.length() - after.length())).doubleValue();
                    } catch (final NumberFormatException e) {
                        // another line of the same shape
                    }
        }

        return 0;
    }

    // Signs

    public String getPlayerName(final Player player) {
        return player.getName();
    }

    public String getNamePlaceholder() {
        return namePlaceholder;
    }

    public String getBalancePlaceholder() {
        return balancePlaceholder;
    }

    /**
     * The player's token balance.
     *
     * @param player
     *          the player
     * @return the formatted balance
     */
    public String getBalance(final Player player) {
        // Formats the balance like any token amount, so it follows the number-format settings.
        return formatValue(TokenHandler.getInstance().getBalance(player));
    }

    public String getLevelPlaceholder() {
        return levelPlaceholder;
    }

    /**
     * The level of an item: the levels of its enchantments added up.
     *
     * @param item
     *          the item
     * @return the level
     */
    public int getLevel(final ItemStack item) {
        int level = 0;
        // Sums every level that has a handler, vanilla included: Speed 2 and Haste 3 make 5.
        for (final int value : getEnchantmentMap(item, true, false).values())
            level += value;
        return level;
    }

    public String getCostPlaceholder() {
        return costPlaceholder;
    }

    /** The first line of an enchant sign: line 2 names the enchantment, bought or refunded there. */
    public String getEnchantHeader() {
        return enchantSign;
    }

    /** The first line of a shop sign: a token item is bought there for the item cost. */
    public String getShopHeader() {
        return shopSign;
    }

    /** The first line of a sell sign: token items (the item cost of them) are sold there for a token. */
    public String getSellHeader() {
        return sellSign;
    }

    /** The first line of an upgrade sign: experience levels are turned into tokens there. */
    public String getUpgradeHeader() {
        return upgradeSign;
    }

    /** The first line of a repair sign: the held item is repaired there for tokens. */
    public String getRepairHeader() {
        return repairSign;
    }

    /** A sign with this text is refreshed when a player looks at it: the balance placeholder. */
    public String getSignTag() {
        return balancePlaceholder;
    }

    /** The other text that makes a sign refreshed: the player name placeholder. */
    public String getSecondarySignTag() {
        return namePlaceholder;
    }

    public boolean isValidItem(final ItemStack item) {
        return isTokenItem(item);
    }

    public int getItemCost() {
        return itemCost;
    }

    public int getLevelCost() {
        return levelsPerToken;
    }

    public boolean isSelfProjectileIgnored() {
        return ignoreSelfProjectiles;
    }

    /**
     * A formula of numbers, variables, + - * / ^ and parentheses, evaluated once.
     */
    private static final class Formula {
        private final String text;
        private final Map<String, Double> variables;
        /**
         * Read position shared by the parsing methods. It is never reset, so each Formula
         * evaluates only once.
         */
        private int pos;

        Formula(final String text, final Map<String, Double> variables) {
            this.text = text;
            this.variables = variables;
        }

        /**
         * Text left over after the top-level sum, such as a stray ')' or the "3" of "2 3", raises
         * IllegalArgumentException.
         */
        double evaluate() {
            final double value = sum();
            if (pos < text.length())
                throw new IllegalArgumentException("Unexpected '" + text.charAt(pos) + "' in formula: " + text);
            return value;
        }

        /**
         * Skips spaces before testing, so spaces may stand around values and operators; only ' '
         * is skipped, not a tab.
         */
        private boolean eat(final char c) {
            while (pos < text.length() && text.charAt(pos) == ' ')
                pos++;
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Works left to right: "10-2-3" gives 5.
         */
        private double sum() {
            double value = product();
            while (true)
                if (eat('+'))
                    value += product();
                else if (eat('-'))
                    value -= product();
                else
                    return value;
        }

        /**
         * Works left to right: "8/2/2" gives 2. Division by zero gives infinity or NaN, not an
         * error.
         */
        private double product() {
            double value = power();
            while (true)
                if (eat('*'))
                    value *= power();
                else if (eat('/'))
                    value /= power();
                else
                    return value;
        }

        /**
         * Unary signs bind looser than ^, and ^ groups to the right: "-2^2" gives -4, "2^3^2"
         * gives 512 and "2^-1" gives 0.5.
         */
        private double power() {
            if (eat('-'))
                return -power();
            if (eat('+'))
                return power();
            final double value = atom();
            return eat('^') ? Math.pow(value, power()) : value;
        }

        /**
         * Parentheses start again at sum, so they may nest.
         */
        private double atom() {
            if (eat('(')) {
                final double value = sum();
                if (!eat(')'))
                    throw new IllegalArgumentException("Missing ')' in formula: " + text);
                return value;
            }

            final int start = pos;
            // A value is a run of letters, digits, '.' and '_'. One that starts with a digit or
            // '.' is a number; anything else is a variable.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                || text.charAt(pos) == '_'))
                pos++;
            final String token = text.substring(start, pos);
            if (token.isEmpty())
                throw new IllegalArgumentException("Missing value in formula: " + text);
            if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
                return Double.parseDouble(token);

            // Looked up lowercased, and the callers' keys are lowercase, so "PRICE" works as
            // price.
            final Double value = variables.get(token.toLowerCase());
            if (value == null)
                throw new IllegalArgumentException("Unknown variable '" + token + "' in formula: " + text);
            return value;
        }
    }
}
