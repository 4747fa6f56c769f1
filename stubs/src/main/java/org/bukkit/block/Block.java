// Stand-in for the Bukkit API's Block: one block of a world, with its type (and the lines of a sign).
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private Sign sign;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        if (!isSign()) {
            sign = null;
        }
    }

    private boolean isSign() {
        return type.name().endsWith("SIGN");
    }

    /** A sign block gives its sign, whose lines it keeps; any other block a snapshot of its type. */
    public BlockState getState() {
        if (!isSign()) {
            return new BlockState(this);
        }
        // Bukkit gives a fresh snapshot on every call, and setLine reaches the block only after
        // update; here the block keeps one Sign, so edits show at once.
        if (sign == null) {
            sign = new Sign(this);
        }
        return sign;
    }

    /** What breaking the block with the tool drops: the block itself, nothing for air. */
    public Collection<ItemStack> getDrops(ItemStack tool) {
        // The tool is ignored here, though Bukkit's drops depend on it.
        List<ItemStack> drops = new ArrayList<>();
        if (type != Material.AIR) {
            drops.add(new ItemStack(type));
        }
        return drops;
    }

    /** Breaks the block, dropping it into the world; false for air. */
    public boolean breakNaturally() {
        if (type == Material.AIR) {
            return false;
        }
        for (ItemStack drop : getDrops(null)) {
            world.dropItemNaturally(getLocation(), drop);
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public String toString() {
        return "Block{" + world + ",x=" + x + ",y=" + y + ",z=" + z + ",type=" + type + "}";
    }
}
