/*
 * Wraps a server-side enchantment for the Bukkit API. register builds and registers the server
 * enchantment through NmsRegisteredEnchantment and then wraps it. getName returns the name passed
 * in rather than one read from the handle.
 */
package com.welvinia.tokenenchant.core.internal.v1_7.enchant;

import org.bukkit.craftbukkit.v1_7_R4.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class CraftRegisteredEnchantment extends CraftEnchantment {
    
    private String name;

    public static Enchantment register(String name, int key,
	    Object rarity, Object slotType, Object[] slots) {
	
	net.minecraft.server.v1_7_R4.Enchantment nms =
		NmsRegisteredEnchantment.register(name, key, rarity, slotType, slots);
	
	return new CraftRegisteredEnchantment(name, nms);
    }
    
    public CraftRegisteredEnchantment(String name, net.minecraft.server.v1_7_R4.Enchantment handle) {
	super(handle);
	
	this.name = name;
    }
    
    @Override
    public String getName() {
	return name;
    }

}
