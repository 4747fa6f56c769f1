/*
 * Builds a server enchantment whose level bounds, item check and treasure flag all come from a
 * CEHandler, and registers it in the server's enchantment registry. The static create method casts
 * the loosely typed rarity, slot type and slot arguments to their server types, builds the
 * instance and registers it under a lowercased key. The handler can later be swapped through
 * setHandler, and every delegated query then answers from the new one.
 */
package com.welvinia.tokenenchant.enchant.custom3;

import com.welvinia.tokenenchant.api.CEHandler;

import net.minecraft.server.v1_13_R2.Enchantment;
import net.minecraft.server.v1_13_R2.EnchantmentSlotType;
import net.minecraft.server.v1_13_R2.EnumItemSlot;
import net.minecraft.server.v1_13_R2.IRegistry;
import net.minecraft.server.v1_13_R2.ItemStack;
import net.minecraft.server.v1_13_R2.MinecraftKey;

import org.bukkit.craftbukkit.v1_13_R2.inventory.CraftItemStack;

public class CustomEnchantment
    extends Enchantment {
    
    public static Enchantment create(String pom, Object rarity, Object slotType, Object[] slot, CEHandler handler) {
        
        // A name such as "Foo" becomes the key "foo", so names that differ only in case give the
        // same key.
        MinecraftKey key = new MinecraftKey(pom.toLowerCase());
        Enchantment.Rarity rare = (Enchantment.Rarity) rarity;
        EnumItemSlot[] slot2 = new EnumItemSlot[slot.length];
        
        // Each element is cast one at a time because an Object[] cannot be cast to EnumItemSlot[];
        // an element of another type throws ClassCastException.
        for (int i = 0; i < slot2.length; i++) {
            slot2[i] = (EnumItemSlot) slot[i];
        }
        
        CustomEnchantment enchantment = new CustomEnchantment(pom, key, rare, (EnchantmentSlotType) slotType, slot2, handler);
        
        IRegistry.ENCHANTMENT.a(key, enchantment);
        
        return enchantment;
    }
    
    public CustomEnchantment(String pom, MinecraftKey key, Enchantment.Rarity rare, EnchantmentSlotType slotType, EnumItemSlot[] slot, CEHandler handler) {
        super(rare, slotType, slot);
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
    public boolean canEnchant(ItemStack is) {
        // The server stack is turned into a Bukkit stack because the handler decides on Bukkit
        // types.
        org.bukkit.inventory.ItemStack item = CraftItemStack.asBukkitCopy(is);
        
        return handler.canEnchantItem(item);
    }
    
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }
    
    private CEHandler handler;
    
    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }
    
    private static int maxCap = 73;
    private static int baseCost = 10;
    
}
