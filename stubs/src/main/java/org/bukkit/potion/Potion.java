// Stand-in for the Bukkit API's old Potion: a potion of one type, splash or not, made into or read from an item.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;

public class Potion {
    /** How long, in ticks, the effect of a potion lasts. */
    private static final int DURATION = 3600;

    private final PotionType type;
    private boolean splash;

    public Potion(PotionType type) {
        this.type = type;
    }

    public void setSplash(boolean splash) {
        this.splash = splash;
    }

    /** The potion's effects: its type's, if it has one. */
    public Collection<PotionEffect> getEffects() {
        List<PotionEffect> effects = new ArrayList<>();
        if (type.getEffectType() != null) {
            // Every effect here lasts a fixed 3600 ticks at amplifier 0; Bukkit's Potion takes
            // duration and strength from the type, level and extended flag.
            effects.add(new PotionEffect(type.getEffectType(), DURATION, 0));
        }
        return effects;
    }

    public ItemStack toItemStack(int amount) {
        ItemStack item = new ItemStack(splash ? Material.SPLASH_POTION : Material.POTION, amount);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        meta.setBasePotionData(new PotionData(type));
        item.setItemMeta(meta);
        return item;
    }

    /** The potion an item holds; a non-potion item is refused. */
    public static Potion fromItemStack(ItemStack item) {
        if (!(item.getItemMeta() instanceof PotionMeta)) {
            throw new IllegalArgumentException("Not a potion: " + item);
        }
        Potion potion = new Potion(((PotionMeta) item.getItemMeta()).getBasePotionData().getType());
        potion.setSplash(item.getType() != Material.POTION);
        return potion;
    }
}
