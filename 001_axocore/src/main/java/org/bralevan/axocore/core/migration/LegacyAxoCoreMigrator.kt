/*
 * Copies data from the older table layout and from warps/spawn YAML files into the current
 * axocore_* tables over a connection taken from StorageService. There are three entry points.
 * checkAndMigrateAuto runs once per database, guarded by a marker row in axocore_migrations.
 * migrateFromExternal reads a separate SQLite file and its folder. migrateLocal reads legacy
 * tables from the same database it writes to. All three pass through migrateDatabase, which calls
 * one copier per legacy table, and then through the warps and spawn YAML readers. Each copier runs
 * SELECT * and tolerates missing columns through the opt* helpers. It turns second timestamps into
 * milliseconds, writes with insert-if-absent and adds only the rows actually written to a
 * MigrationReport.
 */
package org.bralevan.axocore.core.migration

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.util.logging.Logger
import org.bralevan.axocore.core.database.StorageService
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Motor de migración de datos de la versión anterior (tablas antiguas o YAML)
 * hacia el formato de StorageService actual (SQLite o MySQL).
 */
object LegacyAxoCoreMigrator {

    /**
     * Devuelve el comando INSERT IGNORE nativo en MySQL o INSERT OR IGNORE en SQLite.
     */
    private fun insertIgnore(isMySQL: Boolean, table: String, columns: String, values: String): String {
        // Only the verb differs between the two dialects. Table and column lists are interpolated
        // as given, so callers pass fixed literals and bind every value through the "?"
        // placeholders. With either form an ignored row makes executeUpdate return 0, which the
        // copiers use to count only new rows.
        return if (isMySQL) {
            "INSERT IGNORE INTO $table ($columns) VALUES ($values)"
        } else {
            "INSERT OR IGNORE INTO $table ($columns) VALUES ($values)"
        }
    }

    /**
     * Comprueba una sola vez si quedan datos antiguos en la base de datos actual o en la carpeta
     * del plugin y los migra automáticamente. Devuelve null si no se migró nada.
     */
    fun checkAndMigrateAuto(plugin: Plugin, storage: StorageService): MigrationReport? {
        // Any exception escaping the block below becomes a warning and a null result, including a
        // failure to obtain the connection.
        val logger = plugin.logger
        try {
            // use closes the connection on every exit. Because use is inline, the returns inside
            // the lambda return from checkAndMigrateAuto itself.
            storage.getConnection().use { targetConn ->
                // Si ya se ejecutó la migración automática, no repetirla
                if (hasMigrationMarker(targetConn, "legacy_v1_auto")) {
                    // A marker means an earlier start already ran this check, so nothing is read
                    // or written on this call.
                    return null
                }

                // Creates the marker table so the later markMigrationDone insert has somewhere to
                // go. hasMigrationMarker above already copes with the table not existing yet.
                ensureMigrationTable(targetConn, storage.isMySQL)

                val report = MigrationReport()
                // Records that some source was found and handled. It can be true with zero rows
                // copied, e.g. when the legacy tables are empty or every row was ignored as
                // already present.
                var doneAny = false

                // Las tablas de la versión anterior pueden seguir en la base de datos actual
                if (hasAnyLegacyTable(targetConn)) {
                    logger.info("[Migración] Se detectaron tablas de la versión anterior en la base de datos actual. Iniciando migración...")
                    // Source and target are the same connection here, so legacy tables are read
                    // and axocore_* tables are written in one database.
                    migrateDatabase(targetConn, targetConn, storage.isMySQL, report, logger)
                    doneAny = true
                }

                // Migrar warps.yml si existe
                val warpsF = sequenceOf(
                    File(plugin.dataFolder, "data/warps.yml"),
                    File(plugin.dataFolder, "warps.yml")
                ).firstOrNull { it.isFile && it.length() > 0 }

                // The first non-empty regular file among data/warps.yml and warps.yml is used, and
                // the other is never read.
                if (warpsF != null) {
                    val warpsCount = migrateWarpsYaml(warpsF, targetConn, storage.isMySQL, logger)
                    // A warps file that inserts zero rows does not count as work done, so it alone
                    // never makes this method return a report.
                    if (warpsCount > 0) {
                        report.warps += warpsCount
                        doneAny = true
                    }
                }

                // Migrar spawn.yml si existe
                val spawnF = sequenceOf(
                    File(plugin.dataFolder, "data/spawn.yml"),
                    File(plugin.dataFolder, "spawn.yml")
                ).firstOrNull { it.isFile && it.length() > 0 }

                // The same lookup order applies as for warps. Only a spawn that was actually
                // written counts as work done.
                if (spawnF != null) {
                    val spawnOk = migrateSpawnYaml(spawnF, targetConn, storage.isMySQL, logger)
                    if (spawnOk) {
                        report.spawn = true
                        doneAny = true
                    }
                }

                // Guardar marcador de migración completada para evitar repetición en reinicios futuros
                markMigrationDone(targetConn, "legacy_v1_auto")

                // By this point the marker has been written whether or not anything was found.
                // Later starts therefore return null at the marker check even if legacy data
                // appears afterwards; only migrateLocal and migrateFromExternal, which never read
                // the marker, would copy it then.
                if (doneAny && (report.hasAnyData())) {
                    logger.info("[Migración Automática] ¡Migración de datos antiguos completada con éxito!")
                    // The summary prints only some of the report's counters; cooldowns, jails,
                    // jailed players and blocks are not included in this line.
                    logger.info(" > Registros migrados: ${report.players} jugadores, ${report.homes} casas, ${report.warps} warps, ${report.kitsClaimed} kits, ${report.punishments} sanciones.")
                }

                // Null here means no legacy table existed and neither YAML file produced a change.
                return if (doneAny) report else null
            }
        } catch (e: Exception) {
            // Table copiers and YAML readers catch and log their own errors. What reaches this
            // point is mainly a failure to get the connection or an unexpected error from the
            // metadata lookups.
            logger.warning("[Migración Automática] Error durante la comprobación de migración: ${e.message}")
            return null
        }
    }

