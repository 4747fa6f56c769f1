// Stand-in for MineResetLite's Mine: a named box of blocks in a world, refilled by its block composition on reset.
package com.koletar.jj.mineresetlite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class Mine {
    private final Random random = new Random();
    private final String name;
    private final World world;
    private final int minX, minY, minZ;
    private final int maxX, maxY, maxZ;
    /** Share of the region (0 to 1) of each material, in order; what they leave over is air. */
    private final Map<Material, Double> composition = new LinkedHashMap<>();
    private int resetDelay;
    private final boolean silent;
    private final Material surface;
    private final boolean fillMode;

    /**
     * A mine from its config section: world (name), min and max ([x, y, z] corners), composition (material: share),
     * reset-delay (minutes), silent, surface (material of the top layer, optional), fill-mode (refill only air blocks).
     */
    public Mine(String name, ConfigurationSection section) {
        this.name = name;
        this.world = Bukkit.getWorld(section.getString("world", "world"));
        List<Integer> min = section.getIntegerList("min");
        List<Integer> max = section.getIntegerList("max");
        minX = min.get(0);
        minY = min.get(1);
        minZ = min.get(2);
        maxX = max.get(0);
        maxY = max.get(1);
        maxZ = max.get(2);
        ConfigurationSection blocks = section.getConfigurationSection("composition");
        if (blocks != null) {
            for (String material : blocks.getKeys(false)) {
                composition.put(Material.matchMaterial(material), blocks.getDouble(material));
            }
        }
        resetDelay = section.getInt("reset-delay", 0);
        silent = section.getBoolean("silent", false);
        surface = section.getString("surface") == null ? null : Material.matchMaterial(section.getString("surface"));
        fillMode = section.getBoolean("fill-mode", false);
    }

    public String getName() {
        return name;
    }

    public World getWorld() {
        return world;
    }

    public boolean isInside(Player player) {
        Location location = player.getLocation();
        return location.getWorld() == world
                && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockY() >= minY && location.getBlockY() <= maxY
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }

    /** Refills the region: each block by the composition (the top layer with the surface, if set). */
    public void reset() {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (fillMode && block.getType() != Material.AIR) {
                        continue;
                    }
                    block.setType(y == maxY && surface != null ? surface : pick(random.nextDouble()));
                }
            }
        }
    }

    private Material pick(double roll) {
        for (Map.Entry<Material, Double> e : composition.entrySet()) {
            roll -= e.getValue();
            if (roll < 0) {
                return e.getKey();
            }
        }
        return Material.AIR;
    }

    /** The mine's corners. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("minX", minX);
        map.put("minY", minY);
        map.put("minZ", minZ);
        map.put("maxX", maxX);
        map.put("maxY", maxY);
        map.put("maxZ", maxZ);
        return map;
    }

    /** Minutes between resets; 0 for none. */
    public int getResetDelay() {
        return resetDelay;
    }

    public void setResetDelay(int minutes) {
        resetDelay = minutes;
    }

    public boolean isSilent() {
        return silent;
    }

    public Material getSurface() {
        return surface;
    }

    public boolean getFillMode() {
        return fillMode;
    }

    @Override
    public String toString() {
        return name;
    }
}
