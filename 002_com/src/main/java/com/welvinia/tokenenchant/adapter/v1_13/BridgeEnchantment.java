/*
 * Exposes a handler-driven enchantment to the Bukkit API on a 1.13 server. create builds and
 * registers the server-side NmsEnchantment, then wraps it in this CraftEnchantment. The shared
 * CEHandler answers name, level and item queries, and setHandler keeps the wrapper and the server
 * enchantment on the same handler.
 */
package com.welvinia.tokenenchant.adapter.v1_13;

import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.craftbukkit.v1_13_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class BridgeEnchantment extends CraftEnchantment {

    private CEHandler handler;

    public static Enchantment create(
        String name, Object rarity, Object slotType, Object[] slots, CEHandler handler) {
        net.minecraft.server.v1_13_R2.Enchantment nms
            = NmsEnchantment.create(name, rarity, slotType, slots, handler);

        return new BridgeEnchantment(nms, handler);
    }

    public BridgeEnchantment(net.minecraft.server.v1_13_R2.Enchantment target, CEHandler handler) {
        super(target);
        this.handler = handler;
    }

    @Override
    public String getName() {
        return handler.getName();
    }

    @Override
    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }

    /**
     * Only an NmsEnchantment underneath is updated. Any other wrapped enchantment keeps its own
     * behaviour while this wrapper uses the new handler.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;

        // Update the NMS Enchantment
        net.minecraft.server.v1_13_R2.Enchantment nms = getRaw(this);
        if (nms instanceof NmsEnchantment) {
            ((NmsEnchantment) nms).setHandler(handler);
        }
    }
}
