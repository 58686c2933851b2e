/*
 * Covers the AFK zone command end to end against a running test server, with Steve as an operator.
 * The first test marks two corners with pos1 and pos2, creates a zone, keeps Steve inside so he is
 * paid, and checks that leaving resets the countdown. It then checks that the zone survives a
 * restart and can be listed, teleported to and deleted. The balance is read straight from the
 * SQLite database under the server directory, so the checks see what was stored, not a cached
 * value. The second test covers the error messages for a missing selection and an unknown zone.
 */
package org.bralevan.axocore.modules.afkzone

import java.io.File
import java.sql.DriverManager
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class AfkZoneCommandTest : ServerTest() {
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        // Steve must be an operator here because every test runs the /afkzone subcommands as him.
        server.run("join Steve", "op Steve")
    }

    /** Saldo guardado de Steve (cada ingreso se escribe en la base de datos). */
    private fun balance(): Double =
        DriverManager.getConnection("jdbc:sqlite:" + File(dir, "plugins/AxoCore/data/database.db")).use { c ->
            c.createStatement().executeQuery("SELECT balance FROM axocore_players WHERE name = 'Steve'").run { next(); getDouble(1) }
        }

    @Test
    fun `una zona se crea, paga, reinicia la cuenta al salir, sobrevive al reinicio y se borra`() {
        // The corners are (10,64,10) and (14,66,14), and the zone pays 10 every 2 s. The last move
        // puts Steve at (12,65,12), inside both ranges.
        server.run(
            "move Steve 10 64 10", "cmd Steve /afkzone pos1",
            "move Steve 14 66 14", "cmd Steve /afkzone pos2",
            "cmd Steve /afkzone create Campo 10 2", "move Steve 12 65 12"
        )
        // Two "tick 20" steps are 40 ticks, or 2 s, which is exactly one interval. The action bar
        // reads 0s and the balance becomes 10.
        val paid = server.run("tick 20", "tick 20")
        assertTrue(paid.contains("[Steve actionbar] Zona AFK: Campo • Siguiente premio en: 0s"), paid.toString())
        assertEquals(10.0, balance())

        // Sale a mitad de la cuenta: al volver empieza de cero
        val back = server.run("tick 20", "move Steve 30 64 30", "tick 20", "move Steve 12 65 12", "tick 20")
        // The first tick 20 here is one second inside. Leaving drops that progress, and one more
        // second after returning leaves 2 − 1 = 1s. Had the count carried over, the reward would
        // have fired and the balance would be 20.
        assertEquals("[Steve actionbar] Zona AFK: Campo • Siguiente premio en: 1s", back.last { it.startsWith("[Steve actionbar]") })
        assertEquals(10.0, balance())

        // The restart drops every player, so Steve has to join again. He is placed outside the
        // zone so that no payment adds to the balance.
        server.restart()
        server.run("join Steve", "move Steve 30 64 30")
        assertTrue(server.said("Steve", "cmd Steve /afkzone list").any { it.contains("Campo - $10.0 cada 2s") })
        server.run("cmd Steve /afkzone tp Campo")
        // The teleport target is expected at x 12.5, which lies between the corner x values 10 and
        // 14.
        assertEquals(12.5, server.player("Steve").location.x)
        assertTrue(server.said("Steve", "cmd Steve /afkzone delete Campo").any { it.contains("Zona AFK Campo eliminada") })
        assertTrue(server.said("Steve", "cmd Steve /afkzone list").any { it.contains("No hay zonas AFK") })
    }

    @Test
    fun `crear sin esquinas y usar una zona desconocida dan error`() {
        // Steve has no pos1 or pos2 in this test, so create is expected to fail on the missing
        // corners.
        assertTrue(server.said("Steve", "cmd Steve /afkzone create Campo").any { it.contains("Debes definir ambas posiciones") })
        assertTrue(server.said("Steve", "cmd Steve /afkzone tp Campo").any { it.contains("La zona AFK Campo no existe") })
        assertTrue(server.said("Steve", "cmd Steve /afkzone delete Campo").any { it.contains("La zona AFK Campo no existe") })
    }
}
