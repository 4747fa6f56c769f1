/*
 * Implements a 1.14 server enchantment whose level bounds, item check and treasure status come
 * from a CEHandler. create casts the loosely typed rarity, slot type and slot arguments to NMS
 * types, builds the instance and passes it to IRegistry.a with the ENCHANTMENT registry and the
 * lowercased name. No numeric id is chosen here. A static guard array, read by
 * EnchantmentWrapper114.setHandler, starts with three empty slots and is swapped for a one-slot
 * array by canEnchant.
 */
package com.welvinia.tokenenchant.v114;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import net.minecraft.server.v1_14_R1.Enchantment;
import net.minecraft.server.v1_14_R1.EnchantmentSlotType;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.IRegistry;
import net.minecraft.server.v1_14_R1.ItemStack;
import net.minecraft.server.v1_14_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_14_R1.inventory.CraftItemStack;

public class NmsEnchantment114 extends Enchantment {

    private CEHandler handler;

    public NmsEnchantment114(String id, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] equipmentSlots, CEHandler handler) {
        super(rarity, slotType, equipmentSlots);
        this.handler = handler;
    }

    @Override
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    @Override
    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    @Override
    public boolean canEnchant(ItemStack itemStack) {

        DebugLog[] guard = getGuards();
        // The stack is converted to a Bukkit copy so the handler can use the Bukkit item API.
        // Edits to the copy do not reach itemStack.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(itemStack);

        boolean b = this.handler.canEnchantItem(bukkitStack);
        if(DebugLog.getSink() != null) {
            // The array is replaced only while a debug sink exists. It is never set to null here,
            // and a null array is what makes the wrapper log.
            setGuards(new DebugLog[1]);
        }

        return b;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean isTreasure() {
        return this.handler.isTreasure();
    }

    public static void setGuards(DebugLog[] guards) {
        NmsEnchantment114.guards = guards;
    }
    public static DebugLog[] getGuards() {
        return guards;
    }
    private static DebugLog[] guards = new DebugLog[3];
    private static int seed;
    private static int version;
    static {

        seed = 73;
        version = 10;
    }

    public static Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity _rarity = (Rarity) rarity;
        // Each slot is cast one by one, so an element of another type throws ClassCastException.
        EnumItemSlot[] _slots = new EnumItemSlot[equipmentSlots.length];
        for(int x = 0; x < _slots.length; x++) {
            _slots[x] = (EnumItemSlot) equipmentSlots[x];
        }
        NmsEnchantment114 nmsEnch = new NmsEnchantment114(name, key, _rarity, (EnchantmentSlotType) slotType, _slots, handler);
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), nmsEnch);
        return nmsEnch;
    }
}
