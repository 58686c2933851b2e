/*
 * Checks values stored in one form and read back in another: kits, speed, nickname and the
 * language prefix. Each must still behave correctly after a restart or a rejoin. Setup gives every
 * test a fresh server and a joined operator.
 */
package org.bralevan.axocore.modules

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.bukkit.Material
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Valores que se escriben de una forma y se leen de otra: deben mostrarse bien al usarlos. */
class RestartValuesTest : ServerTest() {
    /**
     * Each test starts its own server with one operator player.
     */
    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "op Steve")
    }

    @Test
    fun `un kit creado conserva sus items y su cooldown tras reiniciar`() {
        // The inventory with three diamonds becomes the kit with cooldown 600; clearing it means
        // any diamonds found later came from the kit.
        server.run("give Steve DIAMOND 3", "cmd Steve /createkit diamantes 600", "cmd Steve /clearinventory", "deop Steve")
        // restart returns the server, so the rejoin can be chained onto it.
        server.restart().run("join Steve")
        val claimed = server.said("Steve", "cmd Steve /kit diamantes")
        assertTrue(claimed.any { it.contains("Has reclamado el kit") }, claimed.toString())
        // contains with an amount checks for at least three diamonds.
        assertTrue(server.player("Steve").inventory.contains(Material.DIAMOND, 3))

        // A second restart shows that the claim time was stored, since the cooldown still blocks.
        server.restart().run("join Steve")
        val again = server.said("Steve", "cmd Steve /kit diamantes")
        assertTrue(again.any { it.contains("Debes esperar") }, again.toString())
    }

    @Test
    fun `la velocidad fijada se mantiene al volver a entrar`() {
        // The speed is read back after /speed 2 rather than written as a literal, so the test does
        // not depend on how the level is converted.
        server.run("cmd Steve /speed 2")
        val speed = server.player("Steve").walkSpeed
        server.run("quit Steve", "join Steve")
        // Rejoining must restore that exact walk speed.
        assertEquals(speed, server.player("Steve").walkSpeed)
    }

    @Test
    fun `el apodo se aplica al volver a entrar`() {
        // The nickname must be applied to the display name again when the player rejoins.
        server.run("cmd Steve /nick Capitan", "quit Steve", "join Steve")
        assertTrue(server.run("info Steve").contains("[Steve info] displayName: Capitan"))
    }

    @Test
    fun `el prefijo se muestra como texto del idioma`() {
        // Alex is not an operator; only Steve runs the command.
        server.run("join Alex")
        val out = server.said("Alex", "cmd Steve /tphere Alex")
        // Alex's message must begin with the prefix as language text, followed by the notice.
        assertTrue(out.any { it.startsWith("AxoCore » Has sido teletransportado") }, out.toString())
    }
}
