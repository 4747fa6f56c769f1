/*
 * Resolves potion effect types by name through Bukkit's lookup, which yields null for an unknown
 * name.
 */
package com.welvinia.tokenenchant.core.impl.potion;

import org.bukkit.potion.PotionEffectType;

/**
 * Finds potion effect types by name.
 */
public class PotionTypes {

	public static PotionEffectType getPotionType(String name) {
		return PotionEffectType.getByName(name);
	}
}
