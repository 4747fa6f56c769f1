/*
 * Builds a server-side enchantment from loosely typed arguments and registers it in the global
 * enchantment registry, keyed by the lowercased name. create casts the Object arguments to the
 * server types and constructs the enchantment. It then looks up the key, so a second registration
 * under the same name takes over the existing id instead of maxId. The class also keeps a static
 * int array with a getter and setter.
 */
package com.welvinia.tokenenchant.core.impl.enchant.custom;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.MinecraftKey;

@SuppressWarnings("deprecation")
public class CustomEnchantment extends Enchantment {
	
    public static Enchantment create(
        String name, int maxId, Object rarity, Object category, Object[] slots) {
    	
        // Lowercasing makes "Glow" and "glow" produce the same key, so they collide in the lookup
        // below.
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity r = (Rarity) rarity;
        // Every slot element must be an EnumItemSlot; a wrong type throws ClassCastException here,
        // before anything is registered.
        EnumItemSlot[] ls = new EnumItemSlot[slots.length];
        
        for (int i = 0; i<ls.length; i++) {
        	ls[i] = (EnumItemSlot)slots[i];
        }
        
        CustomEnchantment e = new CustomEnchantment(name,key, r, (EnchantmentSlotType)category, ls);
        
        // reuse the id of an enchantment already registered under this key
        Enchantment old = (Enchantment) Enchantment.enchantments.get(key);
        int id = old != null ? Enchantment.enchantments.a(old) : maxId;

        // Registration comes after construction, so a failing constructor leaves the registry
        // untouched.
        Enchantment.enchantments.a(id,key, e);
        
        return e;
    }
    
    public CustomEnchantment(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType category, EnumItemSlot[] slots) {
        super(rarity, category, slots);
        c(name);
    }
    
    private static int[] cache; 
    
    public static void setCache(int[] cache) {
    	CustomEnchantment.cache = cache;
    }
    
    public static int[] getCache() {
    	return CustomEnchantment.cache;
    }
    
    
	static {
		if (CustomEnchantment.getCache() != null) {
			CustomEnchantment.setCache(new int[3]);
		}
	}
}
