/*
 * Server-side enchantment whose level range, item eligibility and treasure flag all come from a
 * CEHandler. register converts untyped rarity, slot type and slot arguments, then adds the
 * enchantment to the server enchantment registry under its lower-cased name. A static string array
 * is shared with BukkitEnchantment.setHandler, which reads it through getStrings; canEnchant
 * replaces it.
 */
package com.welvinia.tokenenchant.store.enchant;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import net.minecraft.server.v1_16_R3.Enchantment;
import net.minecraft.server.v1_16_R3.EnchantmentSlotType;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.MinecraftKey;

import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;

public class CustomEnchantment extends Enchantment {
    private static int rarityCode;
    
    private static int maxLevelCode;

    private CEHandler handler;

    /**
     * Starts as a two-element array, so it is non-null from class load onward.
     */
    private static String[] strings;
    static {
        final String[] initial = new String[2];
        CustomEnchantment.rarityCode = 73;
        maxLevelCode = 10;
        setStrings(initial);
    }
    
    public static Enchantment register(final String s, final Object o, final Object o2, final Object[] array, final CEHandler ceHandler) {
        // Minecraft resource keys accept only lower-case paths, hence toLowerCase here and at
        // registration.
        final MinecraftKey minecraftKey = new MinecraftKey(s.toLowerCase());
        final Rarity rarity = (Rarity) o;
        // Copied element by element because an Object[] cannot be cast to EnumItemSlot[]; any
        // element of another type throws ClassCastException.
        final EnumItemSlot[] array2 = new EnumItemSlot[array.length];
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = (EnumItemSlot) array[i];
        }
        final CustomEnchantment customEnchantment = new CustomEnchantment(s, minecraftKey, rarity, (EnchantmentSlotType) o2, array2, ceHandler);
        IRegistry.a(IRegistry.ENCHANTMENT, s.toLowerCase(), customEnchantment);
        return customEnchantment;
    }
    
    public CustomEnchantment(final String s, final MinecraftKey minecraftKey, final Rarity rarity, final EnchantmentSlotType enchantmentSlotType, final EnumItemSlot[] array, final CEHandler handler) {
        // The superclass keeps rarity, slot type and slots; the handler drives the overridden
        // methods below.
        super(rarity, enchantmentSlotType, array);
        this.handler = handler;
    }
    
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }
    
    public int getStartLevel() {
        return this.handler.getStartLevel();
    }
    
    public boolean canEnchant(final ItemStack itemStack) {
        // The handler works on Bukkit stacks, so it is given a Bukkit copy of the server stack.
        final org.bukkit.inventory.ItemStack asBukkitCopy = CraftItemStack.asBukkitCopy(itemStack);
        final boolean result = this.handler.canEnchantItem(asBukkitCopy);
        if (DebugLog.getInstance() != null) {
            // Runs on every check while a DebugLog instance exists, each time storing a new
            // five-element array as the shared strings.
            setStrings(new String[5]);
        }
        return result;
    }
    
    public void setHandler(final CEHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Whether the enchantment counts as treasure is decided by the handler, not fixed here.
     */
    public boolean isTreasure() {
        return this.handler.isTreasure();
    }
    
    public static void setStrings(final String[] strings) {
        CustomEnchantment.strings = strings;
    }
    
    public static String[] getStrings() {
        return CustomEnchantment.strings;
    }
}
