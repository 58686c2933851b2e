/*
 * Runs the plugin in MySQL mode against a local database server, each test on a freshly created
 * database. Setup creates the database and rewrites config.yml before the server starts. The test
 * then writes a home and a balance, restarts and reads them both with SQL and in game. Teardown
 * stops the server before dropping the database.
 */
package org.bralevan.axocore.core.database

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Modo MySQL contra el MariaDB de esta máquina (127.0.0.1, usuario axocore, como lo prepara .ci/run);
 * cada prueba usa una base de datos propia que borra al terminar.
 */
class MySqlStorageTest : ServerTest() {
    /**
     * nanoTime makes the name unique per test instance, so repeated or parallel runs never share
     * or drop another run's tables.
     */
    private val database = "axocore_test_${System.nanoTime()}"

    /**
     * The default empty name connects without selecting a schema, which CREATE DATABASE and DROP
     * DATABASE need.
     */
    private fun connect(db: String = ""): Connection =
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/$db", "axocore", "axocore")

    @BeforeEach
    fun start() {
        // The database must exist before the plugin starts, because the plugin connects while
        // enabling.
        connect().use { it.createStatement().use { s -> s.executeUpdate("CREATE DATABASE $database") } }
        val config = File(dir, "plugins/AxoCore/config.yml")
        config.parentFile.mkdirs()
        // Each replace only matches the exact default line in the built config.yml; if a default
        // changes, that setting keeps its original value.
        config.writeText(File("target/classes/config.yml").readText()
            .replace("type: SQLITE", "type: MYSQL").replace("host: localhost", "host: 127.0.0.1")
            .replace("database: axocore", "database: $database").replace("username: root", "username: axocore")
            .replace("password: ''", "password: axocore"))
        server = TestServer(dir).start()
    }

    @AfterEach
    override fun stop() {
        // The server stops first so the plugin's connections are closed before the database is
        // dropped.
        super.stop()
        connect().use { it.createStatement().use { s -> s.executeUpdate("DROP DATABASE $database") } }
    }

    @Test
    fun `arranca en MySQL y un hogar y un saldo se guardan y se leen tras reiniciar`() {
        assertTrue(server.output().contains("[INFO] [AxoCore] Base de datos (MySQL) conectada correctamente."))
        // The player moves to 10 70 -10 before /sethome, so the saved home has known coordinates
        // to compare.
        server.run("join Steve", "op Steve", "move Steve 10 70 -10", "cmd Steve /sethome casa", "cmd Steve /eco give Steve 250")
        // After the restart the values can only come from the database, not from memory.
        server.restart()

        // The join by uuid proves the balance row and the home row belong to the same player.
        connect(database).use { conn ->
            conn.prepareStatement("SELECT p.balance, h.name, h.x FROM axocore_players p JOIN axocore_homes h ON h.uuid = p.uuid WHERE p.name = ?").use { ps ->
                ps.setString(1, "Steve")
                // rs.next() must be true, meaning at least one matching row exists.
                ps.executeQuery().use { rs ->
                    assertTrue(rs.next())
                    assertEquals(listOf<Any>(250.0, "casa", 10.0), listOf(rs.getDouble(1), rs.getString(2), rs.getDouble(3)))
                }
            }
        }
        // No SQLite file means the plugin did not fall back to local storage.
        assertFalse(File(dir, "plugins/AxoCore/data/database.db").exists())

        // The restart disconnected the player, so they rejoin and move away from the home to make
        // the teleport visible.
        server.run("join Steve", "move Steve 0 64 0")
        assertEquals(listOf("AxoCore » Tu saldo: $250.00"), server.said("Steve", "cmd Steve /balance"))
        // The 60 ticks let a delayed teleport finish before the position is read.
        server.run("cmd Steve /home casa", "tick 60")
        assertTrue(server.run("info Steve").contains("[Steve info] location: world 10.0 70.0 -10.0 yaw 0.0 pitch 0.0"))
    }
}
