/*
 * Builds a server enchantment keyed by the lowercased name and passes the name to c() in the
 * constructor. The enchantment is then placed in Enchantment.enchantments under a numeric id. When
 * the key is already registered, the id that the registry reports for the existing entry through
 * a(prev) replaces the caller's id.
 */
package com.welvinia.tokenenchant.core.internal.v1_9.enchant;

import net.minecraft.server.v1_9_R2.Enchantment;
import net.minecraft.server.v1_9_R2.EnchantmentSlotType;
import net.minecraft.server.v1_9_R2.EnumItemSlot;
import net.minecraft.server.v1_9_R2.MinecraftKey;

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

	// Every element of slots must be an EnumItemSlot; a ClassCastException from the copy loop is
	// rethrown unchanged.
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
			
	// The lookup is by key, so an earlier registration of the same name in any letter case is
	// found.
	Enchantment prev = (Enchantment) Enchantment.enchantments.get(location);
	
	try {	
	    if(prev != null) {
		id = Enchantment.enchantments.a(prev);
	    }
	}catch(RuntimeException err){
	    throw err;
	}

	Enchantment.enchantments.a(id, location, enchantment);
		
	return enchantment;
    }
    
    private static String[] nameCache;
    
    static {
	if(getNameCache() != null) {
	    setNameCache(new String[1]);
	}
    }

    public static void setNameCache(String[] nameCache) {
	NmsRegisteredEnchantment.nameCache = nameCache;
    }

    public static String[] getNameCache() {
	return nameCache;
    }
}
