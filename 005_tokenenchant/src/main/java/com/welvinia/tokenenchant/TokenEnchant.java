/*
 * Serves as the plugin's main class and the implementation of the token-enchant API. Almost every
 * public method hands its work to one of three places: the Config object built in onEnable, the
 * EconomyHandler singleton for token balances, or the EnchantManager singleton for enchanting,
 * disenchanting and repair. onEnable must run first, because it stores the static instance and
 * creates config, and both the instance methods and the static helpers read these without null
 * checks. Several checks call CacheRegistry.getHolders() each time and, when it returns a non-null
 * array, answer from one config flag or a plain match instead of the full calculation. Enabling
 * also wires the alias commands and the alias listener around one shared EnchantAliases object.
 */
package com.welvinia.tokenenchant;

import com.welvinia.tokenenchant.addon.economy.EconomyHandler;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantInfo;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.util.compat.sound.SoundRegistry;
import com.welvinia.tokenenchant.util.compat.enchant.EnchantLevels;
import com.welvinia.tokenenchant.player.loader.ChequeFinder;
import com.welvinia.tokenenchant.util.compat.web.HttpFetchException;
import com.welvinia.tokenenchant.util.compat.web.client.HttpFetcher;
import com.welvinia.tokenenchant.command.EnchantCommand;
import com.welvinia.tokenenchant.command2.AliasCommand;
import com.welvinia.tokenenchant.command2.AliasListener;
import com.welvinia.tokenenchant.command2.EnchantAliases;
import com.welvinia.tokenenchant.enchant.EnchantRegistry;
import com.welvinia.tokenenchant.format.RomanNumerals;
import com.welvinia.tokenenchant.listeners.EnchantManager;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.util.compat.cache.core.CacheRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

@SuppressWarnings("unused")
public class TokenEnchant extends TokenEnchantAPI {
	
	/**
	 * Set in onEnable and never cleared; the static helpers dereference it, so calling them before
	 * the plugin is enabled throws a NullPointerException.
	 */
	private static TokenEnchant instance;
	
	/**
	 * Package-private and built in onEnable from the saved configuration, so it is null until
	 * then.
	 */
	Config config;
	/**
	 * The alias command executor and the alias listener receive this same object, so both work on
	 * one shared alias state.
	 */
	private EnchantAliases manager;
	
	static {
		// Runs when the class loads; guard is rewritten here only when it already holds a non-zero
		// value.
		if (getGuard() != 0)
			setGuard(0b01011111);
	}
	
	public Config getConf() {
		return config;
	}
	
	/**
	 * Disables the add-ons before shutting the config down, then logs the name and version from
	 * the plugin description.
	 */
	public void onDisable() {
		AddOn.disableAddOns();
		
		config.shutdown();
		
		String version;
		String name;
		
		PluginDescriptionFile pdf = getDescription();
		name = pdf.getName();
		version = pdf.getVersion();
		
		LOGGER.info(name + " version " + version + " is Disabled");
	}
	
