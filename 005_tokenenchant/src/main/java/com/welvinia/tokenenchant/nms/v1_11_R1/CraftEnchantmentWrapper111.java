/*
 * Exposes a 1.11 server enchantment through the Bukkit Enchantment API. The create method builds
 * and registers a CustomEnchantment111, then wraps it, giving the wrapper and the server object
 * the same CEHandler. After that, the wrapper answers its name, level range and item check by
 * asking that handler, not the wrapped server enchantment.
 */
package com.welvinia.tokenenchant.nms.v1_11_R1;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_11_R1.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CraftEnchantmentWrapper111 extends CraftEnchantment {

	/**
	 * Source of every answer given by the overrides below; setHandler replaces it at runtime.
	 */
	private CEHandler handler;

	public static Enchantment create(String name, Object o0, Object o1, Object[] oa, CEHandler handler){
		net.minecraft.server.v1_11_R1.Enchantment enc = CustomEnchantment111.create(name, o0, o1, oa, handler);
		// The wrapper keeps its own reference to the handler, so a later setHandler must update
		// both this field and the server object.
		return new CraftEnchantmentWrapper111(enc, handler);
	}

	public CraftEnchantmentWrapper111(net.minecraft.server.v1_11_R1.Enchantment internal, CEHandler handler){
		super(internal);
		this.handler = handler;
	}

	@Override
	public String getName(){
		return handler.getName();
	}

	@Override
	public int getMaxLevel(){
		return handler.getMaxLevel();
	}

	@Override
	public int getStartLevel(){
		return handler.getStartLevel();
	}

	@Override
	public boolean canEnchantItem(ItemStack is){
		return handler.canEnchantItem(is);
	}

	// also passes the handler on to the underlying server enchantment
	public void setHandler(CEHandler handler){
		// Read before the handler is swapped; the static slot cache belongs to
		// CustomEnchantment111, not to this wrapper.
		CacheHolder[] value = CustomEnchantment111.getSlotCache();
		this.handler = handler;
		net.minecraft.server.v1_11_R1.Enchantment enc = getRaw(this);
		if((value != null) || enc instanceof CustomEnchantment111)
			((CustomEnchantment111) enc).setHandler(handler);
		if(value != null) CacheHolder.setEnabled(CacheHolder.readFlag());
	}

}
