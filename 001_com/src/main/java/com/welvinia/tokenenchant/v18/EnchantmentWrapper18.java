/*
 * Exposes a 1.8 server enchantment to the Bukkit API, answering name, level bounds and item checks
 * from a CEHandler. create builds the NMS object through NmsEnchantment18, which picks its numeric
 * id, and wraps it with the same handler. setHandler later swaps the handler on both objects
 * together.
 */
package com.welvinia.tokenenchant.v18;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_8_R3.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class EnchantmentWrapper18 extends CraftEnchantment {

    private CEHandler handler;

    public EnchantmentWrapper18(net.minecraft.server.v1_8_R3.Enchantment enchantment, CEHandler handler) {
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
        // This is captured before the swap. The static flag starts false and flips only in
        // canEnchant while a debug sink is set, so whether the log line runs depends on how many
        // such checks have happened.
        boolean b = NmsEnchantment18.getFlag();
        this.handler = handler;
        net.minecraft.server.v1_8_R3.Enchantment nms = getRaw(this);
        // a set flag skips the type test
        if(b || nms instanceof NmsEnchantment18) {
            ((NmsEnchantment18) nms).setHandler(handler);
        }
        if(b) {
            DebugLog.log("");
        }
    }

    public static org.bukkit.enchantments.Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        net.minecraft.server.v1_8_R3.Enchantment nmsEnch = NmsEnchantment18.create(name, rarity, slotType, equipmentSlots, handler);
        return new EnchantmentWrapper18(nmsEnch, handler);
    }
}
