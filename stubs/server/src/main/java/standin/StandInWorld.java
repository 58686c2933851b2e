// Stand-in for the Paper server: a world of flat default terrain, set blocks, entities, time and weather.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;

    private final StandInServer server;
    private final String name;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Location spawn;
    private volatile long time;
    private volatile boolean storm;
    private volatile boolean thundering;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // Spawn is a fixed point just above the grass layer, unlike Paper, where it comes from the
        // world's saved data.
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    Material typeAt(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.VOID_AIR;
        Material set = blocks.get(key(x, y, z));
        if (set != null) return set;
        return y <= 62 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    void setTypeAt(int x, int y, int z, Material type) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return;
        blocks.put(key(x, y, z), type == null ? Material.AIR : type);
    }

    @Override public String getName() { return name; }
    @Override public int getMinHeight() { return MIN_HEIGHT; }

    void addEntity(Entity entity) { entities.add(entity); }
    void removeEntity(Entity entity) { entities.remove(entity); }

    @Override public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    @Override public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) players.add(p);
        return players;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    @Override public Block getHighestBlockAt(Location l) { return getHighestBlockAt(l.getBlockX(), l.getBlockZ()); }

    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y >= MIN_HEIGHT; y--) if (!typeAt(x, y, z).isAir()) return y;
        return MIN_HEIGHT;
    }

    @Override public Item dropItem(Location location, ItemStack item) {
        StandInItemEntity entity = new StandInItemEntity(server, at(location), item.clone());
        addEntity(entity);
        return entity;
    }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(at(location).add(r.nextDouble(-0.25, 0.25), 0, r.nextDouble(-0.25, 0.25)), item);
    }

    @Override public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity entity = StandInMobs.create(server, type, at(location));
        if (entity instanceof LivingEntity living) {
            CreatureSpawnEvent event = new CreatureSpawnEvent(living);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                entity.removed = true;
                return entity;
            }
        }
        addEntity(entity);
        return entity;
    }

    private Location at(Location location) {
        Location l = location.clone();
        l.setWorld(this);
        return l;
    }

    @Override public long getTime() { return time; }
    @Override public void setTime(long value) { time = ((value % 24000) + 24000) % 24000; }
    @Override public boolean hasStorm() { return storm; }
    @Override public void setStorm(boolean value) { storm = value; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean value) { thundering = value; }
    /**
     * The body is empty, so no particle reaches any player, unlike Paper, which sends the
     * particles to players near the location.
     */
    @Override public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {}

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
