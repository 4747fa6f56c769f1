/*
 * Builds custom Bukkit enchantments through a version-specific factory method found by reflection
 * when the class loads. The static initializer decodes a table of class and member names. On 1.8
 * and older it also widens a static array on a craft enchantment class. It then picks the factory
 * class for the running release and resolves a static method taking a name, rarity handle, slot
 * type handle, item slot handles and the handler. createEnchantment unwraps a CEHandler into those
 * handles, turns on Bukkit's registration flag and invokes the factory, possibly registering the
 * result through EnchantUtils.
 */
package com.welvinia.tokenenchant.registry;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.lib.core.enchant.ItemSlot;
import com.welvinia.tokenenchant.core.internal.io.stream.NameResolver;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentRegistrar {

    /**
     * Stays null when the running release matches none of the listed ones or the lookup fails.
     * createEnchantment then catches the failed invoke and returns null.
     */
    static Method enchantFactory;
    /**
     * Names used by reflection, read at fixed indexes by the static initializer and
     * acceptNewEnchantments.
     */
    private static final String[] stringTable;

    /**
     * Argument order must match the parameter types used when enchantFactory was resolved: String
     * name, rarity handle, slot type handle, an Object[] of item slot handles, then the handler.
     * Any exception from the factory is printed and null is returned instead.
     */
    public static Enchantment createEnchantment(CEHandler cehandler) {
        boolean disabled = EnchantIdStore.isDisabled();
        String name = cehandler.getName();
        Object rarity = cehandler.getRarity().getHandle();
        Object type = cehandler.getEnchantmentSlotType().getHandle();
        List<Object> slots = new ArrayList<>();

        ItemSlot[] itemSlots = cehandler.getEnumItemSlots();
        for (ItemSlot slot : itemSlots) {
            slots.add(slot.getHandle());
            if (!disabled) break;
        }
        // Runs before the factory call, so the registration flag is already set when the
        // enchantment is created and registered.
        if (disabled || itemSlots.length == 0) acceptNewEnchantments();
        Enchantment enchantment = null;//{String name, rarity, type, slots, handler}
        try {
            enchantment = (Enchantment) enchantFactory.invoke(null, name, rarity, type, slots.toArray(new Object[0]), cehandler);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (disabled && enchantment != null) {
            TokenEnchant.getInstance();
            EnchantUtils.registerEnchantment(enchantment, true);
        }
        return enchantment;
    }

    public static void acceptNewEnchantments(){
        try {
            // The static flag is found by its name from the string table. Any reflection failure
            // is printed and creation goes on.
            Field field = Enchantment.class.getDeclaredField(stringTable[5]);
            field.setAccessible(true);
            field.getBoolean(null);
            field.set(null, true); // 允许注册新的 Enchantment
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    // Decodes one chunk of the packed string table
    private static String decrypt(String chunk, int key) {
        // Uses the same seven-position cycling XOR as the other decoders, but takes the key as an
        // argument so the two packed blocks can use different keys. The chunk must not be empty.
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 107;
                    break;
                case 4:
                    mask = 48;
                    break;
                case 5:
                    mask = 51;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    static {
        String[] stringArray = new String[15];
        java.util.Arrays.fill(stringArray, "");
        int n10 = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 'E';
        int position = -1;
        int key = 38;
        boolean lastBlock = false;
        while (packedLength > 0) {
            position++;
            stringArray[n10++] = decrypt(packed.substring(position, position + chunkLength), key);
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // When the first block ends, the loop restarts on a second block with its own first
            // chunk length and key. Both blocks fill the same array through n10, and lastBlock
            // stops the loop after the second.
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 29;
            position = -1;
            key = 87;
            lastBlock = true;
        }
        stringTable = stringArray;
        try {
            // On 1.8 and older, a static array on a craft class is swapped for one three times as
            // long. Existing entries keep their indexes and the added slots stay null.
            if (VersionChecker.isServerVersionAtMost(1, 8)) {
                try {
                    Class<?> craftEnchantmentClass;
                    craftEnchantmentClass = ReflectionHelper.loadCraftClass(stringTable[14]);
                    Field fieldByName = craftEnchantmentClass.getDeclaredField(NameResolver.remapFieldName(craftEnchantmentClass, stringTable[4]));
                    fieldByName.setAccessible(true);
                    Field modifiersField = Field.class.getDeclaredField(stringTable[1]);
                    modifiersField.setAccessible(true);
                    // 0xFFFFFFEF clears the 0x10 bit, which is Modifier.FINAL, so the static field
                    // can be reassigned through reflection.
                    modifiersField.setInt(fieldByName, fieldByName.getModifiers() & 0xFFFFFFEF);
                    Object[] byName = (Object[])fieldByName.get(null);
                    Object[] enlargedByName = (Object[])Array.newInstance(craftEnchantmentClass, byName.length * 3);
                    int i = 0;
                    while (i < byName.length) {
                        enlargedByName[i] = byName[i];
                        ++i;
                    }
                    fieldByName.set(null, enlargedByName);
                } catch (Throwable t) {
                    TokenEnchant.LOGGER.warning(stringTable[0]);
                    if (TokenEnchant.DEBUG) {
                        t.printStackTrace();
                    }
                }
            }
            Class<?> factoryClass = null;
            // Only releases 1.7 to 1.16 select a factory class; any other version leaves
            // factoryClass null and enchantFactory unset.
            if (VersionChecker.isServerVersion(1, 7)) {
                factoryClass = Class.forName(stringTable[13]);
            } else if (VersionChecker.isServerVersion(1, 8)) {
                factoryClass = Class.forName(stringTable[7]);
            } else if (VersionChecker.isServerVersion(1, 9)) {
                factoryClass = Class.forName(stringTable[9]);
            } else if (VersionChecker.isServerVersion(1, 10)) {
                factoryClass = Class.forName(stringTable[2]);
            } else if (VersionChecker.isServerVersion(1, 11)) {
                factoryClass = Class.forName(stringTable[10]);
            } else if (VersionChecker.isServerVersion(1, 12)) {
                factoryClass = Class.forName(stringTable[6]);
            }else if(VersionChecker.isServerVersion(1, 13)){
                factoryClass = Class.forName(stringTable[8]);
            }else if(VersionChecker.isServerVersion(1, 14)){
                factoryClass = Class.forName(stringTable[11]);
            }else if(VersionChecker.isServerVersion(1, 15)){
                factoryClass = Class.forName(stringTable[12]);
            }
            else if (VersionChecker.isServerVersion(1, 16)) {
                factoryClass = Class.forName(stringTable[3]);
            }
            try {
                if (factoryClass != null) {
                    Class[] classArray = new Class[5];
                    classArray[0] = String.class;
                    classArray[1] = Object.class;
                    classArray[2] = Object.class;
                    classArray[3] = Object[].class;
                    classArray[4] = CEHandler.class;
                    Class[] parameterTypes = classArray;
                    // The method name goes through NameResolver for the running server and is
                    // looked up with the exact parameter list that createEnchantment passes to
                    // invoke.
                    enchantFactory = factoryClass.getMethod(NameResolver.remapMethodName("", factoryClass, parameterTypes), parameterTypes);
                }
            } catch (Throwable throwable) {
                throw throwable;
            }
        } catch (Throwable throwable) {
            // Errors are printed rather than thrown, so the class still initializes, with
            // enchantFactory possibly null.
            throwable.printStackTrace();
        }
    }

}
