/*
 * Builds and reads potion items through the deprecated Bukkit Potion API; PotionProvider uses this
 * class when the server version is below 1.9. Results depend on two flags read from PotionVariant:
 * flagA steers createPotion and findBaseType, and flagB steers findFirstEffect and applyEffect.
 * applyEffect changes an effect's duration and amplifier by reflection, using the field names that
 * the static block stores in decodedNames.
 */
package com.welvinia.tokenenchant.potion;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

import com.welvinia.tokenenchant.lib.util.potion.PotionKind.PotionVariant;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;

class LegacyPotionProvider extends PotionProvider {

	/**
	 * Filled once when the class loads; applyEffect uses index 0 for the amplifier and index 1 for
	 * the duration.
	 */
	private final static String[] decodedNames = new String[2];
	
	static {
		// Decodes the reflected field names used by applyEffect.
		final int keyAdvance = 7;
		// The first chunk is 8 chars long; each later chunk length is read from the char that
		// follows the previous chunk.
		char len = '\b';
		int keyAdvancer = 0;
		int pos = -1;
		final String value = "";
		
		while (true) {
			++pos;
			final char[] chars = value.substring(pos, pos + len).toCharArray();
			final int length = chars.length;
			
			int start = 0;
			do {
				// Each char is XORed with a mask built from its position, and the mask repeats
				// every keyAdvance (7) positions.
				chars[start] = (char) (chars[start] ^ (116 ^ keyAdvance(start, keyAdvance)));
				++start;
			} while (start < length);

			decodedNames[keyAdvancer++] = new String(chars).intern();

			// If the end is not reached, the char at pos gives the next length, and the ++pos at
			// the top of the loop skips past it.
			if ((pos += len) >= value.length())
				break;
			len = value.charAt(pos);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	ItemStack createPotion(String value, PotionVariant variant) {
		final int flagA = PotionVariant.getFlagA();
		// POTION should be the catch all.
		Material m = Material.POTION;
		// SPLASH and LINGERING both give SPLASH_POTION; every other variant keeps POTION.
		switch (variant) {
		case SPLASH:
		case LINGERING:
			m = Material.SPLASH_POTION;
			break;
		default:
			break;
		}

		// valueOf throws IllegalArgumentException unless value is an exact constant name, such as
		// one returned by toEnumName.
		final PotionType potionType = PotionType.valueOf(value);
		final Potion p = new Potion(potionType);
		// Example: with SPLASH and flagA 0, m is SPLASH_POTION, so splash starts false and is
		// flipped to true.
		boolean splash = m.equals(Material.POTION);
		// Inverted when the flag is zero.
		if(flagA == 0)
			splash = !splash;

		p.setSplash(splash);
		return p.toItemStack(1);
	}

	@SuppressWarnings("deprecation")
	@Override
	PotionEffectType findBaseType(ItemStack p) {
		final int flagA = PotionVariant.getFlagA();
		PotionEffectType pet = null;
		
		// When flagA is 0, items that are not potions return null before any parsing.
		if(flagA == 0 && p.getType() != Material.POTION && p.getType() != Material.SPLASH_POTION) 
			return pet;

		final Potion old = Potion.fromItemStack(p);

		// When flagA is 0, the first effect's type is returned; otherwise the loop keeps the last
		// effect's type.
		for (PotionEffect pe : old.getEffects()) {
			if(flagA == 0)
				return pe.getType();
			
			pet = pe.getType();
			
			if(flagA == 0)
				break;
		}

		// Custom effects are checked only when flagA is 0 and the potion has no base effect.
		if(pet != null || flagA != 0)
			return pet;

		PotionMeta meta = (PotionMeta) p.getItemMeta();
		// Returns the first custom effect's type, or null when there are none.
		for (PotionEffect pe : meta.getCustomEffects()) {
			return pe.getType();
		}

		return pet;
	}

	@SuppressWarnings("deprecation")
	@Override
	PotionEffect findFirstEffect(ItemStack p) {
		final int flagB = PotionVariant.getFlagB();
		Potion sp = Potion.fromItemStack(p);
		PotionEffect pet = null;

		// When flagB is 0 the first effect is returned, otherwise the last; null if the potion has
		// none.
		for (PotionEffect pe : sp.getEffects()) {
			if(flagB == 0)
				return pe;
			
			pet = pe;
			
			if(flagB == 0)
				break;
		}
		return pet;
	}

	@SuppressWarnings("deprecation")
	ItemStack applyEffect(ItemStack p, PotionEffectType type, int durationTics, int amplifier) {
		// The amount is saved so the rebuilt stack keeps the original stack size.
		int amount = p.getAmount();

		Potion sp = Potion.fromItemStack(p);

		final int flagB = PotionVariant.getFlagB();
		
		// When flagB is nonzero, only an effect of the given type gets both values; when flagB is
		// 0, the first effect gets only the amplifier. The break stops after one effect.
		for (PotionEffect pe : sp.getEffects()) {
			if(flagB != 0) {
				if(!pe.getType().equals(type))
					continue;
				ReflectionHelper.setFieldValue(pe, decodedNames[1], new Integer(durationTics), true);
			}
			ReflectionHelper.setFieldValue(pe, decodedNames[0], new Integer(amplifier), true);
			break;
	    }
		return sp.toItemStack(amount);
	}
	
	/**
	 * Picks a value from key modulo advanceFactor; with 7, remainders 0 to 6 each get their own
	 * case.
	 */
	private static int keyAdvance(int key, int advanceFactor) {
		int x = 0;
		
		switch (key % advanceFactor) { 
		case 0: x = 18; break;
		case 1: x = 83; break;
		case 2: x = 19; break;
		case 3: x = 66; break;
		case 4: x = 66; break;
		case 5: x = 70; break;
		default: x = 124; 
		}
		
		return x;
	};
	
}
