/*
 * Wraps a custom enchantment for Bukkit on the 1.12 server. create has NmsHandlerEnchantment build
 * and register the raw server enchantment, then wraps it so that name, level bounds and item
 * checks come from a CEHandler. The wrapper and the raw enchantment keep separate handler
 * references, and setHandler updates both.
 */
package com.welvinia.tokenenchant.enchant.v1_12;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_12_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CraftHandlerEnchantment extends CraftEnchantment {

    private CEHandler handler;

    public static Enchantment create(String name, Object rarity,
                                     Object slot, Object[] slots,
                                     CEHandler handler) {


        net.minecraft.server.v1_12_R1.Enchantment e = NmsHandlerEnchantment.create(
            name,
            rarity,
            slot,
            slots,
            handler
        );

        // The wrapper and the raw enchantment start out sharing the same handler.
        return new CraftHandlerEnchantment(e, handler);
    }

    public CraftHandlerEnchantment(net.minecraft.server.v1_12_R1.Enchantment enchant,
                                   CEHandler handler) {
        super(enchant);

        this.handler = handler;
    }

    @Override
    public String getName() {
        return this.handler.getName();
    }

    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return this.handler.canEnchantItem(item);
    }

    public void setHandler(CEHandler handler) {
        // Reading the table loads HandlerEnchantment, whose static block makes it non-null.
        // Normally the cast below therefore runs only when the raw enchantment is an
        // NmsHandlerEnchantment; raw enchantments of other types keep their handler.
        int[] DO_NOT_HAMPER = HandlerEnchantment.getTable();


        this.handler = handler;


        // getRaw yields the server enchantment under this wrapper. Forwarding the handler keeps
        // its server-side checks in step with this wrapper.
        net.minecraft.server.v1_12_R1.Enchantment
            ench = getRaw(this);

        // without a table the raw enchantment is cast unchecked
        if(DO_NOT_HAMPER == null || ench instanceof NmsHandlerEnchantment)
            ((NmsHandlerEnchantment)ench).setHandler(handler);
        if(DebugLog.getCurrent() != null)
            HandlerEnchantment.setTable(new int[5]);
    }
}
