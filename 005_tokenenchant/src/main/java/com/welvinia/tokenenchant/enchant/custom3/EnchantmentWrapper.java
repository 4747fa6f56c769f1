/*
 * Wraps a registered server enchantment in a Bukkit enchantment whose name, level bounds and item
 * check come from a CEHandler. create builds and registers the server enchantment through
 * CustomEnchantment.create and wraps it with the same handler, so both layers answer from one
 * handler. setHandler replaces the wrapper's handler and also passes the new one down to the
 * wrapped server enchantment.
 */
package com.welvinia.tokenenchant.enchant.custom3;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_13_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class EnchantmentWrapper
    extends CraftEnchantment {
    
    private CEHandler handler;
    
    public static Enchantment create(String pom, Object rarity, Object slotType, Object[] slot, CEHandler handler) {
        net.minecraft.server.v1_13_R2.Enchantment enchant = CustomEnchantment.create(pom, rarity, slotType, slot, handler);
        return new EnchantmentWrapper(enchant,handler);
    }
    
    public EnchantmentWrapper(net.minecraft.server.v1_13_R2.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }
    
    public String getName() {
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
        // pickFlagValue returns 0 while the shared stored value is non-zero, so the flag is
        // normally 0 and the type check decides.
        int flag = HandlerEnchantment.pickFlagValue();
        this.handler = handler;
        net.minecraft.server.v1_13_R2.Enchantment enchant = getRaw(this);
        // a non-zero flag skips the type check
        if (flag != 0 || enchant instanceof CustomEnchantment) {
            ((CustomEnchantment) enchant).setHandler(handler);
        }
        
        // With caching off the stored value becomes flag + 1, for example 0 + 1 = 1 or 70 + 1 =
        // 71, so later pickFlagValue calls return 0.
        if (!CacheHolder.isCacheEnabled()) {
            HandlerEnchantment.setStoredValue(flag + 1);
        }
        
    }
    
}
