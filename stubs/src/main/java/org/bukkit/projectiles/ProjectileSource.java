// Stand-in for the Bukkit API's ProjectileSource: whatever can shoot a projectile.
package org.bukkit.projectiles;

/**
 * Declares no methods here; Bukkit's ProjectileSource has launchProjectile.
 */
public interface ProjectileSource {
}
