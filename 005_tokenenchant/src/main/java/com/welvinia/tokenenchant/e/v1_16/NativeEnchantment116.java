/*
 * Defines the server-side enchantment for the 1.16 internals, whose levels, treasure status and
 * item checks come from a CEHandler that can be replaced. create casts loosely typed arguments to
 * server types and registers the instance in the server's enchantment registry under the
 * lowercased name. The static currentName starts as null and is shared with the Bukkit wrapper.
 * After the first canEnchant that runs while CacheHolder is active, it becomes the empty string,
 * and from then on the wrapper's setHandler takes its non-null branches.
 */
package com.welvinia.tokenenchant.e.v1_16;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import net.minecraft.server.v1_16_R2.Enchantment;
import net.minecraft.server.v1_16_R2.EnchantmentSlotType;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.MinecraftKey;

public class NativeEnchantment116 extends Enchantment {
    private static int baseId = 73;
    private static int maxLevelLimit = 10;

    public static Enchantment create(final String name, Object rarity,
                                     Object slotType, Object[] slots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        // rarity must be an Enchantment.Rarity, slotType an EnchantmentSlotType and every slot an
        // EnumItemSlot; any other type throws ClassCastException.
        Enchantment.Rarity erar = (Enchantment.Rarity) rarity;
        EnumItemSlot[] eslots = new EnumItemSlot[slots.length];
        for (int i = 0; i < eslots.length; i++) {
            eslots[i] = (EnumItemSlot) slots[i];
        }

        NativeEnchantment116 e = new NativeEnchantment116(name, key, erar, (EnchantmentSlotType) slotType, eslots, handler);

        // The registry key is the lowercased name, so mixed-case names map to one key.
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), e);

        return e;
    }

    private CEHandler handler;

    public NativeEnchantment116(String name, MinecraftKey minecraftKey, Rarity rarity, EnchantmentSlotType slot,
                                EnumItemSlot[] enumItemSlots, CEHandler handler) {
        super(rarity, slot, enumItemSlots);
        this.handler = handler;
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
    public boolean canEnchant(ItemStack itemstack) {
        String old = getCurrentName();
        // The server stack is turned into a Bukkit ItemStack so the handler can judge it through
        // the Bukkit API.
        org.bukkit.inventory.ItemStack bitemstack = org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack.asBukkitCopy(itemstack);
        boolean can = handler.canEnchantItem(bitemstack);
        // While CacheHolder is active, each check leaves the shared name as the empty string.
        if (CacheHolder.isActive()) {
            NativeEnchantment116.setCurrentName("");
        }
        return can;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }

    private static String currentName;

    static {
        // Null here makes the wrapper's non-null tests fail until canEnchant or another caller
        // sets a value.
        setCurrentName(null);
    }

    public static void setCurrentName(String name) {
        currentName = name;
    }

    public static String getCurrentName() {
        return currentName;
    }
}
