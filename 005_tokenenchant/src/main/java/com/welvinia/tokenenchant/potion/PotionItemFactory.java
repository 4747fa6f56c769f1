/*
 * Builds potion item stacks for a Bukkit server and reads or edits their effects, partly through
 * classes and methods that ReflectionHelper finds using names from a decoded string table. The
 * static block fills that table and then calls initReflection, which stores the found members in
 * static fields that later calls reuse. createPotion and findBaseType use only the Bukkit API.
 * findFirstEffect and applyEffectValues go through the reflected members. The shared state
 * counters in PotionUtil.PotionVariant choose which branch each method takes, and createPotion can
 * advance one of those counters.
 */
package com.welvinia.tokenenchant.potion;

import com.welvinia.tokenenchant.a.LogHolder;
import com.welvinia.tokenenchant.internal.util.version.VersionCheck;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.remap.CacheHolder;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

class PotionItemFactory extends PotionProvider {
	/**
	 * Set true only after every lookup succeeds, so a failed attempt is retried on the next call.
	 */
	private static boolean initialized = false;
	private static boolean reflectionAvailable = true;
	private static Class nmsItemClass;
	private static Class nmsHelperClass;
	private static Method effectListMethod;
	private static Class nbtTagClass;
	private static Class nmsEffectClass;
	private static Method toPotionEffectMethod;
	private static Class craftItemClass;
	private static Method asNmsCopyMethod;
	/**
	 * Thirteen entries filled by the static block; the other code reads them by index for member
	 * names and log messages.
	 */
	private static final String[] strings;

	static {
		// Decodes the string table from two length-prefixed blocks.
		String[] decoded = new String[13];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// The char code of this literal gives the length of the first chunk in the first block.
		char chunkLength = '#';
		int position = -1;
		int key = 77;
		boolean lastBlock = false;

		while (true) {
			position++;
			// The pre-increment skips the length character that comes before each chunk.
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// Each char is XORed with key ^ mask, where the mask cycles with a period of
				// seven; for example, index 8 gives 8 % 7 = 1, mask 110, and 77 ^ 110 = 35.
				switch (index % 7) {
					case 0:
						mask = 17;
						break;
					case 1:
						mask = 110;
						break;
					case 2:
						mask = 52;
						break;
					case 3:
						mask = 113;
						break;
					case 4:
						mask = 43;
						break;
					case 5:
						mask = 63;
						break;
					default:
						mask = 108;
				}

				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);

			decoded[count++] = new String(chars).intern();
			// The character right after a chunk holds the next chunk's length, so decoding
			// continues until the block runs out.
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}

			if (lastBlock) {
				break;
			}

