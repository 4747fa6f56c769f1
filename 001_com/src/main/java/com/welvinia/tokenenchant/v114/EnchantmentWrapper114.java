/*
 * Exposes a 1.14 server enchantment to the Bukkit API, with name, level bounds and item checks
 * answered by a CEHandler. create has NmsEnchantment114 build and register the NMS object, then
 * wraps it with the same handler. setHandler replaces the handler on both objects so they keep
 * agreeing.
 */
package com.welvinia.tokenenchant.v114;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_14_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class EnchantmentWrapper114 extends CraftEnchantment {

    /**
     * The wrapped NMS object holds its own reference. Replacing only this one would leave the two
     * answering from different handlers.
     */
    private CEHandler handler;

    public EnchantmentWrapper114(net.minecraft.server.v1_14_R1.Enchantment enchantment, CEHandler handler) {
        super(enchantment);
        this.handler = handler;
    }

    @Override
    public String getName() {
        return this.handler.getName();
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
    public boolean canEnchantItem(ItemStack itemStack) {
        return this.handler.canEnchantItem(itemStack);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
        // This is read after the handler is stored. The guard array starts non-null and canEnchant
        // only swaps in another array, so the log line runs only if something has set the guards
        // to null.
        DebugLog[] guard = NmsEnchantment114.getGuards();
        net.minecraft.server.v1_14_R1.Enchantment nms = getRaw(this);
        // a missing guard array skips the type test
        if(guard == null || nms instanceof NmsEnchantment114) {
            ((NmsEnchantment114) nms).setHandler(handler);
        }
        if(guard == null) {
            DebugLog.log("");
        }
    }

    public static Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        net.minecraft.server.v1_14_R1.Enchantment nmsEnch = NmsEnchantment114.create(name, rarity, slotType, equipmentSlots, handler);
        return new EnchantmentWrapper114(nmsEnch, handler);
    }
}
