/*
 * Thin helpers over Bukkit's item and enchantment calls, plus checks that tie enchantments to the
 * plugin's handlers. The item methods pass straight through to ItemStack. isCustomEnchantment
 * scans EnchantRegistry's handlers, and hasHiddenEnchants runs that scan for every enchantment on
 * an item. findEnchantment and getName work with names, and getName chooses the naming scheme by
 * server version. registerEnchantment can open Bukkit's registry before adding to it.
 */
package com.welvinia.tokenenchant.util.core.enchant;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.registry.EnchantRegistry;
import com.welvinia.tokenenchant.registry.EnchantmentRegistrar;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * Reads and changes the enchantments of items, and finds and registers enchantments.
 */
public class EnchantUtils {

    public static Map<Enchantment, Integer> getEnchantmentMap(ItemStack item) {
        return item.getEnchantments();
    }

    public static boolean hasEnchantment(ItemStack item, Enchantment enchantment) {
        return item.containsEnchantment(enchantment);
    }

    public static int getLevel(ItemStack item, Enchantment enchantment) {
        return item.getEnchantmentLevel(enchantment);
    }

    /**
     * Sets the level, also above the enchantment's maximum.
     */
    public static void setLevel(ItemStack item, Enchantment enchantment, int level) {
        // Unlike addEnchantment, the unsafe call checks neither the level range nor whether the
        // enchantment fits the item, so level 10 of an enchantment whose maximum is 5 stays 10.
        item.addUnsafeEnchantment(enchantment, level);
    }

    public static void removeEnchantment(ItemStack item, Enchantment enchantment) {
        item.removeEnchantment(enchantment);
    }

    /**
     * Whether the item has any enchantment; false for no item.
     */
    public static boolean isEnchanted(ItemStack item) {
        // The null check comes first, so a missing item answers false instead of reaching
        // getEnchantments.
        return item != null && !item.getEnchantments().isEmpty();
    }

    /**
     * Whether the enchantment is one of this plugin's own, not a vanilla one.
     */
    public static boolean isCustomEnchantment(Enchantment enchantment) {
        // A linear scan of every registered handler; vanilla handlers are skipped even when they
        // hold the same enchantment, so an enchantment counts only through a handler that is not
        // vanilla.
        for (EnchantHandler handler : EnchantRegistry.getHandlers()) {
            if (!handler.isVanilla() && enchantment.equals(handler.getEnchantment())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the item carries enchantments of this plugin, which are the ones hidden.
     */
    public static boolean hasHiddenEnchants(ItemStack item) {
        // Stops at the first custom enchantment found; each check rescans all handlers, so the
        // work grows with the item's enchantments times the handler count.
        for (Enchantment enchantment : item.getEnchantments().keySet()) {
            if (isCustomEnchantment(enchantment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds an enchantment by name, ignoring case, among the given ones or, for null, all
     * registered ones.
     */
    public static Enchantment findEnchantment(Enchantment[] enchantments, String name) {
        // A null array falls back to every enchantment Bukkit knows. The first name equal ignoring
        // case wins, so glow matches an enchantment named GLOW, and null comes back when nothing
        // matches.
        for (Enchantment enchantment : enchantments != null ? enchantments : Enchantment.values()) {
            if (enchantment.getName().equalsIgnoreCase(name)) {
                return enchantment;
            }
        }
        return null;
    }

    /**
     * Registers the enchantment with Bukkit; with force, Bukkit is first made to accept new
     * enchantments.
     */
    public static void registerEnchantment(Enchantment enchantment, boolean force) {
        // Opening the registry has to come before the register call, because that call is the one
        // that needs it open; without force the call relies on the registry still accepting.
        if (force) {
            EnchantmentRegistrar.acceptNewEnchantments();
        }
        Enchantment.registerEnchantment(enchantment);
    }

    /**
     * The enchantment's name: its key from 1.13 on, its Bukkit name before.
     */
    public static String getName(Enchantment enchantment) {
        // From 1.13 enchantments carry namespaced keys; only the key's name part is returned,
        // without its namespace.
        return VersionChecker.isAtLeast(1, 13) ? enchantment.getKey().getKey() : enchantment.getName();
    }
}
