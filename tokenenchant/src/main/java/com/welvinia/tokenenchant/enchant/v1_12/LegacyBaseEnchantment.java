/*
 * A Bukkit enchantment that stores a display name for getName and otherwise reports fixed values.
 * It has levels of 0, no item target, is neither treasure nor cursed, conflicts with nothing and
 * can enchant no item. Loading the class sets the shared enchantCache to a two-element NbtTag
 * array when it is unset.
 */
package com.welvinia.tokenenchant.enchant.v1_12;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class LegacyBaseEnchantment extends Enchantment {
    
    protected String displayName;
    
    public LegacyBaseEnchantment(String displayName, Integer id) {
        // Passes a null plugin; the three-argument constructor does not keep the plugin anyway.
        this(null, displayName, id);
    }
    
    private static NbtTag[] enchantCache;

    static {
	if(getEnchantCache() == null) {
	    setEnchantCache(new NbtTag[2]);
	}
    }
    
    @Override
    public String getName() {
	return displayName;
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

    public LegacyBaseEnchantment(Plugin plugin, String displayName, Integer id) {
	super(id);
	
	NbtTag[] enchantCache = getEnchantCache();

	this.displayName = displayName;
	// The NbtTag tag cache is replaced with a four-element array only if enchantCache is null at
	// construction time.
	if(enchantCache == null) {
	    NbtTag.setTagCache(new NbtTag[4]);
	}
    }

    public static void setEnchantCache(NbtTag[] enchantCache) {
	LegacyBaseEnchantment.enchantCache = enchantCache;
    }

    public static NbtTag[] getEnchantCache() {
	return enchantCache;
    }
}
