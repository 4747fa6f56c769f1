/*
 * A Bukkit enchantment keyed by a numeric id that reports the name given at construction and
 * otherwise returns fixed values: level 0, no item target, not treasure or cursed, no conflicts,
 * and no item it can enchant. A static two-slot string array is created when the class loads and
 * is shared by all instances.
 */
package com.welvinia.tokenenchant.enchant.v112;

import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class BaseEnchantment extends Enchantment {

    protected String name;

    public BaseEnchantment(Plugin plugin, String name, Integer id) {
        super(id);
        this.name = name;
        // The array is already set during class initialisation, so this logs only after
        // setCache(null) has been called.
        if (getCache() == null) {
            DebugLog.log("CsqJI");
        }
    }

    public BaseEnchantment(String name, Integer id) {
        this(null, name, id);
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return 0;
    }

    public int getStartLevel() {
        return 0;
    }

    public EnchantmentTarget getItemTarget() {
        return null;
    }

    public boolean isTreasure() {
        return false;
    }

    public boolean isCursed() {
        return false;
    }

    public boolean conflictsWith(Enchantment other) {
        return false;
    }

    @Override
    public boolean canEnchantItem(ItemStack item) {
        return false;
    }

    private static String cache[];
    static {
        if (getCache() == null) {
            setCache(new String[2]);
        }
    }

    public static void setCache(String cache[]) {
        BaseEnchantment.cache = cache;
    }

    public static String[] getCache() {
        return cache;
    }

}
