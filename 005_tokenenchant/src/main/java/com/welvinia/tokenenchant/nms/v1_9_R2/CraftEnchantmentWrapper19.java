/*
 * Exposes a 1.9 server enchantment through the Bukkit Enchantment API. The create method builds
 * and registers a CustomEnchantment19 and wraps it, giving the wrapper and the server object the
 * same CEHandler. After that, the wrapper's name, level range and item check are answered by that
 * handler, and setHandler swaps the handler at runtime.
 */
package com.welvinia.tokenenchant.nms.v1_9_R2;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import org.bukkit.craftbukkit.v1_9_R2.enchantments.CraftEnchantment;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

public class CraftEnchantmentWrapper19 extends CraftEnchantment {

	/**
	 * Answers every override below; replaced by setHandler.
	 */
	private CEHandler handler;

	public static Enchantment create(String name, Object o0, Object o1, Object[] oa, CEHandler handler){
		net.minecraft.server.v1_9_R2.Enchantment enc = CustomEnchantment19.create(name, o0, o1, oa, handler);
		// The wrapper and the server enchantment start out holding the same handler.
		return new CraftEnchantmentWrapper19(enc, handler);
	}

	public CraftEnchantmentWrapper19(net.minecraft.server.v1_9_R2.Enchantment internal, CEHandler handler){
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
		this.handler = handler;
		// The tag is static state of CustomEnchantment19, read here after this wrapper's own
		// handler has been updated.
		String tag = CustomEnchantment19.getTag();
		net.minecraft.server.v1_9_R2.Enchantment enc = getRaw(this);
		if((tag != null) || enc instanceof CustomEnchantment19)
			((CustomEnchantment19) enc).setHandler(handler);
		if(tag != null) CacheHolder.setEnabled(CacheHolder.readFlag());
	}

}
