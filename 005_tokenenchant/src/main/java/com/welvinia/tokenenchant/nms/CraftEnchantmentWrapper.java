/*
 * Bukkit-side wrapper for 1.12 enchantments: register builds and registers an NmsEnchantment and
 * wraps it, and the overrides hand name, levels and item checks to the CEHandler. setHandler keeps
 * the wrapper and the wrapped NMS enchantment on the same handler.
 */
package com.welvinia.tokenenchant.nms;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_12_R1.enchantments.CraftEnchantment;
import org.bukkit.inventory.ItemStack;

public class CraftEnchantmentWrapper extends CraftEnchantment {
    
    private CEHandler handler;

    public static org.bukkit.enchantments.Enchantment register(String name,
            Object rarity, 
            Object slotType,
            Object[] eis,
            CEHandler handler) {
        
        // Registration runs before wrapping, so the wrapper returned here wraps an enchantment
        // already placed in the NMS registry.
        net.minecraft.server.v1_12_R1.Enchantment enchantment = NmsEnchantment.register(name, rarity, slotType, eis, handler);
        return new CraftEnchantmentWrapper(enchantment, handler);
    }

    public CraftEnchantmentWrapper(net.minecraft.server.v1_12_R1.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }

    @Override
    public String getName() {
        // Unlike the 1.7 wrapper and HandlerEnchantment, the name is returned without
        // upper-casing.
        return handler.getName();
    }

    @Override
    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    @Override
    public int getStartLevel() {
        return handler.getStartLevel();
    }

    @Override
    public boolean canEnchantItem(ItemStack itemStack) {
        // The Bukkit stack goes straight to the handler; the NMS side reaches the same handler
        // through NmsEnchantment.canEnchant.
        return handler.canEnchantItem(itemStack);
    }

    public void setHandler(CEHandler handler) {
		String[] names = HandlerEnchantment.getNames();
    	this.handler = handler;
    	
    	net.minecraft.server.v1_12_R1.Enchantment raw = getRaw(this);
    	
        // pass the new handler on to the wrapped NMS enchantment
        if (raw instanceof NmsEnchantment) {
                ((NmsEnchantment) raw).setHandler(this.handler);
        }
        
        // When CacheHolder.enter returns true, HandlerEnchantment's shared names array is replaced
        // by a new five-element array, which every HandlerEnchantment sees since the field is
        // static.
        if (CacheHolder.enter()) {
    		HandlerEnchantment.setNames(new String[5]);
    	} 
    }
}
