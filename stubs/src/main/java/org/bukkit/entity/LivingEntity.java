// Stand-in for the Bukkit API's LivingEntity: an entity that lives (and can shoot projectiles).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
}
