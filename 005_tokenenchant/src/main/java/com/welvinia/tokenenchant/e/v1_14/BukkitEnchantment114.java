/*
 * Presents a custom enchantment to the Bukkit API on the 1.14 server internals, taking name, level
 * range and item checks from a CEHandler that can be swapped. create builds and registers the
 * native enchantment first, then wraps it, and setHandler keeps both objects on the same handler.
 */
package com.welvinia.tokenenchant.e.v1_14;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;

public class BukkitEnchantment114 extends CraftEnchantment {
    public static Enchantment create(final String name, Object rarity,
                                     Object slotType, Object[] slots, CEHandler handler) {
        // The native object is built and registered before the wrapper, so the superclass
        // constructor gets an already registered enchantment.
        return new BukkitEnchantment114(NativeEnchantment114.create(name, rarity, slotType, slots, handler), handler);
    }

    private CEHandler handler;

    public BukkitEnchantment114(net.minecraft.server.v1_14_R1.Enchantment enchantment, CEHandler handler) {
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
    public boolean canEnchantItem(org.bukkit.inventory.ItemStack itemStack) {
        return handler.canEnchantItem(itemStack);
    }

    /**
     * The shared current name is read before the swap; if it is null, or the raw enchantment is a
     * NativeEnchantment114, the native object gets the new handler too.
     */
    public void setHandler(CEHandler handler) {
        String old = NativeEnchantment114.getCurrentName();
        this.handler = handler;
        net.minecraft.server.v1_14_R1.Enchantment e = CraftEnchantment.getRaw(this);
        if (old == null || e instanceof NativeEnchantment114) {
            ((NativeEnchantment114) e).setHandler(handler);
        }
        // Only a null shared name resets CacheHolder's flag to its current active state.
        if (old == null) {
            CacheHolder.setFlagged(CacheHolder.isActive());
        }
    }
}
