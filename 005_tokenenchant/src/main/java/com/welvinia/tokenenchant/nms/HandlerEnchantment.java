/*
 * Bukkit enchantment built on BaseEnchantment whose behaviour comes from a handler. The
 * constructor takes the name from the handler, gets the numeric id for that name from EnchantIds
 * and links the handler back to this object. Every query except isCursed is forwarded to the
 * handler, so replacing it with setHandler changes the enchantment's behaviour without registering
 * it again.
 */
package com.welvinia.tokenenchant.nms;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.lib.core.enchant.base.BaseEnchantment;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.enchant.EnchantIds;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class HandlerEnchantment extends BaseEnchantment {
	
	static {
		
		if (getNames() != null) {
			setNames(new String[5]);
		}
	}
	
    protected CEHandler handler;

    public HandlerEnchantment(Plugin plugin, EnchantHandler enchantHandler) {
        // getName is called on enchantHandler before anything else, so a null handler fails here.
        super(plugin, enchantHandler.getName(), EnchantIds.getId(enchantHandler.getName()));
        handler = enchantHandler;
        // The back link lets the handler reach this enchantment; setHandler repeats it for a
        // replacement handler.
        handler.setEnchantment(this);
        
        if (names == null) {
            return;
        }
        // The result of enter is passed straight to exit, pairing the two calls.
        boolean ready = CacheHolder.enter();
        CacheHolder.exit(ready);
    }
    
    public HandlerEnchantment(EnchantHandler enchantHandler) {
        // Passes a null plugin to the main constructor.
        this(null, enchantHandler);
    }

    @Override
    public String getName() {
        return handler.getName().toUpperCase();
    }

    @Override
    public int getMaxLevel() {
        return handler.getMaxLevel();
    }

    @Override
    public int getStartLevel() {
        return handler.getStartLevel();
    }

    @Override
    public EnchantmentTarget getItemTarget() {
        return handler.getItemTarget();
    }

    @Override
    public boolean isTreasure() {
        return handler.isTreasure();
    }

    @Override
    public boolean isCursed() {
        // Fixed at false whatever the handler says.
        return false;
    }

    @Override
    public boolean conflictsWith(Enchantment other) {
        return handler.conflictsWith(other);
    }

    @Override
    public boolean canEnchantItem(ItemStack itemStack) {
        return handler.canEnchantItem(itemStack);
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
        // The new handler must be non-null, since setEnchantment is called on it.
        this.handler.setEnchantment(this);
    }

	public static void setNames(String[] names) {
		HandlerEnchantment.names = names;
	}

	public static String[] getNames() {
		return names;
	}
    
    /**
     * Shared by all instances and replaced by CraftEnchantmentWrapper.setHandler; the constructor
     * skips its CacheHolder calls while it is null.
     */
    private static String[] names;
}
