// Stand-in for the Bukkit API's ItemStack: a stack of one material with an amount, durability and meta.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        this.durability = stack.durability;
        this.meta = stack.meta == null ? null : stack.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    private static ItemMeta newMeta(Material type) {
        if (type == Material.AIR) {
            return null;
        }
        String name = type.name();
        // Only names ending in POTION get PotionMeta here; Bukkit also gives it to TIPPED_ARROW,
        // and gives other meta kinds (books, skulls, banners) to other items.
        return name.endsWith("POTION") ? new PotionMeta() : new ItemMeta();
    }

    /** A copy of the meta (none for air): changes count once given back with setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta == null ? newMeta(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.equals(newMeta(type));
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        // Any meta is taken and true is always returned here, while Bukkit returns false for meta
        // that does not fit the material.
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return getEnchantments().containsKey(enchantment);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return getEnchantments().getOrDefault(enchantment, 0);
    }

    /** Adds the enchantment at any level, on any item. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        if (meta == null) {
            meta = newMeta(type);
        }
        meta.addEnchant(enchantment, level, true);
    }

    /** Removes the enchantment and gives the level it had (0 if none). */
    public int removeEnchantment(Enchantment enchantment) {
        int level = getEnchantmentLevel(enchantment);
        if (level > 0) {
            meta.removeEnchant(enchantment);
        }
        return level;
    }

    /** The same item but for the amount. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && (stack == this || type == stack.type && durability == stack.durability
                && Objects.equals(getItemMeta(), stack.getItemMeta()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack && amount == ((ItemStack) obj).amount && isSimilar((ItemStack) obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, durability, getItemMeta());
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (durability != 0 ? ", damage " + durability : "")
                + (meta != null ? ", " + meta : "") + "}";
    }
}
