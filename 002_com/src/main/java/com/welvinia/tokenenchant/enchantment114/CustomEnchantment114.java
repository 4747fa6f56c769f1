/*
 * Defines the 1.14 server-side enchantment whose level range, treasure flag and item check come
 * from a CEHandler, and registers each new instance in IRegistry.ENCHANTMENT under its lowercased
 * name. Unlike the 1.11 variant, no numeric id is chosen here; the registry call takes only the
 * string key. A static counter, set to 28 at class load, feeds computeFlag, which
 * CustomBukkitEnchantment114.setHandler reads, and canEnchant may overwrite it.
 */
package com.welvinia.tokenenchant.enchantment114;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.ItemStack;
import net.minecraft.server.v1_14_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;

public class CustomEnchantment114 extends Enchantment {
    private static int seed = 73;
    private static int level = 10;
    private CEHandler handler;
    private static int counter;

    static {
        CustomEnchantment114.setCounter(28);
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
        retVal = new CustomEnchantment114(keyName, key, rarity2, (EnchantmentSlotType)slot, arr, ce);
        // The registry call takes the name as a string, lowercased the same way as key, so both
        // name the same entry.
        IRegistry.a(IRegistry.ENCHANTMENT, keyName.toLowerCase(), retVal);
        return retVal;
    }

    public CustomEnchantment114(final String name, final MinecraftKey key, final Enchantment.Rarity rarity, final EnchantmentSlotType type, final EnumItemSlot[] targets, final CEHandler ce) {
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
        final int currentKey = computeFlag();
        // The handler gets a Bukkit copy, so edits it makes do not reach the server stack.
        final org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(stack);
        final int n = currentKey;
        final boolean retVal = this.handler.canEnchantItem(bukkitStack);
        // When the tag cache is null, counter becomes the flag plus one: 1 if the flag was 0, 115
        // if it was 114; either way it is nonzero afterwards, so computeFlag then returns 0.
        if (NbtTag.getTagCache() == null) {
            setCounter(n + 1);
        }
        return retVal;
    }

    public void setHandler(final CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return this.handler.isTreasure();
    }

    public static void setCounter(final int aBoolean) {
        CustomEnchantment114.counter = aBoolean;
    }

    public static int getCounter() {
        return CustomEnchantment114.counter;
    }

    /**
     * Counter 0 maps to 114 and every other value, negatives included, to 0; the initial counter
     * of 28 gives 0.
     */
    public static int computeFlag() {
        return (getCounter() == 0) ? 114 : 0;
    }
}
