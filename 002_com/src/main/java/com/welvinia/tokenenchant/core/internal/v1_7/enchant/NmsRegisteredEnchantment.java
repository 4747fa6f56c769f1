/*
 * Creates a server enchantment under a numeric id and passes the name to b(). The id of an
 * existing entry whose a() value ends with the lowercased name is reused. If construction throws,
 * Enchantment.byId[id] is cleared and construction is tried once more.
 */
package com.welvinia.tokenenchant.core.internal.v1_7.enchant;

import net.minecraft.server.v1_7_R4.Enchantment;
import net.minecraft.server.v1_7_R4.EnchantmentSlotType;

public class NmsRegisteredEnchantment extends Enchantment {
    
    public NmsRegisteredEnchantment(int id, String name,
	    int rarity, EnchantmentSlotType slotType) {
	super(id, rarity, slotType);
    }
    
    private static String sharedName;
    
    static {
	if(getSharedName() == null) {
	    setSharedName("");
	}
    }

    public static Enchantment register(String name, int id, 
	    Object rarity, Object slotType, Object[] slots) {
	    
	    Enchantment enchantment = null;
	    
	    // rarity must be an Integer; any other type throws ClassCastException before anything is
	    // built.
	    int enchantmentRarity = (Integer) rarity;
	    
	    Enchantment prev = findByName(name.toLowerCase());
	    
	    id = (prev != null ? prev.id : id);
		
	    try {
		enchantment = (
		    new NmsRegisteredEnchantment(
			id, name, enchantmentRarity, (EnchantmentSlotType) slotType
		    )
		);
	    }catch(Throwable err) {
		// The slot is emptied before the retry; an error from the second attempt propagates to the
		// caller.
		Enchantment.byId[id] = null;
		enchantment = (
		    new NmsRegisteredEnchantment(
			id, name, enchantmentRarity, (EnchantmentSlotType) slotType
		    )
		);
	    }
		
	    enchantment.b(name);

	    return enchantment;
    }

    private static Enchantment findByName(String name) {
	for(int i = 0; i < Enchantment.byId.length; i++) {
	    if(Enchantment.byId[i] == null) continue;
	    // This is a suffix match, so the first non-null entry in id order whose a() ends with the
	    // name wins.
	    if(Enchantment.byId[i].a().endsWith(name)) {
		return Enchantment.byId[i];
	    }
	}
	
	return null;
    }

    public static void setSharedName(String sharedName) {
	NmsRegisteredEnchantment.sharedName = sharedName;
    }
    
    public static String getSharedName() {
	return sharedName;
    }
}
