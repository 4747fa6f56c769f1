/*
 * Builds the legacy-server counterpart of the custom enchantment: a server enchantment whose level
 * bounds, item check and treasure flag come from a CEHandler, registered by both numeric id and
 * key. create casts the loosely typed rarity, slot type and slot arguments. It then builds the
 * instance and registers it under the id of any enchantment already held under the same lowercased
 * key, or under an id from EnchantIds. A static array of stored levels is shared by all instances
 * and reset during item checks while the cache is active.
 */
package com.welvinia.tokenenchant.enchant.legacy;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.enchant.EnchantIds;
import com.welvinia.tokenenchant.remap.CacheHolder;

import net.minecraft.server.v1_10_R1.Enchantment;
import net.minecraft.server.v1_10_R1.EnchantmentSlotType;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.ItemStack;
import net.minecraft.server.v1_10_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;

public class LegacyEnchantment
    extends Enchantment {
    
    public static Enchantment create(String pom, Object rarity, Object slotType, Object[] slot, CEHandler handler) {
        
        MinecraftKey key = new MinecraftKey(pom.toLowerCase());
        Enchantment.Rarity rare = (Enchantment.Rarity) rarity;
        EnumItemSlot[] slot2 = new EnumItemSlot[slot.length];
        
        // Each element is cast on its own because an Object[] cannot be cast to EnumItemSlot[]; an
        // element of another type throws ClassCastException.
        for (int i = 0; i < slot2.length; i++) {
            slot2[i] = (EnumItemSlot) slot[i];
        }
        
        LegacyEnchantment enchantment = new LegacyEnchantment(pom, key, rare, (EnchantmentSlotType) slotType, slot2, handler);
        
        // reuse the id of an enchantment already registered under this key
        Enchantment ce = (Enchantment) Enchantment.enchantments.get(key);
        // When nothing is held under the key, the id comes from EnchantIds for the handler's name;
        // otherwise the new enchantment is registered at the old one's id.
        int id = ce != null ? Enchantment.enchantments.a(ce) : EnchantIds.idFor(handler.getName());
        Enchantment.enchantments.a(id, key, enchantment);
        
        return enchantment;
    }
    
    public LegacyEnchantment(String pom, MinecraftKey key, Enchantment.Rarity rare, EnchantmentSlotType slotType, EnumItemSlot[] slot, CEHandler handler) {
        super(rare, slotType, slot);
        c(pom);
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
        int[] storedLevels = getStoredLevels();
        // The server stack is turned into a Bukkit stack because the handler decides on Bukkit
        // types.
        org.bukkit.inventory.ItemStack item = CraftItemStack.asBukkitCopy(is);
        
        boolean result = handler.canEnchantItem(item);
        
        // While the cache is active the shared levels are replaced by a fresh three-element array
        // of zeros after each check; the returned result does not depend on this.
        if (CacheHolder.isCacheActive()) {
            setStoredLevels(new int[3]);
        }
        return result;
    }
    
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }
    
    private CEHandler handler;
    
    public boolean checkTreasure() {
        return handler.isTreasure();
    }
    
    public static void setStoredLevels(int[] levels) {
        storedLevels = levels;
    }
    
    public static int[] getStoredLevels() {
        return storedLevels;
    }
    
    private static int[] storedLevels;
    static {
        if (getStoredLevels() != null) {
            int[] levels = new int[3];
            setStoredLevels(levels);
        }
    }
    
}
