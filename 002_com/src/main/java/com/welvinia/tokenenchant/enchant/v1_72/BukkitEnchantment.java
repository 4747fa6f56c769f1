/*
 * Wraps a server-level enchantment for the older id-based server in a Bukkit enchantment whose
 * name, level range and item check come from a CEHandler. create registers or reuses the
 * server-level NmsEnchantment and then wraps it. Unlike the other versions, the gate in setHandler
 * is NmsEnchantment's static names array being non-null, rather than a counter.
 */
package com.welvinia.tokenenchant.enchant.v1_72;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.craftbukkit.v1_7_R4.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class BukkitEnchantment extends CraftEnchantment {

    private CEHandler handler;

    public static Enchantment create(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        net.minecraft.server.v1_7_R4.Enchantment nms = NmsEnchantment.register(handle, rarity, slot, equipments, handler);
        return new BukkitEnchantment(nms, handler);
    }

    public BukkitEnchantment(net.minecraft.server.v1_7_R4.Enchantment nms, CEHandler handler) {
        super(nms);
        this.handler = handler;
    }

    @Override
    public String getName() {
        // Bukkit sees the handler's name in upper case, e.g. "lifesteal" is reported as
        // "LIFESTEAL".
        return handler.getName().toUpperCase();
    }

    @Override
    public int getMaxLevel() { return handler.getMaxLevel(); }

    @Override
    public int getStartLevel() { return handler.getStartLevel(); }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        // The array is read before the handler is replaced; the null check on it decides both
        // whether the handler is forwarded and whether the cache is set.
        String[] strs = NmsEnchantment.getNames();
        this.handler = handler;
        String[] s = strs;
        net.minecraft.server.v1_7_R4.Enchantment e = getRaw(this);
        // Forwarding happens when names is non-null or the wrapped object is an NmsEnchantment, so
        // the server-level checks use the new handler too.
        if(!(s == null) || (e instanceof NmsEnchantment)) ((NmsEnchantment)e).setHandler(handler);
        // A one-element array stops NmsEnchantment.canEnchant from replacing names again, because
        // that only happens while the cache is null.
        if(!(strs == null)) NbtTag.setTagCache(new NbtTag[1]);
    }
}
