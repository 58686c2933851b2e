/*
 * Brings an older data folder and config up to the current layout, and each public method reports
 * whether it changed anything. migrateDataFolder copies files from a sibling folder named AirCore
 * into the data folder without overwriting anything, then rewrites old name tokens in text files
 * across the whole data folder. migrateConfig works on an in-memory FileConfiguration. It raises
 * config-version, fills every modulos.* flag from old aliases or MODULE_DEFAULTS, drops or renames
 * obsolete keys, and finally adds any leaf keys missing from the bundled config.yml. Key checks
 * use hasOwnValue, so values that come only from attached defaults count as absent.
 */
package org.bralevan.axocore.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.bralevan.axocore.AxoCore;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigMigrationService {
    public static final int CURRENT_CONFIG_VERSION = 6;

    /**
     * Each module name and the value used when neither modulos.* nor any old alias holds a value;
     * the linked map keeps the insertion order for the fill loop.
     */
    private static final Map<String, Boolean> MODULE_DEFAULTS = new LinkedHashMap<>();

    static {
        MODULE_DEFAULTS.put("chat", true);
        MODULE_DEFAULTS.put("economy", false);
        MODULE_DEFAULTS.put("teleport", true);
        MODULE_DEFAULTS.put("home", true);
        MODULE_DEFAULTS.put("kits", true);
        MODULE_DEFAULTS.put("utility", true);
        MODULE_DEFAULTS.put("death", true);
        MODULE_DEFAULTS.put("trash", true);
        MODULE_DEFAULTS.put("afkzone", true);
        MODULE_DEFAULTS.put("moderation", true);
        MODULE_DEFAULTS.put("protection", true);
    }

    private ConfigMigrationService() {
    }

    public static boolean migrateDataFolder(AxoCore plugin) {
        boolean changed = copyLegacyDataFolder(plugin);
        // The rewrite is called first so that an earlier true result cannot short-circuit it, and
        // it runs after the copy so that copied files get rewritten too.
        return rewriteLegacyTokens(plugin, plugin.getDataFolder().toPath()) || changed;
    }

    public static boolean migrateConfig(AxoCore plugin, FileConfiguration config) {
        boolean changed = false;

        // A missing or lower version becomes 6; a version above 6 is left as it is.
        if (!hasOwnValue(config, "config-version") || config.getInt("config-version", 0) < CURRENT_CONFIG_VERSION) {
            config.set("config-version", CURRENT_CONFIG_VERSION);
            changed = true;
        }

        for (Map.Entry<String, Boolean> entry : MODULE_DEFAULTS.entrySet()) {
            String key = entry.getKey();
            String path = "modulos." + key;
            if (hasOwnValue(config, path)) {
                continue;
            }

            // Example: the file holds modules.homes: false and no modulos.home, so modulos.home
            // becomes false; with no alias present it becomes true from the defaults.
            Boolean legacyValue = readLegacyModuleValue(config, key);
            config.set(path, legacyValue != null ? legacyValue : entry.getValue());
            changed = true;
        }

        // This removal must stay after the module loop, because readLegacyModuleValue still reads
        // economy.enabled to fill modulos.economy.
        if (hasOwnValue(config, "economy.enabled")) {
            config.set("economy.enabled", null);
            changed = true;
        }

        if (hasOwnValue(config, "death-system.observe-seconds")) {
            // An existing spectator-seconds wins, but observe-seconds is removed in either case;
            // Bukkit's getInt falls back to 10 when the stored value isn't numeric.
            if (!hasOwnValue(config, "death-system.spectator-seconds")) {
                config.set("death-system.spectator-seconds", config.getInt("death-system.observe-seconds", 10));
            }
            config.set("death-system.observe-seconds", null);
            changed = true;
        }

        // The bundled defaults are merged on every call, and the call sits on the left of || so it
        // is never skipped.
        return copyMissingBundledDefaults(plugin, config) || changed;
    }

    private static Boolean readLegacyModuleValue(FileConfiguration config, String key) {
        // Aliases are tried in their listed order and the first one present decides; the boolean
        // is read from the modules.* path.
        for (String alias : aliases(key)) {
            String englishPath = "modules." + alias;
            if (hasOwnValue(config, englishPath)) {
                return config.getBoolean(englishPath);
            }
        }

        if ("economy".equals(key) && hasOwnValue(config, "economy.enabled")) {
            return config.getBoolean("economy.enabled");
        }

        return null;
    }

    /**
     * Returns false when the jar has no config.yml or the read fails, so a missing resource never
     * blocks migration.
     */
    private static boolean copyMissingBundledDefaults(AxoCore plugin, FileConfiguration config) {
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return false;
            }

            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            boolean changed = false;

            // getKeys(true) lists nested paths and sections are skipped, so only leaves are
            // copied; for example, defaults a.b and a.c against a config holding a.b add only a.c
            // and keep the user's a.b.
            for (String key : defaults.getKeys(true)) {
                if (defaults.get(key) instanceof ConfigurationSection) {
                    continue;
                }

                if (!hasOwnValue(config, key)) {
                    config.set(key, defaults.get(key));
                    changed = true;
                }
            }

            return changed;
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudieron fusionar los valores predeterminados incluidos de AxoCore: " + e.getMessage());
            return false;
        }
    }

    // Only values actually present in the file count, not the attached defaults.
    private static boolean hasOwnValue(FileConfiguration config, String path) {
        return config.contains(path, true);
    }

    /**
     * Keys without an alias list map to themselves only.
     */
    private static Iterable<String> aliases(String key) {
        return switch (key) {
            case "home" -> List.of("home", "homes");
            case "kits" -> List.of("kits", "kit");
            case "teleport" -> List.of("teleport", "teleports", "teleportation");
            case "utility" -> List.of("utility", "utilities", "utils");
            case "death" -> List.of("death", "deaths", "deathsystem", "death-system", "muerte");
            default -> List.of(key);
        };
    }

    private static boolean copyLegacyDataFolder(AxoCore plugin) {
        Path current = plugin.getDataFolder().toPath();
        Path parent = current.getParent();
        // A data folder at the filesystem root has no sibling to migrate from.
        if (parent == null) {
            return false;
        }

        Path legacy = parent.resolve("AirCore");
        if (!Files.isDirectory(legacy) || legacy.equals(current)) {
            return false;
        }

        // A one-element array lets the lambda record changes, because captured locals must be
        // effectively final.
        boolean[] changed = {false};
        try (Stream<Path> stream = Files.walk(legacy)) {
            stream.forEach(source -> {
                try {
                    // Maps each source to the same relative place, so AirCore/data/x.yml lands at
                    // data/x.yml under the current folder.
                    Path target = current.resolve(legacy.relativize(source).toString());
                    if (Files.isDirectory(source)) {
                        if (Files.notExists(target)) {
                            Files.createDirectories(target);
                            changed[0] = true;
                        }
                        return;
                    }

                    // commands.yml and permissions.yml are skipped at any depth, whatever their
                    // case.
                    if (isRemovedConfigFile(source)) {
                        return;
                    }

                    // Existing files are never overwritten, so running this again copies only
                    // files that are still missing.
                    if (Files.notExists(target)) {
                        Files.createDirectories(target.getParent());
                        Files.copy(source, target);
                        changed[0] = true;
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("No se pudo migrar el archivo legacy de AirCore: " + source + " (" + e.getMessage() + ")");
                }
            });
            if (changed[0]) {
                plugin.getLogger().info("Carpeta de datos legacy de AirCore migrada.");
            }
            return changed[0];
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo leer la carpeta de datos legacy de AirCore: " + e.getMessage());
            return false;
        }
    }

    private static boolean rewriteLegacyTokens(AxoCore plugin, Path folder) {
        if (!Files.isDirectory(folder)) {
            return false;
        }

        boolean[] changed = {false};
        try (Stream<Path> stream = Files.walk(folder)) {
            stream
                    .filter(Files::isRegularFile)
                    .filter(ConfigMigrationService::isSupportedTextFile)
                    .forEach(path -> {
                        try {
                            String original = Files.readString(path, StandardCharsets.UTF_8);
                            // The full package string is replaced first; if the lowercase rule ran
                            // first, "com.ftxeven.aircore" would become "com.ftxeven.axocore" and
                            // no longer match. Replacement is case-sensitive, so only these exact
                            // spellings change.
                            String migrated = original
                                    .replace("com.ftxeven.aircore", "org.bralevan.axocore")
                                    .replace("AirCore", "AxoCore")
                                    .replace("aircore", "axocore");
                            // Files are written only when the text differs, so a second run finds
                            // nothing to change and returns false.
                            if (!original.equals(migrated)) {
                                Files.writeString(path, migrated, StandardCharsets.UTF_8);
                                changed[0] = true;
                            }
                        } catch (IOException e) {
                            plugin.getLogger().warning("No se pudo reescribir el token legacy de AxoCore en " + path + ": " + e.getMessage());
                        }
                    });
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo escanear la carpeta de datos de AxoCore en busca de tokens legacy: " + e.getMessage());
        }

        return changed[0];
    }

    private static boolean isSupportedTextFile(Path path) {
        // Extensions are matched case-insensitively with Locale.ROOT, so NAME.YML matches too.
        String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return name.endsWith(".yml")
                || name.endsWith(".yaml")
                || name.endsWith(".json")
                || name.endsWith(".txt")
                || name.endsWith(".properties")
                || name.endsWith(".conf")
                || name.endsWith(".md");
    }

    private static boolean isRemovedConfigFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return "commands.yml".equals(name) || "permissions.yml".equals(name);
    }
}
