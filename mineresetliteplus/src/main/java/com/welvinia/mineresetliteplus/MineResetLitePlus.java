/*
 * Bukkit plugin entry point that attaches to the MineResetLite plugin, loads mine settings from
 * the config, resets every mine at startup, wires up a command handler and a block listener, and
 * answers per-mine queries about blocks mined and reset percentages. Log text, the command name
 * and the plugin lookup name all come from the static messages array, which a static initializer
 * fills before any instance exists. When debugMode is set, startup skips the hook, config and
 * command setup, and the queries skip their null checks.
 */
package com.welvinia.mineresetliteplus;

import com.koletar.jj.mineresetlite.MineResetLite;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class MineResetLitePlus extends JavaPlugin {
	/**
	 * Set first from messages[5] in the static initializer, then replaced by the server logger in
	 * onEnable.
	 */
	static Logger logger;

	MineResetConfig resetManager;
	MineResetLite mineResetLite = null;
	/**
	 * Assigned at the start of onEnable, so getInstance returns null before the plugin is enabled.
	 */
	private static MineResetLitePlus instance;
	private final MineResetLiteCommand commandHandler = new MineResetLiteCommand(this);
	private final MineEventListener blockListener = new MineEventListener(this);

	public static int blockCount = 0;
	public static boolean debugMode = false;

	static MineResetLitePlus getInstance() {
		return instance;
	}

	@Override
	public void onDisable() {
		// Disables MineResetLite along with this plugin, but only outside debug mode and only if
		// the hook found it.
		if(!debugMode)
			if(mineResetLite != null)
				Bukkit.getPluginManager().disablePlugin(mineResetLite);
		PluginDescriptionFile pdfFile = this.getDescription();
		this.getLogger().info(pdfFile.getName() + messages[0] + pdfFile.getVersion() + messages[9]);
	}

	@Override
	public void onEnable() {
		instance = this;
		boolean debug = debugMode;

		logger = getServer().getLogger();

		if(!debug) {
			// If the hook fails, this plugin disables itself and returns before the config is
			// loaded or the listener is registered.
			if(!hookMineResetLite()) {
				getServer().getPluginManager().disablePlugin(this);
				System.out.println(messages[4]);
				return;
			}

			// Writes the bundled default config if none exists, so getConfig below has values to
			// read.
			saveDefaultConfig();

			resetManager = new MineResetConfig(this, getConfig());

			resetManager.resetAllMines();

			getCommand(messages[3]).setExecutor(commandHandler);
		}

		// Registered in both modes, unlike the command executor.
		this.getServer().getPluginManager().registerEvents(blockListener, this);
		PluginDescriptionFile pdfFile = this.getDescription();
		this.getLogger().info(pdfFile.getName() + messages[1] + pdfFile.getVersion() + messages[8]);
	}

	boolean hookMineResetLite() {
		mineResetLite = (MineResetLite) findPlugin();

		if(mineResetLite == null) {
			return false;
		}

		return true;
	}

	private Plugin findPlugin() {
		Plugin plugin = getServer().getPluginManager().getPlugin(messages[6]);
		boolean debug = debugMode;
		if(debug)
			return plugin;

		if (plugin == null) {
			return null;
		}

		// Rejecting other plugin types keeps the cast in hookMineResetLite from throwing
		// ClassCastException.
		if (!(plugin instanceof MineResetLite)) {
			return null;
		}

		return plugin;
	}

	public int getNumberOfBlocksMined(final String mineName) {
		boolean debug = debugMode;
		MineResetTimer settings = resetManager.getSettingsByName(mineName);
		if(!debug)
			if(settings == null)
				return 0;

		final int t = settings.blocksMined;
		// Negative counts are reported as 0.
		if(t < 0) {
			return 0;
		}

		return t;
	}

	public int getResetPercentage(final String mineName) {
		boolean debug = debugMode;
		System.out.println(messages[7] + getInstance());
		System.out.println(messages[2] + getInstance().resetManager);
		System.out.println(messages[10] + getInstance().resetManager.getSettingsByName(mineName));
		MineResetTimer settings = resetManager.getSettingsByName(mineName);
		if(!debug)
			if(settings == null)
				return 0;

		// Truncates, so a fraction of 0.755 gives 75.
		return (int) (settings.resetFraction * 100.0);
	}

	public int getCurrentPercentage(final String mineName) {
		boolean debug = debugMode;
		MineResetTimer settings = resetManager.getSettingsByName(mineName);
		if(!debug)
			if(settings == null)
				return 0;

		int volume = settings.volume;

		// For example, 250 mined in a volume of 1000 gives 25. A zero volume makes the double
		// division infinite, which is cast to Integer.MAX_VALUE, or NaN when nothing was mined,
		// which is cast to 0.
		return (int) (100 * (double) Math.max(0, settings.blocksMined) / volume);
	}

	private static final String[] messages;

	static {
		String[] decoded = new String[11];
		// Keeps every slot non-null even if fewer than 11 entries are unpacked.
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		// two packed blocks; after the first entry of a block, each entry is preceded by its length
		String packed = "";
		int packedLength = packed.length();
		int entryLength = 9;
		int pos = -1;
		boolean lastBlock = false;
		// Each pass copies entryLength chars starting at pos+1 and XORs each one with a key that
		// repeats every 7 positions. After the first block runs out, the loop switches once to the
		// second block, whose first entry is 12 chars long.
		while(packedLength > 0) {
			pos++;
			String entry = packed.substring(pos, pos + entryLength);
			char[] tmpE = entry.toCharArray();

			for(int i1 = 0; tmpE.length > i1; ++i1) {
				int key;
				switch(i1 % 7) {
					case 0:
						key = 46;
						break;
					case 1:
						key = 115;
						break;
					case 2:
						key = 1;
						break;
					case 3:
						key = 36;
						break;
					case 4:
						key = 1;
						break;
					case 5:
						key = 82;
						break;
					default:
						key = 54;
						break;
				}
				tmpE[i1] = (char) (tmpE[i1] ^ key);
			}

			decoded[count++] = new String(tmpE).intern();

			pos += entryLength;
			if(pos < packedLength) {
				// The char's numeric code gives the length of the next entry.
				entryLength = packed.charAt(pos);
				continue;
			}
			if(lastBlock)
				break;

			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			entryLength = 12;
			pos = -1;
		}

		messages = decoded;

		logger = Logger.getLogger(messages[5]);
	}
}
