/*
 * Defines the server-side enchantment for the 1.14 internals, whose levels, treasure status and
 * item checks all come from a CEHandler that can be replaced. create turns loosely typed arguments
 * into server types and registers the result in the server's enchantment registry under the
 * lowercased name. A static currentName, starting as the empty string, is shared with the Bukkit
 * wrapper: canEnchant may reset it, and the wrapper's setHandler reads it to decide whether to
 * update this object and the cache flag.
 */
package com.welvinia.tokenenchant.e.v1_14;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.ItemStack;
import net.minecraft.server.v1_14_R1.MinecraftKey;

public class NativeEnchantment114 extends Enchantment {
    private static int baseId = 73;
    private static int maxLevelLimit = 10;

    public static Enchantment create(final String name, Object rarity,
                                     Object slotType, Object[] slots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        // rarity must be an Enchantment.Rarity, slotType an EnchantmentSlotType and every slot an
        // EnumItemSlot, or the casts throw ClassCastException.
        Enchantment.Rarity erar = (Enchantment.Rarity) rarity;
        EnumItemSlot[] eslots = new EnumItemSlot[slots.length];
        for (int i = 0; i < eslots.length; i++) {
            eslots[i] = (EnumItemSlot) slots[i];
        }

        NativeEnchantment114 e = new NativeEnchantment114(name, key, erar, (EnchantmentSlotType) slotType, eslots, handler);

        // The registry key is the lowercased name, so "Haste" and "haste" both register under
        // "haste".
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), e);

        return e;
    }

    private CEHandler handler;

    public NativeEnchantment114(String name, MinecraftKey minecraftKey, Rarity rarity, EnchantmentSlotType slot,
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
        // The server stack is turned into a Bukkit ItemStack so the handler can judge the item
        // through the Bukkit API.
        org.bukkit.inventory.ItemStack bitemstack = org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack.asBukkitCopy(itemstack);
        boolean can = handler.canEnchantItem(bitemstack);
        // When CacheHolder is not flagged, the shared name goes back to the empty string after
        // every check.
        if (!CacheHolder.isFlagged()) {
            NativeEnchantment114.setCurrentName("");
        }
        return can;
    }

    /**
     * Called by the Bukkit wrapper so that server-side checks follow the same handler as the
     * Bukkit side.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }

    private static String currentName;

    static {
        // Starting as the empty string, not null, means the wrapper's null test fails until
        // something sets null.
        setCurrentName("");
    }

    public static void setCurrentName(String name) {
        currentName = name;
    }

    public static String getCurrentName() {
        return currentName;
    }
}
