/*
 * Builds data in the older layout: an SQLite file with the old tables, plus warps.yml and
 * spawn.yml. It checks that the migration fills the axocore_* tables and that the services act on
 * the result. Three tests cover the automatic migration at startup, the command with a path and
 * the command with no path. Counts come from the plugin's own StorageService, so they reflect
 * whatever storage the running server uses.
 */
package org.bralevan.axocore.core.migration

import java.io.File
import java.nio.charset.StandardCharsets
import java.sql.DriverManager
import java.util.UUID
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bralevan.axocore.api.AxoCoreProvider
import org.bralevan.axocore.core.database.StorageService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Datos de la versión anterior (la base de datos con las tablas player_*, jails y jailed_players,
 * warps.yml y spawn.yml) migrados al arrancar y con /axocore migrate legacy; lo migrado se compara
 * con las tablas axocore_* y con lo que ven los jugadores.
 */
class LegacyMigrationTest : ServerTest() {
    /**
     * Plugin data folder inside the temporary directory.
     */
    private val plugin get() = File(dir, "plugins/AxoCore")

    /**
     * Offline-mode servers derive a player's UUID from "OfflinePlayer:" plus the name, so these
     * rows match the players who join later.
     */
    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(StandardCharsets.UTF_8)).toString()

    /** La base de datos antigua en [db], y warps.yml y spawn.yml en [folder]. */
    private fun writeLegacy(db: File, folder: File) {
        // SQLite creates the file but not missing folders, so the parent must exist first.
        db.parentFile.mkdirs()
        // Three players: one with homes, a kit, a cooldown and a block; one banned; one jailed.
        val (viejo, antiguo, preso) = listOf(uuid("Viejo"), uuid("Antiguo"), uuid("Preso"))
        // Timestamps in seconds; now + 3600 therefore lies one hour ahead.
        val now = System.currentTimeMillis() / 1000
        // Opening a jdbc:sqlite URL on a missing file creates it.
        DriverManager.getConnection("jdbc:sqlite:${db.absolutePath}").use { conn ->
            fun insert(table: String, vararg row: Any?) =
                conn.prepareStatement("INSERT INTO $table VALUES (${row.joinToString { "?" }})").use { ps ->
                    row.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                    // The helper builds one ? per value and binds them by 1-based position, so
                    // each call must list values in table column order.
                    ps.executeUpdate()
                }
            // Only the legacy schema is created here; the plugin's own tables appear when it
            // starts.
            conn.createStatement().use { s ->
                s.executeUpdate("CREATE TABLE player_records (uuid TEXT PRIMARY KEY, name TEXT, balance REAL, updated_at INTEGER)")
                s.executeUpdate("CREATE TABLE player_homes (uuid TEXT, name TEXT, world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, created_at INTEGER)")
                s.executeUpdate("CREATE TABLE player_kits (uuid TEXT, kit TEXT, last_claim INTEGER)")
                s.executeUpdate("CREATE TABLE player_cooldowns (uuid TEXT, command TEXT, expiry INTEGER)")
                s.executeUpdate("CREATE TABLE player_punishments (id INTEGER PRIMARY KEY, target_uuid TEXT, target_name TEXT, staff_uuid TEXT, " +
                    "staff_name TEXT, type TEXT, reason TEXT, created_at INTEGER, duration_seconds INTEGER, expires_at INTEGER, active INTEGER, extra_data TEXT)")
                s.executeUpdate("CREATE TABLE jails (name TEXT PRIMARY KEY, world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, created_at INTEGER)")
                s.executeUpdate("CREATE TABLE jailed_players (uuid TEXT PRIMARY KEY, jail_name TEXT, staff_name TEXT, reason TEXT, jailed_at INTEGER, " +
                    "expires_at INTEGER, prev_world TEXT, prev_x REAL, prev_y REAL, prev_z REAL, prev_yaw REAL, prev_pitch REAL)")
                s.executeUpdate("CREATE TABLE player_blocks (blocker_uuid TEXT, blocked_uuid TEXT, created_at INTEGER)")
            }
            // These three rows are the 3 players counted in legacyCounts.
            insert("player_records", viejo, "Viejo", 1500.5, now)
            insert("player_records", antiguo, "Antiguo", 20.0, now)
            insert("player_records", preso, "Preso", 0.0, now)
            // Two homes for the same player give the count of 2; base has yaw 90, checked later
            // after /home.
            insert("player_homes", viejo, "base", "world", 10.0, 70.0, -10.0, 90.0, 0.0, now)
            insert("player_homes", viejo, "mina", "world", -200.0, 12.0, 300.0, 0.0, 0.0, now)
            insert("player_kits", viejo, "starter", now)
            // The cooldown still has an hour to run when the test executes.
            insert("player_cooldowns", viejo, "rtp", now + 3600)
            // Duration and expiry are 0 with active set to 1; the join check expects a kick, so
            // this row must come through as a standing ban.
            insert("player_punishments", 1, antiguo, "Antiguo", null, "Consola", "BAN", "Hacks", now, 0, 0, 1, null)
            insert("jails", "celda", "world", 50.0, 60.0, 50.0, 0.0, 0.0, now)
            // Expiry 0 and a previous location of 0 64 0; the player must appear at the jail, 50
            // 60 50, on joining.
            insert("jailed_players", preso, "celda", "Consola", "Robo", now, 0, "world", 0.0, 64.0, 0.0, 0.0, 0.0)
            // The first player blocks the second, checked through the public API after migration.
            insert("player_blocks", viejo, antiguo, now)
        }
        // The warp carries yaw 180, which must survive into the teleport target.
        File(folder, "warps.yml").writeText("warps:\n  mercado:\n    world: world\n    x: 120.5\n    y: 65.0\n    z: -40.5\n    yaw: 180.0\n")
        // The spawn has no yaw, so the expected location shows yaw 0.0.
        File(folder, "spawn.yml").writeText("spawn:\n  world: world\n  x: 0.5\n  y: 100.0\n  z: 0.5\n")
    }

    /**
     * The row count goes through the running plugin's connection, not a separate SQLite handle.
     */
    private fun count(table: String): Int = server.service<StorageService>().getConnection().use { conn ->
        conn.createStatement().use { s -> s.executeQuery("SELECT COUNT(*) FROM $table").use { rs -> rs.next(); rs.getInt(1) } }
    }

    /** Filas de cada tabla axocore_*, con la etiqueta del informe de /axocore migrate. */
    private fun tables(): Map<String, Int> = mapOf(
        "Jugadores migrados" to "players", "Casas (Homes)" to "homes", "Warps" to "warps", "Kits reclamados" to "kits_claimed",
        "Sanciones (Bans/Mutes)" to "punishments", "Cárceles" to "jails", "Jugadores en cárcel" to "jailed_players",
        "Bloqueos (/ignore)" to "blocks", "Cooldowns" to "cooldowns"
    ).mapValues { count("axocore_${it.value}") }

    /** Lo que escribe [writeLegacy]: 3 jugadores, 2 casas y uno de todo lo demás. */
    private val legacyCounts = mapOf(
        "Jugadores migrados" to 3, "Casas (Homes)" to 2, "Warps" to 1, "Kits reclamados" to 1, "Sanciones (Bans/Mutes)" to 1,
        "Cárceles" to 1, "Jugadores en cárcel" to 1, "Bloqueos (/ignore)" to 1, "Cooldowns" to 1
    )

    /**
     * Legacy files are written before the first start, so only the automatic migration can import
     * them.
     */
    @Test
    fun `al arrancar migra la base de datos antigua, warps yml y spawn yml una sola vez`() {
        // Here the old database sits directly in the plugin folder next to the YAML files.
        writeLegacy(File(plugin, "database.db"), plugin)
        server = TestServer(dir).start()
        // The startup log must report the same numbers that writeLegacy inserted.
        assertTrue(server.output().contains("[INFO] [AxoCore]  > Registros migrados: 3 jugadores, 2 casas, 1 warps, 1 kits, 1 sanciones."))
        // The table counts must equal legacyCounts exactly, so nothing is dropped or doubled.
        assertEquals(legacyCounts, tables())

        // Lo migrado, en los servicios: ban, cárcel, saldo, hogar, warp, spawn, kit reclamado y bloqueo
        assertTrue(server.run("join Antiguo").contains("[Antiguo kicked] Motivo: Hacks"))
        // Joining applies the jail, so the jailed player is moved to the cell.
        server.run("join Preso")
        assertEquals("world 50.0 60.0 50.0 yaw 0.0 pitch 0.0", server.location("Preso"))
        server.run("join Viejo")
        // 1500.5 is shown formatted as $1,500.50.
        assertEquals(listOf("AxoCore » Tu saldo: $1,500.50"), server.said("Viejo", "cmd Viejo /balance"))
        // Each teleport is followed by 60 ticks so a delayed teleport has completed.
        server.run("cmd Viejo /home base", "tick 60")
        assertEquals("world 10.0 70.0 -10.0 yaw 90.0 pitch 0.0", server.location("Viejo"))
        server.run("cmd Viejo /warp mercado", "tick 60")
        assertEquals("world 120.5 65.0 -40.5 yaw 180.0 pitch 0.0", server.location("Viejo"))
        // The spawn takes the migrated coordinates 0.5 100 0.5.
        server.run("cmd Viejo /spawn", "tick 60")
        assertEquals("world 0.5 100.0 0.5 yaw 0.0 pitch 0.0", server.location("Viejo"))
        // The claim recorded a moment ago blocks the kit, and single requires exactly one reply
        // line.
        assertTrue(server.said("Viejo", "cmd Viejo /kit starter").single().contains("Debes esperar"))
        // The block is checked through AxoCoreProvider, the API other plugins use.
        assertTrue(AxoCoreProvider.get().blocks().isBlocked(UUID.fromString(uuid("Viejo")), UUID.fromString(uuid("Antiguo"))))

        // Al reiniciar no se vuelve a migrar
        server.restart()
        // The ban count stays at 1; importing again at startup would add a second row.
        assertEquals(1, count("axocore_punishments"))
    }

    @Test
    fun `migrate legacy con ruta importa otra carpeta y su informe cuadra con las tablas`() {
        // The folder name contains a space, and this time the database lives in a data subfolder.
        val old = File(dir, "copia antigua/AxoCore")
        // These files sit outside the plugin folder, so startup does not import them.
        writeLegacy(File(old, "data/database.db"), old)
        // Only the explicit command below can bring the data in.
        server = TestServer(dir).start()
        // A line without the cmd prefix runs from the console, whose replies are tagged [console].
        val report = server.run("/axocore migrate legacy ${old.absolutePath}").filter { it.startsWith("[console]  • ") }
        // Each report line "label: value" becomes a map entry, so it can be compared with
        // legacyCounts.
        val counts = report.associate { it.removePrefix("[console]  • ").substringBefore(": ") to it.substringAfter(": ") }
        // The total is 3 + 2 + 7 × 1 = 12 table rows plus the spawn, giving 13.
        assertEquals(legacyCounts.mapValues { "${it.value}" } + mapOf("Spawn" to "✔ Actualizado", "Total registros importados" to "13"), counts)
        // The report and the tables must agree.
        assertEquals(legacyCounts, tables())
        // Una segunda migración de la misma carpeta no repite ninguna fila, tampoco las sanciones
        server.run("/axocore migrate legacy ${old.absolutePath}")
        // After the second import the counts are unchanged.
        assertEquals(legacyCounts, tables())

        // Warps y spawn se recargan al momento; el resto, al entrar el jugador o al reiniciar
        server.run("join Viejo", "cmd Viejo /warp mercado", "tick 60")
        // The warp works before any restart.
        assertEquals("world 120.5 65.0 -40.5 yaw 180.0 pitch 0.0", server.location("Viejo"))
        // The balance shows because the player first joined after the import.
        assertEquals(listOf("AxoCore » Tu saldo: $1,500.50"), server.said("Viejo", "cmd Viejo /balance"))
        // The ban must hold after a restart too.
        server.restart()
        // The migrated ban must still kick after the restart.
        assertTrue(server.run("join Antiguo").contains("[Antiguo kicked] Motivo: Hacks"))
    }

    /**
     * With no path the command reads the plugin folder itself.
     */
    @Test
    fun `migrate legacy sin ruta importa los archivos de la carpeta del plugin`() {
        // The server starts with no legacy files, so startup migrates nothing.
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve")
        // The warp file is written after startup, so only the command can import it.
        File(plugin, "warps.yml").writeText("warps:\n  mercado:\n    world: world\n    x: 120.5\n    y: 65.0\n    z: -40.5\n")
        // The report lists exactly one warp.
        assertTrue(server.said("Steve", "cmd Steve /axocore migrate legacy").contains(" • Warps: 1"))
        // The imported warp is listed immediately, without a restart.
        assertEquals(listOf("AxoCore » Warps disponibles: mercado"), server.said("Steve", "cmd Steve /warp"))
    }
}
