/*
 * Implements a 1.10 server enchantment whose maximum level, start level, item check and treasure
 * status all come from a CEHandler. create casts the loosely typed rarity, slot type and slot
 * arguments to NMS types, builds the instance and puts it in Enchantment.enchantments under the
 * lowercased name. It reuses the id of any enchantment already under that key. A static counter,
 * initFlag, is read by EnchantmentWrapper110.setHandler and raised by canEnchant.
 */
package com.welvinia.tokenenchant.v110;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;

import net.minecraft.server.v1_10_R1.Enchantment;
import net.minecraft.server.v1_10_R1.EnchantmentSlotType;
import net.minecraft.server.v1_10_R1.EnumItemSlot;
import net.minecraft.server.v1_10_R1.ItemStack;
import net.minecraft.server.v1_10_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_10_R1.inventory.CraftItemStack;

public class NmsEnchantment110 extends Enchantment {

    private CEHandler handler;

    public NmsEnchantment110(String id, MinecraftKey key, Rarity rarity, EnchantmentSlotType slotType, EnumItemSlot[] equipmentSlots, CEHandler handler) {
        super(rarity, slotType, equipmentSlots);
        this.c(id);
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
        int flag = getInitFlag();
        // The handler works on a Bukkit copy, so changes it makes to bukkitStack do not reach the
        // NMS stack.
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(itemStack);

        boolean b = this.handler.canEnchantItem(bukkitStack);
        if(DebugLog.getSink() != null) {
            // This counts calls only while a debug sink is set. Starting from 96, two such calls
            // leave the flag at 98.
            setInitFlag(flag + 1);
        }
        return b;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasureEnchant() {
        return this.handler.isTreasure();
    }

    public static void setInitFlag(int inited) {
        initFlag = inited;
    }
    public static int getInitFlag() {
        return initFlag;
    }
    private static int initFlag = 0;
    static {
        // The field initializer above runs first, so this block sees 0 and raises the flag to 96.
        if(getInitFlag() == 0) {
            setInitFlag(96);
        }
    }

    public static int startupCheck() {
        return getInitFlag() == 0 ? 30 : 0;
    }

    public static Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity _rarity = (Rarity) rarity;
        EnumItemSlot[] _slots = new EnumItemSlot[equipmentSlots.length];
        for(int x = 0; x < _slots.length; x++) {
            _slots[x] = (EnumItemSlot) equipmentSlots[x];
        }
        NmsEnchantment110 nmsEnch = new NmsEnchantment110(name, key, _rarity, (EnchantmentSlotType) slotType, _slots, handler);
        Enchantment vanillaEnch = (Enchantment) Enchantment.enchantments.get(key);
        // A key that is already registered, vanilla or not, gives its id to the new entry. A new
        // key gets an id from EnchantIdRegistry.registerName, keyed by the handler's name rather
        // than by name.
        int i = vanillaEnch != null ? Enchantment.enchantments.a(vanillaEnch) : EnchantIdRegistry.registerName(handler.getName());

        Enchantment.enchantments.a(i, key, nmsEnch);

        return nmsEnch;
    }
}
