// Stand-in for the Bukkit API's PotionType: the base kinds of potion, each with the effect it gives (none for water).
package org.bukkit.potion;

public enum PotionType {
    /**
     * Only WATER exists here, unlike Bukkit's PotionType, which lists every base potion.
     */
    WATER(null);

    private final PotionEffectType effectType;

    PotionType(PotionEffectType effectType) {
        this.effectType = effectType;
    }

    public PotionEffectType getEffectType() {
        return effectType;
    }
}
