/*
 * Exposes an enchantment registered through LegacyEnchantment.register to the Bukkit API as a
 * CraftEnchantment, with name, levels and item checks answered by the CEHandler.
 */
package com.welvinia.tokenenchant.legacy;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_7_R4.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class LegacyEnchantmentWrapper extends CraftEnchantment {
    private CEHandler handler;

    public static Enchantment register(String name,
            Object rarity,
            Object slotType,
            Object[] eis, 
            CEHandler handler) {
        
        // The second argument is forwarded unchanged into LegacyEnchantment's id parameter, where
        // it must unbox to an int.
        net.minecraft.server.v1_7_R4.Enchantment enchantment = LegacyEnchantment.register(name, rarity, slotType, eis, handler);
        return new LegacyEnchantmentWrapper(enchantment, handler);
    }

    public LegacyEnchantmentWrapper(net.minecraft.server.v1_7_R4.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }

    @Override
    public String getName() {
        // Upper-cased, so a handler named 'explosive' is reported to Bukkit as 'EXPLOSIVE'.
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
    public boolean canEnchantItem(ItemStack itemStack) {
        return handler.canEnchantItem(itemStack);
    }

    public void setHandler(CEHandler handler) {
    	CacheHolder[] names = LegacyEnchantment.getNames();
        // The wrapper and the wrapped NMS enchantment are kept on the same handler so Bukkit and
        // NMS checks give matching answers.
        this.handler = handler;

        net.minecraft.server.v1_7_R4.Enchantment raw = getRaw(this);
        
        // pass the new handler on to the wrapped NMS enchantment
        if ((names == null || (raw instanceof LegacyEnchantment))) {
        	((LegacyEnchantment) raw).setHandler(this.handler);
        }

        // When the shared names array is set, the method ends here and the CacheHolder calls are
        // skipped; otherwise exit receives the result of enter.
        if (names != null) {
            return;
        }
        boolean enter = CacheHolder.enter();
        CacheHolder.exit(enter);
    }
}
