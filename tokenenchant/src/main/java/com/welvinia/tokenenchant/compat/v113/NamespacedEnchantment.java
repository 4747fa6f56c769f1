/*
 * Defines a Bukkit enchantment keyed by the lowercased name, in either a plugin's namespace or the
 * minecraft namespace, while getName keeps the original name. Apart from getName, every overridden
 * method returns a fixed value: levels 0, no item target, never treasure or cursed, no conflicts
 * and no item it can enchant. A static registering flag, which class loading sets to true, links
 * the constructors to NbtTag's tag cache.
 */
package com.welvinia.tokenenchant.compat.v113;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

@SuppressWarnings("deprecation")
public class NamespacedEnchantment extends Enchantment {
    protected String name;

    private static boolean registering = false;

    static {
        if (!isRegistering()) {
            setRegistering(true);
        }
    }

    public NamespacedEnchantment(final Plugin plugin, final String name, final Integer weightIndex) {
        super(new NamespacedKey(plugin, name.toLowerCase()));

        this.name = name;

        // Only while the flag is false does this replace the tag cache with an empty two-slot
        // array.
        if (canRegister()) {
            NbtTag.setTagCache(new NbtTag[2]);
        }
    }

    public NamespacedEnchantment(final String name, final Integer weightIndex) {
        super(NamespacedKey.minecraft(name.toLowerCase()));
        this.name = name;

        // Each construction made while the cache is null toggles the flag, so two such
        // constructions return it to its earlier value.
        if (NbtTag.getTagCache() == null) {
            setRegistering(!isRegistering());
        }
    }

    @Override
    public String getName() {
        return this.name;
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
    public boolean conflictsWith(final Enchantment enchantment) {
        return false;
    }

    @Override
    public boolean canEnchantItem(final ItemStack item) {
        return false;
    }

    public static void setRegistering(final boolean value) {
        registering = value;
    }

    public static boolean isRegistering() {
        return registering;
    }

    /**
     * Returns the inverse of the registering flag, so it is false right after class loading.
     */
    public static boolean canRegister() {
        if (!isRegistering()) return true;

        return false;
    }
}
