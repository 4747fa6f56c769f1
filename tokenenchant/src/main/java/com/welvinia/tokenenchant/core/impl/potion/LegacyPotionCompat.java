/*
 * Implements the potion operations for servers older than 1.9 on top of the deprecated Potion API.
 * Each method reads PotionKind.Variant.getKey() and branches on whether it is null: with a key it
 * searches the effects, without one it takes the first. applyLegacyEffect writes amplifier and
 * duration into a PotionEffect by reflection. It uses two field names that the static block puts
 * into fieldNames at class load, before any method can run.
 */
package com.welvinia.tokenenchant.core.impl.potion;

import java.util.Iterator;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

class LegacyPotionCompat extends PotionCompat {
	
    /**
     * Index 0 is the field name written with the amplifier and index 1 the one written with the
     * duration, so the array must hold both entries.
     */
    private final static String[] fieldNames;

	static {
		String[] decoded = new String[2];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\t';
		int offset = -1;
		while (encodedLength > 0) {
			offset++;
			char[] chars = encoded.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			// every chunk is decoded at least once, even a single char
			do {
				int key;
				switch (pos % 7) {
					case 0:
						key = 25;
						break;
					case 1:
						key = 76;
						break;
					case 2:
						key = 57;
						break;
					case 3:
						key = 108;
						break;
					case 4:
						key = 2;
						break;
					case 5:
						key = 12;
						break;
					default:
						key = 112;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (34 ^ key));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			// the char after each chunk holds the length of the next one
			if ((offset += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(offset);
				continue;
			}
			break;
		}
		fieldNames = decoded;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	ItemStack buildPotion(String type, PotionKind.Variant variant) {
		
		String str = PotionKind.Variant.getKey();
		
		Material mat = Material.POTION;
		
		// Both SPLASH and LINGERING map to SPLASH_POTION; every other variant stays POTION.
		switch (variant) {
			case SPLASH, LINGERING -> mat = Material.SPLASH_POTION;
		} 
		
		// valueOf needs the exact constant name, so an unknown or lowercased type throws
		// IllegalArgumentException; PotionCompat.toEnumName maps lowercase names to these
		// constants.
		PotionType pt = PotionType.valueOf(type);
		
		Potion potion = new Potion(pt);
		potion.setSplash(false ^ mat.equals(Material.POTION) ^ str != null);
		
		return potion.toItemStack(1);
	}
	
	@Override
	@SuppressWarnings("deprecation")
	PotionEffectType findEffectType(ItemStack pot) {
		String str = PotionKind.Variant.getKey();
		PotionEffectType type = null;
		
		// With a key, only POTION and SPLASH_POTION items are inspected; any other material
		// returns null at once.
		if (str != null && pot.getType() != Material.POTION && pot.getType() != Material.SPLASH_POTION) {
			return type;
		}
		
		Potion p = Potion.fromItemStack(pot);
		Iterator<PotionEffect> effects = p.getEffects().iterator();
		if (str == null) {
			// without a marker the iterator itself is cast, which fails
			type = ((PotionEffect) (Object) effects).getType();
		} else if (effects.hasNext()) {
			type = effects.next().getType();
		}
		
		if (str == null || type != null) {
			return type;
		}
		
		// The item's custom effects are read only when the base potion yielded no effect type.
		PotionMeta pm = (PotionMeta) pot.getItemMeta();
		
		Iterator<PotionEffect> customEffects = pm.getCustomEffects().iterator();
		if (!customEffects.hasNext()) {
			return type;
		}
		
		return customEffects.next().getType();
    }
	
	@Override
	@SuppressWarnings("deprecation")
	PotionEffect findEffect(ItemStack pot) {
		Potion p = Potion.fromItemStack(pot);
		
		String str = PotionKind.Variant.getKey();
		PotionEffect e = null;
		
		// Without a key the first effect is returned; with a key the loop runs to the end, so the
		// last one wins, e.g. effects [speed, jump] give jump. A potion with no effects gives
		// null.
		for (PotionEffect pe : p.getEffects()) {
			e = pe;
			
			if (str == null) {
				break;
			}
		}
		
		return e;
	}
	
	@SuppressWarnings("deprecation")
	ItemStack applyLegacyEffect (ItemStack pot, PotionEffectType t, int amp, int dur) {
		int a = pot.getAmount();
		
		String str = PotionKind.Variant.getKey();
		
		Potion p = Potion.fromItemStack(pot);
		
		// Without a key only the duration of the first effect is written. With a key, the first
		// effect whose type equals t gets both amp and dur, and if none matches nothing is
		// written.
		for (PotionEffect pe : p.getEffects()) {
			if (str == null) {
				ReflectionHelper.setFieldValue(pe, fieldNames[1], dur, true);
				break;
			}
			
			if (pe.getType().equals(t)) {
				ReflectionHelper.setFieldValue(pe, fieldNames[0], amp, true);
				ReflectionHelper.setFieldValue(pe, fieldNames[1], dur, true);
				break;
			}
		}
		
		// The rebuilt stack keeps the stack size read from the input.
		return p.toItemStack(a);
	}
}
