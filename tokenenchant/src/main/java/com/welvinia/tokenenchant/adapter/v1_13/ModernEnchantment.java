/*
 * Adapts an EnchantHandler into a Bukkit enchantment for 1.13 by extending NamespacedEnchantment.
 * The constructor gives the base class the plugin, the handler's name and the id that
 * EnchantIdStore.getOrAssignId returns for that name. It then calls setEnchantment on the handler
 * with this object. Level, target, treasure, conflict and item checks are forwarded, while
 * isCursed is fixed at false.
 */
package com.welvinia.tokenenchant.adapter.v1_13;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.registry.EnchantIdStore;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.compat.v113.NamespacedEnchantment;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class ModernEnchantment extends NamespacedEnchantment {

    protected CEHandler handler;

    public ModernEnchantment(Plugin plugin, EnchantHandler ench) {
        super(plugin, ench.getName(), Integer.valueOf(EnchantIdStore.getOrAssignId(ench.getName())));
        
        this.handler = ench;
        this.handler.setEnchantment(this);
    }

    /**
     * Uses the plugin instance from TokenEnchant.getInstance when the caller gives none.
     */
    public ModernEnchantment(EnchantHandler ench) {
        this(TokenEnchant.getInstance(), ench);
    }


    @Override
    public String getName() {
        // The handler's name is upper-cased here; for example, "smelt" is reported as "SMELT".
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
        return false;
    }

    @Override
    public boolean conflictsWith(Enchantment other) {
        return handler.conflictsWith(other);
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
        this.handler.setEnchantment(this);
    }
}
