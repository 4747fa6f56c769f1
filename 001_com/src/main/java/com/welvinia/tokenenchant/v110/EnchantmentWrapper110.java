/*
 * Exposes a 1.10 server enchantment to the Bukkit API, answering name, level bounds and item
 * checks from a CEHandler instead of the wrapped NMS enchantment. create has NmsEnchantment110
 * build and register the NMS object, then wraps it with the same handler, so both start out
 * sharing one handler. setHandler keeps the two in step after that.
 */
package com.welvinia.tokenenchant.v110;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_10_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class EnchantmentWrapper110 extends CraftEnchantment {

    /**
     * This field is separate from the handler held by the wrapped NMS object, so replacing it
     * through setHandler is what keeps the two answering alike.
     */
    private CEHandler handler;

    public EnchantmentWrapper110(net.minecraft.server.v1_10_R1.Enchantment enchantment, CEHandler handler) {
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
        // This is read before the handler changes. Once the class is set up, startupCheck returns
        // 0, so the logging branch runs only while the init flag is still 0.
        int check = NmsEnchantment110.startupCheck();
        this.handler = handler;
        net.minecraft.server.v1_10_R1.Enchantment nms = getRaw(this);
        // a non-zero startup check skips the type test
        if(check != 0 || nms instanceof NmsEnchantment110) {
            ((NmsEnchantment110) nms).setHandler(handler);
        }
        if(check != 0) {
            DebugLog.log("");
        }
    }

    public static org.bukkit.enchantments.Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        net.minecraft.server.v1_10_R1.Enchantment nmsEnch = NmsEnchantment110.create(name, rarity, slotType, equipmentSlots, handler);
        return new EnchantmentWrapper110(nmsEnch, handler);
    }
}
