/*
 * Serves as the plugin's entry point and implements TokenEnchantAPI mostly by delegation. Token
 * balances and balance-top go to the TokenHandler singleton. Enchanting, disenchanting and
 * repairing go to the ItemEnchanter singleton. Enchant metadata, costs, limits and formatting go
 * to Config, reached through the conf field or Config.getInstance(). onEnable must run before any
 * static helper, because those helpers read the static instance and its conf without a null check.
 * Debug switches are names registered with MethodScanner under the TokenEnchant.class key, and
 * isDebugged queries that same key.
 */
package com.welvinia.tokenenchant;

import com.welvinia.tokenenchant.annotations.MethodScanner;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.addon.filecache.TokenHandler;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.registry2.EnchantRegistry;
import com.welvinia.tokenenchant.command.CommandListener;
import com.welvinia.tokenenchant.command.EnchantConfig;
import com.welvinia.tokenenchant.command.TokenCommand;
import com.welvinia.tokenenchant.command2.BaseCommand;
import com.welvinia.tokenenchant.listener.ItemEnchanter;
import com.welvinia.tokenenchant.player.offline.ChequeItems;
import com.welvinia.tokenenchant.util.compat.sound.SoundLookup;
import com.welvinia.tokenenchant.util.compat.enchant.EnchantLevels;
import com.welvinia.tokenenchant.format.RomanNumerals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
 * Bukkit creates this plugin object, and onEnable publishes it through the static instance for the
 * static helpers below.
 */
public class TokenEnchant extends TokenEnchantAPI {

    public static final String polymartData =
        "polymart.data.1.eyJwcm9kdWN0IjoiMTU1IiwidmVyc2lvbiI6IjE4LjguMiJ9";
    /**
     * Stays null until onEnable runs, so getInstance() and every static helper that dereferences
     * it throw NullPointerException if called earlier.
     */
    private static TokenEnchant instance = null;
    /**
     * Created in onEnable from the loaded config file and shut down in onDisable; most API methods
     * read it directly.
     */
    Config conf;
    private EnchantConfig manager;
    /**
     * Holds whatever array setDebugKeys last stored; the static initializer sets it to an array of
     * five null entries.
     */
    private static String[] fileLines;

    static {
        // Runs once at class load, before onEnable, so debug names scanned from this class are
        // registered before any isDebugged lookup.
        String[] keys = new String[5];
        // debug keys declared on this class itself
        MethodScanner.addScannedNames(TokenEnchant.class, TokenEnchant.class);
        setDebugKeys(keys);
    }

    /**
     * Adds names scanned from another class under the TokenEnchant.class key, so isDebugged also
     * reports them.
     */
    public static void registerDebugKeys(Class clazz) {
        MethodScanner.addScannedNames(TokenEnchant.class, clazz);
    }

    public static void registerDebugKeys(Set<String> names) {
        MethodScanner.addMethodNames(TokenEnchant.class, names);
    }

    /**
     * The method name is looked up under the same key that both registerDebugKeys overloads write
     * to; exceedsMaximumEnchantNumber passes its own name to decide whether to log.
     */
    public static boolean isDebugged(String method) {
        return MethodScanner.isOverridden(TokenEnchant.class, method);
    }

    public Config getConf() {
        return conf;
    }

    /**
     * Add-ons are disabled before conf.shutdown(), so they can still reach the config while
     * stopping; this relies on onEnable having assigned conf.
     */
    public void onDisable() {
        AddOn.disableAddOns();
        conf.shutdown();
        PluginDescriptionFile pdf = getDescription();
        LOGGER.info(pdf.getName() + " version " + pdf.getVersion() + 
            " is Disabled");
    }

