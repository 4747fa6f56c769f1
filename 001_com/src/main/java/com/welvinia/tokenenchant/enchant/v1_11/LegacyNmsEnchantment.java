/*
 * Server-side 1.11 enchantment whose level bounds, treasure flag and item check come from a
 * CEHandler. create converts loosely typed arguments into server types, builds the instance and
 * registers it in the server's enchantment registry under a lowercase key. A static int table,
 * shared by all instances, is read by LegacyHandlerEnchantment before it forwards a new handler
 * here.
 */
package com.welvinia.tokenenchant.enchant.v1_11;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import net.minecraft.server.v1_11_R1.Enchantment;
import net.minecraft.server.v1_11_R1.EnchantmentSlotType;
import net.minecraft.server.v1_11_R1.EnumItemSlot;
import net.minecraft.server.v1_11_R1.ItemStack;
import net.minecraft.server.v1_11_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_11_R1.inventory.CraftItemStack;

public class LegacyNmsEnchantment extends Enchantment{


    private CEHandler handler;
    private static int[] table;
    static {
        // Runs once when the class loads, so a caller of getTable sees a non-null table unless
        // setTable(null) was called.
        if(getTable()==null)
            setTable(new int[5]);
    }

    public static Enchantment create(String name, Object rarity,
                                     Object slot, Object[] slots,
                                     CEHandler handler) {

        // Only the key is lowercased, e.g. "Frost" gives key "frost"; the constructor still
        // receives "Frost". A null name throws here.
        MinecraftKey key = new MinecraftKey(name.toLowerCase());

        Rarity nmsrarity = (Rarity) rarity;

        // Copies the slots into a typed array. A non-slot entry throws ClassCastException, and a
        // null array throws on length.
        EnumItemSlot[] s = new EnumItemSlot[slots.length];

        for (int i = 0; i < s.length; i++) {
            s[i] = (EnumItemSlot) slots[i];
        }

        LegacyNmsEnchantment e = new LegacyNmsEnchantment(
            name,
            key,
            nmsrarity,
            (EnchantmentSlotType) slot,
            s,
            handler
        );

        // If an entry already exists under this key, the id is derived from it, so re-creating an
        // enchantment with the same name keeps the same id. Otherwise EnchantIdRegistry assigns
        // one from the handler's name, which can differ from name.
        Enchantment nms =
            Enchantment.enchantments.get(key);
        int id = nms != null ? Enchantment.enchantments.a(nms)
            : EnchantIdRegistry.registerName(handler.getName());
        Enchantment.enchantments.a(id, key, e);

        return e;
    }

    public LegacyNmsEnchantment(String name, MinecraftKey key,
                                Rarity rarity, EnchantmentSlotType slot,
                                EnumItemSlot[] slots, CEHandler t) {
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
     * The server hands in its own item type, so the item is converted to a Bukkit stack before the
     * handler judges it.
     */
    public boolean canEnchant(ItemStack nms) {
        int[] DO_NOT_HAMPER = getTable();
        org.bukkit.inventory.ItemStack bukkit = CraftItemStack.asBukkitCopy(nms);

        boolean canEnchantItem = handler.canEnchantItem(bukkit);
        if(DebugLog.getCurrent() != null)
            setTable(new int[3]);
        return canEnchantItem;
    }
    /**
     * Changes only this raw enchantment; a Bukkit wrapper around it keeps its own handler field.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return handler.isTreasure();
    }

    public static void setTable(int[] value) {
        table=value;
    }
    public static int[] getTable() {
        return table;
    }
}
