/*
 * Routes each potion operation to a version-specific helper: servers at 1.9 or later get
 * ReflectivePotionHelper, and older ones get LegacyPotionFactory. A new helper is made on every
 * call, so no state carries between calls. The abstract methods are package-private, so the public
 * static methods here are the entry points from outside the package.
 */
package com.welvinia.tokenenchant.potion;

import java.util.HashMap;
import java.util.Map;

import com.welvinia.tokenenchant.core.compat.version.VersionCheck;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public abstract class PotionFactory {
    /**
     * Filled once at class load, with each PotionType's lowercased toString as the key and its
     * constant name as the value; findPotionName reads it.
     */
    private static Map<String, String> typeNames = new HashMap<>();
    
    static {
        for (PotionType type : PotionType.values()) {
            typeNames.put(type.toString().toLowerCase(),
                    type.name());
        }
    }

    abstract ItemStack buildItem(String name, PotionItem.Kind variant);
    abstract PotionEffectType findType(ItemStack pot);
    abstract PotionEffect findEffect(ItemStack pot);

    public static ItemStack createItem(String name, PotionItem.Kind variant) {
        if (VersionCheck.isAtLeast(1, 9)) {
            return new ReflectivePotionHelper().buildItem(name, variant);
        } else
            return new LegacyPotionFactory().buildItem(name, variant);
    }
    
    public static PotionEffectType findEffectType(ItemStack pot) {
        if (VersionCheck.isAtLeast(1, 9)) {
            return new ReflectivePotionHelper().findType(pot);
        } else
            return new LegacyPotionFactory().findType(pot);
    }
    
    public static PotionEffect findActiveEffect(ItemStack pot) {
        if (VersionCheck.isAtLeast(1, 9)) {
            return new ReflectivePotionHelper().findEffect(pot);
        } else
            return new LegacyPotionFactory().findEffect(pot);
    }

    public static ItemStack modifyEffects(
            ItemStack pot, PotionEffectType type, int amp, int length) {
        if (VersionCheck.isAtLeast(1, 9)) {
            return new ReflectivePotionHelper().applyAmplifier(
                    pot, type, amp, length);
        } else {
            return new LegacyPotionFactory().applyAmplifier(
                    pot, type, amp, length);
        }
    }

    /**
     * Lowercases the input before the lookup, so for a type whose toString is SPEED, both "speed"
     * and "Speed" give "SPEED". An unknown name gives null.
     */
    static String findPotionName(String name) {
        return typeNames.get(name.toLowerCase());
    }

}