    @Override
    public void onEnable() {
        // The order matters: instance is published before any code below that may call
        // getInstance(), and saveDefaultConfig() writes the bundled config.yml when it is missing,
        // so getConfig() has values to read.
        super.onEnable();
        instance = this;
        saveDefaultConfig();
        conf = new Config(this, getConfig());

        PluginManager pm = getServer().getPluginManager();
        BaseCommand.registerAll(this);
        //alias
        manager = new EnchantConfig(this);
        // The alias configuration is loaded before the executor and listener receive the manager,
        // so both start with loaded data.
        manager.reload();
        
        TokenCommand executor = new TokenCommand(this, manager);
        // Bukkit's getCommand returns null for a command that is not declared in the plugin
        // description, and requireNonNull turns that into an immediate failure during enable. One
        // executor instance serves all three commands.
        Objects.requireNonNull(getCommand("tokenenchant_alias"))
            .setExecutor(executor);
        Objects.requireNonNull(getCommand("tokenenchant_aliasreload"))
            .setExecutor(executor);
        Objects.requireNonNull(getCommand("tokenenchant_rawmessage"))
            .setExecutor(executor);
        pm.registerEvents(new CommandListener(this, manager), this);

        PluginDescriptionFile pdf = getDescription();
        LOGGER.info(pdf.getName() + ": Alias is Enabled");
        // Runs after commands and listeners are registered, as the last setup step before the
        // enabled message.
        Config.initialize();
        LOGGER.info(pdf.getName() + " version " + pdf.getVersion() + 
            " is Enabled");
    }

    /**
     * Returns 0 when the name is null or the held item lacks the enchant; otherwise it returns
     * conf's count for the player.
     */
    private int getEnchantCount(Player player, String enchantname) {
        ItemStack item = ChequeItems.getHeldItem(player);
        return (enchantname != null &&
                 conf.hasEnchant(item, enchantname))
            ? conf.countEnchants(player, enchantname)
            : 0;
    }

    @Override
    public double getTokens(OfflinePlayer player) {
        // Each token method returns whatever TokenHandler reports for the call, unchanged.
        return TokenHandler.getInstance().getBalance(player);
    }

    @Override
    public String getTokensInString(OfflinePlayer player) {
        return conf.formatTokens(getTokens(player));
    }

    @Override
    public double setTokens(OfflinePlayer player, double amount) {
        return TokenHandler.getInstance().setBalance(player, amount);
    }

    @Override
    public double addTokens(OfflinePlayer player, double amount) {
        return TokenHandler.getInstance().deposit(player, amount);
    }

    @Override
    public double removeTokens(OfflinePlayer player, double amount) {
        return TokenHandler.getInstance().withdraw(player, amount);
    }

    @Override
    public boolean isBalanceTopAvailable() {
        // Balance-top support, recalculation and the player lists all come from TokenHandler;
        // calculateBalanceTop triggers its reload.
        return TokenHandler.getInstance().isSupported();
    }

    @Override
    public void calculateBalanceTop() {
        TokenHandler.getInstance().reload();
    }

    @Override
    public OfflinePlayer[] getBalanceTop() {
        return TokenHandler.getInstance().getAllPlayers();
    }
		
    @Override
    public OfflinePlayer[] getBalanceTop(int amount) {
        // The amount is passed straight to TokenHandler, which decides how many players come back.
        return TokenHandler.getInstance().getPlayers(amount);
    }

    @Override
    public boolean isValid(String alias, Location location) {
        return getConf().isValid(alias, location);
    }

    @Override
    public String getRealName(String name) {
        return getConf().getRealName(name);
    }

    @Override
    public CEHandler getEnchantment(String name) {
        return getConf().getHandler(name);
    }

    @Override
    public int getMaxFor(String name) {
        return getConf().getMaxLevel(name);
    }

    public String getDescriptionFor(String name) {
        return getConf().getDescription(name);
    }

    public String getVersionFor(String name) {
        return getConf().getVersion(name);
    }

    @Override
    public String getPermissionNode(String name) {
        return getConf().getPermission(name);
    }

    @Override
    public ItemStack enchant(Player player, ItemStack item, String enchant,
            int level, boolean apply, double careful, boolean silent) {
        return ItemEnchanter.getInstance().enchantItem(player, item, enchant,
            level, apply, careful, silent);
    }

    /**
     * Delegates to the one-shot enchant path, passing the success flag through.
     */
    public ItemStack refund(Player player, ItemStack item, String enchant,
            boolean success) {
        return ItemEnchanter.getInstance().enchantItemOnce(player, item,
            enchant, success);
    }

    @Override
    public double calcRepairCost(ItemStack item) {
        return conf.getRepairCost(item);
    }

    @Override
    public ItemStack disenchant(Player player, ItemStack item, String enchant,
            boolean success, boolean silent) {
        return ItemEnchanter.getInstance().disenchantItem(player, item,
            enchant, success, silent);
    }

    @Override
    public ItemStack repair(Player player, ItemStack item) {
        // Passes -1.0 as the careful value when the caller gives none.
        return ItemEnchanter.getInstance().repairItem(player, item, -1.0);
    }

