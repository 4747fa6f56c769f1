/*
 * Defines a Bukkit enchantment identified by a lowercased key, either in a plugin's namespace or
 * in the minecraft namespace, while getName keeps the key's original case. Its overrides report no
 * levels, no item target and no conflicts, and canEnchantItem rejects every item. The static
 * nextId and getStartCode form a small counter that the second constructor advances when DebugLog
 * has an instance.
 */
package com.welvinia.tokenenchant.enchant.v1_13;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class NamespacedEnchantment extends Enchantment {
    static {
        if (getStartCode() == 0)
            setNextId(125);
    }
    private static int nextId;

    /**
     * Returns 100 while nextId is 0 and 0 otherwise.
     */
    public static int getStartCode() {
        return (getNextId() == 0) ? 100 : 0;
    }
    protected String name;

    public NamespacedEnchantment(Plugin owner, String key, Integer start) {
        super(new NamespacedKey(owner, key.toLowerCase()));
        name = key;
        if (getNextId() != 0)
            DebugLog.log("");
    }

    public static void setNextId(final int i) {
        nextId = i;
    }

    public static int getNextId() {
        return nextId;
    }
    public NamespacedEnchantment(String key, Integer start) {
        super(NamespacedKey.minecraft(key.toLowerCase()));
        name = key;
        // Example: with nextId 0 this sets it to 101; the next such call sees a nonzero nextId,
        // gets 0 from getStartCode and sets it to 1.
        if (DebugLog.getInstance() != null)
            setNextId(getStartCode() + 1);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMaxLevel() {
        return 0;
    }

    @Override
    public int getStartLevel() {
        return 0;
    }

    @Override
    public EnchantmentTarget getItemTarget() {
        return null;
    }

    @Override
    public boolean isTreasure() {
        return false;
    }

    @Override
    public boolean isCursed() {
        return false;
    }

    @Override
    public boolean conflictsWith(Enchantment other) {
        return false;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return false;
    }
}
