// Stand-in for the Bukkit API's PotionType: the base kinds of potion, each with the effect it gives (none for water).
package org.bukkit.potion;

public enum PotionType {
    WATER(null),
    SPEED(PotionEffectType.SPEED),
    STRENGTH(PotionEffectType.INCREASE_DAMAGE),
    JUMP(PotionEffectType.JUMP),
    REGEN(PotionEffectType.REGENERATION),
    FIRE_RESISTANCE(PotionEffectType.FIRE_RESISTANCE),
    WATER_BREATHING(PotionEffectType.WATER_BREATHING),
    INVISIBILITY(PotionEffectType.INVISIBILITY),
    NIGHT_VISION(PotionEffectType.NIGHT_VISION);

    private final PotionEffectType effectType;

    PotionType(PotionEffectType effectType) {
        this.effectType = effectType;
    }

    public PotionEffectType getEffectType() {
        return effectType;
    }
}
