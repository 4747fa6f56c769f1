/*
 * Builds potion items from a PotionType name and a variant, reads the base effect type back, and
 * reaches into an item's internal effect list through reflected classes and methods to read the
 * first effect or to rewrite a matching effect's level and duration. The static block resolves
 * those reflected handles once, through initReflection. findEffect and setPotionLevel call
 * initReflection again before invoking the handles, and initReflection returns early once it has
 * succeeded. Every method reads the shared PotionKind.Variant key, and a null key changes which
 * branch each one takes.
 */
package com.welvinia.tokenenchant.core.impl.potion;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.version.VersionChecker;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

class ReflectivePotions extends PotionCompat {

    /**
     * Thirteen lookup names filled by decodeChunks in the static block; initReflection and the log
     * calls pick them by fixed index.
     */
    private static final String[] lookupNames;

    /**
     * initReflection returns early only when this is set, so after a failed attempt later calls
     * try the whole lookup again.
     */
    private static boolean initialized;
    /**
     * Cleared when any lookup in initReflection throws.
     */
    private static boolean available;
    private static Method getEffectList;
    private static Class listHolderClass;
    private static Class effectHolderClass;
    private static Class itemHandleClass;
    private static Class metaClass;
    private static Class effectClass;
    private static Method toPotionEffect;
    private static Method getItemHandle;

    static {
        // The array is filled before decoding so that any slot no chunk reaches holds a non-null
        // string.
        String[] names = new String[13];
        java.util.Arrays.fill(names, "");
        int count = decodeChunks("", '\t', 29, names, 0);
        // The second call starts writing at the count returned by the first, so its names follow
        // the first call's names in the array.
        decodeChunks("", ' ', 55, names, count);
        lookupNames = names;
        initialized = false;
        available = true;
        initReflection();
    }

    // a blob is a run of length-prefixed chunks; the length of the first chunk is passed in
    private static int decodeChunks(String blob, int firstLength, int key, String[] out, int count) {
        // Each chunk after the first is preceded by one char whose numeric value gives that
        // chunk's length.
        int length = firstLength;
        int pos = 0;
        while (blob.length() > 0) {
            char[] chars = blob.substring(pos, pos + length).toCharArray();
            int index = 0;
            do {
                // Every char is XORed with the caller's key combined with a position-dependent
                // mask, so equal chars at different positions decode differently.
                chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
                index++;
            } while (index < chars.length);
            out[count++] = new String(chars).intern();
            pos += length;
            // Reaching the end exactly after a chunk ends decoding; there is no trailing length
            // char to read.
            if (pos >= blob.length()) {
                return count;
            }
            length = blob.charAt(pos);
            pos++;
        }
        return count;
    }

    private static int mask(int index) {
        // The mask repeats every seven positions, so index 9 uses the same value as index 2.
        switch (index % 7) {
            case 0:
                return 70;
            case 1:
                return 72;
            case 2:
                return 127;
            case 3:
                return 102;
            case 4:
                return 10;
            case 5:
                return 116;
            default:
                return 101;
        }
    }

    static void initReflection() {
        if (initialized) return;
        try {
            // The item-handle class must be loaded first, because the effect-list method is looked
            // up by that parameter type.
            itemHandleClass = ReflectionHelper.loadCraftClass(lookupNames[4]);
            listHolderClass = ReflectionHelper.loadCraftClass(lookupNames[7]);
            getEffectList = ReflectionHelper.findMethod(listHolderClass, lookupNames[3], new Class[] { itemHandleClass });

            // The effect class is loaded before the converter method because it serves as that
            // method's parameter type.
            effectClass = ReflectionHelper.loadCraftClass(lookupNames[0]);
            effectHolderClass = ReflectionHelper.loadNmsClass(lookupNames[9]);
            toPotionEffect = ReflectionHelper.findMethod(effectHolderClass, lookupNames[12], new Class[] { effectClass });

            metaClass = ReflectionHelper.loadNmsClass(lookupNames[2]);
            getItemHandle = ReflectionHelper.findMethod(metaClass, lookupNames[6], new Class[] { ItemStack.class });
            
            initialized = true;
            Bukkit.getLogger().info(lookupNames[8]);
        } catch (Exception e) {
            if (CoreSettings.debug) {
                Bukkit.getLogger().info(lookupNames[11]);
                e.printStackTrace();
            }
            available = false;
        }
    }