    @Override
    public ItemStack repair(Player player, ItemStack item, double careful) {
        return ItemEnchanter.getInstance().repairItem(player, item, careful);
    }

    public static TokenEnchant getInstance() {
        return instance;
    }

    public static String getTEEnchantName(String alias) {
        // Static shortcut that dereferences instance.conf, so it needs onEnable to have run.
        return instance.conf.getEnchantName(alias);
    }

    @Override
    @Tag(value="exceedsMaximumEnchantNumber")
    public boolean exceedsMaximumEnchantNumber(Player player, ItemStack item) {
        // Logging is gated on the debug name; the check itself runs either way.
        boolean debugged = isDebugged("exceedsMaximumEnchantNumber");
        if (debugged)
            LOGGER.info("applyMaxNum = " + conf.applyMaxNum);
        // When conf.exceeding is set, the limit is never enforced and the method always returns
        // false.
        if (conf.exceeding)
            return false;

        // Counts the item's enchants within conf.itemGroup, with null as the third argument.
        int count = conf.countItemEnchants(item,
            conf.itemGroup, null);
        int cap = conf.getMaxEnchants(player);

        if (debugged) {
            LOGGER.info("count = " + count);
            LOGGER.info("canBeEnchanted = " + cap);
        }
        // The comparison is strict: with a cap of 5, a count of 5 returns false and a count of 6
        // returns true.
        return count > cap;
    }

    @Override
    public boolean isAllowed(ItemStack item, String enchant) {
        return conf.isAllowed(enchant, item);
    }

    public static Sound getSoundFor(String name) {
        return SoundLookup.getSound(name);
    }

    public boolean isFakeEnchant(Enchantment enchantment) {
        return EnchantLevels.isFake(enchantment);
    }

    /**
     * This and getDisplayName(String) both return conf.getAlias for the given name.
     */
    public static String getEnchantmentAlias(String enchantmentName) {
        return getInstance().conf.getAlias(enchantmentName);
    }

    public static String getDisplayName(String enchantmentName) {
        return getInstance().conf.getAlias(enchantmentName);
    }

    public static boolean useRomanNumeral() {
        return getInstance().conf.romanNumerals;
    }

    public static boolean usePureRomanNumeral() {
        return getInstance().conf.pureRoman;
    }
    
    public static boolean customEnchantDisplay() {
        return getInstance().conf.customDisplay;
    }

    public static void setCustomEnchantDisplay(boolean bool) {
        getInstance().conf.setCustomDisplay(bool);
    }

    public static String getMessage(String key) {
        return getInstance().conf.getMessage(key);
    }

    public static boolean isListed(ItemStack item) {
        return getInstance().conf.isListed(item);
    }

    public static String getTERegisteredName(String name) {
        return getInstance().getRealName(name);
    }

    /**
     * The two conf flags choose the Roman numeral style; the level is passed through as given.
     */
    public static String getLevelString(int level) {
        return RomanNumerals.toRoman(level, getInstance().conf.isRomanNumeral(),
            getInstance().conf.isPureRoman());
    }

    public static void setTEBook(Class clazz) {
        Config.registerBook(clazz);
    }

    public String format(double amount) {
        return format(amount, false);
    }

    /**
     * Catches every Throwable, including Errors, and returns a fixed text instead of propagating.
     */
    public String format(double amount, boolean formatSymbol) {
        try {
            return conf.format(amount, formatSymbol);
        } catch (Throwable throwable) {
            return "Formatting Error!";
        }
    }

    @Override
    public boolean canUse(Player player, Enchantment enchantment) {
        boolean o = true;
        // The permission check applies only in "USE" mode; in any other mode the result stays
        // true.
        if (conf.enchantMode.equals("USE")) {
            String perm = ((CEHandler) conf.getHandlerFor(enchantment))
                .getPermissionNode();

            // A handler with no permission node allows every player.
            o = perm != null ? player.hasPermission(perm) : true;
        }
        return o;
    }

    public static double getRefundRate() {
        return getInstance().conf.refundRate;
    }

