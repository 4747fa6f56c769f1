/*
 * Server-side 1.15 enchantment whose level range, item check and treasure flag all come from a
 * CEHandler. The create method casts its loosely typed arguments to the server's rarity, slot type
 * and item slots, builds the enchantment and adds it to IRegistry.ENCHANTMENT under the
 * lower-cased name. The registry chooses the numeric id here. The handler can be replaced later
 * with setHandler.
 */
package com.welvinia.tokenenchant.nms.v1_15_R1;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.remap.CacheHolder;

import net.minecraft.server.v1_15_R1.Enchantment;
import net.minecraft.server.v1_15_R1.EnchantmentSlotType;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.IRegistry;
import net.minecraft.server.v1_15_R1.ItemStack;
import net.minecraft.server.v1_15_R1.MinecraftKey;

import org.bukkit.craftbukkit.v1_15_R1.inventory.CraftItemStack;

public class CustomEnchantment115 extends Enchantment {

    private static int staticSeed;
    private static int staticStep;

    private CEHandler handler;

    static {
        // Runs once when the class loads, so stringCache already holds a three-element array
        // before create or getStringCache is first called.
        String[] initial = new String[3];
        staticSeed = 73;
        setStringCache(initial);
        staticStep = 10;
    }

    public static Enchantment create(String name, Object o0, Object o1, Object[] oa, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        Rarity rarity = (Rarity) o0;
        // Each element of oa must be an EnumItemSlot or the cast throws ClassCastException; an
        // empty oa gives an empty slot array.
        EnumItemSlot[] slots = new EnumItemSlot[oa.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = (EnumItemSlot) oa[i];
        }
        CustomEnchantment115 enc = new CustomEnchantment115(name, key, rarity, (EnchantmentSlotType) o1, slots, handler);
        // The registry name is the lower-cased name, so "Sharp" is registered as "sharp".
        IRegistry.a(IRegistry.ENCHANTMENT, name.toLowerCase(), enc);
        return enc;
    }

    public CustomEnchantment115(String name, MinecraftKey key, Rarity rarity, EnchantmentSlotType type, EnumItemSlot[] slots, CEHandler handler) {
        super(rarity, type, slots);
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
    public boolean canEnchant(ItemStack stack) {
        // The handler gets a Bukkit copy of the server stack, so edits it makes to the item do not
        // affect the stack being tested.
        boolean enchantItem = this.handler.canEnchantItem(CraftItemStack.asBukkitCopy(stack));
        boolean readFlag = CacheHolder.readFlag();
        if (readFlag) {
            setStringCache(new String[5]);
        }
        return enchantItem;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    public boolean isTreasure() {
        return this.handler.isTreasure();
    }

    /**
     * Static, so one array is shared across all instances and read by
     * CraftEnchantmentWrapper115.setHandler.
     */
    public static void setStringCache(String[] value) {
        stringCache = value;
    }

    private static String[] stringCache;

    public static String[] getStringCache() {
        return stringCache;
    }
}
