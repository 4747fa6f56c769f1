/*
 * Matches material enum names against regular expressions, stopping at the first hit.
 */
package com.welvinia.tokenenchant.core.internal.material;

import org.bukkit.Material;

/**
 * Matches materials by name.
 */
public class MaterialMatcher {

    /**
     * Whether the material's name matches any of the regular expressions.
     */
    public static boolean matches(Material material, String... patterns) {
        for (String pattern : patterns) {
            // The whole name must match, so COAL_ORE fits .*_ORE but not ORE; with no patterns the
            // result is false.
            if (material.name().matches(pattern)) {
                return true;
            }
        }
        return false;
    }
}
