/*
 * Sends each potion operation to PotionItemFactory on servers at version 1.9 or later, and to
 * LegacyPotionProvider on older ones. Each public static method makes a new provider for every
 * call and passes the arguments straight through. It also builds, once when the class loads, a
 * case-insensitive map from PotionType names to enum constant names.
 */
package com.welvinia.tokenenchant.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

import com.welvinia.tokenenchant.lib.util.potion.PotionKind.PotionVariant;
import com.welvinia.tokenenchant.lib.util.version.VersionCheck;

public abstract class PotionProvider {

	/**
	 * Keys are toString() in lower case and values are name(); unknown keys give null.
	 */
	private final static Map<String, String> potionNames = new HashMap<>();
	
	static {
		for(final PotionType t : PotionType.values()) {
			potionNames.put(t.toString().toLowerCase(), t.name());
		}
	}
	
	abstract ItemStack createPotion(String value, PotionVariant variant);

	abstract PotionEffectType findBaseType(ItemStack p);

	abstract PotionEffect findFirstEffect(ItemStack p);

	public static ItemStack newPotionItem(String value, PotionVariant variant) {
		return VersionCheck.isAtLeast(1, 9) ? new PotionItemFactory().createPotion(value, variant) : new LegacyPotionProvider().createPotion(value, variant);
	}
	
	public static PotionEffectType getBaseType(ItemStack p) {
		return VersionCheck.isAtLeast(1, 9) ? new PotionItemFactory().findBaseType(p) : new LegacyPotionProvider().findBaseType(p);
	}

	public static PotionEffect getFirstEffect(ItemStack p) {
		return VersionCheck.isAtLeast(1, 9) ? new PotionItemFactory().findFirstEffect(p) : new LegacyPotionProvider().findFirstEffect(p);
	}
	
	public static ItemStack withEffect(ItemStack p, PotionEffectType type, int durationTics, int amplifier) {
		// The two providers name this operation differently: applyEffectValues and applyEffect.
		return VersionCheck.isAtLeast(1, 9) ? new PotionItemFactory().applyEffectValues(p, type, durationTics, amplifier) : new LegacyPotionProvider().applyEffect(p, type, durationTics, amplifier);
	}

	static String toEnumName(String value) {
		// Lower-casing the input makes the lookup case-insensitive, so "Speed" finds the key
		// "speed"; a null value throws NullPointerException.
		return potionNames.get(value.toLowerCase());
	}

}
