/*
 * Wraps a legacy server enchantment in a Bukkit enchantment whose name, level bounds and item
 * check come from a CEHandler. create registers the server enchantment through
 * LegacyEnchantment.create and wraps it with the same handler. setHandler swaps the wrapper's
 * handler and hands it to the wrapped server enchantment when that is a LegacyEnchantment, so both
 * layers keep answering from one handler.
 */
package com.welvinia.tokenenchant.enchant.legacy;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_10_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class LegacyEnchantmentWrapper
    extends CraftEnchantment {
    
    private CEHandler handler;
    
    public static Enchantment create(String pom, Object rarity, Object slotType, Object[] slot, CEHandler handler) {
        net.minecraft.server.v1_10_R1.Enchantment enchant = LegacyEnchantment.create(pom, rarity, slotType, slot, handler);
        return new LegacyEnchantmentWrapper(enchant,handler);
    }
    
    public LegacyEnchantmentWrapper(net.minecraft.server.v1_10_R1.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }
    
    public String getName() {
        // Returned as the handler gives it, with no change of case.
        return handler.getName();
    }
    
    public int getMaxLevel() {
        return handler.getMaxLevel();
    }
    
    public int getStartLevel() {
        return handler.getStartLevel();
    }
    
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }
    
    public void setHandler(CEHandler handler) {
        int[] old = LegacyEnchantment.getStoredLevels();
        this.handler = handler;
        // getRaw gives the server enchantment this wrapper was built around, which is the one that
        // must receive the new handler.
        net.minecraft.server.v1_10_R1.Enchantment enchant = getRaw(this);
        // only a LegacyEnchantment carries the handler
        if (enchant instanceof LegacyEnchantment) {
            ((LegacyEnchantment) enchant).setHandler(handler);
        }
        if (old != null) {
            boolean enabled = CacheHolder.isCacheActive();
            CacheHolder.setCacheEnabled(enabled);
        }
    }
    
}
