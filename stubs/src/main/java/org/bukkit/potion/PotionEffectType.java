// Stand-in for the Bukkit API's PotionEffectType: the kinds of potion effect, looked up by name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> byName = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
        byName.put(name, this);
    }

    public String getName() {
        return name;
    }

    /** The type of that name, case ignored; null if there is none. */
    public static PotionEffectType getByName(String name) {
        // A null name gives null in this stub; Bukkit's getByName throws.
        return name == null ? null : byName.get(name.toUpperCase());
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