    /**
     * Ejecuta la migración completa desde un archivo o carpeta externa hacia el almacenamiento local.
     */
    fun migrateFromExternal(sourceFileOrFolder: File, targetStorage: StorageService, logger: Logger): MigrationReport {
        // Unlike checkAndMigrateAuto, this neither reads nor writes the migration marker, so it
        // can be run repeatedly. On a repeat, only rows the target does not ignore are added, plus
        // punishments not already present by target, type and creation time.
        val report = MigrationReport()

        val legacyDb: File?
        val legacyFolder: File
        // A file argument is taken as the database itself, and the YAML files are looked up beside
        // it. parentFile is null only for a bare relative name, which falls back to the working
        // directory.
        if (sourceFileOrFolder.isFile) {
            legacyDb = sourceFileOrFolder
            legacyFolder = sourceFileOrFolder.parentFile ?: File(".")
        } else {
            // Si es una carpeta, buscar data/database.db o database.db dentro
            legacyFolder = sourceFileOrFolder
            // data/database.db is preferred over database.db. An empty file is treated as absent,
            // so no connection is opened to it.
            val dataDb = File(sourceFileOrFolder, "data/database.db")
            val rootDb = File(sourceFileOrFolder, "database.db")
            // With no database found, legacyDb is null and only the YAML steps run, leaving every
            // table counter at zero.
            legacyDb = when {
                dataDb.isFile && dataDb.length() > 0 -> dataDb
                rootDb.isFile && rootDb.length() > 0 -> rootDb
                else -> null
            }
        }

        // Target connection
        targetStorage.getConnection().use { targetConn ->
            ensureMigrationTable(targetConn, targetStorage.isMySQL)

            // 1. Migrar SQLite legacy db
            if (legacyDb != null && legacyDb.exists()) {
                logger.info("[Migración Manual] Conectando a base de datos legacy: ${legacyDb.absolutePath}")
                try {
                    // The source is always opened as SQLite, whatever dialect the target uses, and
                    // a file argument is used as given regardless of its name.
                    val sourceUrl = "jdbc:sqlite:${legacyDb.absolutePath}"
                    // The source connection is closed as soon as migrateDatabase returns. The
                    // target connection stays open across all three steps.
                    DriverManager.getConnection(sourceUrl).use { sourceConn ->
                        migrateDatabase(sourceConn, targetConn, targetStorage.isMySQL, report, logger)
                    }
                } catch (e: Exception) {
                    // Only a failure to open or read the source at this level lands in
                    // report.errors. Errors inside each table copier are logged there and
                    // swallowed, so report.errors can stay empty even when a table was only partly
                    // copied.
                    val msg = "Error al leer base de datos SQLite origen: ${e.message}"
                    logger.warning("[Migración Manual] $msg")
                    report.errors.add(msg)
                }
            } else {
                logger.info("[Migración Manual] No se encontró archivo .db en ${sourceFileOrFolder.absolutePath}")
            }

            // 2. Migrar warps.yml
            val warpsF = sequenceOf(
                File(legacyFolder, "data/warps.yml"),
                File(legacyFolder, "warps.yml")
            ).firstOrNull { it.isFile && it.length() > 0 }

            // YAML lookup is relative to legacyFolder, so a folder argument and a file argument
            // both search the same two paths beneath the relevant directory.
            if (warpsF != null) {
                logger.info("[Migración Manual] Migrando warps desde: ${warpsF.absolutePath}")
                val warpsCount = migrateWarpsYaml(warpsF, targetConn, targetStorage.isMySQL, logger)
                report.warps += warpsCount
            }

            // 3. Migrar spawn.yml
            val spawnF = sequenceOf(
                File(legacyFolder, "data/spawn.yml"),
                File(legacyFolder, "spawn.yml")
            ).firstOrNull { it.isFile && it.length() > 0 }

            if (spawnF != null) {
                logger.info("[Migración Manual] Migrando spawn desde: ${spawnF.absolutePath}")
                val spawnOk = migrateSpawnYaml(spawnF, targetConn, targetStorage.isMySQL, logger)
                if (spawnOk) report.spawn = true
            }
        }

        // A failure in targetStorage.getConnection is not caught in this method and reaches the
        // caller as an exception.
        return report
    }

