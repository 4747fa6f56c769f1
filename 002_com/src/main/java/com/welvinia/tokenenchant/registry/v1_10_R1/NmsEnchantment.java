/*
 * Defines the v1_10_R1 server-side enchantment whose level range, item check and treasure flag
 * come from a plugin CEHandler, along with the factory that registers it. create reuses the
 * numeric id already bound to the same key, or otherwise asks EnchantIdStore by handler name, then
 * registers the new instance under that id and key. A static ready flag is read by the Bukkit
 * wrapper's setHandler and toggled from canEnchant.
 */
package com.welvinia.tokenenchant.registry.v1_10_R1;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.registry.EnchantIdStore;

import net.minecraft.server.v1_10_R1.Enchantment;
import net.minecraft.server.v1_10_R1.EnchantmentSlotType;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.ItemStack;
import net.minecraft.server.v1_10_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;

public class NmsEnchantment extends Enchantment {

    private CEHandler handler;

    public static Enchantment create(String prefix, Object rarity, Object cat, Object[] eSlot, CEHandler handler) {
        MinecraftKey minecraftKey = null;
        minecraftKey = new MinecraftKey(prefix.toLowerCase());
        Rarity tempRarity = (Rarity) rarity;
        EnumItemSlot[] enmumSlot = new EnumItemSlot[eSlot.length];
        // Each slot is cast one at a time, so an element of another type throws ClassCastException
        // before anything is registered.
        for (int i = 0; i < enmumSlot.length; i++)
            enmumSlot[i] = (EnumItemSlot) eSlot[i];

        NmsEnchantment enchantment = new NmsEnchantment(prefix, minecraftKey, tempRarity, (EnchantmentSlotType) cat, enmumSlot, handler);
        Enchantment tempEnchant = Enchantment.enchantments.get(minecraftKey);
        int id = 0;

        if (tempEnchant != null) {
            // Keys are lowercased, so prefixes "Explosive" and "explosive" both hit key
            // "explosive" and get back the id the registry already holds for it.
            id = Enchantment.enchantments.a(tempEnchant);
        } else {
            id = EnchantIdStore.getOrAssignId(handler.getName());
        }

        Enchantment.enchantments.a(id, minecraftKey, enchantment);
        return enchantment;
    }

    public NmsEnchantment(String prefix, MinecraftKey minecraftKey, Rarity rarity,
            EnchantmentSlotType catagory, EnumItemSlot[] eSlot, CEHandler handler) {
        super(rarity, catagory, eSlot);
        c(prefix);
        this.handler = handler;
    }

    @Override
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    @Override
    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    @Override
    public boolean canEnchant(ItemStack itemstack) {
        boolean wasSet = isReady();
        // Handlers take Bukkit stacks, so the server stack is first turned into a Bukkit copy.
        org.bukkit.inventory.ItemStack itemStack = CraftItemStack.asBukkitCopy(itemstack);
        boolean canEnchant = handler.canEnchantItem(itemStack);
        // Only when NbtTag has no tag cache is ready set to the opposite of the value read before
        // the check; the returned result is never affected.
        if(NbtTag.getTagCache() == null) {
            setReady(!wasSet);
        }
        return canEnchant;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    // treasure flag, under the server's own method name
    public boolean g() {
        return handler.isTreasure();
    }

    private static boolean ready;

    public static void setReady(boolean ready) {
        NmsEnchantment.ready = ready;
    }

    public static boolean isReady() {
        return ready;
    }

    static {
        if (!needsInit()) {
            setReady(true);
        }
    }

    /**
     * True exactly while the ready flag is false.
     */
    public static boolean needsInit() {
        return !isReady();
    }
}
