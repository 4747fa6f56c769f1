/*
 * Custom 1.12 NMS enchantment whose level limits, item checks and treasure flag come from a
 * CEHandler. register converts the untyped rarity, slot type and slot arguments to their NMS types
 * and builds the enchantment. It then places the enchantment in the static enchantments registry
 * under a key made from the lowercased name.
 */
package com.welvinia.tokenenchant.nms;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.enchant.EnchantIds;

import net.minecraft.server.v1_12_R1.Enchantment;
import net.minecraft.server.v1_12_R1.EnchantmentSlotType;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.ItemStack;
import net.minecraft.server.v1_12_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;

public class NmsEnchantment extends net.minecraft.server.v1_12_R1.Enchantment {
    private CEHandler handler;

    public static net.minecraft.server.v1_12_R1.Enchantment register(String name,
            Object rarity, 
            Object slotType,
            Object[] eis, CEHandler handler) {
        
        MinecraftKey minecraftKey = new MinecraftKey(name.toLowerCase());
        Rarity rarity0 = (Enchantment.Rarity) rarity;
        // Each element of eis must be an EnumItemSlot or the cast throws ClassCastException; an
        // empty array is copied as an empty slot list.
        EnumItemSlot[] eis0 = new EnumItemSlot[eis.length];
        for (int i = 0; i < eis0.length; i++) {
            eis0[i] = ((EnumItemSlot) eis[i]);
        }

        NmsEnchantment enchantment = new NmsEnchantment(name, minecraftKey, rarity0, (EnchantmentSlotType) slotType, eis0, handler);
        // reuse the id of an enchantment already registered under this key
        net.minecraft.server.v1_12_R1.Enchantment existing = enchantments.get(minecraftKey);
        // If 'explosive' is already registered with id 80, next is 80 and the new enchantment is
        // registered under that id and key again; otherwise the id comes from EnchantIds for the
        // handler's name.
        int next = existing != null ? enchantments.a(existing) : EnchantIds.getId(handler.getName());

        enchantments.a(next, minecraftKey, enchantment);
        return enchantment;
    }

    public NmsEnchantment(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] eis, CEHandler handler) {
        super(rarity, slotType, eis);

        // The given name, not the lowercased key, is passed to c.
        c(name);

        // Stored at construction, so the overrides work as soon as register returns.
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
    public boolean canEnchant(ItemStack itemStack) {
        // The handler receives a Bukkit copy, so changes it makes to the item do not reach the NMS
        // stack.
        org.bukkit.inventory.ItemStack item = CraftItemStack.asBukkitCopy(itemStack);
        return handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }
}
