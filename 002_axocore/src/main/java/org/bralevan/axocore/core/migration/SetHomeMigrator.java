/*
 * Reads a SetHome homes file in YAML, where each root key is a player UUID and each child section
 * is a home with world, x, y, z, yaw and pitch, and optionally copies those homes into the
 * player_homes SQLite table. scan and migrate both resolve the path, then run inspect, which fills
 * a Report with counts and warnings. scan stops after counting, while migrate also writes the rows
 * in one transaction and then unloads online players' homes from the home module. Every database
 * access locks on the plugin's shared connection object.
 */
package org.bralevan.axocore.core.migration;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class SetHomeMigrator {

    private final AxoCore plugin;

    public SetHomeMigrator(AxoCore plugin) {
        this.plugin = plugin;
    }

    /**
     * Dry run that only counts homes and writes nothing. It still reads player_homes so that
     * existingHomes shows how many homes would clash.
     */
    public Report scan(String rawPath) {
        File sourceFile = resolveHomesFile(rawPath);
        Report report = new Report(sourceFile);
        inspect(report, false, false);
        return report;
    }

    /**
     * With overwrite false, homes whose lowercased name already exists for that player are
     * skipped; with true, they replace the stored location. refreshRuntime runs even when inspect
     * returned early with only a warning.
     */
    public Report migrate(String rawPath, boolean overwrite) {
        File sourceFile = resolveHomesFile(rawPath);
        Report report = new Report(sourceFile);
        inspect(report, true, overwrite);
        refreshRuntime();
        return report;
    }

    /**
     * A blank path falls back to the default search. A relative path is taken against the plugins
     * folder, which is the parent of this plugin's data folder. A directory is replaced by its
     * homes.yml, or by its homes.yaml if there is no homes.yml. Any other path is returned even if
     * it does not exist, and inspect reports that case. Example: "SetHome" becomes
     * plugins/SetHome/homes.yml when that file exists.
     */
    public File resolveHomesFile(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return findDefaultHomesFile();
        }
        String cleaned = stripQuotes(rawPath.trim());
        File file = new File(cleaned);
        if (!file.isAbsolute()) {
            // Without a parent folder, a relative path stays relative to the process working
            // directory.
            File pluginsFolder = plugin.getDataFolder().getParentFile();
            if (pluginsFolder != null) {
                file = new File(pluginsFolder, cleaned);
            }
        }
        if (file.isDirectory()) {
            File homesChild = new File(file, "homes.yml");
            if (homesChild.exists()) {
                return homesChild;
            }
            File homesChildYaml = new File(file, "homes.yaml");
            if (homesChildYaml.exists()) {
                return homesChildYaml;
            }
        }
        return file;
    }

    /**
     * Tries both capitalisations of the folder and both extensions, in list order. If none exists,
     * the first candidate is returned, so the warning names the usual location.
     */
    private File findDefaultHomesFile() {
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder == null) {
            return new File("SetHome" + File.separator + "homes.yml");
        }
        List<File> candidates = List.of(
                new File(pluginsFolder, "SetHome" + File.separator + "homes.yml"),
                new File(pluginsFolder, "setHome" + File.separator + "homes.yml"),
                new File(pluginsFolder, "SetHome" + File.separator + "homes.yaml"),
                new File(pluginsFolder, "setHome" + File.separator + "homes.yaml")
        );
        for (File candidate : candidates) {
            if (candidate.exists()) {
                return candidate;
            }
        }
        return candidates.getFirst();
    }

    /**
     * Runs in phases: parse the YAML, collect PendingHome entries, count clashes with homes
     * already stored, then write if requested. A missing or unreadable file only adds a warning
     * and leaves every count at zero.
     */
    private void inspect(Report report, boolean write, boolean overwrite) {
        File sourceFile = report.sourceFile();
        if (!sourceFile.exists() || !sourceFile.isFile()) {
            report.addWarning("No se encontro el archivo de casas de SetHome: " + sourceFile.getPath());
            return;
        }

        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(sourceFile);
        } catch (Exception e) {
            report.addWarning("Error al leer " + sourceFile.getName() + ": " + e.getMessage());
            return;
        }

        // Formato SetHome: clave raiz = UUID, subclave = nombre de la casa.
        Set<String> uuidKeys = config.getKeys(false);
        // Counts every root key, including keys that later fail to parse as UUIDs.
        report.setPlayersFound(uuidKeys.size());

        List<PendingHome> pending = new ArrayList<>();
        for (String uuidStr : uuidKeys) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                report.addWarning("UUID invalido ignorado: " + uuidStr);
                continue;
            }
            ConfigurationSection playerSection = config.getConfigurationSection(uuidStr);
            if (playerSection == null) continue;

            Set<String> homeNames = playerSection.getKeys(false);
            for (String homeName : homeNames) {
                ConfigurationSection homeSec = playerSection.getConfigurationSection(homeName);
                // Entries that are not sections are skipped and are not counted in totalHomes.
                if (homeSec == null) continue;
                report.incrementTotalHomes();

                // Missing fields default to world "world" and coordinates 0.
                String worldName = homeSec.getString("world", "world");
                double x = homeSec.getDouble("x");
                double y = homeSec.getDouble("y");
                double z = homeSec.getDouble("z");
                float yaw = (float) homeSec.getDouble("yaw", 0.0);
                float pitch = (float) homeSec.getDouble("pitch", 0.0);

                World world = Bukkit.getWorld(worldName);
                // An unknown world only adds a warning. The home is still queued and migrated, so
                // missingWorld overlaps with validHomes.
                if (world == null) {
                    report.incrementMissingWorld();
                    report.addWarning("Mundo desconocido '" + worldName + "' en casa '" + homeName + "' de " + uuidStr);
                }

                pending.add(new PendingHome(uuid, homeName, worldName, x, y, z, yaw, pitch));
            }
        }
        // Every counted section is queued, so validHomes ends equal to totalHomes.
        report.setValidHomes(pending.size());

        Map<UUID, Set<String>> existingByPlayer = loadAllExistingHomes();
        int existingCount = 0;
        for (PendingHome h : pending) {
            Set<String> names = existingByPlayer.get(h.uuid());
            // Both sides are lowercased, which matches the lowercased names written below.
            // Example: "Base" in the file clashes with a stored "base".
            if (names != null && names.contains(h.name().toLowerCase(Locale.ROOT))) {
                existingCount++;
            }
        }
        report.setExistingHomes(existingCount);

        // scan stops here, so it never touches migratedHomes or skippedHomes.
        if (!write) return;

        int migrated = 0;
        int skipped = 0;

        // The upsert replaces the world and the position but not created_at, so a replaced home
        // keeps its first creation time.
        String insertSql = """
                INSERT INTO player_homes (uuid, name, world, x, y, z, yaw, pitch, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(uuid, name) DO UPDATE SET
                    world = excluded.world,
                    x = excluded.x,
                    y = excluded.y,
                    z = excluded.z,
                    yaw = excluded.yaw,
                    pitch = excluded.pitch;
                """;
        // Conflicts are also ignored by the database itself, not only by the snapshot check below.
        String insertNoOverwriteSql = """
                INSERT OR IGNORE INTO player_homes (uuid, name, world, x, y, z, yaw, pitch, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);
                """;
        String targetSql = overwrite ? insertSql : insertNoOverwriteSql;

        var conn = plugin.database().connection();
        if (conn == null) {
            report.addWarning("La conexion a la base de datos no esta disponible.");
            return;
        }
        // Locks on the same connection object as loadAllExistingHomes. Auto-commit is turned off
        // so the whole batch, including the player records, commits or rolls back together.
        synchronized (conn) {
            // Defaults to true so the finally block has a value to restore even if getAutoCommit
            // throws.
            boolean originalAutoCommit = true;
            try {
                originalAutoCommit = conn.getAutoCommit();
                conn.setAutoCommit(false);
                long now = Instant.now().getEpochSecond();

                try (PreparedStatement ps = conn.prepareStatement(targetSql)) {
                    for (PendingHome h : pending) {
                        Set<String> names = existingByPlayer.get(h.uuid());
                        boolean exists = names != null && names.contains(h.name().toLowerCase(Locale.ROOT));
                        // The decision uses the snapshot taken before writing. With overwrite on,
                        // homes that clash are counted as migrated.
                        if (exists && !overwrite) {
                            skipped++;
                            continue;
                        }
                        // Runs straight away on the same connection, inside the open transaction
                        // and before the batch that adds the home.
                        ensurePlayerRecord(conn, h.uuid());

                        ps.setString(1, h.uuid().toString());
                        // Stored lowercased. Two names in the file that differ only in case map to
                        // one row: with overwrite the last one in the batch wins, and without it
                        // the later one is ignored yet still counted in migrated.
                        ps.setString(2, h.name().toLowerCase(Locale.ROOT));
                        ps.setString(3, h.worldName());
                        ps.setDouble(4, h.x());
                        ps.setDouble(5, h.y());
                        ps.setDouble(6, h.z());
                        ps.setFloat(7, h.yaw());
                        ps.setFloat(8, h.pitch());
                        // Every row in one run shares the same created_at in epoch seconds.
                        ps.setLong(9, now);
                        ps.addBatch();
                        migrated++;
                    }
                    ps.executeBatch();
                }
                conn.commit();
                // The counts are set only after a successful commit, so after an SQL error they
                // stay at zero.
                report.setMigratedHomes(migrated);
                report.setSkippedHomes(skipped);
            } catch (SQLException e) {
                try { conn.rollback(); } catch (SQLException ignored) {}
                report.addWarning("Error al escribir casas en SQLite: " + e.getMessage());
                plugin.getLogger().severe("Error durante la migracion de SetHome: " + e.getMessage());
            } finally {
                try { conn.setAutoCommit(originalAutoCommit); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Builds uuid to lowercased home names from every stored home. If there is no connection or
     * the query fails, the map is empty, so every home counts as new and existingHomes is 0.
     */
    private Map<UUID, Set<String>> loadAllExistingHomes() {
        Map<UUID, Set<String>> map = new HashMap<>();
        var conn = plugin.database().connection();
        if (conn == null) return map;
        String sql = "SELECT uuid, name FROM player_homes;";
        synchronized (conn) {
            try (PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID uuid = UUID.fromString(rs.getString("uuid"));
                    String name = rs.getString("name").toLowerCase(Locale.ROOT);
                    map.computeIfAbsent(uuid, k -> new HashSet<>()).add(name);
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("No se pudieron cargar casas existentes: " + e.getMessage());
            }
        }
        return map;
    }

    /**
     * Inserts a placeholder player_records row with the default balance when the UUID has none. An
     * existing row is left untouched. The name is the first 8 characters of the UUID text, for
     * example "123e4567" from "123e4567-e89b-…". SQL errors are swallowed here.
     */
    private void ensurePlayerRecord(Connection conn, UUID uuid) {
        String sql = """
                INSERT INTO player_records (uuid, name, balance, updated_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(uuid) DO NOTHING;
                """;
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, uuid.toString().substring(0, 8));
            ps.setDouble(3, plugin.config().economyDefaultBalance());
            ps.setLong(4, Instant.now().getEpochSecond());
            ps.executeUpdate();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Skipped when the home module or its homes store is null. Offline players are not touched.
     */
    private void refreshRuntime() {
        if (plugin.home() != null && plugin.home().homes() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.home().homes().unload(player.getUniqueId());
            }
        }
    }

    /**
     * Removes a single matching pair of surrounding double or single quotes. Example: 'SetHome'
     * becomes SetHome. Strings shorter than 2 characters and mismatched quotes are returned
     * unchanged.
     */
    private static String stripQuotes(String text) {
        if (text == null || text.length() < 2) return text;
        if ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'"))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Keeps the home name as written in the file; it is lowercased only when compared and
     * inserted.
     */
    public record PendingHome(UUID uuid, String name, String worldName, double x, double y, double z,
                              float yaw, float pitch) {
    }

    /**
     * A mutable result filled by one inspect call. totalHomes and missingWorld are incremented as
     * entries are read, and the other counts are set in a single step.
     */
    public static final class Report {
        private final File sourceFile;
        private int playersFound;
        private int totalHomes;
        private int validHomes;
        private int missingWorld;
        private int existingHomes;
        private int migratedHomes;
        private int skippedHomes;
        private final List<String> warnings = new ArrayList<>();

        public Report(File sourceFile) {
            this.sourceFile = sourceFile;
        }

        public File sourceFile() { return sourceFile; }
        public int playersFound() { return playersFound; }
        public void setPlayersFound(int v) { this.playersFound = v; }
        public int totalHomes() { return totalHomes; }
        public void incrementTotalHomes() { this.totalHomes++; }
        public int validHomes() { return validHomes; }
        public void setValidHomes(int v) { this.validHomes = v; }
        public int missingWorld() { return missingWorld; }
        public void incrementMissingWorld() { this.missingWorld++; }
        public int existingHomes() { return existingHomes; }
        public void setExistingHomes(int v) { this.existingHomes = v; }
        public int migratedHomes() { return migratedHomes; }
        public void setMigratedHomes(int v) { this.migratedHomes = v; }
        public int skippedHomes() { return skippedHomes; }
        public void setSkippedHomes(int v) { this.skippedHomes = v; }
        /**
         * Returns the live list, not a copy.
         */
        public List<String> warnings() { return warnings; }
        public void addWarning(String warning) { warnings.add(warning); }
    }
}