    /**
     * Migra directamente los datos antiguos de SQLite/YML que ya deberían estar en la misma base de datos local.
     */
    fun migrateLocal(storage: StorageService, plugin: Plugin): MigrationReport {
        // Follows the same flow as migrateFromExternal, but uses the storage connection as both
        // source and target and the plugin's own data folder for YAML. No marker is checked or
        // written, so every call repeats the whole pass.
        val report = MigrationReport()
        val logger = plugin.logger
        // Nothing here is wrapped in try, so a failure to get the connection propagates. Table and
        // YAML failures are still logged and swallowed by their copiers.
        storage.getConnection().use { targetConn ->
            ensureMigrationTable(targetConn, storage.isMySQL)

            // Migrar las tablas antiguas que haya en la misma base de datos
            migrateDatabase(targetConn, targetConn, storage.isMySQL, report, logger)

            // Migrar también warps.yml y spawn.yml si existen
            val warpsF = sequenceOf(
                File(plugin.dataFolder, "data/warps.yml"),
                File(plugin.dataFolder, "warps.yml")
            ).firstOrNull { it.isFile && it.length() > 0 }
            if (warpsF != null) {
                report.warps += migrateWarpsYaml(warpsF, targetConn, storage.isMySQL, logger)
            }

            val spawnF = sequenceOf(
                File(plugin.dataFolder, "data/spawn.yml"),
                File(plugin.dataFolder, "spawn.yml")
            ).firstOrNull { it.isFile && it.length() > 0 }
            if (spawnF != null) {
                val spawnOk = migrateSpawnYaml(spawnF, targetConn, storage.isMySQL, logger)
                if (spawnOk) report.spawn = true
            }
        }
        return report
    }

    // -------------------------------------------------------------------------
    // Migración desde las tablas antiguas
    // -------------------------------------------------------------------------

    private fun migrateDatabase(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, report: MigrationReport, logger: Logger) {
        // Each copier runs only when its source table exists, so a source holding any subset of
        // the eight legacy tables works. Counts are added rather than assigned, so one report can
        // accumulate totals across sources.
        if (tableExists(sourceConn, "player_records")) {
            report.players += migratePlayers(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "player_homes")) {
            report.homes += migrateHomes(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "player_kits")) {
            report.kitsClaimed += migrateKits(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "player_cooldowns")) {
            report.cooldowns += migrateCooldowns(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "player_punishments")) {
            // Punishments take no dialect flag because they use a plain INSERT guarded by a lookup
            // instead of insert-if-absent.
            report.punishments += migratePunishments(sourceConn, targetConn, logger)
        }
        if (tableExists(sourceConn, "jails")) {
            report.jails += migrateJails(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "jailed_players")) {
            report.jailedPlayers += migrateJailedPlayers(sourceConn, targetConn, isMySQL, logger)
        }
        if (tableExists(sourceConn, "player_blocks")) {
            report.blocks += migrateBlocks(sourceConn, targetConn, isMySQL, logger)
        }
    }