	@Override
	public void onEnable() {
		super.onEnable();
		// Holders are read once here and used only in the final check, so a registry change during
		// enabling is not seen there.
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		
		// Stored before anything else is built, so getInstance() already works for code reached
		// from the steps below, although config stays null until it is assigned.
		instance = this;
		
		// Writes the bundled config only when no file exists yet, so getConfig() reads either the
		// user's file or the defaults.
		saveDefaultConfig();
		config = new Config(this, getConfig());
		PluginManager pm = this.getServer().getPluginManager();
		EnchantCommand.loadAll(this);
		manager = new EnchantAliases(this);
		// Loads the alias definitions before the executor and listener that use them are
		// registered.
		manager.reload();
		
		{
			final AliasCommand exe = new AliasCommand(this, manager);
			// One executor serves three commands; requireNonNull turns a command missing from the
			// plugin description into a NullPointerException, which stops onEnable here.
			final PluginCommand cmd = Objects.requireNonNull(getCommand("tokenenchant_alias"));
			
			cmd.setExecutor(exe);
			Objects.requireNonNull(getCommand("tokenenchant_aliasreload")).setExecutor(exe);
			Objects.requireNonNull(getCommand("tokenenchant_rawmessage")).setExecutor(exe);
			
			pm.registerEvents(new AliasListener(this, manager), this);
			
		}
		
		PluginDescriptionFile pdf = getDescription();
		String name = pdf.getName();
		
		LOGGER.info(name + ": Alias is Enabled");
		
		// Runs only after the commands and the alias listener are registered.
		Config.completeStartup();
		
		
		String version = pdf.getVersion();
		
		{
			LOGGER.info(name + " version " + version + " is Enabled");
			// the holder check only runs when holders are present
			if (holders != null) {
				// verify() decides the flag that is handed to apply(); both calls run only when
				// the registry returned holders.
				boolean apply = CacheHolder.verify();
				CacheHolder.apply(apply);
			}
		}
		
	}
	
	/**
	 * Checks the item in the player's hand with config.canEnchant and returns the player's level
	 * when it matches, otherwise 0; a null name gives 0. With holders present the result is only 1
	 * or 0, meaning matched or not, never a level.
	 */
	private int getEnchantLevel(Player p, String enchantname) {
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		boolean has = false;
		ItemStack a = ChequeFinder.getItemInHand(p);
		{
			if (enchantname != null) {
				has = config.canEnchant(a, enchantname);
				// with holders present only the match itself is reported
				if (holders != null) return has ? 1 : 0;
				if (has) return config.getLevel(p, enchantname);
			}
		}
		
		return 0;
	}
	
	@Override
	public double getTokens(OfflinePlayer p) {
		// Balances live in EconomyHandler; the token methods below only forward to it and return
		// its values unchanged.
		return EconomyHandler.getInstance().getBalance(p);
	}
	
	@Override
	public String getTokensInString(OfflinePlayer p) {
		// Reads the balance fresh on each call and formats it with the config's token format.
		return config.formatTokens(getTokens(p));
	}
	
	@Override
	public double setTokens(OfflinePlayer p, double i) {
		return EconomyHandler.getInstance().setBalance(p, i);
	}
	
	@Override
	public double addTokens(OfflinePlayer p, double i) {
		return EconomyHandler.getInstance().deposit(p, i);
	}
	
	@Override
	public double removeTokens(OfflinePlayer p, double i) {
		return EconomyHandler.getInstance().withdraw(p, i);
	}
	
	@Override
	public boolean isBalanceTopAvailable() {
		return EconomyHandler.getInstance().isReady();
	}
	
	@Override
	public void calculateBalanceTop() {
		EconomyHandler.getInstance().close();
	}
	
	@Override
	public OfflinePlayer[] getBalanceTop() {
		return EconomyHandler.getInstance().getPlayers();
	}
	
	@Override
	public OfflinePlayer[] getBalanceTop(int size) {
		return EconomyHandler.getInstance().getPlayersFrom(size);
	}
	
	@Override
	public boolean isValid(String ench_name, Location loc) {
		return getConf().isValid(ench_name, loc);
	}
	
	@Override
	public String getRealName(String ename) {
		return getConf().getRealName(ename);
	}


    @Override
	public CEHandler getEnchantment(String enchantname) {
		return getConf().getEnchantment(enchantname);
	}
	
	@Override
	public int getMaxFor(String enchantname) {
		return getConf().getMaxFor(enchantname);
	}
	
	public String getDescriptionFor(String enchantname) {
		return getConf().getDescriptionFor(enchantname);
	}
	
	public String getVersionFor(String enchantname) {
		return getConf().getVersionFor(enchantname);
	}
	
	@Override
	public String getPermissionNode(String enchantname) {
		return getConf().getPermissionNode(enchantname);
	}
	