			// The second block starts with a length of 8 and key 43; lastBlock ends the loop once
			// that block is done.
			data = "";
			dataLength = "".length();
			chunkLength = '\b';
			position = -1;
			key = 43;
			lastBlock = true;
		}

		strings = decoded;
		initialized = false;
		reflectionAvailable = true;
		initReflection();
	}

	static void initReflection() {
		// Once the lookups succeed, later calls skip them.
		if (!initialized) {
			try {
				String[] table = strings;
				nmsItemClass = ReflectionHelper.getNmsClass(table[1]);
				nmsHelperClass = ReflectionHelper.getNmsClass(table[7]);
				effectListMethod = ReflectionHelper.getMethod(nmsHelperClass, table[9], new Class[]{nmsItemClass});
				nbtTagClass = ReflectionHelper.getNmsClass(table[4]);
				nmsEffectClass = ReflectionHelper.getCraftClass(table[6]);
				toPotionEffectMethod = ReflectionHelper.getMethod(nmsEffectClass, table[12], new Class[]{nbtTagClass});
				craftItemClass = ReflectionHelper.getCraftClass(table[2]);
				asNmsCopyMethod = ReflectionHelper.getMethod(craftItemClass, table[8], new Class[]{ItemStack.class});
				initialized = true;
				Bukkit.getLogger().info(table[0]);
			} catch (Exception e) {
				// The failure is logged only when LogHolder.initialized is set; the flag is
				// cleared either way.
				if (LogHolder.initialized) {
					Bukkit.getLogger().info(strings[10]);
					e.printStackTrace();
				}

				reflectionAvailable = false;
			}

		}
	}

	@Override
	ItemStack createPotion(String parType, PotionUtil.PotionVariant parVariant) {
		int state = PotionUtil.PotionVariant.getState();
		Material material = Material.POTION;
		int counter = state;

		// A zero state always yields a splash potion.
		switch (parVariant) {
			case LINGERING:
				// A lingering potion needs a nonzero state and version 1.9 or later; otherwise it
				// falls back to splash.
				material = counter != 0 && VersionCheck.isAtLeast(1, 9) ? Material.LINGERING_POTION : Material.SPLASH_POTION;
				break;
			case SPLASH:
				material = Material.SPLASH_POTION;
				break;
			default:
				if (counter == 0) {
					material = Material.SPLASH_POTION;
				}
				break;
		}

		ItemStack stack = new ItemStack(material, 1);
		// An unknown name makes valueOf throw, and this method does not catch it.
		PotionType potionType = PotionType.valueOf(parType);
		PotionMeta meta = (PotionMeta) stack.getItemMeta();
		PotionData data = new PotionData(potionType);
		meta.setBasePotionData(data);
		stack.setItemMeta(meta);
		// Raising the shared state here changes the branch that the next createPotion call takes.
		if (CacheHolder.isFlagged()) {
			++counter;
			PotionUtil.PotionVariant.setState(counter);
		}

		return stack;
	}

	@Override
	PotionEffectType findBaseType(ItemStack parItem) {
		int state = PotionUtil.PotionVariant.getAltState();
		PotionEffectType type = null;
		// The item type is only checked while the state is zero.
		if (state == 0 && parItem.getType() != Material.POTION && parItem.getType() != Material.SPLASH_POTION && parItem.getType() != Material.LINGERING_POTION) {
			return type;
		}

		// When the alt state is nonzero, the meta is cast to PotionMeta without checking the item
		// type.
		type = ((PotionMeta) parItem.getItemMeta()).getBasePotionData().getType().getEffectType();
		return type;
	}

	@Override
	PotionEffect findFirstEffect(ItemStack parItem) {
		int state = PotionUtil.PotionVariant.getState();
		PotionEffect effect = null;
		Object target = parItem.getType();
		// With a nonzero state, any item that is not one of the three potion materials returns
		// null.
		if (state != 0 && target != Material.POTION && parItem.getType() != Material.SPLASH_POTION && parItem.getType() != Material.LINGERING_POTION) {
			return effect;
		}

		try {
			// Only a nonzero state converts the item through the reflected static method;
			// otherwise the Material itself is passed on.
			if (state != 0) {
				initReflection();
				target = asNmsCopyMethod.invoke(null, parItem);
			}

			Iterator iterator = ((List) effectListMethod.invoke(null, target)).iterator();
			Object entry = iterator;
			// With a nonzero state, the first entry is converted, and an empty list returns null;
			// with a zero state, the iterator is passed instead.
			if (state != 0) {
				if (!iterator.hasNext()) {
					return effect;
				}

				entry = iterator.next();
			}

			return (PotionEffect) toPotionEffectMethod.invoke(null, entry);
		} catch (Exception e) {
			// With a nonzero state and LogHolder not initialized, null is returned without a stack
			// trace.
			if (state != 0) {
				if (!LogHolder.initialized) {
					return effect;
				}

				Bukkit.getLogger().info(strings[5]);
			}

			e.printStackTrace();
			return effect;
		}
	}

	/**
	 * Finds the first effect entry whose type matches and sets its two named fields by reflection;
	 * the same parItem reference is returned in every case.
	 */
	ItemStack applyEffectValues(ItemStack parItem, PotionEffectType parEffectType, int parDuration, int parStrength) {
		int state = PotionUtil.PotionVariant.getState();
		parItem.getAmount();
		int counter = state;
		try {
			initReflection();
			Object nmsItem = asNmsCopyMethod.invoke(null, parItem);
			for (Object entry : (List) effectListMethod.invoke(null, nmsItem)) {
				PotionEffect effect = (PotionEffect) toPotionEffectMethod.invoke(null, entry);
				// A zero state returns as soon as the first entry is converted, so no field is
				// set.
				if (counter == 0) {
					return parItem;
				}

				if (effect.getType().equals(parEffectType)) {
					ReflectionHelper.setField(entry, strings[3], new Integer(parDuration), true);
					ReflectionHelper.setField(entry, strings[11], new Integer(parStrength), true);
					return parItem;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return parItem;
	}
}
