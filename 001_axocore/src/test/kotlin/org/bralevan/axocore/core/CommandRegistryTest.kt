/*
 * Checks CommandRegistry through real commands typed by a player who is not an operator. It covers
 * denial without the node, the default value a node gets, cooldowns and tab completion. Each test
 * starts a new server, so permissions and cooldowns never carry over between tests.
 */
package org.bralevan.axocore.core

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Las reglas de CommandRegistry: permiso con su valor por defecto, cooldown y autocompletado. */
class CommandRegistryTest : ServerTest() {
    /**
     * One fresh server per test with a plain player, so each grant below starts from no
     * permissions.
     */
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Alex")
    }

    @Test
    fun `sin el permiso el comando no se ejecuta y el nodo toma el valor por defecto del comando`() {
        // The denied command must leave flight off, proving execute never ran.
        assertEquals(listOf("AxoCore » No tienes permiso para usar este comando."), server.said("Alex", "cmd Alex /fly"))
        assertFalse(server.player("Alex").allowFlight)
        // /near no está en PermissionRegistry: su nodo se crea con el valor TRUE que da el comando
        assertEquals(listOf("No hay ningún jugador cerca en un radio de 100m."), server.said("Alex", "cmd Alex /near"))

        // Granting the node afterwards makes the same command succeed, showing the denial came
        // from the permission alone.
        server.run("perm Alex axocore.utility.fly true")
        assertEquals(listOf("Modo de vuelo activado."), server.said("Alex", "cmd Alex /fly"))
        assertTrue(server.player("Alex").allowFlight)
    }

    @Test
    fun `el cooldown de cooldowns yml bloquea el segundo uso`() {
        // Only the heal node is granted, so the cooldown is not skipped as it might be for an
        // operator.
        server.run("perm Alex axocore.utility.heal true")
        val alex = server.player("Alex")
        alex.health = 5.0
        assertEquals(listOf("Tu vida y alimentación han sido completamente restauradas."), server.said("Alex", "cmd Alex /heal"))
        assertEquals(20.0, alex.health)

        alex.health = 5.0
        // A second use right after the first is refused with 60 seconds left, and health stays at
        // 5.0, so the command body did not run.
        assertEquals(listOf("AxoCore » Debes esperar 60 segundos para volver a usar este comando."), server.said("Alex", "cmd Alex /heal"))
        assertEquals(5.0, alex.health)
    }

    @Test
    fun `el autocompletado llega al tabComplete del comando`() {
        server.run("op Alex")
        // run is used instead of said because completion lines carry the tab tag; "ve" must narrow
        // the suggestions to version alone.
        assertEquals(listOf("[Alex tab] version"), server.run("tab Alex /axocore ve"))
    }
}
