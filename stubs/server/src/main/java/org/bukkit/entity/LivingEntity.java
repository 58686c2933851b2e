// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Player getKiller();
    Block getTargetBlockExact(int maxDistance);
}