    @Override
    ItemStack buildPotion(final String type, final PotionKind.Variant variant) {
        String key = PotionKind.Variant.getKey();
        Material mat = Material.POTION;
        // With a key present, LINGERING maps to a lingering potion only on servers at 1.9 or later
        // and otherwise falls back to splash. Without a key, both SPLASH and LINGERING become
        // splash, and any other variant keeps plain POTION.
        if (key != null) {
            switch (variant) {
                case SPLASH:
                    mat = Material.SPLASH_POTION;
                    break;
                case LINGERING:
                    if (VersionChecker.isServerVersionAtLeast(1, 9)) mat = Material.LINGERING_POTION;
                    else mat = Material.SPLASH_POTION;
                    break;
            }
        } else {
            switch (variant) {
                case SPLASH:
                case LINGERING:
                    mat = Material.SPLASH_POTION;
                    break;
            }
        }
        final ItemStack potion = new ItemStack(mat, 1);

        // PotionType.valueOf throws IllegalArgumentException for a name that matches no constant,
        // before any meta is touched.
        final PotionType pType = PotionType.valueOf(type);
        final PotionMeta potionMeta = (PotionMeta) potion.getItemMeta();
        @SuppressWarnings("deprecation")
        final PotionData potionData = new PotionData(pType);
        potionMeta.setBasePotionData(potionData);
        potion.setItemMeta(potionMeta);
        // When the tag cache is absent, this sets the shared Variant key, which every method in
        // this class reads.
        if (NbtTag.getTagCache() == null) PotionKind.Variant.setKey("");
        return potion;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    PotionEffectType findEffectType(final ItemStack potion) {
        String key = PotionKind.Variant.getKey();
        // With a key present, only the three potion materials pass; any other item yields null.
        // Without a key, the meta is cast with no material check.
        if (key != null) {
            if (potion.getType() == Material.POTION) {
            } else if (potion.getType() == Material.SPLASH_POTION) {
            } else if (potion.getType() == Material.LINGERING_POTION) {
            } else {
                return null;
            }
        }
        return ((PotionMeta) potion.getItemMeta()).getBasePotionData().getType().getEffectType();
    }
    
    @Override
    PotionEffect findEffect(final ItemStack potion) {
        String key = PotionKind.Variant.getKey();
        Object handle = potion.getType();
        if (key != null) {
            // if this is not a POTION, do not continue!
            if (handle == Material.POTION) {
            } else if (potion.getType() == Material.SPLASH_POTION) {
            } else if (potion.getType() == Material.LINGERING_POTION) {
            } else {
                return null;
            }
        }
        try {
            if (key != null) {
                initReflection();
                handle = getItemHandle.invoke(null, potion);
            }
            // Only the first entry of the effect list is converted; when a key is present and the
            // list is empty, null is returned.
            final Iterator<?> it = ((List<?>) getEffectList.invoke(null, handle)).iterator();
            Object entry = it;
            if (key != null) {
                if (!it.hasNext()) {
                    return null;
                }
                entry = it.next();
            }
            return (PotionEffect) toPotionEffect.invoke(null, entry);
        } catch (Exception e) {
            // With a key present and debug off, failures return null silently; with debug on, a
            // message is logged before the stack trace.
            if (key != null) {
                if (!CoreSettings.debug) {
                    return null;
                }
                Bukkit.getLogger().info(lookupNames[1]);
            }
            e.printStackTrace();
        }
        return null;
    }
    
    ItemStack setPotionLevel(final ItemStack potion, final PotionEffectType type, final int level, final int duration) {
        String k = PotionKind.Variant.getKey();
        ItemStack ret = potion;
        ret.getAmount();
        try {
            initReflection();
            final Object handle = getItemHandle.invoke(null, potion);
            // Each entry is converted to a PotionEffect only to compare its type, and the write
            // goes back to the internal entry itself.
            for (Object current : (List<?>) getEffectList.invoke(null, handle)) {
                PotionEffect effect = (PotionEffect) toPotionEffect.invoke(null, current);
                if (k == null) {
                    return ret;
                }
                // if we find the same type, modify it
                if (effect.getType().equals(type)) {
                    // Both fields are written on the first entry whose type matches, and the
                    // method returns at once, so later entries of the same type are left
                    // unchanged.
                    ReflectionHelper.setFieldValue(current, lookupNames[10], new Integer(level), true);
                    ReflectionHelper.setFieldValue(current, lookupNames[5], new Integer(duration), true);
                    return ret;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same ItemStack object passed in is returned on every path, whether or not an effect
        // was changed or an exception was caught.
        return ret;
    }
}
