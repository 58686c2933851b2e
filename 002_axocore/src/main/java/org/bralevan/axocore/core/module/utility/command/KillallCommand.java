/*
 * Removes non-player entities that match a category or an exact entity type, optionally limited to
 * a radius around the player or to one named world. onCommand validates the type, reads the
 * optional scope argument, picks the worlds to scan, removes each match found by matchesCategory
 * and reports the count. Without a scope, a player cleans their own world and the console cleans
 * every loaded world. Tab completion offers category names, entity types, sample radii and world
 * names.
 */
package org.bralevan.axocore.core.module.utility.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.util.MessageUtil;
import org.bralevan.axocore.util.TabCompleteUtil;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Hoglin;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Shulker;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Snowman;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Zoglin;
import org.jetbrains.annotations.NotNull;

public final class KillallCommand implements TabExecutor {

    private final AxoCore plugin;
    private static final String PERM = "axocore.command.killall";
    /**
     * Names accepted as the first argument besides raw entity types. The switch in matchesCategory
     * also knows aliases, but onCommand only lets through names listed here or names that parse as
     * an EntityType.
     */
    private static final List<String> CATEGORIES = List.of(
            "mobs", "monsters", "animals", "passive", "ambient",
            "villagers", "items", "xp", "projectiles", "vehicles",
            "paintings", "armorstands", "tnt", "all"
    );

    public KillallCommand(AxoCore plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Only players are checked against the permission; the console always passes.
        if (sender instanceof Player player && !player.hasPermission(PERM)) {
            MessageUtil.send(player, "errors.no-permission", Map.of("permission", PERM));
            return true;
        }

        // With no argument the category defaults to mobs. The name is lowercased, so Zombie and
        // zombie behave the same.
        String targetCategory = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "mobs";
        // Parsed for every input. When parsing succeeds, the exact type takes over from category
        // matching; for example, zombie resolves to ZOMBIE and only zombies are removed.
        EntityType specificType = resolveEntityType(targetCategory);
        
        if (!CATEGORIES.contains(targetCategory) && specificType == null) {
            if (sender instanceof Player player) {
                MessageUtil.send(player, "utilities.killall.invalid-type", Map.of("type", args[0]));
            } else {
                sender.sendMessage("Tipo de entidad invalido: " + args[0]);
            }
            return true;
        }

        Integer radius = null;
        World targetWorld = null;

        // Second argument is either a positive radius or a world name
        if (args.length >= 2) {
            String scopeArg = args[1];
            // A number is a radius and is only valid from a player; zero or negative values are
            // rejected. Anything that does not parse is looked up as a world name, and an unknown
            // world gets the same invalid-radius reply.
            try {
                int parsed = Integer.parseInt(scopeArg);
                if (parsed <= 0) {
                    sendInvalidRadius(sender, scopeArg);
                    return true;
                }
                if (!(sender instanceof Player)) {
                    sender.sendMessage("El radio solo puede ser usado por jugadores.");
                    return true;
                }
                radius = parsed;
            } catch (NumberFormatException e) {
                targetWorld = Bukkit.getWorld(scopeArg);
                if (targetWorld == null) {
                    sendInvalidRadius(sender, scopeArg);
                    return true;
                }
            }
        }

        List<World> worldsToScan;
        // A named world wins, then the player's own world, then every world for the console. For
        // example, /killall items world_nether scans only that world, even when a player runs it.
        if (targetWorld != null) {
            worldsToScan = List.of(targetWorld);
        } else if (sender instanceof Player player) {
            worldsToScan = List.of(player.getWorld());
        } else {
            worldsToScan = Bukkit.getWorlds();
        }

        int count = 0;
        Player playerSender = sender instanceof Player p ? p : null;
        // Squared as a double, so a radius of 46341 or more does not wrap negative.
        double radiusSq = radius != null ? (double) radius * radius : -1;

        for (World world : worldsToScan) {
            for (Entity entity : world.getEntities()) {
                if (radius != null && playerSender != null) {
                    // The world check comes first because Location.distanceSquared throws for
                    // locations in different worlds. Comparing squared distances avoids a square
                    // root; for example, radius 25 keeps entities within 625.0 squared blocks.
                    if (!entity.getWorld().equals(playerSender.getWorld()) || entity.getLocation().distanceSquared(playerSender.getLocation()) > radiusSq) {
                        continue;
                    }
                }

                // Matching entities are removed at once and counted, and the count drives the
                // reply below.
                if (matchesCategory(entity, targetCategory, specificType)) {
                    entity.remove();
                    count++;
                }
            }
        }

        // An exact type is shown in lowercase, for example ZOMBIE as zombie; otherwise the
        // lowercased category name is shown.
        String displayType = specificType != null ? specificType.name().toLowerCase(Locale.ROOT) : targetCategory;
        if (count == 0) {
            if (sender instanceof Player p) {
                MessageUtil.send(p, "utilities.killall.none-found", Map.of());
            } else {
                sender.sendMessage("No se encontraron entidades para eliminar.");
            }
            return true;
        }

        // Players get the radius message when a radius was used. The console, which cannot use a
        // radius, always gets the plain text line.
        if (radius != null && sender instanceof Player p) {
            MessageUtil.send(p, "utilities.killall.success-radius", Map.of(
                    "count", String.valueOf(count),
                    "type", displayType,
                    "radius", String.valueOf(radius)
            ));
        } else if (sender instanceof Player p) {
            MessageUtil.send(p, "utilities.killall.success", Map.of(
                    "count", String.valueOf(count),
                    "type", displayType
            ));
        } else {
            sender.sendMessage("Se han eliminado " + count + " entidades (" + displayType + ").");
        }

        return true;
    }

