// Stand-in for the Bukkit API's PotionMeta: the meta of a potion, its base potion and its own extra effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionData basePotionData = new PotionData(PotionType.WATER);
    private List<PotionEffect> customEffects = new ArrayList<>();

    public PotionData getBasePotionData() {
        return basePotionData;
    }

    public void setBasePotionData(PotionData data) {
        this.basePotionData = data;
    }

    /** The extra effects, the list itself. */
    public List<PotionEffect> getCustomEffects() {
        // The live list, which callers can change; Bukkit's gives an immutable copy, and changes
        // go through addCustomEffect.
        return customEffects;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && basePotionData.equals(((PotionMeta) obj).basePotionData)
                && customEffects.equals(((PotionMeta) obj).customEffects);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), basePotionData, customEffects);
    }
}
