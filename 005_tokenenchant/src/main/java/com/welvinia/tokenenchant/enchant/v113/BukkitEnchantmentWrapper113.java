/*
 * Bridges a 1.13 server enchantment to Bukkit: create builds and registers the server-side
 * enchantment through NmsEnchantment113, then wraps it in this CraftEnchantment subclass, whose
 * getName returns the name passed in.
 */
package com.welvinia.tokenenchant.enchant.v113;

import org.bukkit.craftbukkit.v1_13_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

@SuppressWarnings("StatementWithEmptyBody")
public class BukkitEnchantmentWrapper113 extends CraftEnchantment {

	public static Enchantment create(String name, int id, Object rarity, Object slotType, Object[] slots) {
		net.minecraft.server.v1_13_R2.Enchantment nmsEnchant = NmsEnchantment113.createAndRegister(name, id, rarity, slotType, slots);
		return new BukkitEnchantmentWrapper113(name, nmsEnchant);
	}
	
	public BukkitEnchantmentWrapper113(String name, net.minecraft.server.v1_13_R2.Enchantment enchantment) {
		super(enchantment);
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	private String name;
	
}
