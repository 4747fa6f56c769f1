/*
 * Implements a server-level enchantment for the server whose registry maps both a key and a
 * numeric id, delegating level range, treasure flag and item checks to a CEHandler. register
 * builds the object, looks up the lower-cased key, reuses the id found there or takes one from
 * EnchantIdStore, and registers under that id and key. A static guard array starts null and is set
 * by canEnchant; BukkitEnchantment.setHandler reads it.
 */
package com.welvinia.tokenenchant.enchant.v1_92;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.registry.EnchantIdStore;

import net.minecraft.server.v1_9_R2.Enchantment;
import net.minecraft.server.v1_9_R2.EnchantmentSlotType;
import net.minecraft.server.v1_9_R2.EnumItemSlot;
import net.minecraft.server.v1_9_R2.ItemStack;
import net.minecraft.server.v1_9_R2.MinecraftKey;

import org.bukkit.craftbukkit.v1_9_R2.inventory.CraftItemStack;

public class NmsEnchantment extends net.minecraft.server.v1_9_R2.Enchantment {

    private CEHandler handler;

    /**
     * Starts null: the static block only replaces it when it is already non-null, which cannot be
     * the case during class initialization, so canEnchant is what first sets it.
     */
    private static int[] guardState;

    static {
        if(getGuardState() != null) setGuardState(new int[2]);
    }

    /**
     * Every Object argument must already be this server version's type, or the casts throw
     * ClassCastException.
     */
    public static Enchantment register(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        Enchantment e = null;
        MinecraftKey key = new MinecraftKey(handle.toLowerCase());
        net.minecraft.server.v1_9_R2.Enchantment.Rarity r = (net.minecraft.server.v1_9_R2.Enchantment.Rarity)rarity;
        EnchantmentSlotType est = (EnchantmentSlotType) slot;
        EnumItemSlot[] equipmentarray = new EnumItemSlot[equipments.length];
        for (int i = 0; i < equipmentarray.length; i++) {
            equipmentarray[i] = (EnumItemSlot) equipments[i];
        }

        // The object is built before the lookup, so a new instance is registered even when the key
        // already exists.
        e = new NmsEnchantment(handle, key, r, est, equipmentarray, handler);
        Enchantment e2 = net.minecraft.server.v1_9_R2.Enchantment.enchantments.get(key);
        // reuse the id of an already registered enchantment with the same key
        final int sid = e2 != null ? net.minecraft.server.v1_9_R2.Enchantment.enchantments.a(e2) : EnchantIdStore.getOrAssignId(handler.getName());
        // Registers the new object under the chosen id and the lower-cased key together.
        net.minecraft.server.v1_9_R2.Enchantment.enchantments.a(sid, key, e);

        return e;
    }

    public NmsEnchantment(java.lang.String handle, MinecraftKey key, net.minecraft.server.v1_9_R2.Enchantment.Rarity rarity, EnchantmentSlotType slot, EnumItemSlot[] equipments, CEHandler handler) {
        super(rarity, slot, equipments);
        // The handle is passed to c() during construction, unlike the id-based version, which sets
        // its name after construction in register.
        this.c(handle);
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
    public boolean canEnchant(ItemStack itemstack) {
        // The handler sees a Bukkit copy of the server item, so changes it makes do not reach the
        // original stack.
        org.bukkit.inventory.ItemStack is = CraftItemStack.asBukkitCopy(itemstack);
        boolean r = handler.canEnchantItem(is);
        // While NbtTag's cache is null, every call installs a new two-element guard array.
        if (NbtTag.getTagCache() == null) setGuardState(new int[2]);
        return r;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    /**
     * Gives the handler's treasure flag, matching what the v1_16 class answers through isTreasure.
     */
    @Override
    public boolean e() {
        return handler.isTreasure();
    }

    public static void setGuardState(int[] guardState) {
        NmsEnchantment.guardState = guardState;
    }

    public static int[] getGuardState() {
        return guardState;
    }
}
