/*
 * Wraps a 1.14 server-side enchantment in a Bukkit enchantment that answers name, level range and
 * item checks from a CEHandler. create has CustomEnchantment114 build and register the server-side
 * object under the lowercased name, then wraps it with the same handler. setHandler swaps the
 * handler here and on the wrapped enchantment, guided by the flag CustomEnchantment114 computes
 * from its static counter.
 */
package com.welvinia.tokenenchant.enchantment114;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CustomBukkitEnchantment114 extends CraftEnchantment {
    private CEHandler handler;

    public static org.bukkit.enchantments.Enchantment create(final String name, final Object rarity, final Object slot, final Object[] targets, final CEHandler ce) {
        final net.minecraft.server.v1_14_R1.Enchantment retVal = CustomEnchantment114.create(name, rarity, slot, targets, ce);
        // The same handler goes to both layers, so Bukkit callers and server code see identical
        // answers until setHandler changes them.
        return new CustomBukkitEnchantment114(retVal, ce);
    }

    public CustomBukkitEnchantment114(final net.minecraft.server.v1_14_R1.Enchantment target, final CEHandler handler) {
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
        // computeFlag returns 114 only while the counter is 0 and 0 otherwise; the counter is 28
        // at class load, so n is then 0 and forwarding below depends on raw's type.
        final int currentKey = CustomEnchantment114.computeFlag();
        this.handler = handler;
        final int n = currentKey;
        final net.minecraft.server.v1_14_R1.Enchantment raw = getRaw(this);
        // Forward the handler to the underlying server-side enchantment
        if (n != 0 || raw instanceof CustomEnchantment114) {
            ((CustomEnchantment114)raw).setHandler(handler);
        }
        // A nonzero flag also resets the shared NbtTag tag cache to a fresh one-slot array.
        if (n != 0) {
            NbtTag.setTagCache(new NbtTag[1]);
        }
    }
}
