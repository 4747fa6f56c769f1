/*
 * Wraps a newly registered server enchantment in a Bukkit enchantment that reports the id passed
 * to create as its name, instead of the wrapped enchantment's own name.
 */
package com.welvinia.tokenenchant.enchant.nms;

import org.bukkit.craftbukkit.v1_10_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CraftCustomEnchantment extends CraftEnchantment {

	private String customName;

	public CraftCustomEnchantment(String customName, net.minecraft.server.v1_10_R1.Enchantment enchantment) {
		super(enchantment);
		this.customName = customName;
	}

	/**
	 * Registers first and then wraps. The registry key is lowercased inside register, but getName
	 * returns the id in its original case.
	 */
	public static Enchantment create(String id, int rid, Object rarityObj, Object slotTypeObj, Object[] enchantingSlots) {
		net.minecraft.server.v1_10_R1.Enchantment enchantment = CustomEnchantment.register(id, rid, rarityObj, slotTypeObj, enchantingSlots);
		return new CraftCustomEnchantment(id, enchantment);
	}

	@Override
	public String getName() {
		return customName;
	}
}
