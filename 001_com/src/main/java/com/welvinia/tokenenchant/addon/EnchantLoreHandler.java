/*
 * Rebuilds an item's lore from its enchantments as an add-on lore processor. processLores asks the
 * shared Config for the item's enchantment handlers and levels, builds one formatted line for each
 * handler that applies, and sets or clears the HIDE_ENCHANTS flag for vanilla enchantments. It
 * then appends the old lore lines that no handler recognizes and writes the result back to the
 * item. A static initializer fills STRINGS, which supplies the add-on ID, the debug key, an option
 * name and log prefixes.
 */
package com.welvinia.tokenenchant.addon;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.internal.debug.DebugKey;
import com.welvinia.tokenenchant.internal.util.color.ColorCodes;
import com.welvinia.tokenenchant.itemutil.ItemStackUtil;
import com.welvinia.tokenenchant.internal.util.version.VersionCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class EnchantLoreHandler extends AddOn implements LoreProcessor {

	/**
	 * Holds the constructor's config cast to Config. Every lookup in processLores goes through it,
	 * except the vanilla-lore switch, which reads Config.getInstance().
	 */
	protected Config teconfig;

	// Decoded once at class load from the encoded string blocks.
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[6];
		int count = 0;
		count = decodeBlock("", '+', 34, decoded, count);
		decodeBlock("", '\f', 86, decoded, count);
		STRINGS = decoded;
		TokenEnchant.registerDebugKeys(EnchantLoreHandler.class);
	}

	// Each block holds chunks, every chunk after the first prefixed by its length char.
	private static int decodeBlock(final String data, final int firstLength, final int key,
			final String[] out, int count) {
		final int length = data.length();
		int chunkLength = firstLength;
		int index = -1;
		while (true) {
			// Starting from -1, this step makes the first chunk start at 0. Later it skips the
			// length char that was read after the previous chunk.
			index++;
			out[count++] = decode(data.substring(index, index + chunkLength), key);
			index += chunkLength;
			if (index >= length) {
				return count;
			}
			chunkLength = data.charAt(index);
		}
	}

	private static String decode(final String chunk, final int key) {
		final char[] chars = chunk.toCharArray();
		int i = 0;
		do {
			int mask;
			switch (i % 7) {
				case 0:
					mask = 11;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 33;
					break;
				case 4:
					mask = 33;
					break;
				case 5:
					mask = 52;
					break;
				default:
					mask = 66;
					break;
			}
			// Each char is XORed with key XOR a mask picked by position modulo 7, so the masks
			// repeat every seven chars. The result is interned, so equal strings share one
			// instance.
			chars[i] = (char) (chars[i] ^ (key ^ mask));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	public EnchantLoreHandler(final Plugin plugin, final Object config) {
		super(plugin, config);
		teconfig = (Config) config;
	}

	@Override
	protected String getID() {
		return STRINGS[3];
	}

	/**
	 * Returns true when any existing line starts with lore, compared first as written and then
	 * with colors stripped from both, so a recolored copy still counts. Null or empty lore never
	 * matches.
	 */
	protected boolean foundDuplicate(final List<String> lores, final String lore) {
		if (lore == null || lore.isEmpty()) {
			return false;
		}

		for (final String lreLre : lores) {
			if (lreLre.startsWith(lore)) {
				return true;
			} else if (ColorCodes.stripColor(lreLre).startsWith(ColorCodes.stripColor(lore))) {
				return true;
			}
		}
		return false;
	}

	protected String getTERegisteredName(final String n) {
		return teconfig.getRegisteredName(n);
	}

	@DebugKey(name = "processLores")
	@Override
	public ItemStack processLores(final ItemStack item, final boolean removeBefore) {
		if (TokenEnchant.isDebugged(STRINGS[4])) {
			TokenEnchant.LOGGER.info(STRINGS[2] + item);
			TokenEnchant.LOGGER.info(STRINGS[1] + item.hasItemMeta());
			TokenEnchant.LOGGER.info(STRINGS[0] + item.getItemMeta());
		}
		if (item == null || !item.hasItemMeta()) {
			return item;
		}
		final boolean stripColors = teconfig.isOptionEnabled(item, STRINGS[5]);
		final Map<CEHandler, Integer> appliedEnchants = teconfig.getEnchantments(item, true,
				false, false, stripColors);
		boolean isBook = ItemStackUtil.isBook(item);

		final ItemMeta itemMeta = item.getItemMeta();
		assert itemMeta != null;
		final List<String> currentLore = itemMeta.hasLore() ? itemMeta.getLore()
				: new ArrayList<>();

		final List<String> betterLores = new ArrayList<>();

		// A vanilla handler only reaches the lore step if it can enchant the item and vanilla lore
		// is enabled. Its line then stands in for the client display that HIDE_ENCHANTS hides.
		for (final Map.Entry<CEHandler, Integer> enchLvl : appliedEnchants
				.entrySet()) {
			if (enchLvl.getKey().isVanilla()) {
				// Vanilla enchantments get no lore line on books.
				if (isBook) {
					continue;
				}
				if (!enchLvl.getKey().canEnchantItem(item)) {
					if (VersionCheck.isAtLeast(1, 8)) {
						itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
					}
					continue;
				}
				// Without vanilla lore the client's own enchantment display is used.
				if (!Config.getInstance().isVanillaLoreEnabled()) {
					if (VersionCheck.isAtLeast(1, 8)) {
						itemMeta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
					}
					continue;
				}
				if (VersionCheck.isAtLeast(1, 8)) {
					itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
				}
			}

			// Books accept every non-vanilla handler, while other items accept only the handlers
			// that can enchant them.
			if (!isBook && !enchLvl.getKey().canEnchantItem(item)) {
				continue;
			}

			final String loreEntry = enchLvl.getKey()
					.getLoreEntry(enchLvl.getValue(), teconfig.getLevelFormat(),
							teconfig.getLoreFormat());
			// Prefix the lore color unless the entry already carries one.
			betterLores.add(teconfig.hasColorCode(loreEntry)
					? loreEntry
					: (teconfig.getLoreColor() + loreEntry));

		}

		// With no enchantments, nothing needs hiding, so the flag is cleared. This check only runs
		// on Minecraft 1.8 or later.
		if (VersionCheck.isAtLeast(1, 8)
				&& appliedEnchants.size() < 1) {
			itemMeta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
		}

		assert currentLore != null;

		final String architecture = ColorCodes.stripColor(teconfig.getLoreColor());

		// Keep the old lines that do not belong to any enchantment handler.
		for (final String loreCurrent : ColorCodes.uniqueLines(currentLore,
				betterLores)) {

			// Strips colors and then removes the stripped lore-color text, so only the bare line
			// text is passed to findHandler.
			String checkBetterLoreEntry = ColorCodes.stripColor(loreCurrent).replace(
					architecture, "");
			CEHandler sp_ = teconfig.findHandler(checkBetterLoreEntry);
			if (sp_ == null) {
				// Unmatched lines keep their colors and follow the new enchantment lines.
				betterLores.add(loreCurrent);
			}
		}

		// Edits to itemMeta take effect only once it is set back on the item.
		itemMeta.setLore(betterLores);
		item.setItemMeta(itemMeta);

		return item;
	}
}
