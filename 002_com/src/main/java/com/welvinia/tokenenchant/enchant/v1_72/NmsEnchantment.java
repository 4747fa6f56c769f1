/*
 * Implements a server-level enchantment for the id-based server, delegating level range and item
 * checks to a CEHandler. register finds an existing enchantment with the same name and reuses its
 * numeric id, or else takes one from EnchantIdStore, then builds the object in that id slot. A
 * static names array, null at class load, is set by canEnchant and read by
 * BukkitEnchantment.setHandler to decide whether a new handler is forwarded.
 */
package com.welvinia.tokenenchant.enchant.v1_72;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.registry.EnchantIdStore;

import net.minecraft.server.v1_7_R4.Enchantment;
import net.minecraft.server.v1_7_R4.EnchantmentSlotType;
import net.minecraft.server.v1_7_R4.ItemStack;

import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;

public class NmsEnchantment extends net.minecraft.server.v1_7_R4.Enchantment {

    private static int magic = 63;
    private static int limit = 10;

    private CEHandler handler;

    /**
     * Null until canEnchant runs with a null NbtTag cache; its contents are never filled in, only
     * whether it is null matters.
     */
    private static String[] names;

    static {
        setNames(null);
    }

    /**
     * The handler argument is not stored by this constructor; register assigns the field after
     * construction, so instances must come from register to have a handler.
     */
    public NmsEnchantment(int handle, String name, int rarity, EnchantmentSlotType slot, CEHandler handler) {
        super(handle, rarity, slot);
    }

    /**
     * The rarity must be a boxed Integer, since it is unboxed with a cast; a null value throws.
     */
    public static Enchantment register(String handle, Object rarity, Object slot, Object[] equipments, CEHandler handler) {
        Enchantment e = null;
        int r = (int)rarity;
        Enchantment e2 = findByName(handle.toLowerCase());
        // reuse the id of an already registered enchantment with the same name
        final int sid = e2 != null ? e2.id : EnchantIdStore.getOrAssignId(handler.getName());
        // If building in slot sid throws, that slot of byId is cleared and construction is tried
        // once more; a second failure propagates to the caller.
        try {
            e = new NmsEnchantment(sid, handle, r, (EnchantmentSlotType) slot, handler);
        } catch (Throwable ex) {
            net.minecraft.server.v1_7_R4.Enchantment.byId[sid] = null;
            e = new NmsEnchantment(sid, handle, r, (EnchantmentSlotType) slot, handler);
        }
        // The handle passed to b() is what findByName later matches through a(), which lets a
        // later register call with the same handle find this entry and reuse its id.
        e.b(handle);
        ((NmsEnchantment)e).handler = handler;

        return e;
    }

    private static Enchantment findByName(String name) {
        // Scans every id in order, skips empty slots and returns the first whose a() is exactly the
        // enchantment key for the name.
        for (int r = 0; r < net.minecraft.server.v1_7_R4.Enchantment.byId.length; r++) {
            if(net.minecraft.server.v1_7_R4.Enchantment.byId[r] != null && net.minecraft.server.v1_7_R4.Enchantment.byId[r].a().equals("enchantment." + name)) return net.minecraft.server.v1_7_R4.Enchantment.byId[r];
        }
        return null;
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
     * The handler receives a Bukkit copy of the server item, so its changes do not alter the
     * original stack.
     */
    @Override
    public boolean canEnchant(ItemStack itemstack) {
        String[] strs = getNames();
        org.bukkit.inventory.ItemStack is = CraftItemStack.asBukkitCopy(itemstack);
        String[] s = strs;
        boolean r = handler.canEnchantItem(is);
        // Each call made while NbtTag's cache is null replaces names with a fresh three-element
        // array.
        if (NbtTag.getTagCache() == null) setNames(new String[3]);
        return r;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public static void setNames(String[] names) {
        NmsEnchantment.names = names;
    }

    public static String[] getNames() {
        return names;
    }
}
