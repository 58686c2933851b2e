/*
 * Runs /rtp for a new player and checks the two warmup messages, the confirmation after 60 ticks,
 * and where the player lands.
 */
package org.bralevan.axocore.modules.rtp

import kotlin.math.hypot
import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RtpTest : ServerTest() {
    @Test
    fun `rtp busca un suelo seguro lejos del origen y lleva al jugador tras la espera`() {
        server = TestServer(dir).start()
        server.run("join Alex")
        assertEquals(
            listOf("AxoCore » Buscando una ubicación segura en el mundo... Espera un momento.", "AxoCore » Serás teletransportado en 3 segundos. No te muevas."),
            server.said("Alex", "cmd Alex /rtp")
        )
        assertEquals(listOf("AxoCore » Teletransportado correctamente."), server.said("Alex", "tick 60"))

        val at = server.player("Alex").location
        // Distance is measured on the horizontal plane from 0.5, 0.5, the start point players have
        // in the other tests. The height must be exactly 64.0.
        val distance = hypot(at.x - 0.5, at.z - 0.5)
        assertTrue(distance in 98.0..2500.0, "$at")
        assertEquals(64.0, at.y)
    }
}
