package com.welvinia.tokenenchant.wrapper.v1_15;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.craftbukkit.v1_15_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit-facing view of an NMS enchantment. Name, levels and the item check come from the handler,
 * not from the wrapped enchantment.
 */
public class BukkitEnchantment extends CraftEnchantment {

    /**
     * The NMS enchantment is created and registered first, then wrapped with the same handler, so
     * both sides start with one handler.
     */
    public static Enchantment createWrapper(String enchantmentName, Object first, Object second, Object[] third,
            CEHandler ceHandler) {
        net.minecraft.server.v1_15_R1.Enchantment enchantment = NmsEnchantment.createEnchantment(enchantmentName, first,
                second, third, ceHandler);
        return new BukkitEnchantment(enchantment, ceHandler);
    }

    private CEHandler handler;

    /**
     * Wraps the given NMS enchantment for Bukkit
     *
     * @param enchantment The NMS enchantment
     */
    public BukkitEnchantment(net.minecraft.server.v1_15_R1.Enchantment enchantment, CEHandler ceHandler) {
        super(enchantment);
        handler = ceHandler;
    }

    /**
     * Gets the name of this enchantment
     *
     * @return Name of this enchantment
     */
    @Override
    public String getName() {
        // Returns the handler's name unchanged; the 1.7 wrapper upper-cases it.
        return handler.getName();
    }

    /**
     * Gets the maximum level that this Enchantment may become
     *
     * @return Maximum level of the Enchantment
     */
    @Override
    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    /**
     * Gets the level that this Enchantment should start at
     *
     * @return Starting level of the Enchantment
     */
    @Override
    public int getStartLevel() {
        return handler.getStartLevel();
    }

    /**
     * Checks if this enchantment is allowed to be applied to the given item
     *
     * @param item Item to test
     * @return true if this enchantment may be applied to the item, otherwise false
     */
    @Override
    public boolean canEnchantItem(ItemStack item) {
        return handler.canEnchantItem(item);
    }

    /**
     * Keeps this wrapper and the NMS enchantment on the same handler. Otherwise level and item
     * checks could differ between the Bukkit and server sides.
     */
    public void setHandler(CEHandler ceHandler) {
        this.handler = ceHandler;
        // Reads the static array shared by all NmsEnchantment instances.
        int[] levels = NmsEnchantment.getLevels();
        net.minecraft.server.v1_15_R1.Enchantment raw = getRaw(this);
        // also hand the new handler to the underlying NMS enchantment
        if (levels == null || raw instanceof NmsEnchantment) {
            ((NmsEnchantment) raw).setHandler(handler);
        }
        if (levels == null) {
            DebugLog.record("OjyNm");
        }
    }
}
