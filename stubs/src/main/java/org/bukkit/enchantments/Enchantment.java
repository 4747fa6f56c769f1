// Stand-in for the Bukkit API's Enchantment: an enchantment (by numeric id or by key) and the registry of all of them.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public abstract class Enchantment {
    private static final Map<String, Enchantment> byName = new LinkedHashMap<>();
    private static final Map<NamespacedKey, Enchantment> byKey = new LinkedHashMap<>();

    public static final Enchantment LOOT_BONUS_BLOCKS =
            new Vanilla(NamespacedKey.minecraft("fortune"), "LOOT_BONUS_BLOCKS", 3, EnchantmentTarget.TOOL);

    static {
        // Only fortune is registered, so values() gives one entry; on a Bukkit server the registry
        // holds every enchantment of the game.
        registerEnchantment(LOOT_BONUS_BLOCKS);
    }

    private final int id;
    private final NamespacedKey key;

    public Enchantment(int id) {
        this.id = id;
        this.key = null;
    }

    public Enchantment(NamespacedKey key) {
        this.id = -1;
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public abstract String getName();

    public abstract int getMaxLevel();

    public abstract int getStartLevel();

    public abstract EnchantmentTarget getItemTarget();

    public abstract boolean isTreasure();

    public abstract boolean isCursed();

    public abstract boolean conflictsWith(Enchantment other);

    public abstract boolean canEnchantItem(ItemStack item);

    /** Two enchantments are the same when their keys are, or, for enchantments by id, their ids. */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Enchantment)) {
            return false;
        }
        Enchantment other = (Enchantment) obj;
        return key != null || other.key != null ? Objects.equals(key, other.key) : id == other.id;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : id;
    }

    @Override
    public String toString() {
        return "Enchantment[" + (key != null ? key : id) + ", " + getName() + "]";
    }

    /** Adds an enchantment to the registry; one whose name or key is taken is refused. */
    public static synchronized void registerEnchantment(Enchantment enchantment) {
        // Registration is always open here; Bukkit throws an IllegalStateException once the server
        // stops accepting new enchantments.
        if (byName.containsKey(enchantment.getName())
                || enchantment.key != null && byKey.containsKey(enchantment.key)) {
            throw new IllegalArgumentException("Cannot set already-set enchantment");
        }
        byName.put(enchantment.getName(), enchantment);
        if (enchantment.key != null) {
            byKey.put(enchantment.key, enchantment);
        }
    }

    public static synchronized Enchantment getByName(String name) {
        return byName.get(name);
    }

    public static synchronized Enchantment[] values() {
        return byName.values().toArray(new Enchantment[0]);
    }

    /** One of the game's own enchantments. */
    private static final class Vanilla extends Enchantment {
        private final String name;
        private final int maxLevel;
        private final EnchantmentTarget target;

        Vanilla(NamespacedKey key, String name, int maxLevel, EnchantmentTarget target) {
            super(key);
            this.name = name;
            this.maxLevel = maxLevel;
            this.target = target;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getMaxLevel() {
            return maxLevel;
        }

        @Override
        public int getStartLevel() {
            return 1;
        }

        @Override
        public EnchantmentTarget getItemTarget() {
            return target;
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
            // Nothing conflicts here; in the game fortune conflicts with silk touch.
            return false;
        }

        @Override
        public boolean canEnchantItem(ItemStack item) {
            // Any item is accepted here; in the game fortune goes only on digging tools.
            return true;
        }
    }
}
