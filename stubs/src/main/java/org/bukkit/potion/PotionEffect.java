// Stand-in for the Bukkit API's PotionEffect: an effect of some type, for a duration in ticks, at an amplifier.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    private final PotionEffectType type;
    private int duration;
    private int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    /**
     * Bukkit's PotionEffect also compares its ambient and particles flags, which this stub lacks.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PotionEffect)) {
            return false;
        }
        PotionEffect other = (PotionEffect) obj;
        return type == other.type && duration == other.duration && amplifier == other.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getName() + (amplifier > 0 ? ":" + (amplifier + 1) : "") + "t" + duration;
    }
}
