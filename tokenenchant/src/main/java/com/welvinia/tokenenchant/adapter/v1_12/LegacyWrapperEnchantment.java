/*
 * Adapts an EnchantHandler into a Bukkit enchantment for 1.12 by extending LegacyBaseEnchantment.
 * The constructor passes the base class the handler's name and the id that
 * EnchantIdStore.getOrAssignId returns for that name. It then calls setEnchantment on the handler
 * with this object. Every query except isCursed is forwarded to the handler, and the name is
 * reported in upper case.
 */
package com.welvinia.tokenenchant.adapter.v1_12;

import com.welvinia.tokenenchant.registry.EnchantIdStore;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.v1_12.LegacyBaseEnchantment;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class LegacyWrapperEnchantment extends LegacyBaseEnchantment {

    protected CEHandler handler;

    public LegacyWrapperEnchantment(Plugin plugin, EnchantHandler ench) {
        super(plugin, ench.getName(), Integer.valueOf(EnchantIdStore.getOrAssignId(ench.getName())));
        
        this.handler = ench;
        this.handler.setEnchantment(this);
    }

    /**
     * Passes null as the plugin to the base constructor.
     */
    public LegacyWrapperEnchantment(EnchantHandler ench) {
        this(null, ench);
    }


    @Override
    public String getName() {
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

    /**
     * Besides replacing the field, this points the new handler back at this enchantment, as the
     * constructor does.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;
        this.handler.setEnchantment(this);
    }

}
