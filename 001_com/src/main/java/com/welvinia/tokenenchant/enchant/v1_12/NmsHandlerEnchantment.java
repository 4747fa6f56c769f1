/*
 * Server-side 1.12 enchantment whose levels, treasure flag and item check are answered by a
 * CEHandler. create casts loosely typed rarity, slot and slots into server types, builds the
 * instance under a lowercase key and registers it in the server's enchantment registry.
 * CraftHandlerEnchantment wraps the result for Bukkit and forwards later handler changes through
 * setHandler.
 */
package com.welvinia.tokenenchant.enchant.v1_12;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;

import net.minecraft.server.v1_12_R1.Enchantment;
import net.minecraft.server.v1_12_R1.EnchantmentSlotType;
import net.minecraft.server.v1_12_R1.EnumItemSlot;
import net.minecraft.server.v1_12_R1.ItemStack;
import net.minecraft.server.v1_12_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_12_R1.inventory.CraftItemStack;

public class NmsHandlerEnchantment extends Enchantment {


    private CEHandler handler;

    public static Enchantment create(String name, Object rarity,
                                     Object slot, Object[] slots,
                                     CEHandler handler) {

        // Only the key is lowercased, e.g. "Frost" becomes "frost"; the constructor still gets
        // "Frost".
        MinecraftKey key = new MinecraftKey(name.toLowerCase());

        // Unchecked cast: a rarity of any other type throws ClassCastException here, before
        // anything is registered.
        Rarity nmsrarity = (Rarity) rarity;

        // Typed copy of the slots; a wrong entry type throws, and an empty input yields an empty
        // array.
        EnumItemSlot[] s = new EnumItemSlot[slots.length];

        for (int i = 0; i < s.length; i++) {
            s[i] = (EnumItemSlot) slots[i];
        }

        net.minecraft.server.v1_12_R1.Enchantment e = new NmsHandlerEnchantment(
            name,
            key,
            nmsrarity,
                (EnchantmentSlotType) slot,
            s,
            handler
        );

        // An existing entry under this key supplies the id, so registering the same name twice
        // keeps one id. Otherwise EnchantIdRegistry assigns an id from the handler's name, which
        // may differ from name.
        net.minecraft.server.v1_12_R1.Enchantment nms =
            net.minecraft.server.v1_12_R1.Enchantment.enchantments.get(key);
        int id = nms != null ? net.minecraft.server.v1_12_R1.Enchantment.enchantments.a(nms)
            : EnchantIdRegistry.registerName(handler.getName());
        net.minecraft.server.v1_12_R1.Enchantment.enchantments.a(id, key, e);

        return e;
    }

    public NmsHandlerEnchantment(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType slot, EnumItemSlot[] slots, CEHandler t) {
        super(rarity, slot, slots);

        this.c(name);

        this.handler = t;
    }

    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    /**
     * The server item is converted to a Bukkit stack so the handler can judge it with the Bukkit
     * API.
     */
    public boolean canEnchant(ItemStack nms) {
        org.bukkit.inventory.ItemStack bukkit = CraftItemStack.asBukkitCopy(nms);

        return handler.canEnchantItem(bukkit);
    }
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return handler.isTreasure();
    }

}
