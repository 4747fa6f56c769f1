/*
 * Defines the 1.11 server-side enchantment whose maximum and start level, treasure flag and item
 * check are delegated to a CEHandler, and registers instances in the server's enchantment
 * registry. create lowercases the name into a MinecraftKey, casts the loosely typed rarity, slot
 * type and target slots to their server types, builds the instance and registers it under a
 * numeric id. A static keyName shared by every instance is set at class load when null, may be
 * replaced from canEnchant, and is read by CustomBukkitEnchantment111.setHandler.
 */
package com.welvinia.tokenenchant.enchantment111;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.registry.EnchantIdStore;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.ItemStack;
import net.minecraft.server.v1_11_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;

public class CustomEnchantment111 extends Enchantment {
    private CEHandler handler;
    /**
     * Starts null and is filled by the static block below, so after class load it holds a non-null
     * value unless setKeyName is given null.
     */
    private static String keyName;

    static {
        if (getKeyName() == null) {
            setKeyName("xQuhe");
        }
    }

    public static Enchantment create(final String keyName, final Object rarity, final Object slot, final Object[] targets, final CEHandler ce) {
        Enchantment retVal = null;
        final MinecraftKey key = new MinecraftKey(keyName.toLowerCase());
        final Enchantment.Rarity rarity2 = (Enchantment.Rarity)rarity;
        final EnumItemSlot[] arr = new EnumItemSlot[targets.length];
        // Slots are copied one by one because an Object[] cannot be cast to EnumItemSlot[] as a
        // whole; an element of any other type throws ClassCastException here.
        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (EnumItemSlot)targets[i];
        }
        retVal = new CustomEnchantment111(keyName, key, rarity2, (EnchantmentSlotType)slot, arr, ce);
        final Enchantment tmp = (Enchantment)Enchantment.enchantments.get(key);
        int assignID = 0;
        // Reuse the id of an enchantment already registered under this key
        if (tmp != null) {
            assignID = Enchantment.enchantments.a(tmp);
        }
        else {
            // With no existing entry, the id comes from EnchantIdStore keyed by the handler's
            // name, not by keyName, so two different keys with the same handler name get the same
            // id from it.
            assignID = EnchantIdStore.getOrAssignId(ce.getName());
        }
        // When the key was already registered, the new instance is registered with that same
        // numeric id, so ids seen for this key stay the same across repeated create calls.
        Enchantment.enchantments.a(assignID, key, retVal);
        return retVal;
    }

    public CustomEnchantment111(final String name, final MinecraftKey key, final Enchantment.Rarity rarity, final EnchantmentSlotType type, final EnumItemSlot[] targets, final CEHandler ce) {
        super(rarity, type, targets);
        c(name);
        this.handler = ce;
    }

    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    /**
     * The handler gets a Bukkit copy of the server stack, so any change it makes to bukkitStack
     * does not reach the original stack.
     */
    public boolean canEnchant(final ItemStack stack) {
        final String currentKey = getKeyName();
        final org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(stack);
        final String retVal = currentKey;
        final boolean retVal2 = this.handler.canEnchantItem(bukkitStack);
        // If the shared NbtTag tag cache is null after the handler runs, keyName is replaced with
        // another non-null value; the result returned is the handler's answer either way.
        if (NbtTag.getTagCache() == null) {
            setKeyName("NMRfhc");
        }
        return retVal2;
    }

    public void setHandler(final CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return this.handler.isTreasure();
    }

    public static void setKeyName(final String aBoolean) {
        CustomEnchantment111.keyName = aBoolean;
    }

    public static String getKeyName() {
        return CustomEnchantment111.keyName;
    }
}
