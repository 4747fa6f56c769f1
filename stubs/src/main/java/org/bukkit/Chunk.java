// Stand-in for the Bukkit API's Chunk: a 16 x 16 column of a world, by its chunk coordinates.
package org.bukkit;

/**
 * This class has no coordinates or world, unlike Bukkit's Chunk, which has getX, getZ and
 * getWorld.
 */
public class Chunk {
    /** The stand-in keeps every chunk of its worlds loaded. */
    public boolean isLoaded() {
        return true;
    }
}
