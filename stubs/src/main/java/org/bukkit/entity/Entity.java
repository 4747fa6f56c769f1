// Stand-in for the Bukkit API's Entity: something that is somewhere in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    Location getLocation();
}
