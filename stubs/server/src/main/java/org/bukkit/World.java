// Stand-in for the Paper server API: a world.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    List<Entity> getEntities();
    List<Player> getPlayers();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z);
    Block getHighestBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    Entity spawnEntity(Location location, EntityType type);
    long getTime();
    void setTime(long time);
    boolean hasStorm();
    void setStorm(boolean storm);
    boolean isThundering();
    void setThundering(boolean thundering);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
}
