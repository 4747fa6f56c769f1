/*
 * Maps a name to a Bukkit Sound constant by upper-casing it and asking the enum, so an unknown
 * name gives null instead of an exception.
 */
package com.welvinia.tokenenchant.core.internal.sound;

import org.bukkit.Sound;

/**
 * Finds a {@link Sound} by its name.
 */
public class SoundResolver {

    /**
     * The sound of that name, case ignored; null if the server has no such sound.
     */
    public static Sound resolveSound(String name) {
        try {
            return Sound.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
