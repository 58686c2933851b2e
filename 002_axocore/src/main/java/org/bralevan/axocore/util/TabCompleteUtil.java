/*
 * Builds tab-completion suggestion lists for commands. Most helpers gather candidate strings
 * (online players, known names from the database, worlds, materials, entity types, warps, kits,
 * homes) and pass them through complete. complete drops null and blank values, removes duplicates,
 * matches by case-insensitive prefix, sorts case-insensitively and caps the result at 80. items
 * ranks prefix matches before substring matches over a cached sorted list and keeps an optional
 * "minecraft:" namespace. The material and entity name lists are built once, on first use, and
 * then reused.
 */
package org.bralevan.axocore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.bralevan.axocore.AxoCore;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * Utilidades de autocompletado compartidas.
 */
public final class TabCompleteUtil {

    /** Maximo de sugerencias devueltas. */
    private static final int DEFAULT_LIMIT       = 80;
    /**
     * Lazily filled caches. They are volatile so that a thread that sees a non-null list also sees
     * it fully built.
     */
    private static volatile List<String> itemNames;
    private static volatile List<String> entityNames;

    private TabCompleteUtil() {}

    public static List<String> complete(String input, Collection<String> options) {
        return complete(input, options.stream());
    }

    public static List<String> complete(String input, Stream<String> options) {
        // A null input becomes an empty prefix, which every option matches.
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        // distinct runs before any lowercasing, so it is case-sensitive: "Steve" and "steve" both
        // survive.
        return options.filter(value -> value != null && !value.isBlank())
                .distinct()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(DEFAULT_LIMIT)
                .toList();
    }

    public static List<String> options(String input, String... options) {
        return complete(input, List.of(options));
    }

    public static List<String> booleans(String input) {
        return options(input, "true", "false");
    }

