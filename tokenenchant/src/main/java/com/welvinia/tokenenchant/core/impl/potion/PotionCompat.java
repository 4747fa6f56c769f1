/*
 * Chooses between ReflectivePotions and LegacyPotionCompat by server version and exposes the
 * result through static methods. Each call asks VersionChecker whether the server is at least 1.9
 * and creates a new helper instance for that single call. A name map built once at class load lets
 * callers turn lowercase potion names into PotionType constant names.
 */
package com.welvinia.tokenenchant.core.impl.potion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

import com.welvinia.tokenenchant.version.VersionChecker;

public abstract class PotionCompat {
	
	private static Map<String, String> potionNames;
	
	static {
		// Keys are toString() lowercased and values are name(); when toString returns the constant
		// name, SPEED is stored under "speed".
		potionNames = new HashMap<>();
		for (PotionType t : PotionType.values()) {
			potionNames.put(t.toString().toLowerCase(), t.name());
		}
	}

	abstract ItemStack buildPotion(String type, PotionKind.Variant variant);
	
	abstract PotionEffectType findEffectType(ItemStack pot);
	
	abstract PotionEffect findEffect(ItemStack pot);

	public static ItemStack createPotion(String type, PotionKind.Variant variant) {
		return VersionChecker.isServerVersionAtLeast(1, 9) ? new ReflectivePotions().buildPotion(type,variant) : new LegacyPotionCompat().buildPotion(type,variant);
	}

	public static PotionEffectType getEffectType2(ItemStack pot) {
		
		return VersionChecker.isServerVersionAtLeast(1, 9) ? new ReflectivePotions().findEffectType(pot) : new LegacyPotionCompat().findEffectType(pot);
	}

	public static PotionEffect getEffect(ItemStack pot) {
		return VersionChecker.isServerVersionAtLeast(1, 9) ? new ReflectivePotions().findEffect(pot) : new LegacyPotionCompat().findEffect(pot);
	}

	/**
	 * Below 1.9 the call goes to applyLegacyEffect, which is not part of the abstract contract and
	 * is therefore called on the concrete class.
	 */
	public static ItemStack applyEffect(ItemStack potion, PotionEffectType type, int amp, int dur) {
		return VersionChecker.isServerVersionAtLeast(1, 9) ? new ReflectivePotions().setPotionLevel(potion,type,amp,dur) : new LegacyPotionCompat().applyLegacyEffect(potion, type, amp, dur);
	}

	/**
	 * Lookup ignores case because both keys and input are lowercased; an unknown name returns
	 * null, and a null name throws NullPointerException.
	 */
	static String toEnumName(String name) {
		return potionNames.get(name.toLowerCase());
	}
}
