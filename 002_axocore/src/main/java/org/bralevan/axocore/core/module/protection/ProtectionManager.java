/*
 * Answers per-world protection questions from the modulos/protection.yml config and sends
 * throttled denial messages. Every check reads the config through ConfigManager. It looks first
 * under protection.worlds.<world>.<category> and then under protection.<category>, and accepts a
 * key written with either hyphens or underscores. When protection.enabled is false or an argument
 * is null, each check gives its permissive answer: false for the prevent, transformation and spawn
 * checks, and true for isPlayerAllowed. Listeners pair these checks with hasBypass before they
 * cancel an event.
 */
package org.bralevan.axocore.core.module.protection;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.config.ConfigManager;
import org.bralevan.axocore.core.text.Text;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class ProtectionManager {

    private final AxoCore plugin;
    private final ConfigManager configManager;
    /**
     * Per-player time in milliseconds of the latest sendBlockedMessage call, whether or not a
     * message went out; it is used only for throttling.
     */
    private final Map<UUID, Long> lastMessageAt = new ConcurrentHashMap<>();

    public ProtectionManager(AxoCore plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public boolean isEnabled() {
        // protection.enabled counts as true when absent; the module switch is ModuleManager's.
        return configManager.get("modulos/protection.yml").getBoolean("protection.enabled", true);
    }

    public boolean isPrevented(World world, String key, boolean defaultVal) {
        if (!isEnabled()) return false;
        if (world == null || key == null) return false;
        // Looks in the prevent category. defaultVal is returned only when neither the world
        // section nor the global section holds the key in either spelling.
        return resolveBoolean(world.getName(), "prevent", key, defaultVal);
    }

    public boolean isTransformationPrevented(World world, String key, boolean defaultVal) {
        if (!isEnabled()) return false;
        if (world == null || key == null) return false;
        // Same lookup as isPrevented, in the transformations category.
        return resolveBoolean(world.getName(), "transformations", key, defaultVal);
    }

    public boolean isSpawnBlocked(World world, EntityType entityType) {
        if (!isEnabled() || world == null || entityType == null) return false;
        
        // Enum names are upper snake case, so ZOMBIE_VILLAGER becomes zombie-villager here and
        // zombie_villager below. Both spellings are tried in each section.
        String keyHyphen = entityType.name().toLowerCase(Locale.ROOT).replace('_', '-');
        String keyUnderscore = entityType.name().toLowerCase(Locale.ROOT);
        String worldName = world.getName();
        
        // Per world: protection.worlds.<world>.spawn
        ConfigurationSection worldSpawn = getSection("protection.worlds." + worldName + ".spawn");
        // A world entry wins even when it is false, so a world can unblock a type that the global
        // section blocks.
        if (worldSpawn != null) {
            if (worldSpawn.contains(keyHyphen)) return worldSpawn.getBoolean(keyHyphen);
            if (worldSpawn.contains(keyUnderscore)) return worldSpawn.getBoolean(keyUnderscore);
        }

        // Global: protection.spawn
        ConfigurationSection globalSpawn = getSection("protection.spawn");
        if (globalSpawn != null) {
            if (globalSpawn.contains(keyHyphen)) return globalSpawn.getBoolean(keyHyphen);
            if (globalSpawn.contains(keyUnderscore)) return globalSpawn.getBoolean(keyUnderscore);
        }

        return false; // Default: not blocked
    }

    public boolean isPlayerAllowed(World world, String key, boolean defaultVal) {
        // Disabled protection or a missing world or key means allowed. This is the opposite
        // default to the prevent checks, because this category lists what players may do.
        if (!isEnabled()) return true;
        if (world == null || key == null) return true;
        return resolveBoolean(world.getName(), "players", key, defaultVal);
    }

    public boolean hasBypass(Player player, String specificPerm) {
        // A null player counts as bypassing, so callers never cancel or send a message when there
        // is no player.
        if (player == null) return true;
        if (player.isOp()) return true;
        if (player.hasPermission("axocore.protection.bypass") || player.hasPermission("axocore.bypass.*")) return true;
        // The specific permission is checked last and only when it is non-blank. Op status and the
        // two general bypass nodes take precedence over it.
        return specificPerm != null && !specificPerm.isBlank() && player.hasPermission(specificPerm);
    }

    public void sendBlockedMessage(Player player, String messageKey) {
        if (player == null) return;
        long now = System.currentTimeMillis();
        // put stores the new time before the check, so repeated attempts keep pushing the window
        // forward. Calls at 0, 500 and 1000 ms send only the first message, because each gap to
        // the previous call is under 750 ms. The throttle is per player and shared across all
        // message keys.
        Long previous = lastMessageAt.put(player.getUniqueId(), now);
        if (previous != null && (now - previous) < 750L) return;
        // The text is the config string at messageKey, rendered with the player's current world
        // name as the world placeholder.
        Text.INSTANCE.send(player, configManager.get("modulos/protection.yml").getString(messageKey), Placeholder.parsed("world", player.getWorld().getName()));
    }

    private boolean resolveBoolean(String worldName, String category, String key, boolean defaultVal) {
        // Both spellings come from the input, so block_break and block-break give the same pair.
        String keyHyphen = key.replace('_', '-');
        String keyUnderscore = key.replace('-', '_');

        // 1. world-specific
        ConfigurationSection worldSec = getSection("protection.worlds." + worldName + "." + category);
        if (worldSec != null) {
            // Within a section the hyphen spelling is checked first, so if both spellings are
            // present the hyphen value wins.
            if (worldSec.contains(keyHyphen)) return worldSec.getBoolean(keyHyphen);
            if (worldSec.contains(keyUnderscore)) return worldSec.getBoolean(keyUnderscore);
        }

        // 2. global category
        ConfigurationSection globalSec = getSection("protection." + category);
        if (globalSec != null) {
            if (globalSec.contains(keyHyphen)) return globalSec.getBoolean(keyHyphen);
            if (globalSec.contains(keyUnderscore)) return globalSec.getBoolean(keyUnderscore);
        }

        return defaultVal;
    }

    private ConfigurationSection getSection(String path) {
        // The config is fetched from ConfigManager on every lookup; nothing is cached here.
        return configManager.get("modulos/protection.yml").getConfigurationSection(path);
    }
}
