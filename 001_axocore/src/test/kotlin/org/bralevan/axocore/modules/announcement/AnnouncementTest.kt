/*
 * Checks the announcement rotation on a server where Steve is a normal player and Alex is an
 * operator. The broadcasts() helper keeps only the two known announcement texts, which removes
 * unrelated chat such as the AFK notice sent during the same 6000 ticks. The tests check the order
 * across intervals, per-player opting out with /announcetoggle, sending one announcement at once
 * by key, skipping a disabled one, and rejecting an unknown key.
 */
package org.bralevan.axocore.modules.announcement

import org.bralevan.axocore.ServerTest
import org.bralevan.axocore.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** broadcasts.yml de serie: cada 300 s (6000 ticks), bienvenida y luego tienda. Alex es operador. */
class AnnouncementTest : ServerTest() {
    /**
     * These full texts are compared for equality, so the prefix "AxoCore » " is part of each one.
     */
    private val welcome = "AxoCore » ¡Bienvenido! Usa /spawn para volver al inicio."
    private val shop = "AxoCore » Vende tus objetos con /sell y mira tu dinero con /balance."

    @BeforeEach
    fun start() {
        server = TestServer(dir).start()
        server.run("join Steve", "join Alex", "op Alex")
    }

    /** Los anuncios que recibió el jugador (en 6000 ticks también llega el aviso de AFK). */
    private fun broadcasts(player: String, vararg lines: String) =
        server.said(player, *lines).filter { it == welcome || it == shop }

    @Test
    fun `los anuncios llegan en orden cada intervalo y announcetoggle los corta`() {
        // The first interval sends only the first entry in the rotation, which is the welcome.
        assertEquals(listOf(welcome), broadcasts("Steve", "tick 6000"))
        assertTrue(server.said("Steve", "cmd Steve /announcetoggle").contains("AxoCore » Ya no recibirás los anuncios."))
        // run() lines carry a "[player] " prefix, so the filter uses endsWith instead of equality.
        val next = server.run("tick 6000").filter { it.endsWith(welcome) || it.endsWith(shop) }
        // The second interval moves on to the shop message, and only Alex gets it because Steve
        // has opted out.
        assertEquals(listOf("[Alex] $shop"), next)
    }

    @Test
    fun `announcement trigger lo envia en el acto`() {
        val out = server.run("cmd Alex /announcement trigger tienda")
        // The expected order is every online player in join order, then the confirmation to the
        // sender only.
        assertEquals(listOf("[Steve] $shop", "[Alex] $shop", "[Alex] AxoCore » Anuncio tienda enviado."), out)
    }

    @Test
    fun `un anuncio desactivado se salta`() {
        server.run("cmd Alex /announcement disable bienvenida")
        // With the welcome disabled, the first interval skips straight to the shop message.
        assertEquals(listOf(shop), broadcasts("Steve", "tick 6000"))
    }

    @Test
    fun `clave desconocida`() {
        assertEquals(
            listOf("AxoCore » No existe ningún anuncio nada."),
            server.said("Alex", "cmd Alex /announcement trigger nada")
        )
    }
}