    private boolean matchesCategory(Entity entity, String category, EntityType specificType) {
        // Players are never removed, whatever the category or type.
        if (entity instanceof Player) return false;
        // Entities tagged as NPCs by other plugins are never removed
        if (entity.hasMetadata("NPC")) return false;

        if (specificType != null) {
            return entity.getType() == specificType;
        }

        // Each category maps to Bukkit entity interfaces. Animals also sweeps water mobs and
        // ambient mobs, and villagers includes iron golems and snow golems. An unknown name
        // matches nothing.
        return switch (category.toLowerCase(Locale.ROOT)) {
            case "mobs", "monsters", "hostile", "hostiles", "monstruos" ->
                    entity instanceof Monster || entity instanceof Slime || entity instanceof Ghast || 
                    entity instanceof EnderDragon || entity instanceof Phantom || entity instanceof Shulker ||
                    entity instanceof Hoglin || entity instanceof Zoglin || isHostileCustom(entity);
            case "animals", "animales", "passive", "pasivos" ->
                    entity instanceof Animals || entity instanceof WaterMob || entity instanceof Ambient ||
                    isPassiveCustom(entity);
            case "ambient", "ambiental" -> entity instanceof Ambient;
            case "villagers", "aldeanos", "npcs" ->
                    entity instanceof AbstractVillager || entity instanceof IronGolem || entity instanceof Snowman;
            case "items", "drops", "objetos" -> entity instanceof Item;
            case "xp", "experience", "experiencia", "orbs" -> entity instanceof ExperienceOrb;
            case "projectiles", "proyectiles", "arrows", "flechas" -> entity instanceof Projectile;
            case "vehicles", "vehiculos", "boats", "minecarts" -> entity instanceof Vehicle;
            case "paintings", "cuadros", "hanging" -> entity instanceof Hanging;
            case "armorstands", "atriles", "soportes" -> entity instanceof ArmorStand;
            case "tnt", "explosives" ->
                    entity instanceof TNTPrimed || isTntMinecart(entity.getType());
            case "all", "todos" -> !(entity instanceof Player);
            default -> false;
        };
    }

    private boolean isHostileCustom(Entity entity) {
        // Compares enum names rather than constants, so this check compiles and runs whether or
        // not these constants exist in the server's EntityType.
        String name = entity.getType().name();
        return name.equals("WARDEN") || name.equals("BREEZE") || name.equals("CREAKING") || name.equals("BOGGED");
    }

    private boolean isPassiveCustom(Entity entity) {
        String name = entity.getType().name();
        return name.equals("ALLAY") || name.equals("SNIFFER") || name.equals("ARMADILLO") || name.equals("CAMEL");
    }

    private boolean isTntMinecart(EntityType type) {
        if (type == null) return false;
        String name = type.name();
        // Accepts either spelling of the TNT minecart type name, plus any name containing
        // TNT_MINECART.
        return name.equals("TNT_MINECART") || name.equals("MINECART_TNT") || name.contains("TNT_MINECART");
    }

    private EntityType resolveEntityType(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            // Dashes become underscores, so armor-stand resolves to ARMOR_STAND. An unknown name
            // yields null instead of an exception.
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Shared reply for a bad radius and for an unknown world, since onCommand cannot tell which
     * one the user meant.
     */
    private void sendInvalidRadius(CommandSender sender, String input) {
        if (sender instanceof Player p) {
            MessageUtil.send(p, "utilities.killall.invalid-radius", Map.of("input", input));
        } else {
            sender.sendMessage("Radio o mundo invalido: " + input);
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Players without the permission get no suggestions; the console always gets them.
        if (sender instanceof Player p && !p.hasPermission(PERM)) {
            return List.of();
        }

        if (args.length == 1) {
            // First argument: category names plus entity type names, filtered by what has been
            // typed so far.
            List<String> options = new ArrayList<>(CATEGORIES);
            options.addAll(TabCompleteUtil.entityTypes(args[0]));
            return TabCompleteUtil.complete(args[0], options);
        }

        if (args.length == 2) {
            // Second argument: sample radii mixed with world names, matching both forms onCommand
            // accepts.
            List<String> options = new ArrayList<>(List.of("10", "25", "50", "100", "250", "500"));
            options.addAll(TabCompleteUtil.worlds(args[1]));
            return TabCompleteUtil.complete(args[1], options);
        }

        return List.of();
    }
}