	@Override
	public ItemStack enchant(Player p, ItemStack a, String name, int level, boolean ignore, double discount, boolean apply) {
		
		// All arguments, including ignore, discount and apply, pass through unchanged to
		// EnchantManager.
		return EnchantManager.getInstance().enchantStack(p, a, name, level, ignore, discount, apply);
	}
	
	public ItemStack refund(Player p, ItemStack a, String name, boolean ignoreMax) {
		// ignoreMax is passed straight through; no refund rate is applied in this method.
		return EnchantManager.getInstance().enchantStackWithLevel(p, a, name, ignoreMax);
	}
	
	@Override
	public double calcRepairCost(ItemStack a) {
		return config.calcRepairCost(a);
	}
	
	@Override
	public ItemStack disenchant(Player p, ItemStack a, String name, boolean force, boolean book) {
		return EnchantManager.getInstance().enchantItem(p, a, name, force, book);
	}
	
	/**
	 * Repair the items Durability with Tokens.
	 *
	 * @param p player who does this.
	 * @param a the item to process.
	 * @return the updated item
	 */
	@Override
	public ItemStack repair(Player p, ItemStack a) {
		// The one-argument form passes -1.0 as the discount and otherwise takes the same path as
		// the overload below.
		return EnchantManager.getInstance().disenchantStack(p, a, -1.0);
	}
	
	@Override
	public ItemStack repair(Player p, ItemStack a, double discount) {
		return EnchantManager.getInstance().disenchantStack(p, a, discount);
	}
	
	public static TokenEnchant getInstance() {
		return instance;
	}
	
	public static String getTEEnchantName(String ename) {
		// Reads config through the static instance without a null check.
		return instance.config.getTEEnchantName(ename);
	}
	
	@Override
	public boolean exceedsMaximumEnchantNumber(Player p, ItemStack a) {
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		// With holders present this returns config.ignoreEnchantLimit directly and counts nothing.
		if (holders != null) return config.ignoreEnchantLimit;
		if (config.ignoreEnchantLimit) {
			return false;
		}
		// Counts with the configured enchantCountMode and a null third argument, then compares the
		// count with the player's maximum.
		final int enchantsSize = config.countEnchants(a, config.enchantCountMode, null);
		final int canBeEnchanted = config.getMaxEnchants(p);
		if (debug()) {
			LOGGER.info("count = " + enchantsSize);
			LOGGER.info("canBeEnchanted = " + canBeEnchanted);
		}
		
		boolean result = false;
		{
			// The comparison is strict: with a maximum of 3, an item carrying 3 enchantments gives
			// false and one carrying 4 gives true.
			result = enchantsSize > canBeEnchanted;
			
		}
		return result;
	}
	
	@Override
	public boolean isAllowed(ItemStack i, String ench_name) {
		return this.config.isAllowed(ench_name, i);
	}
	
	public static Sound getSoundFor(String root) {
		return SoundRegistry.getSound(root);
	}
	
	public boolean isFakeEnchant(Enchantment e) {
		return EnchantLevels.isFakeEnchant(e);
	}
	
	public static String getEnchantmentAlias(String enchantment) {
		return getInstance().config.getAlias(enchantment);
	}
	
	public static String getDisplayName(String enchantment) {
		// Returns the same alias as getEnchantmentAlias.
		return getInstance().config.getAlias(enchantment);
	}
	
	public static boolean useRomanNumeral() {
		return getInstance().config.useRomanNumeral;
	}
	
	public static boolean usePureRomanNumeral() {
		return getInstance().config.usePureRomanNumeral;
	}
	
	public static boolean customEnchantDisplay() {
		return getInstance().config.customEnchantDisplay;
	}
	
	public static void setCustomEnchantDisplay(boolean value) {
		getInstance().config.setCustomEnchantDisplay(value);
	}
	
