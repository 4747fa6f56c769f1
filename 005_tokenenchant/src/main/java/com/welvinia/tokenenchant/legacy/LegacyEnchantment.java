/*
 * Registers custom enchantments in the 1.7 server's id-indexed enchantment table and sends level
 * limits and item checks to a CEHandler. register reuses the id of an enchantment whose name ends
 * with the lowercased name, or otherwise takes one from EnchantIds. It then builds and names the
 * enchantment and attaches the handler last.
 */
package com.welvinia.tokenenchant.legacy;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.enchant.EnchantIds;

import net.minecraft.server.v1_7_R4.Enchantment;
import net.minecraft.server.v1_7_R4.EnchantmentSlotType;
import net.minecraft.server.v1_7_R4.ItemStack;

import org.bukkit.craftbukkit.v1_7_R4.inventory.CraftItemStack;

public class LegacyEnchantment extends Enchantment {
    private static int maxId;
    private static int nextId = 10;
    private CEHandler handler;
	
	static  {
		final CacheHolder[] names2 = new CacheHolder[2];
		maxId = 63;
		LegacyEnchantment.setNames(names2);
	}
	
    // finds a registered enchantment whose name ends with the given name
    private static Enchantment findByName(String name) {
		// Scans every slot of the inherited byId table, skipping empty ones, and returns the first
		// whose a() name ends with the given text, so a lowercase 'explosive' matches any
		// registered name with that ending; null when none does.
		for (int i = 0; i < byId.length; i++) {

			if (byId[i] != null && byId[i].a().endsWith(name)) {
				return byId[i];
			}
		}
		return null;
	}
    
    public static Enchantment register(String name,
            Object id,
    		Object slotType, 
    		Object[] eis, 
    		CEHandler handler) {
    	
        Enchantment enchantment = null;
    	// Unboxing throws ClassCastException unless id is an Integer; the value goes to the
    	// constructor's level parameter.
    	int id0 = (int) id;
    	
        Enchantment existing = findByName(name.toLowerCase());
        int next = existing != null ? existing.id : EnchantIds.getId(handler.getName());

        // If construction fails, the slot at next is emptied and construction is tried once more;
        // a second failure propagates to the caller.
        try {
        	enchantment = new LegacyEnchantment(next, name, id0, (EnchantmentSlotType) slotType, handler);
        } catch (Throwable e) {
        	byId[next] = null;
        	enchantment = new LegacyEnchantment(next, name, id0, (EnchantmentSlotType) slotType, handler);
        }
        
        enchantment.b(name);

        ((LegacyEnchantment) enchantment).handler = handler;

        return enchantment;
    }

    /**
     * name and handler are not stored here; register sets the handler afterwards, so the level and
     * item methods need register or setHandler to have run first.
     */
    public LegacyEnchantment(int id, String name, int level, EnchantmentSlotType slotType, CEHandler handler) {
        super(id, level, slotType);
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
    public boolean canEnchant(ItemStack itemStack) {
        CacheHolder[] names2 = LegacyEnchantment.getNames();
        // asBukkitCopy gives the handler a Bukkit copy, so edits it makes to the item do not reach
        // the NMS stack.
        org.bukkit.inventory.ItemStack item = CraftItemStack.asBukkitCopy(itemStack);
        
		boolean ret = handler.canEnchantItem(item);

		if (!CacheHolder.isReady()) {
    		LegacyEnchantment.setNames(new CacheHolder[4]);
		}
		
		return ret;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

	public static void setNames(CacheHolder[] names) {
		LegacyEnchantment.names = names;
	}

	public static CacheHolder[] getNames() {
		return names;
	}
    
    private static CacheHolder[] names;
}
