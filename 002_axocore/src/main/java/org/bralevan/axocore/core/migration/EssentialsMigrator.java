/*
 * Copies player data, warps, kits and item prices from another plugin's data folder into this
 * plugin's storage, or only counts them. scan and migrate both resolve a folder and run inspect,
 * which walks four sections in turn: userdata, warps, kits and worth. Each section fills one
 * shared Report with found counts, and when writing also with migrated counts and warnings.
 * Userdata is parsed into pending records and then written to the database in one transaction,
 * with toggles applied after the commit; warps go through the warp service, and kits and prices
 * become YAML files under the plugin's data folder. Only migrate then refreshes cached home, kit
 * and worth state.
 */
package org.bralevan.axocore.core.migration;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axocore.AxoCore;
import org.bralevan.axocore.core.service.ToggleService;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class EssentialsMigrator {
    private final AxoCore plugin;

    public EssentialsMigrator(AxoCore plugin) {
        this.plugin = plugin;
    }

    /**
     * One parsed userdata file. money is null when the file has no usable balance, toggles holds
     * only the keys the file actually contains, and accountName is never null because parsing
     * falls back to a UUID prefix.
     */
    public record PendingUserdata(UUID uuid, String accountName, Double money, Map<ToggleService.Toggle, Boolean> toggles, String nickname, List<PendingHome> homes, List<String> ignoredPlayers) {
    }

    /** A home discovered during parsing, with its world kept as a name rather than a world object. */
    public record PendingHome(UUID uuid, String name, String worldName, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Mutable tally shared by every section of one run. Counters start at zero, so a section that
     * returns early (missing folder, no files, dry run) leaves its counts at zero rather than
     * marking them as unknown.
     */
    public static final class Report {
        /**
         * The folder the run read from, kept even when it does not exist so the caller can show
         * which path was tried.
         */
        private final File sourceFolder;
        private int userdataFiles;
        private int validUsers;
        private int usersMigrated;
        private int balancesFound;
        private int homesFound;
        private int homesMigrated;
        private int warpsFound;
        private int warpsMigrated;
        private int kitsFound;
        private int kitsMigrated;
        private int worthItemsFound;
        private int worthItemsMigrated;
        /**
         * Human-readable problems, in the order they were met; a run can finish with warnings and
         * partial counts.
         */
        private final List<String> warnings = new ArrayList<>();

        public Report(File sourceFolder) {
            this.sourceFolder = sourceFolder;
        }

        public File sourceFolder() { return sourceFolder; }
        public int userdataFiles() { return userdataFiles; }
        public void setUserdataFiles(int v) { this.userdataFiles = v; }
        public int validUsers() { return validUsers; }
        public void incrementValidUsers() { this.validUsers++; }
        public int usersMigrated() { return usersMigrated; }
        public void setUsersMigrated(int v) { this.usersMigrated = v; }
        public int balancesFound() { return balancesFound; }
        public void incrementBalancesFound() { this.balancesFound++; }
        public int homesFound() { return homesFound; }
        public void addHomesFound(int v) { this.homesFound += v; }
        public int homesMigrated() { return homesMigrated; }
        public void incrementHomesMigrated() { this.homesMigrated++; }
        public void addHomesMigrated(int v) { this.homesMigrated += v; }
        public int warpsFound() { return warpsFound; }
        public void setWarpsFound(int v) { this.warpsFound = v; }
        public int warpsMigrated() { return warpsMigrated; }
        public void setWarpsMigrated(int v) { this.warpsMigrated = v; }
        public int kitsFound() { return kitsFound; }
        public void setKitsFound(int v) { this.kitsFound = v; }
        public int kitsMigrated() { return kitsMigrated; }
        public void setKitsMigrated(int v) { this.kitsMigrated = v; }
        public int worthItemsFound() { return worthItemsFound; }
        public void setWorthItemsFound(int v) { this.worthItemsFound = v; }
        public int worthItemsMigrated() { return worthItemsMigrated; }
        public void setWorthItemsMigrated(int v) { this.worthItemsMigrated = v; }
        public List<String> warnings() { return warnings; }
        public void addWarning(String warning) { warnings.add(warning); }
    }

    /**
     * Dry run: inspect is called with write false, so every section stops after counting and
     * nothing is written or refreshed.
     */
    public Report scan(String rawPath) {
        File sourceFolder = resolveSourceFolder(rawPath);
        Report report = new Report(sourceFolder);
        inspect(report, false, false);
        return report;
    }

    /**
     * overwrite decides whether existing balances, homes, warps, kits and prices are replaced or
     * kept. refreshRuntime runs even if inspect only recorded warnings.
     */
    public Report migrate(String rawPath, boolean overwrite) {
        File sourceFolder = resolveSourceFolder(rawPath);
        Report report = new Report(sourceFolder);
        inspect(report, true, overwrite);
        refreshRuntime();
        return report;
    }

    /**
     * Blank or null input falls back to auto-detection. A relative path is resolved against the
     * plugins folder (the parent of this plugin's data folder), so "\"OldData\"" becomes
     * plugins/OldData after trimming and quote stripping.
     */
    public File resolveSourceFolder(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return findDefaultSourceFolder();
        }
        String cleaned = stripQuotes(rawPath.trim());
        File file = new File(cleaned);
        if (!file.isAbsolute()) {
            // If the data folder has no parent, the relative path is left relative to the process
            // working directory.
            File pluginsFolder = plugin.getDataFolder().getParentFile();
            if (pluginsFolder != null) {
                file = new File(pluginsFolder, cleaned);
            }
        }
        return file;
    }

    /**
     * Candidates are tried in order and the first existing directory wins. If none exists the
     * first candidate is still returned, so inspect later reports it as missing with its full
     * path.
     */
    private File findDefaultSourceFolder() {
        File pluginsFolder = plugin.getDataFolder().getParentFile();
        if (pluginsFolder == null) {
            return new File("Essentials");
        }
        List<File> candidates = List.of(
                new File(pluginsFolder, "Essentials"),
                new File(pluginsFolder, "EssentialsX"),
                new File(pluginsFolder, "essentials"),
                new File(pluginsFolder, "essentialsx")
        );
        for (File candidate : candidates) {
            if (candidate.isDirectory()) {
                return candidate;
            }
        }
        return candidates.getFirst();
    }

    /**
     * Sections run in a fixed order and do not depend on one another; a failure inside one is
     * recorded as a warning and does not stop the sections after it.
     */
    private void inspect(Report report, boolean write, boolean overwrite) {
        File root = report.sourceFolder();
        if (!root.isDirectory()) {
            report.addWarning("No se encontro la carpeta de Essentials: " + root.getPath());
            return;
        }

        inspectUserdata(report, root, write, overwrite);
        inspectWarps(report, root, write, overwrite);
        inspectKits(report, root, write, overwrite);
        inspectWorth(report, root, write, overwrite);
    }

    /**
     * Two phases: every file is parsed into a PendingUserdata first, and the database is touched
     * only afterwards, so a dry run and a real run count exactly the same users.
     */
    private void inspectUserdata(Report report, File root, boolean write, boolean overwrite) {
        File userdataDir = new File(root, "userdata");
        if (!userdataDir.isDirectory()) {
            report.addWarning("No se encontro la subcarpeta 'userdata' en Essentials.");
            return;
        }

        // Only .yml and .yaml files are listed, which guarantees the lastIndexOf('.') below finds
        // a dot.
        File[] userFiles = userdataDir.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        if (userFiles == null || userFiles.length == 0) {
            return;
        }

        // userdataFiles counts every listed file, while validUsers counts only those that pass the
        // UUID-name and YAML-load checks below.
        report.setUserdataFiles(userFiles.length);
        List<PendingUserdata> pendingList = new ArrayList<>();

        for (File userFile : userFiles) {
            String fileName = userFile.getName();
            // The file name without its extension must be a UUID; for example "notes.yml" gives
            // "notes", which fails to parse and is skipped with a warning.
            String uuidStr = fileName.substring(0, fileName.lastIndexOf('.'));
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                report.addWarning("Archivo userdata con nombre no UUID ignorado: " + fileName);
                continue;
            }

            YamlConfiguration yaml = new YamlConfiguration();
            try {
                yaml.load(userFile);
            } catch (Exception e) {
                report.addWarning("Error al leer userdata " + fileName + ": " + e.getMessage());
                continue;
            }

            String accountName = yaml.getString("last-account-name");
            // Without a stored account name, the first 8 characters of the UUID string are used,
            // so "123e4567-e89b-..." becomes "123e4567".
            if (accountName == null || accountName.isBlank()) {
                accountName = uuidStr.substring(0, 8);
            }

            Double money = null;
            if (yaml.contains("money")) {
                try {
                    // A comma is treated as a decimal separator: "12,5" becomes 12.5. "1,000.50"
                    // becomes "1.000.50", fails to parse, and leaves money null as if no balance
                    // were present.
                    money = Double.parseDouble(yaml.getString("money", "0").replace(",", "."));
                } catch (NumberFormatException ignored) {}
            }

            // Only keys that appear in the file are put into the map, so toggles absent from the
            // source are left untouched in the toggle service later.
            Map<ToggleService.Toggle, Boolean> toggles = new EnumMap<>(ToggleService.Toggle.class);
            if (yaml.contains("teleportenabled")) {
                toggles.put(ToggleService.Toggle.TELEPORT, yaml.getBoolean("teleportenabled"));
            }
            if (yaml.contains("accepting-pay")) {
                toggles.put(ToggleService.Toggle.PAY, yaml.getBoolean("accepting-pay"));
            }
            if (yaml.contains("socialspy")) {
                toggles.put(ToggleService.Toggle.SOCIALSPY, yaml.getBoolean("socialspy"));
            }
            if (yaml.contains("godmode")) {
                toggles.put(ToggleService.Toggle.GOD, yaml.getBoolean("godmode"));
            }
            if (yaml.contains("flymode")) {
                toggles.put(ToggleService.Toggle.FLY, yaml.getBoolean("flymode"));
            }

            String nick = yaml.getString("nickname");

            // Parse homes, resolving world UUIDs to world names where possible.
            List<PendingHome> homes = new ArrayList<>();
            ConfigurationSection homesSec = yaml.getConfigurationSection("homes");
            if (homesSec != null) {
                for (String homeName : homesSec.getKeys(false)) {
                    ConfigurationSection homeSec = homesSec.getConfigurationSection(homeName);
                    if (homeSec == null) continue;

                    // An explicit world name wins. Otherwise a UUID value is mapped to the loaded
                    // world's name, or "world" if that world is not loaded; a non-UUID value is
                    // used as the name itself, and a missing value becomes "world".
                    String worldName = homeSec.getString("world-name");
                    if (worldName == null || worldName.isBlank()) {
                        String worldVal = homeSec.getString("world");
                        if (worldVal != null) {
                            try {
                                UUID worldId = UUID.fromString(worldVal);
                                World w = Bukkit.getWorld(worldId);
                                worldName = w != null ? w.getName() : "world";
                            } catch (Exception e) {
                                worldName = worldVal;
                            }
                        } else {
                            worldName = "world";
                        }
                    }

                    double x = homeSec.getDouble("x");
                    double y = homeSec.getDouble("y");
                    double z = homeSec.getDouble("z");
                    float yaw = (float) homeSec.getDouble("yaw", 0.0);
                    float pitch = (float) homeSec.getDouble("pitch", 0.0);

                    homes.add(new PendingHome(uuid, homeName, worldName, x, y, z, yaw, pitch));
                }
            }

            // Extract ignore list strings (Could be UUIDs or player names in Essentials)
            List<String> ignoredPlayers = yaml.getStringList("ignore");
            // The "ignored-players" list is read only when "ignore" is missing or empty; the two
            // are never merged.
            if (ignoredPlayers.isEmpty()) {
                ignoredPlayers = yaml.getStringList("ignored-players");
            }

            // Counters are bumped only after a user is fully parsed. homesFound adds every home,
            // including ones that may later be skipped as duplicates.
            pendingList.add(new PendingUserdata(uuid, accountName, money, toggles, nick, homes, ignoredPlayers));
            report.incrementValidUsers();
            report.addHomesFound(homes.size());
            if (money != null) {
                report.incrementBalancesFound();
            }
        }

        // Dry runs end here, before any database connection is requested.
        if (!write) {
            return;
        }

        // All userdata writes run in a single transaction while holding the connection lock
        String upsertUserSql = """
                INSERT INTO player_records (uuid, name, balance, updated_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    name = CASE WHEN excluded.name IS NOT NULL THEN excluded.name ELSE player_records.name END,
                    balance = CASE WHEN ? THEN excluded.balance ELSE player_records.balance END,
                    updated_at = excluded.updated_at;
                """;

        // Upsert keyed on (uuid, name): an existing home gets new coordinates, while its
        // created_at is kept.
        String insertHomeOverwrite = """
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

        // Without overwrite, a home whose (uuid, name) pair already exists is skipped silently.
        String insertHomeNoOverwrite = """
                INSERT OR IGNORE INTO player_homes (uuid, name, world, x, y, z, yaw, pitch, created_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);
                """;

        // Duplicate blocker/blocked pairs are ignored, so running the migration twice adds no
        // extra rows.
        String insertBlock = """
                INSERT OR IGNORE INTO player_blocks (blocker_uuid, blocked_uuid, created_at)
                VALUES (?, ?, ?);
                """;

        // With no connection, the parsed users are discarded and only a warning is recorded, so
        // usersMigrated stays 0.
        java.sql.Connection conn = plugin.database().connection();
        if (conn == null) {
            report.addWarning("La conexion a la base de datos no esta disponible.");
            return;
        }

        // The whole batch runs while holding this connection object's monitor, so other code that
        // synchronizes on the same connection waits until auto-commit is restored.
        synchronized (conn) {
            // Defaults to true so the finally block has a value to restore even if reading the
            // current mode throws.
            boolean originalAutoCommit = true;
            try {
                originalAutoCommit = conn.getAutoCommit();
                conn.setAutoCommit(false);

                // One timestamp, in epoch seconds, is shared by every row in the run.
                long now = Instant.now().getEpochSecond();

                // 1. Bulk upsert player records & balances
                try (PreparedStatement ps = conn.prepareStatement(upsertUserSql)) {
                    for (PendingUserdata u : pendingList) {
                        ps.setString(1, u.uuid().toString());
                        ps.setString(2, u.accountName());
                        // New rows get the parsed money or the configured default balance. On
                        // conflict the fifth parameter decides whether that value replaces the
                        // stored balance.
                        ps.setDouble(3, u.money() != null ? u.money() : plugin.config().economyDefaultBalance());
                        ps.setLong(4, now);
                        // Example: with overwrite false, a user with money 50 has the stored
                        // balance replaced by 50, while a user without money keeps the existing
                        // balance and the default is discarded. The name is always replaced on
                        // conflict, because accountName is never null.
                        ps.setBoolean(5, overwrite || u.money() != null);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }

                // 2. Bulk insert homes
                int homesWritten = 0;
                // Choosing the statement once applies the overwrite policy to every home in the
                // batch.
                String homeSql = overwrite ? insertHomeOverwrite : insertHomeNoOverwrite;
                try (PreparedStatement psHome = conn.prepareStatement(homeSql)) {
                    for (PendingUserdata u : pendingList) {
                        for (PendingHome h : u.homes()) {
                            psHome.setString(1, h.uuid().toString());
                            // Home names are lowercased, so "Base" and "base" from one file target
                            // the same row: with overwrite the later one wins, without it the
                            // first one is kept.
                            psHome.setString(2, h.name().toLowerCase(Locale.ROOT));
                            psHome.setString(3, h.worldName());
                            psHome.setDouble(4, h.x());
                            psHome.setDouble(5, h.y());
                            psHome.setDouble(6, h.z());
                            psHome.setFloat(7, h.yaw());
                            psHome.setFloat(8, h.pitch());
                            psHome.setLong(9, now);
                            psHome.addBatch();
                        }
                    }
                    // Only rows the batch actually wrote count; INSERT OR IGNORE reports 0 for
                    // homes that already exist.
                    for (int updated : psHome.executeBatch()) {
                        // SUCCESS_NO_INFO counts as written because the driver gave no row count
                        // for that statement.
                        if (updated > 0 || updated == java.sql.Statement.SUCCESS_NO_INFO) homesWritten++;
                    }
                }

                // 3. Bulk insert ignore entries into player_blocks
                try (PreparedStatement psBlock = conn.prepareStatement(insertBlock)) {
                    for (PendingUserdata u : pendingList) {
                        for (String ignored : u.ignoredPlayers()) {
                            UUID ignoredId = null;
                            try {
                                // A parsable UUID is used directly; anything else is treated as a
                                // player name.
                                ignoredId = UUID.fromString(ignored);
                            } catch (Exception e) {
                                // Not a UUID: resolve the player name through the stored records
                                ignoredId = plugin.database().records().uuidFromName(ignored);
                            }

                            // Names that match no stored record are dropped without a warning.
                            if (ignoredId != null) {
                                psBlock.setString(1, u.uuid().toString());
                                psBlock.setString(2, ignoredId.toString());
                                psBlock.setLong(3, now);
                                psBlock.addBatch();
                            }
                        }
                    }
                    psBlock.executeBatch();
                }

                // Players, homes and blocks are committed together. A SQLException before this
                // point rolls all three back, so no user is half migrated.
                conn.commit();

                // 4. Apply toggles through the toggle service
                if (plugin.core() != null && plugin.core().toggles() != null) {
                    // Toggles are written after the commit and outside the transaction, one set
                    // call per stored key; a later rollback cannot undo them.
                    for (PendingUserdata u : pendingList) {
                        for (Map.Entry<ToggleService.Toggle, Boolean> entry : u.toggles().entrySet()) {
                            plugin.core().toggles().set(u.uuid(), entry.getKey(), entry.getValue());
                        }
                    }
                }

                // usersMigrated is the number of parsed users sent in the batch, not the number of
                // rows the upsert changed.
                report.setUsersMigrated(pendingList.size());
                report.addHomesMigrated(homesWritten);

            } catch (SQLException e) {
                // A failed rollback is ignored so that the original error is still reported and
                // logged.
                try { conn.rollback(); } catch (SQLException ignored) {}
                report.addWarning("Error durante la migracion de base de datos Essentials: " + e.getMessage());
                plugin.getLogger().severe("Error durante migracion SQLite Essentials: " + e.getMessage());
            } finally {
                try {
                    // Restores the connection's previous auto-commit mode for other users of the
                    // shared connection.
                    conn.setAutoCommit(originalAutoCommit);
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * warpsFound counts files, while warpsMigrated counts only the warps actually saved, which
     * stays 0 if the warp service is unavailable.
     */
    private void inspectWarps(Report report, File root, boolean write, boolean overwrite) {
        File warpsDir = new File(root, "warps");
        if (!warpsDir.isDirectory()) {
            return;
        }
        File[] warpFiles = warpsDir.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        if (warpFiles == null || warpFiles.length == 0) {
            return;
        }

        report.setWarpsFound(warpFiles.length);
        if (!write) {
            return;
        }

        int migrated = 0;
        for (File wFile : warpFiles) {
            // The warp name is the file name without its extension, with its case kept, so
            // "Spawn.yml" is saved as "Spawn".
            String warpName = wFile.getName().substring(0, wFile.getName().lastIndexOf('.'));
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(wFile);

            String worldName = yaml.getString("world-name");
            if (worldName == null || worldName.isBlank()) {
                String worldVal = yaml.getString("world");
                if (worldVal != null) {
                    try {
                        UUID worldId = UUID.fromString(worldVal);
                        World w = Bukkit.getWorld(worldId);
                        worldName = w != null ? w.getName() : "world";
                    } catch (Exception e) {
                        worldName = worldVal;
                    }
                } else {
                    worldName = "world";
                }
            }

            // Looked up by name; the result can be null when that world is not loaded, and the
            // Location is still built with it.
            World world = Bukkit.getWorld(worldName);

            double x = yaml.getDouble("x");
            double y = yaml.getDouble("y");
            double z = yaml.getDouble("z");
            float yaw = (float) yaml.getDouble("yaw", 0.0);
            float pitch = (float) yaml.getDouble("pitch", 0.0);

            Location loc = new Location(world, x, y, z, yaw, pitch);
            if (plugin.utility() != null && plugin.utility().warps() != null) {
                // Without overwrite, a warp that already exists is left as it is and not counted.
                if (overwrite || !plugin.utility().warps().exists(warpName)) {
                    plugin.utility().warps().saveWarp(warpName, loc);
                    migrated++;
                }
            }
        }
        report.setWarpsMigrated(migrated);
    }

    /**
     * Reads a single kits.yml and every YAML file in a kits folder, and expects each file to hold
     * kit sections under a top-level "kits" key.
     */
    private void inspectKits(Report report, File root, boolean write, boolean overwrite) {
        File kitsFile = new File(root, "kits.yml");
        File kitsDir = new File(root, "kits");

        List<File> filesToRead = new ArrayList<>();
        if (kitsFile.exists()) {
            filesToRead.add(kitsFile);
        }
        if (kitsDir.isDirectory()) {
            File[] list = kitsDir.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
            if (list != null) {
                filesToRead.addAll(Arrays.asList(list));
            }
        }

        if (filesToRead.isEmpty()) {
            return;
        }

        // Keys are lowercased, so a kit defined in several files or with different case ends up as
        // one entry: the last definition wins but keeps the position of its first occurrence.
        Map<String, ConfigurationSection> kitsFound = new LinkedHashMap<>();
        for (File f : filesToRead) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
            ConfigurationSection sec = yaml.getConfigurationSection("kits");
            if (sec != null) {
                for (String k : sec.getKeys(false)) {
                    ConfigurationSection kSec = sec.getConfigurationSection(k);
                    if (kSec != null) {
                        kitsFound.put(k.toLowerCase(Locale.ROOT), kSec);
                    }
                }
            }
        }

        // kitsFound counts distinct lowercased kit names, not files.
        report.setKitsFound(kitsFound.size());
        if (!write) {
            return;
        }

        File targetKitsFolder = new File(plugin.getDataFolder(), "kits");
        if (!targetKitsFolder.exists()) {
            targetKitsFolder.mkdirs();
        }

        int migrated = 0;
        for (Map.Entry<String, ConfigurationSection> entry : kitsFound.entrySet()) {
            String kitName = entry.getKey();
            ConfigurationSection sec = entry.getValue();

            // Each kit becomes its own file named after the lowercased key, e.g. kits/starter.yml;
            // an existing file is kept unless overwrite is set.
            File kitFile = new File(targetKitsFolder, kitName + ".yml");
            if (kitFile.exists() && !overwrite) {
                continue;
            }

            YamlConfiguration targetYaml = new YamlConfiguration();
            long delay = sec.getLong("delay", 0L);
            // A delay of -1 marks a one-time kit with cooldown 0. Otherwise the delay is clamped
            // at zero: 300 stays 300, and -5 becomes 0 without the one-time flag.
            boolean onetime = (delay == -1L);

            // The display name wraps the capitalized key in fixed color and bold tags, so
            // "starter" is shown as "Starter".
            targetYaml.set("name", "<#5EEAD4><bold>" + capitalize(kitName) + "</bold></#5EEAD4>");
            targetYaml.set("cooldown", onetime ? 0L : Math.max(0L, delay));
            if (onetime) {
                targetYaml.set("onetime", true);
            }
            targetYaml.set("auto-equip", false);

            List<String> rawItems = sec.getStringList("items");
            List<Map<String, Object>> targetItems = new ArrayList<>();
            List<String> commands = new ArrayList<>();

            for (String raw : rawItems) {
                // Entries starting with "/" are commands: "/give {USERNAME} diamond 1" is stored
                // as "give %player% diamond 1".
                if (raw.startsWith("/")) {
                    commands.add(raw.substring(1)
                            .replace("{USERNAME}", "%player%")
                            .replace("{PLAYER}", "%player%"));
                    continue;
                }

                Map<String, Object> itemMap = parseEssentialsItem(raw);
                if (itemMap != null) {
                    targetItems.add(itemMap);
                }
            }

            if (!commands.isEmpty()) {
                targetYaml.set("commands", commands);
            }
            // items is always written, as an empty list when the kit holds only commands.
            targetYaml.set("items", targetItems);

            try {
                targetYaml.save(kitFile);
                migrated++;
            } catch (IOException e) {
                report.addWarning("Error al guardar kit " + kitName + ": " + e.getMessage());
            }
        }
        report.setKitsMigrated(migrated);
    }

    /**
     * Collects every positive numeric price under "worth" and merges the prices into this plugin's
     * own worth file.
     */
    private void inspectWorth(Report report, File root, boolean write, boolean overwrite) {
        File worthFile = new File(root, "worth.yml");
        if (!worthFile.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(worthFile);
        ConfigurationSection worthSec = yaml.getConfigurationSection("worth");
        if (worthSec == null) {
            return;
        }

        int count = 0;
        Map<String, Double> prices = new LinkedHashMap<>();
        // Deep keys are walked, so nested prices become dotted paths, and parent sections are
        // skipped because they are not numeric.
        for (String key : worthSec.getKeys(true)) {
            if (worthSec.isDouble(key) || worthSec.isInt(key)) {
                double val = worthSec.getDouble(key);
                // Zero or negative prices are neither counted nor migrated.
                if (val > 0.0) {
                    prices.put(key.toLowerCase(Locale.ROOT), val);
                    count++;
                }
            }
        }

        report.setWorthItemsFound(count);
        if (!write) {
            return;
        }

        File targetWorthFile = new File(new File(plugin.getDataFolder(), "data/worth"), "items.yml");
        if (!targetWorthFile.getParentFile().exists()) {
            targetWorthFile.getParentFile().mkdirs();
        }
        // An existing target file is loaded first so that entries not in the source survive the
        // merge.
        YamlConfiguration targetYaml = targetWorthFile.exists() ? YamlConfiguration.loadConfiguration(targetWorthFile) : new YamlConfiguration();

        int migrated = 0;
        for (Map.Entry<String, Double> entry : prices.entrySet()) {
            String path = "items." + entry.getKey();
            // Without overwrite, only paths that are missing in the target are added and counted.
            if (overwrite || !targetYaml.contains(path)) {
                targetYaml.set(path, entry.getValue());
                migrated++;
            }
        }

        try {
            targetYaml.save(targetWorthFile);
            // The migrated count is recorded only after the save succeeds; on an IO error it stays
            // 0.
            report.setWorthItemsMigrated(migrated);
        } catch (IOException e) {
            report.addWarning("Error al guardar worth: " + e.getMessage());
        }
    }

    /**
     * Parses a space-separated item line: material[:data], then amount, then optional name: and
     * lore: tokens. "diamond:0 3 name:Iron_Blade lore:One|Two" gives DIAMOND, 3, name "Iron Blade"
     * and lore ["One", "Two"].
     */
    private Map<String, Object> parseEssentialsItem(String raw) {
        String[] parts = raw.split(" ");
        if (parts.length == 0) {
            return null;
        }

        // Anything after a colon in the first token is dropped. A name matchMaterial cannot
        // resolve becomes STONE rather than dropping the item.
        String matStr = parts[0].split(":")[0];
        Material mat = Material.matchMaterial(matStr);
        if (mat == null) {
            mat = Material.STONE;
        }

        int amount = 1;
        if (parts.length > 1) {
            try {
                // A non-numeric amount leaves the default of 1.
                amount = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ignored) {}
        }

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("material", mat.name());
        map.put("amount", amount);

        // Tokens from the third onward are scanned; anything that is not a name: or lore: token is
        // ignored, and a repeated token overwrites the earlier value.
        for (int i = 2; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("name:")) {
                map.put("name", part.substring(5).replace("_", " "));
            } else if (part.startsWith("lore:")) {
                String[] loreLines = part.substring(5).split("\\|");
                List<String> loreList = new ArrayList<>();
                for (String line : loreLines) {
                    loreList.add(line.replace("_", " "));
                }
                map.put("lore", loreList);
            }
        }
        return map;
    }

    /**
     * Runs only after migrate. It unloads the home data of each online player and reloads the kit
     * and worth services, each only if that service is present, so the migrated data is picked up.
     */
    private void refreshRuntime() {
        if (plugin.home() != null && plugin.home().homes() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                plugin.home().homes().unload(player.getUniqueId());
            }
        }
        if (plugin.kit() != null && plugin.kit().kits() != null) {
            plugin.kit().kits().reload();
        }
        if (plugin.economy() != null && plugin.economy().worth() != null) {
            plugin.economy().worth().reload();
        }
    }

    /**
     * Removes one pair of matching outer quotes: "'Old Data'" becomes Old Data, while mismatched
     * quotes or a single character are returned unchanged.
     */
    private static String stripQuotes(String text) {
        if (text == null || text.length() < 2) {
            return text;
        }
        if ((text.startsWith("\"") && text.endsWith("\"")) || (text.startsWith("'") && text.endsWith("'"))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Uppercases only the first character and leaves the rest as they are.
     */
    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
