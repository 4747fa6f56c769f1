/*
 * Provides a Bukkit enchantment, built on BaseEnchantment113, that forwards its name, level
 * bounds, item target, treasure flag, conflicts and item check to a handler. Both constructors and
 * setHandler call setEnchantment on the handler, so the handler is linked back to the enchantment
 * that currently holds it. A static stored value, also written by EnchantmentWrapper, is seeded
 * when the class loads and read by pickFlagValue.
 */
package com.welvinia.tokenenchant.enchant.custom3;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.EnchantIds;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.enchant.v113.BaseEnchantment113;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class HandlerEnchantment extends BaseEnchantment113 {
    
    static {
        // The stored value starts at 0, so class loading sets it to 88, and pickFlagValue then
        // returns 0 until something stores 0 again.
        int currentStored = getStoredValue();
        if (currentStored == 0) {
            setStoredValue(88);
        }
    }
    
    protected CEHandler handler;
    
    public HandlerEnchantment(Plugin plugin, EnchantHandler handler) {
        super(plugin, handler.getName(), EnchantIds.idFor(handler.getName()));
        int flag = pickFlagValue();
        
        this.handler = handler;
        this.handler.setEnchantment(this);
        if (flag != 0) {
            boolean active = CacheHolder.isCacheEnabled();
            CacheHolder.setCacheEnabled(active);
        }
    }
    
    public HandlerEnchantment(EnchantHandler handler) {
        // Uses the plugin's shared instance as the owning plugin.
        this(TokenEnchant.getInstance(), handler);
    }
    
    @Override
    public String getName() {
        // Upper-cased here, unlike the wrappers, which return the handler's name unchanged.
        return handler.getName().toUpperCase();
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
    public EnchantmentTarget getItemTarget() {
        return handler.getItemTarget();
    }
    
    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }
    
    @Override
    public boolean isCursed() {
        // Never cursed, whatever the handler holds.
        return false;
    }
    
    @Override
    public boolean conflictsWith(Enchantment enchantment) {
        return handler.conflictsWith(enchantment);
    }
    
    @Override
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }
    
    /**
     * The new handler is linked back to this enchantment, just as in the constructor.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;
        this.handler.setEnchantment(this);
    }
    
    public static void setStoredValue(int value) {
        storedValue = value;
    }
    
    public static int getStoredValue() {
        return storedValue;
    }
    
    private static int storedValue;
    
    /**
     * Returns 0 when the stored value is non-zero, for example 88 after class load, and returns 70
     * only when it is 0.
     */
    public static int pickFlagValue() {
        if (getStoredValue() != 0) {
            return 0;
        }
        return 70;
    }
    
}
