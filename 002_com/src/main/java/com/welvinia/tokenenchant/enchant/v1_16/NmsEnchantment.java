/*
 * Implements a server-level enchantment whose level range, treasure flag and item check are
 * delegated to a CEHandler, and registers it in the server's enchantment registry. register casts
 * the untyped arguments to this server version's types, builds the object and adds it under the
 * lower-cased handle. A static int state, shared by every instance, starts at 0; canEnchant raises
 * it, and BukkitEnchantment.setHandler and getFlagValue read it.
 */
package com.welvinia.tokenenchant.enchant.v1_16;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import net.minecraft.server.v1_16_R2.Enchantment;
import net.minecraft.server.v1_16_R2.EnchantmentSlotType;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.IRegistry;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.MinecraftKey;

import org.bukkit.craftbukkit.v1_16_R2.inventory.CraftItemStack;

public class NmsEnchantment extends net.minecraft.server.v1_16_R2.Enchantment {

    private static int magic = 73;
    private static int enchantLimit = 10;

    private CEHandler handler;

    /**
     * Class-wide counter rather than per instance: every registered enchantment raises the same
     * value.
     */
    private static int state;

    static {
        setState(0);
    }

    /**
     * The Object parameters let version-neutral callers pass values; each must already be the
     * matching type for this server version, or the casts throw ClassCastException.
     */
    public static Enchantment register(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        Enchantment e = null;
        MinecraftKey key = new MinecraftKey(handle.toLowerCase());
        net.minecraft.server.v1_16_R2.Enchantment.Rarity r = (net.minecraft.server.v1_16_R2.Enchantment.Rarity)rarity;
        EnchantmentSlotType est = (EnchantmentSlotType) slot;
        EnumItemSlot[] equipmentarray = new EnumItemSlot[equipments.length];
        for (int i = 0; i < equipmentarray.length; i++) {
            equipmentarray[i] = (EnumItemSlot) equipments[i];
        }

        e = new NmsEnchantment(handle, key, r, est, equipmentarray, handler);
        // Lower-casing the handle here and for the key means "Lifesteal" and "lifesteal" map to
        // the same registry name.
        IRegistry.a(IRegistry.ENCHANTMENT, handle.toLowerCase(), e);

        return e;
    }

    public NmsEnchantment(java.lang.String handle, MinecraftKey key, Rarity rarity, EnchantmentSlotType slot, EnumItemSlot[] equipments, CEHandler handler) {
        super(rarity, slot, equipments);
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

    /**
     * Any server item check is answered by the handler, which receives a Bukkit copy, so changes
     * it makes to that copy do not reach the server's item.
     */
    @Override
    public boolean canEnchant(ItemStack itemstack) {
        int state = getState();
        org.bukkit.inventory.ItemStack is = CraftItemStack.asBukkitCopy(itemstack);
        boolean r = handler.canEnchantItem(is);
        // The state rises only after the handler has answered and only while NbtTag's cache is
        // null. For example, with state 0 and a null cache one call leaves 1, after which
        // getFlagValue returns 0 and BukkitEnchantment.setHandler begins forwarding and sets the
        // cache, halting further increments.
        if (NbtTag.getTagCache() == null) {
            state++;
            setState(state);
        }
        return r;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }

    public static void setState(int state) {
        NmsEnchantment.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Result depends only on whether state is still 0: 43 before any counted canEnchant call, 0
     * afterwards.
     */
    public static int getFlagValue() {
        int state = getState();
        if (state == 0) {
            return 43;
        }
        return 0;
    }
}
