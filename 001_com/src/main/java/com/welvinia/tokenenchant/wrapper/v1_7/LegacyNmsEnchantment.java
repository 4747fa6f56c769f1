/*
 * Builds enchantments in the id-indexed enchantment table and delegates level limits and item
 * checks to a handler. createEnchantment reuses the id of an existing table entry whose name ends
 * with the lowercased name, and otherwise gets an id from EnchantIdRegistry keyed by the handler's
 * name. If construction throws, the table slot at that id is cleared and construction is tried
 * once more. The constructor does not store its handler, so createEnchantment assigns it
 * afterwards, and the delegating methods rely on that assignment.
 */
package com.welvinia.tokenenchant.wrapper.v1_7;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;

import net.minecraft.server.v1_7_R4.Enchantment;
import net.minecraft.server.v1_7_R4.EnchantmentSlotType;
import net.minecraft.server.v1_7_R4.ItemStack;

import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;

public class LegacyNmsEnchantment extends Enchantment {

    /**
     * Scans byId in id order, skipping empty slots; a suffix match on a() is enough, the first
     * match wins, and null means no match.
     */
    private static Enchantment findById(String s) {
        for (int i = 0; i < Enchantment.byId.length; i++) {
            if (Enchantment.byId[i] != null && Enchantment.byId[i].a().endsWith(s)) {
                return Enchantment.byId[i];
            }
        }
        return null;
    }

    public static Enchantment createEnchantment(String name, Object object, Object object2, Object[] objects,
            CEHandler handler) {
        Enchantment enchantment = null;
        // object must be an Integer; null or another type throws on the unboxing or the cast.
        int rarity = (Integer) object;
        Enchantment nms = findById(name.toLowerCase());
        // A match at, say, id 20 yields id 20 without calling the registry, so the new enchantment
        // takes over that slot.
        int id = nms != null ? nms.id : EnchantIdRegistry.registerName(handler.getName());
        try {
            enchantment = new LegacyNmsEnchantment(id, name, rarity, (EnchantmentSlotType) object2, handler);
        } catch (Throwable t) {
            // clear the taken slot and create the enchantment again
            Enchantment.byId[id] = null;
            // Second attempt after the slot is freed; if this also throws, the Throwable
            // propagates to the caller.
            enchantment = new LegacyNmsEnchantment(id, name, rarity, (EnchantmentSlotType) object2, handler);
        }
        enchantment.b(name);

        ((LegacyNmsEnchantment) enchantment).handler = handler;
        return enchantment;
    }

    private static int maxId = 63;

    private static int baseId = 10;

    private CEHandler handler;

    /**
     * Shared by all instances and null until setLevels runs; LegacyBukkitEnchantment.setHandler
     * tests it for null.
     */
    private static DebugLog[] levels = null;

    public LegacyNmsEnchantment(int id, String name, int rarity, EnchantmentSlotType type, CEHandler handler) {
        super(id, rarity, type);
    }

    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    public int getStartLevel() {
        return handler.getStartLevel();
    }

    public boolean canEnchant(ItemStack item) {
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(item);
        boolean bool = handler.canEnchantItem(bukkitStack);
        // While a debug log is current, the shared levels array becomes a new three-element array
        // of null entries.
        if (DebugLog.current() != null) {
            LegacyNmsEnchantment.setLevels(new DebugLog[3]);
        }
        return bool;
    }

    public void setHandler(CEHandler ceHandler) {
        this.handler = ceHandler;
    }

    public static void setLevels(DebugLog[] newLevels) {
        levels = newLevels;
    }

    public static DebugLog[] getLevels() {
        return levels;
    }
}
