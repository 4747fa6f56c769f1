/*
 * Wraps a custom enchantment for Bukkit on the 1.11 server. create has LegacyNmsEnchantment build
 * and register the raw server enchantment, then wraps it so that name, level bounds and item
 * checks come from a CEHandler. The wrapper and the raw enchantment each keep their own handler
 * reference, and setHandler updates both.
 */
package com.welvinia.tokenenchant.enchant.v1_11;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class LegacyHandlerEnchantment extends CraftEnchantment {

    private CEHandler handler;

    /**
     * Arguments pass through unchanged, and the raw factory casts them to server types. By the
     * time this wrapper is built, the raw enchantment is already in the server registry.
     */
    public static Enchantment create(String name, Object rarity,
                                     Object slot, Object[] slots,
                                     CEHandler handler) {


        net.minecraft.server.v1_11_R1.Enchantment e = LegacyNmsEnchantment.create(
            name,
            rarity,
            slot,
            slots,
            handler
        );

        return new LegacyHandlerEnchantment(e, handler);
    }

    public LegacyHandlerEnchantment(net.minecraft.server.v1_11_R1.Enchantment enchant,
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
        // Reading the table loads LegacyNmsEnchantment, whose static block gives it a non-null
        // table. Unless it was later set to null, the cast below runs only when the raw
        // enchantment is a LegacyNmsEnchantment.
        int[] DO_NOT_HAMPER = LegacyNmsEnchantment.getTable();

        this.handler = handler;


        // getRaw yields the server enchantment this wrapper was built on. Pushing the handler
        // there keeps server-side level, treasure and item checks on the same handler as this
        // wrapper.
        net.minecraft.server.v1_11_R1.Enchantment
            ench = getRaw(this);

        // without a table the raw enchantment is cast unchecked
        if(DO_NOT_HAMPER == null || ench instanceof LegacyNmsEnchantment)
            ((LegacyNmsEnchantment)ench).setHandler(handler);
        if(DO_NOT_HAMPER == null)
            DebugLog.log("WkjaKb");
    }
}
