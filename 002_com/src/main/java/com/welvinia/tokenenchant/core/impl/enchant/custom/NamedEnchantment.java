/*
 * Pairs a registered server enchantment with a Bukkit wrapper that reports a caller-chosen name;
 * create hands registration to CustomEnchantment.create and wraps the result.
 */
package com.welvinia.tokenenchant.core.impl.enchant.custom;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class NamedEnchantment extends CraftEnchantment {

    public static Enchantment create(
    	String name, int maxId, Object rarity, Object category, Object[] slots) {
        net.minecraft.server.v1_11_R1.Enchantment e = CustomEnchantment.create(name,maxId, rarity, category, slots);
        return new NamedEnchantment(name, e);
    }
	
	private String name;

	public NamedEnchantment(String name, net.minecraft.server.v1_11_R1.Enchantment en) {
		super(en);
		this.name = name;
	}


	/**
	 * Returns the name given at construction in place of the superclass's name.
	 */
	@Override
	public String getName() {
		return name;
	}

}
