/*
 * Wraps a 1.11 server-side enchantment in a Bukkit enchantment whose name, level range and item
 * check are all answered by a CEHandler. The static create has CustomEnchantment111 build and
 * register the server-side object first, then wraps it with the same handler, so both layers
 * consult one object. setHandler later swaps the handler here and pushes it down to the wrapped
 * enchantment, reading CustomEnchantment111's shared key name to decide what else to do.
 */
package com.welvinia.tokenenchant.enchantment111;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CustomBukkitEnchantment111 extends CraftEnchantment {
    private CEHandler handler;

    /**
     * Registration happens inside CustomEnchantment111.create, before the wrapper exists, so the
     * returned wrapper always sits over an already registered server-side enchantment.
     */
    public static org.bukkit.enchantments.Enchantment create(final String name, final Object rarity, final Object slot, final Object[] targets, final CEHandler ce) {
        final net.minecraft.server.v1_11_R1.Enchantment retVal = CustomEnchantment111.create(name, rarity, slot, targets, ce);
        return new CustomBukkitEnchantment111(retVal, ce);
    }

    public CustomBukkitEnchantment111(final net.minecraft.server.v1_11_R1.Enchantment target, final CEHandler handler) {
        super(target);
        this.handler = handler;
    }

    @Override
    public String getName() {
        return this.handler.getName();
    }

    @Override
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    @Override
    public boolean canEnchantItem(final ItemStack item) {
        return this.handler.canEnchantItem(item);
    }

    public void setHandler(final CEHandler handler) {
        final String currentKey = CustomEnchantment111.getKeyName();
        this.handler = handler;
        final String s = currentKey;
        // getRaw yields the server-side enchantment given to the constructor, which is a
        // CustomEnchantment111 when this wrapper came from create.
        final net.minecraft.server.v1_11_R1.Enchantment raw = getRaw(this);
        // Forward the handler to the underlying server-side enchantment
        if (s == null || raw instanceof CustomEnchantment111) {
            ((CustomEnchantment111)raw).setHandler(handler);
        }
        // A null key name also replaces the shared NbtTag tag cache with a fresh two-slot array.
        if (s == null) {
            NbtTag.setTagCache(new NbtTag[2]);
        }
    }
}
