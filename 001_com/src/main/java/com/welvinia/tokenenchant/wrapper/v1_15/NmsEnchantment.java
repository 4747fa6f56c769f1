/*
 * Builds a server enchantment whose max level, start level, treasure flag and item check are all
 * delegated to a handler that can be swapped later. createEnchantment casts its untyped rarity,
 * slot-type and slot arguments to the server types, builds the enchantment, registers it in the
 * enchantment registry under the lowercased name, and returns it for wrapping. A static levels
 * array is shared by every instance, and the Bukkit wrapper reads it when it swaps a handler.
 */
package com.welvinia.tokenenchant.wrapper.v1_15;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.api.CEHandler;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.ItemStack;
import net.minecraft.server.v1_15_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;

public class NmsEnchantment extends Enchantment {

    private static int[] levels = new int[5];
    private static int baseWeight = 73, baseCost = 10;

    private CEHandler handler;

    /**
     * object must be a Rarity, object2 an EnchantmentSlotType and each element of objects an
     * EnumItemSlot, or the casts throw ClassCastException.
     */
    public static Enchantment createEnchantment(String name, Object object, Object object2, Object[] objects, CEHandler ceHandler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Enchantment.Rarity rarity = (Enchantment.Rarity) object;
        EnumItemSlot[] slots = new EnumItemSlot[objects.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) objects[i];
        }
        Enchantment enchantment = new NmsEnchantment(name, key, rarity, (EnchantmentSlotType) object2, slots, ceHandler);
        // The registry key uses the same lowercasing as the key built above, so a name "Lifesteal"
        // is registered as "lifesteal".
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enchantment);
        return enchantment;
    }

    public NmsEnchantment(String name, MinecraftKey key, Enchantment.Rarity rarity, EnchantmentSlotType type, EnumItemSlot[] slots, CEHandler ceHandler) {
        super(rarity, type, slots);
        this.handler = ceHandler;
    }

    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    public boolean canEnchant(ItemStack item) {
        // The handler gets a Bukkit copy of the stack, so changes it makes to that copy do not
        // reach item.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(item);
        boolean bool = handler.canEnchantItem(bukkitStack);
        // While a debug log is current, the shared levels array is replaced by a new zeroed
        // two-element array, which every instance and the wrapper then see.
        if (DebugLog.current() != null) {
            NmsEnchantment.setLevels(new int[2]);
        }
        return bool;
    }

    public void setHandler(CEHandler ceHandler) {
        this.handler = ceHandler;
    }

    public boolean isTreasure() {
        return handler.isTreasure();
    }

    /**
     * Replaces the array shared by all instances; null is accepted and is then what getLevels
     * returns.
     */
    public static void setLevels(int[] levels) {
        NmsEnchantment.levels = levels;
    }

    public static int[] getLevels() {
        return levels;
    }
}
