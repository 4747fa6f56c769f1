// Stand-in for the Bukkit API's BlockIterator: the blocks along an entity's line of sight, from its eyes, up to a
// distance.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class BlockIterator implements Iterator<Block> {
    /**
     * Uses a fixed eye height and 0.1-block steps, so a block grazed between steps is skipped;
     * Bukkit uses the entity's own eye height and visits every block crossed.
     */
    private static final double EYE_HEIGHT = 1.62;
    private static final double STEP = 0.1;

    private final World world;
    private final double dx;
    private final double dy;
    private final double dz;
    private final int maxDistance;
    private double x;
    private double y;
    private double z;
    private double travelled;
    private Block last;
    private Block next;

    public BlockIterator(LivingEntity entity, int maxDistance) {
        Location location = entity.getLocation();
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        this.world = location.getWorld();
        this.dx = -Math.sin(yaw) * Math.cos(pitch);
        this.dy = -Math.sin(pitch);
        this.dz = Math.cos(yaw) * Math.cos(pitch);
        this.maxDistance = maxDistance;
        this.x = location.getX();
        this.y = location.getY() + EYE_HEIGHT;
        this.z = location.getZ();
        this.next = blockAtPoint();
    }

    private Block blockAtPoint() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public boolean hasNext() {
        while (next == null && travelled < maxDistance) {
            x += dx * STEP;
            y += dy * STEP;
            z += dz * STEP;
            travelled += STEP;
            Block block = blockAtPoint();
            if (block != last) {
                next = block;
            }
        }
        return next != null;
    }

    @Override
    public Block next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        last = next;
        next = null;
        return last;
    }
}
