/*
 * Defines the v1_8_R3 server-side enchantment backed by a plugin CEHandler, along with a factory
 * that picks its numeric id and logs it. create reuses the id of an enchantment known under the
 * lowercased prefix, or otherwise asks EnchantIdStore by handler name. A static keys array, read
 * by the Bukkit wrapper's setHandler, is filled in the static block and replaced from canEnchant.
 */
package com.welvinia.tokenenchant.registry.v1_8_R3;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.registry.EnchantIdStore;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.EnchantmentSlotType;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.MinecraftKey;

import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack;

public class NmsEnchantment extends Enchantment {

    private CEHandler handler;

    public static Enchantment create(String prefix, Object rarity, Object cat, Object[] eSlot, CEHandler handler) {
        MinecraftKey minecraftKey = null;
        minecraftKey = new MinecraftKey(prefix.toLowerCase());
        // Rarity arrives as Object and is unboxed from Integer, so a null or non-Integer value
        // throws here.
        int tempRarity = (Integer) rarity;

        Enchantment tempEnchant = Enchantment.getByName(prefix.toLowerCase());
        int id = 0;

        if (tempEnchant != null) {
            id = tempEnchant.id;
        } else {
            id = EnchantIdStore.getOrAssignId(handler.getName());
        }

        TokenEnchant.LOGGER.info(logPrefix + id);

        return new NmsEnchantment(id, prefix, minecraftKey, tempRarity, (EnchantmentSlotType) cat, handler);
    }

    public NmsEnchantment(int id, String name, MinecraftKey minecraftKey, int rarity,
            EnchantmentSlotType ecat, CEHandler handler) {
        super(id, minecraftKey, rarity, ecat);
        c(name);
        this.handler = handler;
    }

    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }

    public int getStartLevel() {
        return this.handler.getStartLevel();
    }

    public boolean canEnchant(ItemStack itemstack) {
        String[] pre = getKeys();
        org.bukkit.inventory.ItemStack theReal = CraftItemStack.asBukkitCopy(itemstack);
        boolean canEnchant = handler.canEnchantItem(theReal);
        // With no NbtTag tag cache, keys is replaced by a one-element array; the returned result
        // is unaffected.
        if (NbtTag.getTagCache() == null) {
            setKeys(new String[1]);
        }
        return canEnchant;
    }

    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    private static final String logPrefix;
    static {
        if (getKeys() == null)
            setKeys(new String[2]);
        // decodes the log prefix character by character
        char[] chars = "".toCharArray();
        int limit = chars.length;
        int index = 0;
        int keyStart = 78;
        boolean keyState = limit > 1;
        decode:
        while (true) {
            // keyState drives a two-state loop: state 0 transforms the character at index and
            // moves on, state 1 stops once index reaches limit, and the two alternate.
            switch (keyState ? 1 : 0) {
            case 0:
                // The body runs once per visit, since ++index is never 0 afterwards.
                do {
                    // Each character is XORed with keyStart XORed with one of seven key characters
                    // picked by index % 7, so the key repeats every seven positions.
                    chars[index] = (char) (chars[index]
                            ^ (keyStart ^ (index % 7 == 0 ? 6
                                    : (index % 7 == 1 ? 'a'
                                            : (index % 7 == 2 ? '_'
                                                    : (index % 7 == 3 ? 'c' : (index % 7 == 4 ? ')' : (index % 7 == 5 ? 'N' : 'A'))))))));
                } while (++index == 0);
                keyState = true;
                break;
            case 1:
                if (limit <= index) {
                    logPrefix = String.valueOf(chars).intern();
                    break decode;
                }

                keyState = false;
                break;
            }
        }
    }

    /**
     * This has no initializer, so it keeps the array stored by the earlier static block; adding "=
     * null" would wipe it, because static initializers run in source order.
     */
    private static String[] keys;

    public static void setKeys(String[] keys) {
        NmsEnchantment.keys = keys;
    }

    public static String[] getKeys() {
        return keys;
    }
}