    /**
     * Resolves the alias to its registered name first and returns 0 for an unknown name. Otherwise
     * it evaluates the handler's cost formula with its base price and the two levels. The local
     * conf here comes from Config.getInstance() and shadows the field.
     */
    @Override
    public double calcCost(String enchantMent, int currentLevel, int toLevel) {
        double result = 0D;
        String enchant = getTERegisteredName(enchantMent);

        if (enchant != null) {
            Config conf = Config.getInstance();
            CEHandler handler = conf.getHandler(enchant);
            double price = handler.getPrice();
            result = conf.evaluateFormula(handler.getCostFormula(), price,
                currentLevel, toLevel);
        }
        return result;
    }

    /**
     * Prices a single level-up for the enchant on the held item. For example, a current count of 2
     * evaluates the formula from 2 to 3.
     */
    @Override
    public double calcCost(Player player, String enchantment) {
        ItemStack item = ChequeItems.getHeldItem(player);
        double result = 0D;
        String enchant = getTERegisteredName(enchantment);

        // Returns zero when the name is not registered or the held item lacks the enchant.
        if (enchant == null) return result;
        if (!Config.getInstance().hasEnchant(item, enchant)) return result;

        Config conf = Config.getInstance();
        CEHandler handler = conf.getHandler(enchant);
        double price = handler.getPrice();
        int enchantCount = conf.countEnchants(player, enchant);
        result = conf.evaluateFormula(handler.getCostFormula(), price,
            enchantCount, enchantCount + 1);
        return result;
    }

    @Override
    public Map<CEHandler, Integer> getEnchantments(ItemStack item) {
        return getEnchantments(item, false);
    }

    /**
     * The third argument to collectEnchantments is always true here, while real is passed through;
     * the one-argument overload passes real as false.
     */
    public Map<CEHandler, Integer> getEnchantments(ItemStack item, boolean real) {
        return Config.getInstance().collectEnchantments(item, true, real);
    }

    public static boolean hasEnchant(ItemStack item, String enchantment) {
        return Config.getInstance().containsEnchant(item, enchantment);
    }

    public static String getDisplayName(CEHandler cENch, int lv) {
        return Config.getInstance().getDisplayName(cENch, lv);
    }

    @Override
    public CEHandler.MergeMode getDefaultMergeMode() {
        return Config.defaultMergeMode;
    }

    /**
     * Evaluates the cooldown formula with the level, the maximum level, a fixed 0 and the
     * handler's base cooldown; an unknown name gives 0.
     */
    @Override
    public int calcCooldown(String enchantMent, int currentLevel) {
        int result = 0;
        String enchant = getTERegisteredName(enchantMent);

        if (enchant != null) {
            Config conf = Config.getInstance();
            CEHandler handler = conf.getHandler(enchant);
            result = conf.evaluateCooldown(handler.getCooldownFormula(), currentLevel,
                handler.getMaxLevel(), 0, handler.getCooldown());
        }
        return result;
    }

    /**
     * Works the same way as calcCooldown, using the occurrence formula, 0D and the handler's base
     * occurrence.
     */
    @Override
    public double calcOccurrence(String enchantMent, int currentLevel) {
        double result = 0D;
        String enchant = getTERegisteredName(enchantMent);

        if (enchant != null) {
            Config conf = Config.getInstance();
            CEHandler handler = conf.getHandler(enchant);
            result = conf.evaluateOccurrence(handler.getOccurrenceFormula(),
                currentLevel, handler.getMaxLevel(), 0D, handler.getOccurrence());
        }
        return result;
    }

    /**
     * Copies the registry's handlers into a new ArrayList, so changes to the returned list do not
     * touch the registry's collection.
     */
    private List<CEHandler> listHandlers() {
        return new ArrayList<>(EnchantRegistry.getHandlers());
    }

    @Override
    public String getEnchantmentLorePrefix() {
        return conf.getLorePrefix();
    }

    /**
     * Sends through Config with an empty second argument ahead of the message.
     */
    public static void notify(CommandSender sender, String message) {
        Config.sendMessage(sender, "", message);
    }

    /**
     * Fills the token placeholder in msg using Config's replacement rules for the given amount.
     */
    public static String replaceTokenPH(String msg, double token) {
        return Config.getInstance().replacePlaceholder(msg, token);
    }

    private static final String loadConfig1() {
        return null;
    }

    /**
     * Stores the caller's array reference, not a copy, so later changes to that array show through
     * getDebugKeys.
     */
    public static void setDebugKeys(String[] keys) {
        fileLines = keys;
    }

    /**
     * Returns the stored array itself, so callers share it with every other reader.
     */
    public static String[] getDebugKeys() {
        return fileLines;
    }
}
