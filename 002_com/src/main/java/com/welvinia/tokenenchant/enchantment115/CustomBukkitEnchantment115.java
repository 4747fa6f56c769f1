/*
 * Wraps a 1.15 server-side enchantment in a Bukkit enchantment that takes its name, level range
 * and item check from a CEHandler. create has CustomEnchantment115 build and register the
 * server-side object under the lowercased name, then wraps it with the same handler. setHandler
 * swaps the handler here and on the wrapped enchantment, and reads CustomEnchantment115's static
 * NbtTag array to decide whether to reset the shared tag cache.
 */
package com.welvinia.tokenenchant.enchantment115;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_15_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CustomBukkitEnchantment115 extends CraftEnchantment {
    private CEHandler handler;

    public static org.bukkit.enchantments.Enchantment create(final String name, final Object rarity, final Object slot, final Object[] targets, final CEHandler ce) {
        final net.minecraft.server.v1_15_R1.Enchantment retVal = CustomEnchantment115.create(name, rarity, slot, targets, ce);
        return new CustomBukkitEnchantment115(retVal, ce);
    }

    public CustomBukkitEnchantment115(final net.minecraft.server.v1_15_R1.Enchantment target, final CEHandler handler) {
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
        // CustomEnchantment115 sets this array to one slot at class load and canEnchant only swaps
        // in another array, so it is null here only if setCache was given null.
        final NbtTag[] currentKey = CustomEnchantment115.getCache();
        this.handler = handler;
        // getRaw yields the server-side enchantment given to the constructor, a
        // CustomEnchantment115 when this wrapper came from create.
        final net.minecraft.server.v1_15_R1.Enchantment raw = getRaw(this);
        final NbtTag[] nbtTagArray = currentKey;
        // Forward the handler to the underlying server-side enchantment
        if (nbtTagArray == null || raw instanceof CustomEnchantment115) {
            ((CustomEnchantment115)raw).setHandler(handler);
        }
        // A null array also resets the shared NbtTag tag cache to a fresh one-slot array.
        if (nbtTagArray == null) {
            NbtTag.setTagCache(new NbtTag[1]);
        }
    }
}