    /**
     * Reuses one prepared statement for every row of player_records and returns the number of rows
     * actually inserted into axocore_players.
     */
    private fun migratePlayers(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_players",
            "uuid, name, balance, walk_speed, fly_speed, god_mode, fly_mode, chat_enabled, pm_enabled, mentions_enabled, socialspy_enabled, pay_enabled, teleport_enabled, announcements_enabled, nickname, last_seen, created_at",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_records").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            // Rows without a uuid value, or a source with no uuid column at all,
                            // are skipped. A missing name becomes "Player".
                            val uuid = optString(rs, "uuid") ?: continue
                            val name = optString(rs, "name") ?: "Player"
                            val balance = optDouble(rs, "balance", 0.0)
                            val walkSpeed = optFloat(rs, "walk_speed", 1.0f)
                            val flySpeed = optFloat(rs, "fly_speed", 1.0f)
                            
                            // Manejar columnas antiguas fallback
                            val godMode = optBoolean(rs, "god_enabled") || optBoolean(rs, "god_mode")
                            val flyMode = optBoolean(rs, "fly_enabled") || optBoolean(rs, "fly_mode")
                            
                            // Where these columns are absent, every toggle defaults to enabled
                            // except socialspy, which defaults to off.
                            val chatEnabled = optBoolean(rs, "chat_enabled", true)
                            val pmEnabled = optBoolean(rs, "pm_enabled", true)
                            val mentionsEnabled = optBoolean(rs, "mentions_enabled", true)
                            val socialspyEnabled = optBoolean(rs, "socialspy_enabled", false)
                            val payEnabled = optBoolean(rs, "pay_enabled", true)
                            val teleportEnabled = optBoolean(rs, "teleport_enabled", true)
                            val announcementsEnabled = optBoolean(rs, "announcements_enabled", true)
                            
                            // nick is preferred over nickname. When both are missing, null is
                            // bound as the nickname.
                            val nickname = optString(rs, "nick") ?: optString(rs, "nickname")
                            // Only updated_at is read for the last-seen time; without that column
                            // the current time is used.
                            val lastSeenOrigin = optLong(rs, "updated_at", System.currentTimeMillis())
                            // Values below 10_000_000_000 are taken as seconds and multiplied by
                            // 1000. For example, 1_700_000_000 becomes 1_700_000_000_000, while a
                            // value already at 1_700_000_000_000 passes through unchanged. A
                            // stored 0 stays 0.
                            val lastSeen = if (lastSeenOrigin < 10_000_000_000L) lastSeenOrigin * 1000L else lastSeenOrigin
                            
                            // The source has no creation column, so created_at reuses the
                            // normalised last-seen value.
                            val createdAt = lastSeen

                            ps.setString(1, uuid)
                            ps.setString(2, name)
                            ps.setDouble(3, balance)
                            ps.setFloat(4, walkSpeed)
                            ps.setFloat(5, flySpeed)
                            ps.setBoolean(6, godMode)
                            ps.setBoolean(7, flyMode)
                            ps.setBoolean(8, chatEnabled)
                            ps.setBoolean(9, pmEnabled)
                            ps.setBoolean(10, mentionsEnabled)
                            ps.setBoolean(11, socialspyEnabled)
                            ps.setBoolean(12, payEnabled)
                            ps.setBoolean(13, teleportEnabled)
                            ps.setBoolean(14, announcementsEnabled)
                            ps.setString(15, nickname)
                            ps.setLong(16, lastSeen)
                            ps.setLong(17, createdAt)

                            // executeUpdate returns 0 for an ignored row, so count reflects new
                            // inserts only.
                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // One try covers the whole loop. An exception on any row ends this table: it is logged
            // once, later rows are not read, and the count reached so far is returned.
            logger.warning("[Migración] Error al migrar jugadores: ${e.message}")
        }
        return count
    }

    /**
     * Copies player_homes row by row. uuid, name and world are required, while absent coordinates
     * and angles read as 0 through the opt* defaults.
     */
    private fun migrateHomes(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_homes",
            "uuid, name, world, x, y, z, yaw, pitch, created_at, icon",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_homes").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            val uuid = optString(rs, "uuid") ?: continue
                            val name = optString(rs, "name") ?: continue
                            val world = optString(rs, "world") ?: continue
                            val x = optDouble(rs, "x")
                            val y = optDouble(rs, "y")
                            val z = optDouble(rs, "z")
                            val yaw = optFloat(rs, "yaw")
                            val pitch = optFloat(rs, "pitch")
                            // A missing created_at becomes the current time in milliseconds.
                            // Values under the threshold are scaled from seconds, as for players.
                            val createdAtO = optLong(rs, "created_at", System.currentTimeMillis())
                            val createdAt = if (createdAtO < 10_000_000_000L) createdAtO * 1000L else createdAtO
                            // The icon column is optional, and null is bound when it is absent.
                            val icon = optString(rs, "icon")

                            ps.setString(1, uuid)
                            ps.setString(2, name)
                            ps.setString(3, world)
                            ps.setDouble(4, x)
                            ps.setDouble(5, y)
                            ps.setDouble(6, z)
                            ps.setFloat(7, yaw)
                            ps.setFloat(8, pitch)
                            ps.setLong(9, createdAt)
                            ps.setString(10, icon)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar casas: ${e.message}")
        }
        return count
    }

    /**
     * Copies claimed-kit records. The per-row flow and the error handling match migratePlayers.
     */
    private fun migrateKits(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_kits_claimed",
            "uuid, kit_id, last_claimed, one_time_claimed",
            "?, ?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_kits").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            val uuid = optString(rs, "uuid") ?: continue
                            // kit is preferred over kit_id, and a row with neither is skipped.
                            val kitId = optString(rs, "kit") ?: optString(rs, "kit_id") ?: continue
                            // The inner optLong runs first as the default, so last_claim wins
                            // whenever that column exists. A present but NULL last_claim reads as
                            // 0 from getLong and does not fall back to last_claimed.
                            val lastO = optLong(rs, "last_claim", optLong(rs, "last_claimed", 0L))
                            // The >= 1 guard leaves 0, used when no claim time exists, and
                            // negative values untouched. For example, 1_650_000_000 seconds
                            // becomes 1_650_000_000_000 ms.
                            val lastClaimed = if (lastO < 10_000_000_000L && lastO >= 1L) lastO * 1000L else lastO
                            // The one-time flag defaults to false when the column is absent.
                            val oneTimeClaimed = optBoolean(rs, "one_time_claimed")

                            ps.setString(1, uuid)
                            ps.setString(2, kitId)
                            ps.setLong(3, lastClaimed)
                            ps.setBoolean(4, oneTimeClaimed)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar kits reclamados: ${e.message}")
        }
        return count
    }

    /**
     * Copies per-command cooldowns. Rows need a uuid and a command name.
     */
    private fun migrateCooldowns(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_cooldowns",
            "uuid, command_key, expires_at",
            "?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_cooldowns").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            val uuid = optString(rs, "uuid") ?: continue
                            // command is preferred over command_key, and a row with neither is
                            // skipped.
                            val cmd = optString(rs, "command") ?: optString(rs, "command_key") ?: continue
                            // expiry takes precedence over expires_at in the same way as the kit
                            // timestamps. An absent pair gives 0, which the guard below keeps as
                            // 0.
                            val expiresO = optLong(rs, "expiry", optLong(rs, "expires_at", 0L))
                            val expiresAt = if (expiresO < 10_000_000_000L && expiresO >= 1L) expiresO * 1000L else expiresO

                            ps.setString(1, uuid)
                            ps.setString(2, cmd)
                            ps.setLong(3, expiresAt)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar cooldowns: ${e.message}")
        }
        return count
    }

    /**
     * Copies punishments with a plain INSERT. The lookup below stands in for insert-if-absent, so
     * the SQL is the same on both dialects and no flag is needed.
     */
    private fun migratePunishments(sourceConn: Connection, targetConn: Connection, logger: Logger): Int {
        var count = 0
        // Punishments have no natural key, so a row already migrated (same target, type and
        // creation time) is looked up and skipped; a second run adds nothing.
        val insertSql = "INSERT INTO axocore_punishments (target_uuid, target_name, staff_uuid, staff_name, type, reason, created_at, expires_at, active)\n" +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        val existsSql = "SELECT 1 FROM axocore_punishments WHERE target_uuid = ? AND type = ? AND created_at = ?"
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_punishments").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps -> targetConn.prepareStatement(existsSql).use { exists ->
                        while (rs.next()) {
                            // Only target_uuid is required. Names, type and reason fall back to
                            // fixed texts, and staff_uuid may be null.
                            val targetUuid = optString(rs, "target_uuid") ?: continue
                            val targetName = optString(rs, "target_name") ?: "Jugador"
                            val staffUuid = optString(rs, "staff_uuid")
                            val staffName = optString(rs, "staff_name") ?: "Consola"
                            val type = optString(rs, "type") ?: "BAN"
                            val reason = optString(rs, "reason") ?: "Sin motivo"
                            
                            val createdO = optLong(rs, "created_at", System.currentTimeMillis())
                            // The creation time is normalised before the lookup, so the existence
                            // check compares the same millisecond value that an earlier run
                            // stored.
                            val createdAt = if (createdO < 10_000_000_000L && createdO >= 1L) createdO * 1000L else createdO
                            
                            val expiresO = optLong(rs, "expires_at", 0L)
                            // An absent expires_at gives 0 and stays 0 after the guard.
                            val expiresAt = if (expiresO < 10_000_000_000L && expiresO >= 1L) expiresO * 1000L else expiresO
                            
                            // Punishments are treated as active when the source has no active
                            // column.
                            val active = optBoolean(rs, "active", true)

                            exists.setString(1, targetUuid)
                            exists.setString(2, type)
                            exists.setLong(3, createdAt)
                            // A matching row is skipped before the insert and is not counted.
                            if (exists.executeQuery().use { it.next() }) continue

                            ps.setString(1, targetUuid)
                            ps.setString(2, targetName)
                            ps.setString(3, staffUuid)
                            ps.setString(4, staffName)
                            ps.setString(5, type)
                            ps.setString(6, reason)
                            ps.setLong(7, createdAt)
                            ps.setLong(8, expiresAt)
                            ps.setBoolean(9, active)

                            val modified = ps.executeUpdate()
                            // A plain INSERT that succeeds affects one row, so every punishment
                            // that passed the lookup is counted.
                            if (modified > 0) count++
                        }
                    } }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar sanciones: ${e.message}")
        }
        return count
    }

    /**
     * Copies jail locations keyed by name. A jail without a name or a world is skipped.
     */
    private fun migrateJails(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_jails",
            "name, world, x, y, z, yaw, pitch, created_at",
            "?, ?, ?, ?, ?, ?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM jails").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            val name = optString(rs, "name") ?: continue
                            val world = optString(rs, "world") ?: continue
                            val x = optDouble(rs, "x")
                            val y = optDouble(rs, "y")
                            val z = optDouble(rs, "z")
                            val yaw = optFloat(rs, "yaw")
                            val pitch = optFloat(rs, "pitch")
                            
                            // Missing creation times become the current time, and second values
                            // are scaled as in the other copiers.
                            val createdO = optLong(rs, "created_at", System.currentTimeMillis())
                            val createdAt = if (createdO < 10_000_000_000L && createdO >= 1L) createdO * 1000L else createdO

                            ps.setString(1, name)
                            ps.setString(2, world)
                            ps.setDouble(3, x)
                            ps.setDouble(4, y)
                            ps.setDouble(5, z)
                            ps.setFloat(6, yaw)
                            ps.setFloat(7, pitch)
                            ps.setLong(8, createdAt)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar cárceles: ${e.message}")
        }
        return count
    }

    /**
     * Copies currently jailed players, including where each stood before being jailed. uuid and
     * jail_name are required.
     */
    private fun migrateJailedPlayers(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_jailed_players",
            "uuid, jail_name, staff_name, reason, jailed_at, expires_at, prev_world, prev_x, prev_y, prev_z, prev_yaw, prev_pitch",
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM jailed_players").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            val uuid = optString(rs, "uuid") ?: continue
                            val jailName = optString(rs, "jail_name") ?: continue
                            // The staff name and the reason fall back to fixed texts when absent.
                            val staffName = optString(rs, "staff_name") ?: "Staff"
                            val reason = optString(rs, "reason") ?: "Encarcelado"
                            
                            val jailedAtO = optLong(rs, "jailed_at", System.currentTimeMillis())
                            val jailedAt = if (jailedAtO < 10_000_000_000L && jailedAtO >= 1L) jailedAtO * 1000L else jailedAtO
                            
                            val expiresO = optLong(rs, "expires_at", 0L)
                            // An absent expires_at gives 0, which the guard leaves as 0.
                            val expiresAt = if (expiresO < 10_000_000_000L && expiresO >= 1L) expiresO * 1000L else expiresO
                            
                            // The previous location may be missing entirely. In that case the
                            // world is null and the coordinates and angles read as 0.
                            val prevWorld = optString(rs, "prev_world")
                            val prevX = optDouble(rs, "prev_x")
                            val prevY = optDouble(rs, "prev_y")
                            val prevZ = optDouble(rs, "prev_z")
                            val prevYaw = optFloat(rs, "prev_yaw")
                            val prevPitch = optFloat(rs, "prev_pitch")

                            ps.setString(1, uuid)
                            ps.setString(2, jailName)
                            ps.setString(3, staffName)
                            ps.setString(4, reason)
                            ps.setLong(5, jailedAt)
                            ps.setLong(6, expiresAt)
                            ps.setString(7, prevWorld)
                            ps.setDouble(8, prevX)
                            ps.setDouble(9, prevY)
                            ps.setDouble(10, prevZ)
                            ps.setFloat(11, prevYaw)
                            ps.setFloat(12, prevPitch)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar jugadores encarcelados: ${e.message}")
        }
        return count
    }

    /**
     * Copies block relations between two players. The rows' structure and handling follow the
     * other copiers.
     */
    private fun migrateBlocks(sourceConn: Connection, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        val insertSql = insertIgnore(isMySQL, "axocore_blocks",
            "uuid, blocked_uuid, created_at",
            "?, ?, ?")
        try {
            sourceConn.createStatement().use { s ->
                s.executeQuery("SELECT * FROM player_blocks").use { rs ->
                    targetConn.prepareStatement(insertSql).use { ps ->
                        while (rs.next()) {
                            // Both sides of a block are required. A row missing either uuid is
                            // skipped. The older version wrote the blocker as `blocker_uuid`.
                            val uuid = optString(rs, "uuid") ?: optString(rs, "blocker_uuid") ?: continue
                            val blocked = optString(rs, "blocked_uuid") ?: continue
                            
                            // A missing creation time becomes now, and second values are scaled to
                            // milliseconds.
                            val createdO = optLong(rs, "created_at", System.currentTimeMillis())
                            val createdAt = if (createdO < 10_000_000_000L && createdO >= 1L) createdO * 1000L else createdO

                            ps.setString(1, uuid)
                            ps.setString(2, blocked)
                            ps.setLong(3, createdAt)

                            val modified = ps.executeUpdate()
                            if (modified > 0) count++
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar bloqueos: ${e.message}")
        }
        return count
    }

    // -------------------------------------------------------------------------
    // Migración desde Archivos YAML
    // -------------------------------------------------------------------------

    private fun migrateWarpsYaml(file: File, targetConn: Connection, isMySQL: Boolean, logger: Logger): Int {
        var count = 0
        try {
            // A file without a warps section returns 0 before any statement is prepared.
            val config = YamlConfiguration.loadConfiguration(file)
            val warpsSec = config.getConfigurationSection("warps") ?: return 0

            val insertSql = insertIgnore(isMySQL, "axocore_warps",
                "name, world, x, y, z, yaw, pitch, permission, icon_material, created_at",
                "?, ?, ?, ?, ?, ?, ?, ?, ?, ?")
            targetConn.prepareStatement(insertSql).use { ps ->
                for (name in warpsSec.getKeys(false)) {
                    val path = "warps.$name"
                    // Entries without a world are skipped. Missing numbers read as 0.0 through
                    // getDouble, and yaw and pitch are narrowed to float.
                    val world = config.getString("$path.world") ?: continue
                    val x = config.getDouble("$path.x")
                    val y = config.getDouble("$path.y")
                    val z = config.getDouble("$path.z")
                    val yaw = config.getDouble("$path.yaw").toFloat()
                    val pitch = config.getDouble("$path.pitch").toFloat()
                    val permission = config.getString("$path.permission")
                    // icon is preferred over icon_material. Both the icon and the permission may
                    // be null.
                    val iconMaterial = config.getString("$path.icon") ?: config.getString("$path.icon_material")
                    // The YAML carries no creation time, so each warp is stamped with the moment
                    // of migration.
                    val createdAt = System.currentTimeMillis()

                    ps.setString(1, name)
                    ps.setString(2, world)
                    ps.setDouble(3, x)
                    ps.setDouble(4, y)
                    ps.setDouble(5, z)
                    ps.setFloat(6, yaw)
                    ps.setFloat(7, pitch)
                    ps.setString(8, permission)
                    ps.setString(9, iconMaterial)
                    ps.setLong(10, createdAt)

                    val modified = ps.executeUpdate()
                    // Ignored duplicates return 0 and are not counted.
                    if (modified > 0) count++
                }
            }
        } catch (e: Exception) {
            // An error mid-loop ends the file, and the count reached so far is returned.
            logger.warning("[Migración] Error al migrar warps.yml: ${e.message}")
        }
        return count
    }

    /**
     * Returns true only after the upsert ran, and false when the file has no recognised spawn path
     * or the write failed.
     */
    private fun migrateSpawnYaml(file: File, targetConn: Connection, isMySQL: Boolean, logger: Logger): Boolean {
        try {
            val config = YamlConfiguration.loadConfiguration(file)
            // spawns.default is checked before spawn, so a file holding both uses spawns.default.
            val path = when {
                config.contains("spawns.default.world") -> "spawns.default"
                config.contains("spawn.world") -> "spawn"
                else -> null
            }
            
            if (path == null) return false
            
            // A path whose world is not a string leaves the spawn unmigrated.
            val world = config.getString("$path.world") ?: return false
            val x = config.getDouble("$path.x")
            val y = config.getDouble("$path.y")
            val z = config.getDouble("$path.z")
            val yaw = config.getDouble("$path.yaw").toFloat()
            val pitch = config.getDouble("$path.pitch").toFloat()

            // Unlike the insert-if-absent copiers, both forms overwrite the row with id 'default'.
            // Migrating spawn.yml therefore replaces any spawn already stored in the target.
            val insertSql = if (isMySQL) {
                "INSERT INTO axocore_spawn (id, world, x, y, z, yaw, pitch)\n" +
                "VALUES ('default', ?, ?, ?, ?, ?, ?)\n" +
                "ON DUPLICATE KEY UPDATE world=VALUES(world), x=VALUES(x), y=VALUES(y), z=VALUES(z), yaw=VALUES(yaw), pitch=VALUES(pitch)"
            } else {
                "INSERT OR REPLACE INTO axocore_spawn (id, world, x, y, z, yaw, pitch) VALUES ('default', ?, ?, ?, ?, ?, ?)"
            }

            // The affected-row count is not inspected; reaching the return means the statement ran
            // without throwing.
            targetConn.prepareStatement(insertSql).use { ps ->
                ps.setString(1, world)
                ps.setDouble(2, x)
                ps.setDouble(3, y)
                ps.setDouble(4, z)
                ps.setFloat(5, yaw)
                ps.setFloat(6, pitch)
                ps.executeUpdate()
            }
            return true
        } catch (e: Exception) {
            logger.warning("[Migración] Error al migrar spawn.yml: ${e.message}")
            return false
        }
    }

    // -------------------------------------------------------------------------
    // Ayudantes de base de datos
    // -------------------------------------------------------------------------

    private fun hasAnyLegacyTable(conn: Connection): Boolean {
        // These names mirror the tables migrateDatabase checks. A table added there but not here
        // would not, by itself, trigger the automatic path.
        val legacy = listOf(
            "player_records",
            "player_homes",
            "player_kits",
            "player_cooldowns",
            "player_punishments",
            "jails",
            "jailed_players",
            "player_blocks"
        )
        for (table in legacy) {
            // The loop stops at the first table found, since one is enough to start
            // migrateDatabase.
            if (tableExists(conn, table)) return true
        }
        return false
    }

    /**
     * Looks the table up through JDBC metadata with any catalog, any schema and any table type. It
     * tries the exact name first, then the upper-case form for drivers that report unquoted names
     * that way. A SQLException counts as absent.
     */
    private fun tableExists(conn: Connection, tableName: String): Boolean {
        try {
            conn.metaData.getTables(null, null, tableName, null).use { rs ->
                if (rs.next()) return true
            }
            // Reintentar con el nombre en mayúsculas
            conn.metaData.getTables(null, null, tableName.uppercase(), null).use { rs ->
                if (rs.next()) return true
            }
        } catch (_: SQLException) {
            return false
        }
        return false
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeated calls harmless, and the same DDL serves both
     * dialects. If creation fails, the error is swallowed, and the marker insert later fails
     * silently too.
     */
    private fun ensureMigrationTable(conn: Connection, isMySQL: Boolean) {
        try {
            conn.createStatement().use { s ->
                s.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS axocore_migrations (
                        migration_id VARCHAR(64) PRIMARY KEY,
                        migrated_at BIGINT NOT NULL
                    )
                """.trimIndent())
            }
        } catch (_: Exception) {
            // Ignorar silenciosamente
        }
    }

    /**
     * Answers false when the table is missing or on any error, so an unreadable marker leads to
     * the automatic migration being attempted.
     */
    private fun hasMigrationMarker(conn: Connection, migrationId: String): Boolean {
        return try {
            // Checked first so the SELECT is never sent against a table that does not exist yet.
            if (!tableExists(conn, "axocore_migrations")) return false
            conn.prepareStatement("SELECT 1 FROM axocore_migrations WHERE migration_id = ? LIMIT 1").use { ps ->
                ps.setString(1, migrationId)
                ps.executeQuery().use { rs ->
                    rs.next()
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Uses a plain INSERT. A second write of the same id fails on the primary key and is
     * swallowed, which keeps the first timestamp.
     */
    private fun markMigrationDone(conn: Connection, migrationId: String) {
        try {
            conn.prepareStatement("INSERT INTO axocore_migrations (migration_id, migrated_at) VALUES (?, ?)").use { ps ->
                ps.setString(1, migrationId)
                ps.setLong(2, System.currentTimeMillis())
                ps.executeUpdate()
            }
        } catch (_: Exception) {
            // Ignorar si ya existe
        }
    }

    /**
     * Matches the label or the underlying name case-insensitively. The metadata is scanned on
     * every call, which means once per field per row in the copiers.
     */
    private fun hasColumn(rs: ResultSet, columnName: String): Boolean {
        val meta = rs.metaData
        val cols = meta.columnCount
        for (i in 1..cols) {
            if (meta.getColumnLabel(i).equals(columnName, ignoreCase = true) ||
                meta.getColumnName(i).equals(columnName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * An absent column and an SQL NULL value both yield def.
     */
    private fun optString(rs: ResultSet, col: String, def: String? = null): String? {
        return if (hasColumn(rs, col)) rs.getString(col) ?: def else def
    }

    /**
     * An absent column yields def, but a present NULL yields 0 from getLong rather than def. The
     * same holds for optDouble and optFloat.
     */
    private fun optLong(rs: ResultSet, col: String, def: Long = 0L): Long {
        return if (hasColumn(rs, col)) rs.getLong(col) else def
    }

    private fun optDouble(rs: ResultSet, col: String, def: Double = 0.0): Double {
        return if (hasColumn(rs, col)) rs.getDouble(col) else def
    }

    private fun optFloat(rs: ResultSet, col: String, def: Float = 0.0f): Float {
        return if (hasColumn(rs, col)) rs.getFloat(col) else def
    }

    /**
     * A Boolean is returned as is and any non-zero number counts as true, so 1/0 integer flags
     * work. NULL and other types, such as text, give def.
     */
    private fun optBoolean(rs: ResultSet, col: String, def: Boolean = false): Boolean {
        return if (hasColumn(rs, col)) {
            val o = rs.getObject(col)
            when (o) {
                is Boolean -> o
                is Number -> o.toInt() != 0
                else -> def
            }
        } else {
            def
        }
    }
}
