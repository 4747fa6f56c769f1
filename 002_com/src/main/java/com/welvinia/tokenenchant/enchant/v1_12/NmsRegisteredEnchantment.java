/*
 * Builds a server enchantment keyed by the lowercased name and passes the name to c(). It then
 * stores the enchantment in Enchantment.enchantments under a numeric id. When the key is already
 * present, the id the registry gives for the existing entry through a(prev) is used instead of the
 * caller's.
 */
package com.welvinia.tokenenchant.enchant.v1_12;

import net.minecraft.server.v1_12_R1.Enchantment;
import net.minecraft.server.v1_12_R1.EnchantmentSlotType;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.MinecraftKey;

public class NmsRegisteredEnchantment extends Enchantment {
    
    public NmsRegisteredEnchantment(String name,
	    MinecraftKey key, Rarity rarity,
	    EnchantmentSlotType slotType, EnumItemSlot[] slots) {
	super(rarity, slotType, slots);
	
	c(name);
    }

    public static Enchantment register(String name, int id, 
	    Object rarity, Object slotType, Object[] slots) {
	
	Enchantment enchantment = null;
	
	MinecraftKey location = new MinecraftKey(name.toLowerCase());
	
	Rarity enchantmentRarity = (Rarity) rarity;

	EnumItemSlot[] slotArray = new EnumItemSlot[slots.length];
	
	try {
	    for(int i = 0; i < slotArray.length; i++) {
		slotArray[i] = (EnumItemSlot) slots[i];
	    }
	}catch(RuntimeException err) {
	    throw err;
	}
			
	enchantment = new NmsRegisteredEnchantment(
		name, location, enchantmentRarity, (EnchantmentSlotType) slotType, slotArray);
			
	Enchantment prev = (Enchantment) Enchantment.enchantments.get(location);
	
	try {	
	    if(prev != null) {
		id = Enchantment.enchantments.a(prev);
	    }
	}catch(RuntimeException err){
	    throw err;
	}

	// The new enchantment goes in under the same key and id, whether or not an earlier one
	// existed.
	Enchantment.enchantments.a(id, location, enchantment);
		
	return enchantment;
    }
}
