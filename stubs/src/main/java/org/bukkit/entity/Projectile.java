// Stand-in for the Bukkit API's Projectile: something in flight, with whoever shot it.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

/**
 * A concrete class here; in Bukkit, Projectile is an interface extending Entity.
 */
public class Projectile implements Entity {
    private final Location location;
    private ProjectileSource shooter;

    public Projectile(Location location, ProjectileSource shooter) {
        this.location = location;
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }
}
