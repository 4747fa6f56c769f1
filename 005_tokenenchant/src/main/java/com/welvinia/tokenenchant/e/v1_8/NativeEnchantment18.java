/*
 * Defines the server-side enchantment for the 1.8 internals, where enchantments carry numeric ids;
 * levels and item checks come from a CEHandler that can be replaced. create reuses the id of an
 * enchantment already known by the lowercased name, or else asks EnchantIds for one keyed by the
 * handler's name, logs it and builds the instance. The static currentName is shared with the
 * Bukkit wrapper: canEnchant may reset it, and the wrapper's setHandler reads it. logPrefix is
 * produced at class setup by a per-character XOR routine.
 */
package com.welvinia.tokenenchant.e.v1_8;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.enchant.EnchantIds;
import com.welvinia.tokenenchant.remap.CacheHolder;

import net.minecraft.server.v1_8_R3.Enchantment;
import net.minecraft.server.v1_8_R3.EnchantmentSlotType;
import net.minecraft.server.v1_8_R3.ItemStack;
import net.minecraft.server.v1_8_R3.MinecraftKey;

public class NativeEnchantment18 extends Enchantment {
    private CEHandler handler;

    public static Enchantment create(final String name, Object id,
                                     Object slotType, Object[] slots, CEHandler handler) {
        MinecraftKey key = new MinecraftKey(name.toLowerCase());
        // The id argument must be an Integer; its value is passed to the constructor as the max
        // level, not used as the id.
        int intId = (Integer) id;

        // Reuse the id of an enchantment already registered under this name, else allocate one.
        Enchantment current = Enchantment.getByName(name.toLowerCase());
        // Example: if an enchantment is already registered as "haste", its id is kept, so running
        // create again under that name reuses one id.
        int newId = current != null ? current.id : EnchantIds.getId(handler.getName());

        // The log line is the decoded prefix followed by the chosen id.
        TokenEnchant.LOGGER.info(logPrefix + newId);

        return new NativeEnchantment18(newId, name, key, intId, (EnchantmentSlotType) slotType, handler);
    }

    public NativeEnchantment18(int id, String name, MinecraftKey key, int maxLevel, EnchantmentSlotType slot,
                               CEHandler handler) {
        // The id chosen in create, the key and the level from the id argument go to the server
        // superclass.
        super(id, key, maxLevel, slot);
        c(name);
        this.handler = handler;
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
    public boolean canEnchant(ItemStack itemstack) {
        String old = getCurrentName();
        // The server stack is turned into a Bukkit ItemStack so the handler can judge it through
        // the Bukkit API.
        org.bukkit.inventory.ItemStack bitemstack = org.bukkit.craftbukkit.v1_8_R3.inventory.CraftItemStack.asBukkitCopy(itemstack);
        boolean can = handler.canEnchantItem(bitemstack);
        // While CacheHolder is active, each check leaves the shared name as the empty string.
        if (CacheHolder.isActive()) {
            NativeEnchantment18.setCurrentName("");
        }
        return can;
    }

    /**
     * Called by the Bukkit wrapper so that server-side checks use the same handler.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;
    }

    private static String currentName;

    static {
        // currentName has no initializer, so it is still null when this block runs; the test fails
        // and the field stays null after class setup.
        if (NativeEnchantment18.getCurrentName() != null) {
            NativeEnchantment18.setCurrentName("");
        }
    }

    public static void setCurrentName(String name) {
        currentName = name;
    }

    public static String getCurrentName() {
        return currentName;
    }

    /**
     * Declared after the static block, so it is set later in class setup, but always before create
     * can run.
     */
    private static final String logPrefix = decode("");

    // Reverses the XOR obfuscation of a string literal; the first character is always processed.
    private static String decode(String encoded) {
        // Characters are changed in place on a fresh array and then built into a new string.
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The index modulo 7 picks one of seven constants in turn, so the mask pattern repeats
            // every seven characters.
            switch (i % 7) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 48;
                    break;
                case 4:
                    key = 86;
                    break;
                case 5:
                    key = 30;
                    break;
                default:
                    key = 48;
                    break;
            }
            // Each character is XORed with the chosen constant XORed with 45; running it again
            // restores the input.
            chars[i] = (char) (chars[i] ^ (45 ^ key));
            i++;
        } while (i < chars.length);
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
