/*
 * Implements a 1.8 server enchantment with a fixed numeric id, whose level bounds and item check
 * come from a CEHandler. create lowercases the name and reuses the id of an enchantment already
 * known by that name, or else takes a fresh one from EnchantIdRegistry keyed by the handler's
 * name. It then logs the id after logPrefix and builds the instance with an integer rarity. A
 * static boolean flag, read by EnchantmentWrapper18.setHandler, is toggled by canEnchant.
 */
package com.welvinia.tokenenchant.v18;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.EnchantmentSlotType;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.MinecraftKey;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;

public class NmsEnchantment18 extends Enchantment {

    private CEHandler handler;

    /**
     * Unlike the later versions, the id goes to the superclass, so it has to be settled before
     * construction, as create does.
     */
    public NmsEnchantment18(int id, String name, MinecraftKey key, int rarity, EnchantmentSlotType slotType, CEHandler handler) {
        super(id, key, rarity, slotType);
        this.c(name);
        this.handler = handler;
    }

    private static final String logPrefix;
    static {
        // decodes the log prefix
        char[] cs = "".toCharArray();
        int x = 0;
        do {
            int mask;
            // The mask cycles through seven values by position, and each is XOR-ed again with 116
            // before it touches the character.
            switch(x % 7) {
                case 0:
                    mask = 0x5f;
                    break;
                case 1:
                    mask = 0x25;
                    break;
                case 2:
                    mask = 0x48;
                    break;
                case 3:
                    mask = 0x68;
                    break;
                case 4:
                    mask = 0x4b;
                    break;
                case 5:
                    mask = 0x6A;
                    break;
                default:
                    mask = 0x44;
                    break;
            }
            cs[x] ^= 116 ^ mask;
            x++;
        } while(x < cs.length);
        // The prefix is interned once at class load and reused by every create call.
        logPrefix = new String(cs).intern();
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
        boolean b = getFlag();
        org.bukkit.inventory.ItemStack bukkitStack = CraftItemStack.asBukkitCopy(itemStack);

        boolean canEnchantItem = this.handler.canEnchantItem(bukkitStack);
        if(DebugLog.getSink() != null) {
            // This toggles instead of counting: two checks made while a sink is set return the
            // flag to its earlier value.
            setFlag(!b);
        }

        return canEnchantItem;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public static void setFlag(boolean flag) {
        NmsEnchantment18.flag = flag;
    }
    public static boolean getFlag() {
        return flag;
    }
    private static boolean flag = false;
    static {
        // The field is still false at this point, so this block leaves it false.
        if(getFlag()) {
            setFlag(true);
        }
    }

    public static boolean isFlagClear() {
        return !getFlag();
    }

    public static Enchantment create(String name, Object rarity, Object slotType, Object[] equipmentSlots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        // Rarity arrives as an Integer here, not as an enum as in the newer versions, so any other
        // type throws ClassCastException.
        int _rarity = (Integer)rarity;

        Enchantment enchantment = Enchantment.getByName(name.toLowerCase());
        int i = enchantment != null ? enchantment.id : EnchantIdRegistry.registerName(handler.getName());

        TokenEnchant.LOGGER.info(logPrefix + i);

        return new NmsEnchantment18(i, name, key, _rarity, (EnchantmentSlotType) slotType, handler);
    }
}
