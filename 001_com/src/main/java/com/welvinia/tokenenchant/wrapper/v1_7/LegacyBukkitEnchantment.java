package com.welvinia.tokenenchant.wrapper.v1_7;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.api.CEHandler;

import org.bukkit.craftbukkit.v1_7_R4.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Wrapper for 1.7 servers. It plays the same role as the 1.15 one, except that getName upper-cases
 * the handler's name.
 */
public class LegacyBukkitEnchantment extends CraftEnchantment {

    /**
     * The NMS enchantment, and with it an id slot, is created before the wrapper, which gets the
     * same handler.
     */
    public static Enchantment createWrapper(String s, Object object, Object object2, Object[] objects, CEHandler ce) {
        net.minecraft.server.v1_7_R4.Enchantment nmsEnchant = LegacyNmsEnchantment.createEnchantment(s, object, object2, objects, ce);
        return new LegacyBukkitEnchantment(nmsEnchant, ce);
    }

    private CEHandler ce;

    /**
     * Wraps the given NMS enchantment for Bukkit
     *
     * @param enchantment The NMS enchantment
     */
    public LegacyBukkitEnchantment(net.minecraft.server.v1_7_R4.Enchantment enchantment, CEHandler ce) {
        super(enchantment);
        this.ce = ce;
    }

    /**
     * Gets the name of this enchantment
     *
     * @return Name of this enchantment
     */
    @Override
    public String getName() {
        // Upper-cased, so handler names that differ only in case give the same name here.
        return ce.getName().toUpperCase();
    }

    /**
     * Gets the maximum level that this Enchantment may become
     *
     * @return Maximum level of the Enchantment
     */
    @Override
    public int getMaxLevel() {
        return ce.getMaxLevel();
    }

    /**
     * Gets the level that this Enchantment should start at
     *
     * @return Starting level of the Enchantment
     */
    @Override
    public int getStartLevel() {
        return ce.getStartLevel();
    }

    /**
     * Checks if this enchantment is allowed to be applied to the given item
     *
     * @param itemStack Item to test
     * @return true if this enchantment may be applied to the item, otherwise false
     */
    @Override
    public boolean canEnchantItem(ItemStack itemStack) {
        return ce.canEnchantItem(itemStack);
    }

    /**
     * Replaces the handler and passes it on to the wrapped NMS enchantment, so both sides agree on
     * levels and item checks.
     */
    public void setHandler(CEHandler ce) {
        DebugLog[] oldLevels = LegacyNmsEnchantment.getLevels();
        this.ce = ce;
        net.minecraft.server.v1_7_R4.Enchantment raw = getRaw(this);
        // also hand the new handler to the underlying NMS enchantment
        if (oldLevels != null || raw instanceof LegacyNmsEnchantment) {
            ((LegacyNmsEnchantment) raw).setHandler(ce);
        }
        if (oldLevels != null) {
            DebugLog.record("A5bysc");
        }
    }
}
