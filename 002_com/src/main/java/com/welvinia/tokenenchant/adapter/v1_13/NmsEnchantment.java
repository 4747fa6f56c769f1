/*
 * Defines the 1.13 server-side enchantment whose max level, start level, item check and treasure
 * flag are delegated to a CEHandler. create casts the untyped rarity, slot type and slot arguments
 * to server types and builds the instance. It then registers the instance in IRegistry.ENCHANTMENT
 * under the lowercase name as key. No numeric id is chosen here.
 */
package com.welvinia.tokenenchant.adapter.v1_13;

import com.welvinia.tokenenchant.api.CEHandler;

import net.minecraft.server.v1_13_R2.Enchantment;
import net.minecraft.server.v1_13_R2.EnchantmentSlotType;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.ItemStack;
import net.minecraft.server.v1_13_R2.MinecraftKey;

import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;

public class NmsEnchantment extends Enchantment {

    public static Enchantment create(
        String name, Object rarity, Object slotType, Object[] slots, CEHandler handler) {
        MinecraftKey key = null;
        // Lowercasing sends names that differ only in case to the same key; for example, "Smelt"
        // and "smelt" both become "smelt".
        key = new MinecraftKey(name.toLowerCase());

        Rarity bukkitRarity = (Rarity) rarity;

        // Each slot is cast one by one, so an element that is not an EnumItemSlot throws
        // ClassCastException and nothing is registered.
        EnumItemSlot[] actualSlotArray = new EnumItemSlot[slots.length];
        for (int i = 0; i < actualSlotArray.length; i++) {
            actualSlotArray[i] = (EnumItemSlot) slots[i];
        }

        // Create the actual enchantment
        NmsEnchantment targetEnchantment
            = new NmsEnchantment(name, key, bukkitRarity, (EnchantmentSlotType) slotType,
            actualSlotArray, handler);

        IRegistry.ENCHANTMENT.a(key, targetEnchantment);

        return targetEnchantment;
    }

    private CEHandler handler;

    public NmsEnchantment(String name, MinecraftKey key, Rarity bukkitRarity, EnchantmentSlotType nmsType,
        EnumItemSlot[] slots, CEHandler handler) {
        super(bukkitRarity, nmsType, slots);
        this.handler = handler;
    }


    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    /**
     * The handler receives a Bukkit copy of the stack, so edits to it do not reach the server
     * item.
     */
    public boolean canEnchant(ItemStack nmsItem) {
        org.bukkit.inventory.ItemStack item = CraftItemStack.asBukkitCopy(nmsItem);

        return handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return handler.isTreasure();
    }
}
