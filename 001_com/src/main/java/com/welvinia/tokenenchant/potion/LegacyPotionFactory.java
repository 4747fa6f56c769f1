/*
 * Handles potions through the deprecated Potion API for servers older than 1.9, as chosen by
 * PotionFactory. It builds a potion item from a type name, reads an effect type or an effect back
 * from a stack, and rewrites the amplifier and duration of an effect. The branches in findType,
 * findEffect and applyAmplifier depend on PotionItem.Kind.primaryFlag or secondaryFlag, and the
 * comments below trace the path taken when that flag is zero. The keys array is filled once at
 * class load and supplies the two names that applyAmplifier hands to ServerReflector.setField.
 */
package com.welvinia.tokenenchant.potion;

import java.util.Iterator;

import com.welvinia.tokenenchant.reflect.ServerReflector;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.Potion;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

@SuppressWarnings("deprecation")
class LegacyPotionFactory extends PotionFactory {

    @Override
    ItemStack buildItem(String name, PotionItem.Kind variant) {
        Material material = Material.POTION;
        // LINGERING falls through into the SPLASH case, so both kinds give SPLASH_POTION; every
        // other kind keeps POTION.
        switch (variant) {
        case LINGERING:
        case SPLASH:
            material = Material.SPLASH_POTION;
        default:
            break;
        }
        // valueOf needs the exact constant name and throws IllegalArgumentException for anything
        // else; PotionFactory.findPotionName maps a case-insensitive name to that form.
        PotionType type = PotionType.valueOf(name);
        Potion potion = new Potion(type);
        potion.setSplash(material.equals(Material.POTION) ^ (PotionItem.Kind
                .secondaryFlag() != 0));
        return potion.toItemStack(1);
    }
    
    @Override
    PotionEffectType findType(ItemStack pot) {
        int flag = PotionItem.Kind.primaryFlag();
        PotionEffectType type = null;
        // When the flag is zero, any item other than a plain or splash potion returns null at
        // once.
        if (flag == 0
                && pot.getType() != Material.POTION
                && pot.getType() != Material.SPLASH_POTION) {
            return type;
        }
        Iterator iterator = Potion.fromItemStack(pot).getEffects().iterator();
        // a set flag casts the iterator itself instead of its first element
        Object effect = iterator;
        if (flag != 0 || iterator.hasNext()) {
            if (flag == 0) {
                effect = iterator.next();
            }
            type = ((PotionEffect) effect).getType();
        }
        if (flag != 0 || type != null) {
            return type;
        }
        
        // When the Potion data gave no type, the custom effects on the item's PotionMeta are tried
        // next, taking the first one, or null if there are none.
        Iterator customIterator = ((PotionMeta) pot.getItemMeta()).getCustomEffects().iterator();
        if (!customIterator.hasNext()) {
            return type;
        }
        return ((PotionEffect) customIterator.next()).getType();
    }
    
    /**
     * Index 0 is passed along with the amplifier and index 1 along with the duration in
     * applyAmplifier.
     */
    private static final String[] keys;
    
    static {
        // unpacks the encoded key strings, one length-prefixed segment at a time
        String[] decoded = new String[2];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\t';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 53;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 65;
                    break;
                case 4:
                    mask = 6;
                    break;
                case 5:
                    mask = 71;
                    break;
                default:
                    mask = 17;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ (26 ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((offset += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(offset);
            } else {
                break;
            }
        }
        keys = decoded;
    }
    
    @Override
    PotionEffect findEffect(ItemStack pot) {
        Potion potion = Potion.fromItemStack(pot);
        int flag = PotionItem.Kind.secondaryFlag();
        PotionEffect effect = null;
        // When the flag is zero, the first effect is returned. Otherwise the loop runs to the end
        // and keeps the last effect, and an empty effect set gives null.
        for (PotionEffect ef :
            potion.getEffects()) {
            if (flag == 0) {
                return ef;
            }
            effect = ef;
        }
        return effect;
    }
    
    /**
     * When the flag is zero, only the first effect whose type equals the given type is changed
     * through ServerReflector. A new stack of the original amount is then built from the same
     * Potion object. A potion with no matching effect gets no setField calls at all.
     */
    ItemStack applyAmplifier(
            ItemStack pot, PotionEffectType type, int amp, int length) {
        int stackSize = pot.getAmount();
        int flag = PotionItem.Kind.primaryFlag();
        Potion potion = Potion.fromItemStack(pot);
        for (PotionEffect i : potion.getEffects()) {
            if (flag != 0) {
                ServerReflector.setField(i,
                    keys[1], new Integer(length), true);
                break;
            }
            if (i.getType().equals(type)) {
                ServerReflector.setField(i,
                    keys[0], new Integer(amp), true);
                ServerReflector.setField(i,
                    keys[1], new Integer(length), true);
                break;
            }
        }

        ItemStack newItem = potion.toItemStack(stackSize);
        return newItem;
    }
}
