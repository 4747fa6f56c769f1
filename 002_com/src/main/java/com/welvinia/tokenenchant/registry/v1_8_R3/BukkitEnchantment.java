/*
 * Wraps the v1_8_R3 server enchantment as a Bukkit enchantment backed by a plugin CEHandler.
 * create builds the server-side NmsEnchantment and wraps it. The name, level range and item check
 * are forwarded to the handler. setHandler swaps the handler here and in the wrapped server
 * enchantment, gated on NmsEnchantment's static keys array.
 */
package com.welvinia.tokenenchant.registry.v1_8_R3;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_8_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class BukkitEnchantment extends CraftEnchantment {

    private CEHandler handler;

    public static Enchantment create(String prefix, Object rarity, Object cat, Object[] eSlot, CEHandler handler) {
        net.minecraft.server.v1_8_R3.Enchantment nmsEnchantment = NmsEnchantment
                .create(prefix, rarity, cat, eSlot, handler);
        return new BukkitEnchantment(nmsEnchantment, handler);
    }

    public BukkitEnchantment(net.minecraft.server.v1_8_R3.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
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

    @Override
    public int getStartLevel() {
        return handler.getStartLevel();
    }

    @Override
    public boolean canEnchantItem(ItemStack itemStack) {
        return handler.canEnchantItem(itemStack);
    }

    public void setHandler(CEHandler handler) {
        // Calling getKeys first initializes NmsEnchantment, whose static block stores a
        // two-element array when keys is null. So the null branches below run only if null was
        // later stored through setKeys.
        String[] keys = NmsEnchantment.getKeys();
        this.handler = handler;

        net.minecraft.server.v1_8_R3.Enchantment enchant = getRaw(this);
        if (keys == null || enchant instanceof NmsEnchantment) {
            ((NmsEnchantment) enchant).setHandler(handler);
        }
        if (keys == null) {
            NbtTag.reset(new NbtTag[2]);
        }
    }

}
