/*
 * StorageService opens one Hikari connection pool for either MySQL or a local SQLite file, chosen
 * from config, then creates the schema and hands itself to LegacyAxoCoreMigrator. initialize must
 * run first, because it is the only place the pool is built. After that, getConnection lends
 * pooled connections, and executeAsync runs a block on the scheduler's async path with a
 * connection that is closed afterward. shutdown closes the pool, and from then on getConnection
 * throws instead of handing out connections.
 */
package org.bralevan.axocore.core.database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.SQLException
import org.bralevan.axocore.core.migration.LegacyAxoCoreMigrator
import org.bralevan.axocore.core.scheduler.Scheduler
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.plugin.Plugin

class StorageService(
    private val plugin: Plugin,
    private val scheduler: Scheduler
) {
    /**
     * Null until initialize runs. shutdown closes the pool but does not clear this field, so
     * getConnection tells the two states apart with the isClosed check.
     */
    private var dataSource: HikariDataSource? = null
    /**
     * Set from config on each initialize. It picks the JDBC URL branch and the auto-increment
     * keyword, and other code can read it to pick a SQL dialect.
     */
    var isMySQL: Boolean = false
        private set

    fun initialize(config: FileConfiguration) {
        // The type is uppercased, so "mysql" and "MySql" both select MySQL. Any other value, such
        // as "postgres", falls through to the SQLite branch.
        val type = config.getString("database.type", "SQLITE")!!.uppercase()
        isMySQL = type == "MYSQL"

        val hikariConfig = HikariConfig()
        hikariConfig.poolName = "AxoCore-Pool"

        if (isMySQL) {
            // ----------- CONFIGURACIÓN MYSQL -----------
            val host = config.getString("database.mysql.host", "localhost")
            val port = config.getInt("database.mysql.port", 3306)
            val database = config.getString("database.mysql.database", "axocore")
            val user = config.getString("database.mysql.username", "root")
            val pass = config.getString("database.mysql.password", "")
            val ssl = config.getBoolean("database.mysql.ssl", false)

            hikariConfig.jdbcUrl =
                "jdbc:mysql://$host:$port/$database?useSSL=$ssl&allowPublicKeyRetrieval=true&characterEncoding=utf8"
            hikariConfig.username = user
            hikariConfig.password = pass
            hikariConfig.driverClassName = "com.mysql.cj.jdbc.Driver"

            // MySQL soporta pools más grandes
            hikariConfig.maximumPoolSize = config.getInt("database.mysql.pool-size", 10)
            hikariConfig.minimumIdle = 2
            // Hikari takes milliseconds: 30000 is a 30 s wait to borrow a connection, 600000 is 10
            // min before an idle connection is retired, and 1800000 is a 30 min maximum connection
            // lifetime.
            hikariConfig.connectionTimeout = 30000
            hikariConfig.idleTimeout = 600000
            hikariConfig.maxLifetime = 1800000
        } else {
            // ----------- CONFIGURACIÓN SQLITE -----------
            if (!plugin.dataFolder.exists()) {
                Files.createDirectories(plugin.dataFolder.toPath())
            }
            val dataFolder = File(plugin.dataFolder, "data")
            // A plain file named data would make createDirectories fail below, so it is moved
            // aside to a name like data_backup_ followed by the current epoch millis.
            if (dataFolder.exists() && !dataFolder.isDirectory) {
                plugin.logger.warning("El archivo 'data' no es un directorio. Renombrándolo...")
                dataFolder.renameTo(File(plugin.dataFolder, "data_backup_${System.currentTimeMillis()}"))
            }
            if (!dataFolder.exists()) {
                Files.createDirectories(dataFolder.toPath())
            }

            val dbFile = File(dataFolder, "database.db")
            val legacyRootDb = File(plugin.dataFolder, "database.db")
            // The copy only happens when data/database.db is missing or zero bytes and the root
            // database.db is a non-empty regular file, so a populated data/database.db is never
            // overwritten. The root file is copied, not moved, and a failed copy is only logged,
            // so startup carries on.
            if ((!dbFile.exists() || dbFile.length() == 0L) && legacyRootDb.isFile && legacyRootDb.length() > 0L) {
                try {
                    plugin.logger.info("Copiando base de datos preexistente desde ${legacyRootDb.name} hacia data/database.db...")
                    Files.copy(legacyRootDb.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (e: Exception) {
                    plugin.logger.warning("No se pudo copiar la base de datos de la raíz: ${e.message}")
                }
            }
            // Failure here is only logged. The SQLite driver creates the file itself when it first
            // connects to a missing path.
            if (!dbFile.exists()) {
                try {
                    dbFile.createNewFile()
                } catch (e: Exception) {
                    plugin.logger.warning("No se pudo pre-crear el archivo database.db: ${e.message}")
                }
            }

            // The absolute path keeps the URL independent of the server's working directory.
            hikariConfig.jdbcUrl = "jdbc:sqlite:${dbFile.absolutePath}"
            hikariConfig.driverClassName = "org.sqlite.JDBC"

            // SQLite no soporta concurrencia real, minimizamos conexiones
            hikariConfig.maximumPoolSize = 1
            // With maximumPoolSize 1 above, every caller borrows the same single connection in
            // turn. Code that holds one connection and asks getConnection for another waits until
            // Hikari's borrow timeout expires. SELECT 1 is the query Hikari uses to validate that
            // connection.
            hikariConfig.connectionTestQuery = "SELECT 1"
            
            // SQLite specific optimization
            hikariConfig.addDataSourceProperty("journal_mode", "WAL")
            // These are passed to the SQLite driver as connection properties. WAL lets reads
            // proceed alongside a write, and NORMAL syncs to disk less often than FULL.
            hikariConfig.addDataSourceProperty("synchronous", "NORMAL")
        }

        // Building the data source opens the pool at once. If it fails here, the exception leaves
        // initialize before any tables are created or migration runs.
        dataSource = HikariDataSource(hikariConfig)
        plugin.logger.info("Base de datos (${if (isMySQL) "MySQL" else "SQLite"}) conectada correctamente.")

        // Tables are created before the migrator is handed this service so that it finds the
        // schema in place. createTables logs and swallows SQLException, so migration is still
        // attempted even if schema creation failed.
        createTables()
        
        // Auto-migración al inicializar
        LegacyAxoCoreMigrator.checkAndMigrateAuto(plugin, this)
    }

    /**
     * Throws SQLException before initialize or after shutdown. The caller owns the returned
     * connection and must close it, as createTables and executeAsync do with use, or the single
     * SQLite connection is never returned to the pool.
     */
    fun getConnection(): Connection {
        val ds = dataSource ?: throw SQLException("Base de datos no inicializada.")
        if (ds.isClosed) throw SQLException("El pool de conexiones está cerrado.")
        return ds.connection
    }

    /**
     * Returns immediately, and nothing the block computes comes back, so callers must pass results
     * on themselves. use closes the connection whether the block returns or throws. Only
     * SQLException, including the not-initialized or closed-pool cases, is caught and logged; any
     * other exception propagates to the scheduler's task.
     */
    fun executeAsync(block: (Connection) -> Unit) {
        scheduler.runAsync {
            try {
                getConnection().use(block)
            } catch (e: SQLException) {
                plugin.logger.severe("Error ejecutando operación asíncrona de base de datos: ${e.message}")
            }
        }
    }

    private fun createTables() {
        // SQLite accepts AUTOINCREMENT only directly after INTEGER PRIMARY KEY, which is how the
        // id columns below are declared. MySQL spells the same feature AUTO_INCREMENT.
        val autoIncrement = if (isMySQL) "AUTO_INCREMENT" else "AUTOINCREMENT"
        
        // Every CREATE runs on one connection and one statement in order. The first SQLException
        // skips the remaining tables and lands in the outer catch, while earlier CREATE IF NOT
        // EXISTS results stay in place.
        try {
            getConnection().use { conn ->
                conn.createStatement().use { stmt ->
                    // 1. PLAYER PROFILES (Economy + Preferences)
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_players (
                            uuid VARCHAR(36) PRIMARY KEY,
                            name VARCHAR(16) NOT NULL,
                            balance DOUBLE NOT NULL DEFAULT 0.0,
                            walk_speed FLOAT NOT NULL DEFAULT 1.0,
                            fly_speed FLOAT NOT NULL DEFAULT 1.0,
                            god_mode BOOLEAN NOT NULL DEFAULT 0,
                            fly_mode BOOLEAN NOT NULL DEFAULT 0,
                            chat_enabled BOOLEAN NOT NULL DEFAULT 1,
                            pm_enabled BOOLEAN NOT NULL DEFAULT 1,
                            mentions_enabled BOOLEAN NOT NULL DEFAULT 1,
                            socialspy_enabled BOOLEAN NOT NULL DEFAULT 0,
                            pay_enabled BOOLEAN NOT NULL DEFAULT 1,
                            teleport_enabled BOOLEAN NOT NULL DEFAULT 1,
                            announcements_enabled BOOLEAN NOT NULL DEFAULT 1,
                            nickname VARCHAR(64),
                            last_seen BIGINT NOT NULL,
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // 2. HOMES
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_homes (
                            id INTEGER PRIMARY KEY $autoIncrement,
                            uuid VARCHAR(36) NOT NULL,
                            name VARCHAR(32) NOT NULL,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            created_at BIGINT NOT NULL,
                            icon VARCHAR(64),
                            UNIQUE (uuid, name)
                        );
                    """)

                    // 3. WARPS
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_warps (
                            name VARCHAR(32) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            permission VARCHAR(64),
                            icon_material VARCHAR(64),
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // 4. KITS CLAIMED
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_kits_claimed (
                            uuid VARCHAR(36) NOT NULL,
                            kit_id VARCHAR(32) NOT NULL,
                            last_claimed BIGINT NOT NULL,
                            one_time_claimed BOOLEAN NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, kit_id)
                        );
                    """)

                    // 5. COOLDOWNS
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_cooldowns (
                            uuid VARCHAR(36) NOT NULL,
                            command_key VARCHAR(64) NOT NULL,
                            expires_at BIGINT NOT NULL,
                            PRIMARY KEY (uuid, command_key)
                        );
                    """)

                    // 6. PUNISHMENTS
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_punishments (
                            id INTEGER PRIMARY KEY $autoIncrement,
                            target_uuid VARCHAR(36) NOT NULL,
                            target_name VARCHAR(16) NOT NULL,
                            staff_uuid VARCHAR(36),
                            staff_name VARCHAR(16) NOT NULL,
                            type VARCHAR(16) NOT NULL,
                            reason TEXT NOT NULL,
                            created_at BIGINT NOT NULL,
                            expires_at BIGINT NOT NULL,
                            active BOOLEAN NOT NULL DEFAULT 1
                        );
                    """)

                    // 7. JAILS definitions
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_jails (
                            name VARCHAR(32) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL,
                            created_at BIGINT NOT NULL
                        );
                    """)

                    // 8. JAILED PLAYERS
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_jailed_players (
                            uuid VARCHAR(36) PRIMARY KEY,
                            jail_name VARCHAR(32) NOT NULL,
                            staff_name VARCHAR(16) NOT NULL,
                            reason TEXT NOT NULL,
                            jailed_at BIGINT NOT NULL,
                            expires_at BIGINT NOT NULL,
                            prev_world VARCHAR(64),
                            prev_x DOUBLE,
                            prev_y DOUBLE,
                            prev_z DOUBLE,
                            prev_yaw FLOAT,
                            prev_pitch FLOAT
                        );
                    """)

                    // 9. BLOCKED PLAYERS
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_blocks (
                            uuid VARCHAR(36) NOT NULL,
                            blocked_uuid VARCHAR(36) NOT NULL,
                            created_at BIGINT NOT NULL,
                            PRIMARY KEY (uuid, blocked_uuid)
                        );
                    """)

                    // 10. SPAWN
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS axocore_spawn (
                            id VARCHAR(16) PRIMARY KEY,
                            world VARCHAR(64) NOT NULL,
                            x DOUBLE NOT NULL,
                            y DOUBLE NOT NULL,
                            z DOUBLE NOT NULL,
                            yaw FLOAT NOT NULL,
                            pitch FLOAT NOT NULL
                        );
                    """)

                    // Optional safety for existing tables: add the column if it doesn't exist
                    try {
                        // On a database created by the CREATE above, icon already exists and this
                        // ALTER fails. On an older axocore_homes without that column it adds it.
                        // Any exception here is ignored, so the method continues either way.
                        stmt.executeUpdate("ALTER TABLE axocore_homes ADD COLUMN icon VARCHAR(64)")
                    } catch (e: Exception) {
                        // Column likely already exists
                    }
                }
            }
        } catch (e: SQLException) {
            // Only logged, so initialize continues to the migrator even when schema creation
            // failed.
            plugin.logger.severe("Error al crear tablas en base de datos: ${e.message}")
        }
    }

    /**
     * Safe to call repeatedly: it does nothing before initialize, when dataSource is null, or
     * after the first close, when isClosed is true. After it runs, getConnection and executeAsync
     * fail with the closed-pool SQLException.
     */
    fun shutdown() {
        dataSource?.let {
            if (!it.isClosed) {
                it.close()
                plugin.logger.info("Conexiones de StorageService cerradas correctamente.")
            }
        }
    }
}