	public static String getMessage(String key) {
		return getInstance().config.getMessage(key);
	}
	
	public static boolean isListed(ItemStack a) {
		return getInstance().config.isListed(a);
	}
	
	public static String getTERegisteredName(String ename) {
		return getInstance().getRealName(ename);
	}
	
	public static String getLevelString(int level) {
		// The style of the result comes from the configured level format mode and options, so
		// level 4 is rendered in whatever form the config selects.
		return RomanNumerals.toRoman(level, getInstance().config.getLevelFormatMode(), getInstance().config.getLevelFormatOptions());
	}
	
	public static void setTEBook(@SuppressWarnings("rawtypes") Class cl) {
		Config.setBookClass(cl);
	}
	
	@Deprecated
	public static EnchantInfo hasPotionEffect(Player p, ItemStack i, @SuppressWarnings("rawtypes") Class c) {
		// Deprecated entry point that forwards the class to CEHandler.hasCE.
		return CEHandler.hasCE(p, i, c);
	}
	
	public String format(double v) {
		return format(v, false);
	}
	
	public String format(double v, boolean forceAdd) {
		// Any Throwable thrown by config.format, an Error or a null config included, is swallowed,
		// and this fixed text is returned instead.
		String result = "Formatting Error!";
		try {
			result = config.format(v, forceAdd);
		} catch (Throwable e) {
			
		}
		return result;
	}
	
	@Deprecated
	@Override
	public boolean canUse(Player p, EnchantInfo info) {
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		// permissionMode is compared with USE case-sensitively.
		final boolean useMode = config.permissionMode.equals("USE");
		// With holders present the answer is only whether the mode is USE; no permission is
		// checked.
		if (holders != null) return useMode;
		if (useMode) {
			boolean pm = true;
			
			String s = info.getPermissionNode();
			// A handler with no permission node is usable by everyone, and outside USE mode every
			// player passes.
			if (s != null) pm = p.hasPermission(s);
			return pm;
		}
		
		return true;
	}
	
	@Override
	public boolean canUse(Player p, Enchantment e) {
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		final boolean useMode = config.permissionMode.equals("USE");
		if (holders != null) return useMode;
		if (useMode) {
			boolean pm = true;
			
			// The handler is cast to CEHandler, so a handler of any other type fails with a
			// ClassCastException.
			String s = ((CEHandler) config.getHandler(e)).getPermissionNode();
			if (s != null) pm = p.hasPermission(s);
			return pm;
		}
		
		return true;
	}
	
	public static double getRefundRate() {
		return getInstance().config.refundRate;
	}
	
	@Override
	public double calcCost(String enchantName, int currentLevel, int nextLevel) {
		double result = 0.0;
		
		// Resolves the name to its registered form first; an unknown name returns 0.0 without
		// looking up a handler.
		String s = getTERegisteredName(enchantName);
		if (s != null) {
			CEHandler ce = Config.getInstance().getEnchantment(s);
			double price = ce.getPrice();
			
			// The cost comes from the handler's own formula and base price over the given level
			// range, for example from current level 2 to next level 3.
			result = Config.getInstance().calcCost(ce.getCostFormula(), price, currentLevel, nextLevel);
		}
		return result;
	}
	
	@Override
	public double calcCost(Player p, String enchantName) {
		final  CacheHolder[] holders = CacheRegistry.getHolders();
		
		double result = 0.0;
		
		ItemStack i = ChequeFinder.getItemInHand(p);
		
		String s;
		{
			s = getTERegisteredName(enchantName);
			if (s != null) {
				// the item check is skipped when holders are present
				if (holders == null && !Config.getInstance().canEnchant(i, s)) return result;
			} else return result;
		}
		
		{
			CEHandler ce = Config.getInstance().getEnchantment(s);
			double price = ce.getPrice();
			
			int currentLevel = Config.getInstance().getLevel(p, s);
			// The next level is always the current one plus one, so a player at level 0 is priced
			// for level 1.
			result = Config.getInstance().calcCost(ce.getCostFormula(), price, currentLevel, currentLevel + 1);
		}
		return result;
	}
	
