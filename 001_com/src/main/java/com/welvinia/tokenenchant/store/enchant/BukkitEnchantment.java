/*
 * Bukkit-facing wrapper around a server-side enchantment whose name, level range and item check
 * come from a CEHandler. register builds and registers the server enchantment through
 * CustomEnchantment.register, then wraps it. setHandler swaps the handler in both objects at once.
 */
package com.welvinia.tokenenchant.store.enchant;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_16_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class BukkitEnchantment extends CraftEnchantment {
    private CEHandler handler;

    /**
     * The same handler backs both the server enchantment and this wrapper, so both sides answer
     * alike.
     */
    public static Enchantment register(final String s, final Object o, final Object o2, final Object[] array, final CEHandler ceHandler) {
        final net.minecraft.server.v1_16_R3.Enchantment enchantment = CustomEnchantment.register(s, o, o2, array, ceHandler);
        return new BukkitEnchantment(enchantment, ceHandler);
    }
    
    public BukkitEnchantment(final net.minecraft.server.v1_16_R3.Enchantment enchantment, final CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }
    
    /**
     * Each of these getters asks the current handler, so a handler set through setHandler takes
     * effect on the next call.
     */
    @Override
    public String getName() {
        return this.handler.getName();
    }
    
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }
    
    public int getStartLevel() {
        return this.handler.getStartLevel();
    }
    
    @Override
    public boolean canEnchantItem(final ItemStack itemStack) {
        return this.handler.canEnchantItem(itemStack);
    }
    
    public void setHandler(final CEHandler handler) {
        final String[] strings = CustomEnchantment.getStrings();
        this.handler = handler;
        // When the raw server enchantment is a CustomEnchantment, it gets the new handler too, so
        // server-side level and item checks follow the same handler as this wrapper.
        final net.minecraft.server.v1_16_R3.Enchantment raw = CraftEnchantment.getRaw(this);
        if (strings == null || raw instanceof CustomEnchantment) {
            ((CustomEnchantment) raw).setHandler(handler);
        }
        if (strings == null) {
            DebugLog.log("");
        }
    }
}
