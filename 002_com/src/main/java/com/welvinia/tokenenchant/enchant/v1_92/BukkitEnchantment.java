/*
 * Wraps a server-level enchantment for the key-and-id registry server in a Bukkit enchantment
 * whose name, level range and item check come from a CEHandler. create registers the server-level
 * NmsEnchantment, reusing an id when the key already exists, and then wraps it. setHandler swaps
 * the handler and, depending on NmsEnchantment's static guard array, forwards it and sets NbtTag's
 * cache.
 */
package com.welvinia.tokenenchant.enchant.v1_92;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_9_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment extends CraftEnchantment {

    private CEHandler handler;

    public static Enchantment create(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        net.minecraft.server.v1_9_R2.Enchantment nms = NmsEnchantment.register(handle, rarity, slot, equipments, handler);
        return new BukkitEnchantment(nms, handler);
    }

    public BukkitEnchantment(net.minecraft.server.v1_9_R2.Enchantment nms, CEHandler handler) {
        super(nms);
        this.handler = handler;
    }

    @Override
    public String getName() {
        return handler.getName();
    }

    @Override
    public int getMaxLevel() { return handler.getMaxLevel(); }

    @Override
    public int getStartLevel() { return handler.getStartLevel(); }

    @Override
    public boolean canEnchantItem(org.bukkit.inventory.ItemStack item) {
        return handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
        // Only whether the guard array is null is used; its contents are never read.
        int[] gs = NmsEnchantment.getGuardState();
        net.minecraft.server.v1_9_R2.Enchantment e = getRaw(this);
        // Forwarding happens when the guard is non-null or the wrapped object is an
        // NmsEnchantment, so server-level checks also follow the new handler.
        if(!(gs == null) || (e instanceof NmsEnchantment)) ((NmsEnchantment)e).setHandler(handler);
        // This version sets a five-element cache; any non-null cache stops
        // NmsEnchantment.canEnchant from replacing the guard again.
        if(!(gs == null)) NbtTag.setTagCache(new NbtTag[5]);
    }
}