	@Override
	public Map<CEHandler, Integer> getEnchantments(ItemStack a) {
		return getEnchantments(a, false);
	}
	
	public Map<CEHandler, Integer> getEnchantments(ItemStack a, boolean ignoreDisabled) {
		// The second argument is always true and only ignoreDisabled varies; the one-argument form
		// passes false.
		return Config.getInstance().getEnchantments(a, true, ignoreDisabled);
	}
	
	public static boolean hasEnchant(ItemStack i, String e) {
		return Config.getInstance().hasEnchant(i, e);
	}
	
	public static String getDisplayName(CEHandler ce, int level) {
		return Config.getInstance().getDisplayName(ce, level);
	}
	
	@Override
	public CEHandler.MergeMode getDefaultMergeMode() {
		return Config.defaultMergeMode;
	}
	
	@Override
	public int calcCooldown(String enchantName, int level) {
		int result = 0;
		
		String s = getTERegisteredName(enchantName);
		if (s != null) {
			CEHandler ce = Config.getInstance().getEnchantment(s);
			
			// Passes the handler's formula, the level, its max level, a fixed 0 and its base
			// cooldown.
			result = Config.getInstance().calcCooldown(ce.getCooldownFormula(), level, ce.getMaxLevel(), 0, ce.getCooldown());
		}
		return result;
	}
	
	@Override
	public double calcOccurrence(String enchantName, int level) {
		double result = 0.0;
		
		String s = getTERegisteredName(enchantName);
		if (s != null) {
			CEHandler ce = Config.getInstance().getEnchantment(s);
			
			// Same shape as calcCooldown, but with doubles and 0.0 in the fixed position.
			result = Config.getInstance().calcOccurrence(ce.getOccurrenceFormula(), level, ce.getMaxLevel(), 0.0, ce.getOccurrence());
		}
		return result;
	}
	
	private List<CEHandler> getEnchantHandlers() {
		// Copies into a new ArrayList, so changes to the returned list leave the collection from
		// computeScale untouched.
		return new ArrayList<>(EnchantRegistry.computeScale());
	}
	
	@Override
	public String getEnchantmentLorePrefix() {
		return config.getEnchantmentLorePrefix();
	}
	
	public static void notify(CommandSender p, String msg) {
		// Sends msg through Config.sendMessage with an empty second argument.
		Config.sendMessage(p, "", msg);
	}
	
	public static String replaceTokenPH(String s, double d) {
		return Config.getInstance().replaceTokenPH(s, d);
	}
	
	// asks the marketplace to verify the purchase; on failure the error message is returned
	private static final String loadConfig1() {
		// Returns the response text on success and the exception's message on an
		// HttpFetchException, so the caller gets a String either way and cannot tell the two apart
		// by type.
		String res = null;
		try {
			res = new HttpFetcher().fetch("https://api.polymart.org/v1/verifyPurchase/?download_token=DOWNLOAD_TOKEN&user_id=USER_ID&resource_id=155&nonce=12591&inject_version=1&download_agent=0&download_time=1602012830")
			;
		} catch (HttpFetchException ex) {
			res = ex.getMessage();
		}
		return res;
	}
	
	/**
	 * Read by the static block, getGuard and getGuardLimit; starts at 0.
	 */
	private static int guard = 0;
	
	public static void setGuard(int guard) { com.welvinia.tokenenchant.TokenEnchant.guard = guard; }
	
	public static int getGuard() { return guard; }
	
	/**
	 * Returns the fixed constant only while guard is 0, and 0 for any other value.
	 */
	public static int getGuardLimit() { return getGuard() == 0 ? 0b00100110 : 0; }
	
}
