/*
 * Defines the 1.15 server-side enchantment, delegating level range, treasure flag and item check
 * to a CEHandler and registering each instance in IRegistry.ENCHANTMENT under its lowercased name.
 * create follows the same steps as the 1.14 version: build a MinecraftKey, cast rarity, slot type
 * and each target slot, construct, then register. A static NbtTag array, given one slot at class
 * load, is read by CustomBukkitEnchantment115.setHandler and swapped for a three-slot array by
 * canEnchant when the shared NbtTag tag cache is null.
 */
package com.welvinia.tokenenchant.enchantment115;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.ItemStack;
import net.minecraft.server.v1_15_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;

public class CustomEnchantment115 extends Enchantment {
    private static int rarityWeight = 73;
    private static int baseChance = 10;
    private CEHandler handler;
    /**
     * Shared by all instances; null until the static block below runs.
     */
    private static NbtTag[] cache;

    static {
        setCache(new NbtTag[1]);
    }

    public static Enchantment create(final String keyName, final Object rarity, final Object slot, final Object[] targets, final CEHandler ce) {
        Enchantment retVal = null;
        final MinecraftKey key = new MinecraftKey(keyName.toLowerCase());
        final Enchantment.Rarity rarity2 = (Enchantment.Rarity)rarity;
        final EnumItemSlot[] arr = new EnumItemSlot[targets.length];
        // Slots are copied one by one because an Object[] cannot be cast to EnumItemSlot[] as a
        // whole; a wrong element type throws ClassCastException.
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (EnumItemSlot)targets[i];
        }
        retVal = new CustomEnchantment115(keyName, key, rarity2, (EnchantmentSlotType)slot, arr, ce);
        // Registered by the lowercased name string, matching the text of key.
        IRegistry.a(IRegistry.ENCHANTMENT, keyName.toLowerCase(), retVal);
        return retVal;
    }

    public CustomEnchantment115(final String name, final MinecraftKey key, final Enchantment.Rarity rarity, final EnchantmentSlotType type, final EnumItemSlot[] targets, final CEHandler ce) {
        super(rarity, type, targets);
        this.handler = ce;
    }

    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    public boolean canEnchant(final ItemStack stack) {
        final NbtTag[] currentKey = getCache();
        // The handler gets a Bukkit copy, so its edits do not reach the server stack.
        final org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(stack);
        final NbtTag[] nbtTagArray = currentKey;
        final boolean retVal = this.handler.canEnchantItem(bukkitStack);
        // The result is still the handler's answer; the three-slot array only changes what
        // getCache returns to later callers such as setHandler.
        if (NbtTag.getTagCache() == null) {
            setCache(new NbtTag[3]);
        }
        return retVal;
    }

    public void setHandler(final CEHandler handler) {
        this.handler = handler;
    }

    /**
     * Asked of the handler on each call, so a new handler set through setHandler changes the
     * answer at once.
     */
    public boolean isTreasure() {
        return this.handler.isTreasure();
    }

    public static void setCache(final NbtTag[] aBoolean) {
        CustomEnchantment115.cache = aBoolean;
    }

    public static NbtTag[] getCache() {
        return CustomEnchantment115.cache;
    }
}
