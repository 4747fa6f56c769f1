// Stand-in for the Bukkit API's World: a named world holding its blocks by coordinates, its chunks and dropped items.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<String, Block> blocks = new HashMap<>();
    private final Map<String, Chunk> chunks = new HashMap<>();
    /** The items dropped on the ground, oldest first. */
    public final List<Item> droppedItems = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The world's save folder, named after it, in the server's working folder. */
    public File getWorldFolder() {
        return new File(name);
    }

    /** The block at these coordinates; a block never set is air. */
    public synchronized Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public synchronized Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, k -> new Chunk());
    }

    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    public synchronized Item dropItemNaturally(Location location, ItemStack item) {
        // The item keeps the exact location given, where Bukkit's dropItemNaturally moves it by a
        // small random offset within the block.
        Item dropped = new Item(location.clone(), item);
        droppedItems.add(dropped);
        return dropped;
    }

    /** Nobody sees it: the stand-in has no game clients. */
    public void playEffect(Location location, Effect effect, int data, int radius) {
    }

    /** Nobody hears it: the stand-in has no game clients. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public String toString() {
        return "World{name=" + name + "}";
    }
}
