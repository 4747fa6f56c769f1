/*
 * Holds a sign's mine name, layout name and world coordinates, and rewrites the sign's text from a
 * layout template filled with that mine's settings. updateSign rebuilds the location from the
 * world name, skips unloaded chunks and non-sign blocks, then gets both the mine settings and the
 * layout from the plugin's reset manager.
 */
package com.welvinia.mineresetliteplus;

import java.util.List;
import java.util.logging.Level;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;

@Data
@EqualsAndHashCode(exclude = "plugin")
@ToString(exclude = "plugin")
class MineSign {

    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private MineResetLitePlus plugin;

    private int id;
    private String mineName;
    private String layout;
    private String worldName;
    private double x, y, z;


    MineSign(MineResetLitePlus plugin, String mineName, String layout,
             String worldName, double x, double y, double z) {
        this.plugin = plugin;
        this.mineName = mineName;
        this.layout = layout;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    MineSign(MineResetLitePlus plugin, String mineName, Location loc, String layout) {
        this(plugin, mineName, layout, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
    }

    public Location getLocation() {
        // If no loaded world has this name, the Location carries a null world.
        World w = Bukkit.getServer().getWorld(worldName);
        return new Location(w, x, y, z);
    }

    /**
     * Update the sign (if the block is a sign and the chunk is loaded)
     */
    public void updateSign() {

        Location loc = getLocation();
        // Signs in unloaded chunks are left unchanged until a later call.
        if (!loc.getWorld().getChunkAt(loc).isLoaded()) {
            // Chunk not loaded..
            return;
        }

        Block block = loc.getBlock();
        if (block.getState() instanceof Sign) {
            // get the settings of the mine
            MineResetTimer mt = plugin.resetManager.getSettingsByName(mineName);
            // get the layout template
            LayoutTemplate lt = plugin.resetManager.getLayout(layout);
            if (lt != null) {
                Sign s = (Sign) block.getState();
                List<String> lines = lt.parseLayout(mt, plugin);

                // Only as many lines as the template defines are written, so a 4-line template
                // sets indexes 0 to 3.
                for (int i = 0; i < lt.getLines().size(); i++) {
                    s.setLine(i, lines.get(i));
                }
                // update writes the edited lines back to the block; without it the changes stay on
                // the state snapshot.
                s.update();
            } else {
                Bukkit.getLogger().log(Level.WARNING,
                        "[MineResetLitePlus] Not found signLayout for \"{0}\"", layout);
            }
        }
    }

}
