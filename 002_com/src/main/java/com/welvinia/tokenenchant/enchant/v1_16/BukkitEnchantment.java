/*
 * Wraps a server-level enchantment in a Bukkit enchantment whose name, level range and item check
 * all come from a CEHandler. create first registers the server-level NmsEnchantment and then wraps
 * it, so both objects start with the same handler. setHandler swaps the handler here and,
 * depending on NmsEnchantment's static state, on the wrapped object as well.
 */
package com.welvinia.tokenenchant.enchant.v1_16;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_16_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment extends CraftEnchantment {

    private CEHandler handler;

    /**
     * Registration has to come first: the wrapper is built around the server object that register
     * returns.
     */
    public static Enchantment create(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        net.minecraft.server.v1_16_R2.Enchantment nms = NmsEnchantment.register(handle, rarity, slot, equipments, handler);
        return new BukkitEnchantment(nms, handler);
    }

    public BukkitEnchantment(net.minecraft.server.v1_16_R2.Enchantment nms, CEHandler handler) {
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
        int gv = NmsEnchantment.getState();
        net.minecraft.server.v1_16_R2.Enchantment e = getRaw(this);
        // The handler is forwarded when the state read above is nonzero or the wrapped object is
        // an NmsEnchantment, so server-side level and item checks follow the new handler too.
        if(!(gv == 0) || (e instanceof NmsEnchantment)) ((NmsEnchantment)e).setHandler(handler);
        // NmsEnchantment.canEnchant advances its state only while NbtTag's shared tag cache is
        // null, so setting a one-element array here stops that counting.
        if(!(gv == 0)) NbtTag.setTagCache(new NbtTag[1]);
    }
}
