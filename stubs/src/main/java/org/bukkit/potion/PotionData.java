// Stand-in for the Bukkit API's PotionData: the base potion of a potion item.
package org.bukkit.potion;

public final class PotionData {
    private final PotionType type;

    public PotionData(PotionType type) {
        this.type = type;
    }

    public PotionType getType() {
        return type;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality here looks at the type only; Bukkit's PotionData also compares its extended and
        // upgraded flags.
        return obj instanceof PotionData && ((PotionData) obj).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
