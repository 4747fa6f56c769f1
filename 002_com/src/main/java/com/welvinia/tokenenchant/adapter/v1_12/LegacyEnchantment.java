/*
 * Defines the 1.12 server-side enchantment whose max level, start level, item check and treasure
 * flag come from a CEHandler. create casts the untyped rarity, slot type and slot arguments to
 * server types and builds the instance. It then puts the instance into the server's enchantment
 * registry under the lowercase name. It reuses the numeric id of any entry already under that key,
 * and otherwise takes one from EnchantIdStore.
 */
package com.welvinia.tokenenchant.adapter.v1_12;

import com.welvinia.tokenenchant.registry.EnchantIdStore;
import com.welvinia.tokenenchant.api.CEHandler;

import net.minecraft.server.v1_12_R1.Enchantment;
import net.minecraft.server.v1_12_R1.EnchantmentSlotType;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.ItemStack;
import net.minecraft.server.v1_12_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;

public class LegacyEnchantment extends Enchantment {

    private CEHandler handler;

    public static net.minecraft.server.v1_12_R1.Enchantment create(
        String name, Object rarity, Object slotType, Object[] slots, CEHandler handler) {
        MinecraftKey key = null;
        key = new MinecraftKey(name.toLowerCase());

        // The Object parameters are cast to server types here, so a caller passing the wrong type
        // gets a ClassCastException before anything is registered.
        Enchantment.Rarity bukkitRarity = (Enchantment.Rarity) rarity;

        EnumItemSlot[] actualSlotArray = new EnumItemSlot[slots.length];
        for (int i = 0; i < actualSlotArray.length; i++) {
            actualSlotArray[i] = (EnumItemSlot) slots[i];
        }

        // Create the actual enchantment
        LegacyEnchantment targetEnchantment
            = new LegacyEnchantment(name, key, bukkitRarity, (EnchantmentSlotType) slotType,
            actualSlotArray, handler);

        // Registering a key that is already present keeps that entry's existing numeric id instead
        // of drawing a new one from EnchantIdStore.
        Enchantment existing = Enchantment.enchantments.get(key);
        int id = -1;
        if (existing != null) {
            id = Enchantment.enchantments.a(existing);
        } else {
            id = EnchantIdStore.getOrAssignId(handler.getName());
        }

        Enchantment.enchantments.a(id, key, targetEnchantment);

        return targetEnchantment;
    }

    public LegacyEnchantment(String name, MinecraftKey key, Rarity bukkitRarity, EnchantmentSlotType nmsType,
        EnumItemSlot[] slots, CEHandler handler) {
        super(bukkitRarity, nmsType, slots);
        c(name);
        this.handler = handler;
    }

    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    /**
     * The handler sees a Bukkit copy of the stack, so changes it makes to that copy do not reach
     * the server item.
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