    /**
     * Creates a string for every value from min to max inclusive, and min greater than max gives
     * an empty list. For example, numbers("1", 1, 12) returns "1", "10", "11", "12".
     */
    public static List<String> numbers(String input, int min, int max) {
        List<String> values = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            values.add(String.valueOf(i));
        }
        return complete(input, values);
    }

    public static List<String> amounts(String input) {
        return complete(input, List.of("1", "8", "16", "32", "64"));
    }

    public static List<String> onlinePlayers(CommandSender sender, String input) {
        return onlinePlayers(sender, input, true);
    }

    public static List<String> onlinePlayers(CommandSender sender, String input, boolean includeSelf) {
        Stream<? extends Player> players = Bukkit.getOnlinePlayers().stream();
        // Only player senders are filtered for self and visibility; any other sender sees every
        // online player.
        if (sender instanceof Player viewer) {
            players = players
                    .filter(target -> includeSelf || !target.getUniqueId().equals(viewer.getUniqueId()))
                    .filter(viewer::canSee);
        }
        return complete(input, players.map(Player::getName));
    }

    public static List<String> knownPlayers(AxoCore plugin, CommandSender sender, String input) {
        // The online names are already filtered by input. Database names are added unfiltered, the
        // LinkedHashSet drops exact duplicates, and complete filters the merged set again.
        LinkedHashSet<String> names = new LinkedHashSet<>(onlinePlayers(sender, input, true));
        // The database lookup is skipped when there is no database or it is closed.
        if (plugin.database() != null && !plugin.database().isClosed()) {
            names.addAll(plugin.database().records().getKnownNames());
        }
        return complete(input, names.stream());
    }

    public static List<String> knownPlayers(AxoCore plugin,
                                            CommandSender sender,
                                            String input,
                                            boolean includeSelf) {
        // The inner call always includes the sender. Self is removed afterwards by
        // case-insensitive name match, which also drops the sender's name when it comes from the
        // database.
        Stream<String> names = knownPlayers(plugin, sender, input).stream();
        if (!includeSelf && sender instanceof Player player) {
            names = names.filter(name -> !name.equalsIgnoreCase(player.getName()));
        }
        return complete(input, names);
    }

    public static List<String> worlds(String input) {
        return complete(input, Bukkit.getWorlds().stream().map(WorldInfo::getName));
    }

    public static List<String> materials(String input) {
        return complete(input, Stream.of(Material.values())
                .filter(TabCompleteUtil::isUsableMaterialName)
                .map(material -> material.name().toLowerCase(Locale.ROOT)));
    }

    public static List<String> items(String input) {
        List<String> names = itemNames();

        // Blank input returns the first 80 names in alphabetical order, with no filtering.
        if (input == null || input.isBlank()) {
            return names.stream().limit(DEFAULT_LIMIT).toList();
        }

        String clean = input.toLowerCase(Locale.ROOT);
        // For example, "minecraft:dia" searches for "dia" and returns entries such as
        // "minecraft:diamond", putting the namespace back on each match.
        boolean hasMinecraft = clean.startsWith("minecraft:");
        String search = hasMinecraft ? clean.substring("minecraft:".length()) : clean;

        List<String> matches = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith(search)) {
                matches.add(hasMinecraft ? "minecraft:" + name : name);
                if (matches.size() >= DEFAULT_LIMIT) return matches;
            }
        }
        // The second pass adds names that contain the search text later in the name and skips
        // those already added as prefix matches. For example, "sword" finds "diamond_sword" only
        // here. Results are not re-sorted, so prefix matches stay first.
        for (String name : names) {
            if (name.startsWith(search)) continue;
            if (name.contains(search)) {
                matches.add(hasMinecraft ? "minecraft:" + name : name);
                if (matches.size() >= DEFAULT_LIMIT) return matches;
            }
        }
        return matches;
    }

    public static List<String> entityTypes(String input) {
        return complete(input, entityNames());
    }

    /**
     * Double-checked locking: the field is read again inside the lock so that concurrent first
     * callers build the list only once.
     */
    private static List<String> itemNames() {
        List<String> names = itemNames;
        if (names != null) return names;
        synchronized (TabCompleteUtil.class) {
            names = itemNames;
            if (names == null) {
                names = Stream.of(Material.values())
                        .filter(TabCompleteUtil::isUsableMaterialName)
                        .map(material -> material.name().toLowerCase(Locale.ROOT))
                        .sorted()
                        .toList();
                itemNames = names;
            }
        }
        return names;
    }

    private static List<String> entityNames() {
        List<String> names = entityNames;
        if (names != null) return names;
        synchronized (TabCompleteUtil.class) {
            names = entityNames;
            if (names == null) {
                names = Stream.of(EntityType.values())
                        .filter(type -> type != EntityType.UNKNOWN)
                        .map(type -> type.name().toLowerCase(Locale.ROOT))
                        .sorted()
                        .toList();
                entityNames = names;
            }
        }
        return names;
    }

    private static boolean isUsableMaterialName(Material material) {
        String name = material.name();
        // Excludes "AIR", every name ending in "_AIR" and every LEGACY_ constant.
        return !name.equals("AIR") && !name.endsWith("_AIR") && !name.startsWith("LEGACY_");
    }

    public static List<String> warps(AxoCore plugin,
                                     CommandSender sender,
                                     String input,
                                     boolean requirePermission) {
        // Returns an empty list when the warp service or its "warps" section is missing.
        if (plugin.utility() == null || plugin.utility().warps() == null) return List.of();
        ConfigurationSection section = plugin.utility().warps().getConfig()
                .getConfigurationSection("warps");
        if (section == null) return List.of();
        Stream<String> names = section.getKeys(false).stream();
        // Only player senders are checked, and only when requirePermission is set, against
        // "axocore.command.warp." plus the lowercased key. The suggestion itself keeps the key's
        // original case.
        if (requirePermission && sender instanceof Player player) {
            names = names.filter(name -> player.hasPermission(
                    "axocore.command.warp." + name.toLowerCase(Locale.ROOT)));
        }
        return complete(input, names);
    }

    public static List<String> kits(AxoCore plugin,
                                    CommandSender sender,
                                    String input,
                                    boolean requirePermission) {
        if (plugin.kit() == null || plugin.kit().kits() == null) return List.of();
        Stream<String> names = plugin.kit().kits().names().stream();
        if (requirePermission && sender instanceof Player player) {
            // Whether a kit is offered depends entirely on canUseKit.
            names = names.filter(name -> plugin.kit().kits().canUseKit(player, name));
        }
        return complete(input, names);
    }

    public static List<String> homes(AxoCore plugin, UUID uuid, String input) {
        if (uuid == null || plugin.home() == null || plugin.home().homes() == null) return List.of();
        // Home names held in memory are merged with names stored in the database. Exact duplicates
        // collapse, and complete sorts the merged set.
        LinkedHashSet<String> names = new LinkedHashSet<>(plugin.home().homes().getHomes(uuid).keySet());
        if (plugin.database() != null && !plugin.database().isClosed()) {
            names.addAll(plugin.database().homes().getHomeNames(uuid));
        }
        return complete(input, names.stream());
    }

    public static List<String> visibleOrKnownPlayers(AxoCore plugin,
                                                     CommandSender sender,
                                                     String input,
                                                     boolean offline) {
        return offline ? knownPlayers(plugin, sender, input) : onlinePlayers(sender, input);
    }

    /**
     * Unlike complete, this applies no prefix filter and no limit, and String::toLowerCase uses
     * the default locale.
     */
    public static List<String> sorted(Collection<String> values) {
        return values.stream()
                .filter(value -> value != null && !value.isBlank())
                .distinct()
                .sorted(Comparator.comparing(String::toLowerCase))
                .toList();
    }
}
